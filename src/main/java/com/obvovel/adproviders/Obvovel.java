/*
 * Keeps a local tally of numbered events in the activity's private preferences, with a store
 * locale stored beside it. Each counted event reads the whole tally through GetEvents, adds to one
 * key and writes the JSON text back. ConsumeEvents subtracts reported counts the same way. The
 * read-modify-write methods are synchronized on the provider so their updates do not interleave.
 * Named events are ignored, and the factory always builds the provider because it needs no
 * parameters.
 */
package com.obvovel.adproviders;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.util.Log;

import com.obvovel.adsystem.Base64;
import com.obvovel.adsystem.Provider;
import com.obvovel.adsystem.Utils;
import com.obvovel.adsystem.modulesservices.IEventsService;
import com.obvovel.adsystem.modulesservices.IObvovelEventsService;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@Keep
class Obvovel extends Provider implements IEventsService, IObvovelEventsService
{
    @Override
    protected void OnDeviceIdGenerated(@NonNull String deviceId)
    {
    }

    @Override
    public synchronized void SendEvent(int key, int count)
    {
        // A null tally means the stored data could not be read; the event is dropped rather than
        // overwriting that data.
        JSONObject allEvents = GetEvents();
        if (allEvents == null)
        {
            Log.d("AdSystem: Events", "Couldn't log event!");
            return;
        }
        String eventKey = String.valueOf(key);
        // Keys are the event number as text. For example, key 3 with a stored 4 and a count of 2
        // becomes "3": 6, and a missing key starts from 0.
        int eventCount = allEvents.optInt(eventKey, 0);
        eventCount += count;
        Utils.JSONPut(allEvents, eventKey, eventCount);
        SharedPreferences.Editor editor = GetAdSystem().GetActivity().getPreferences(Context.MODE_PRIVATE).edit();
        editor.putString("AdSystem_Events", allEvents.toString());
        editor.apply();
    }

	@Override
	public void SendEvent(@NonNull String name)
	{
	}

	@Override
	public void SendEvent(@NonNull String name, @NonNull Map<String, String> parameters, Map<String, Object> data)
	{
	}

    @Override
    public synchronized void SetStoreLocale(String locale)
    {
        SharedPreferences.Editor editor = GetAdSystem().GetActivity().getPreferences(Context.MODE_PRIVATE).edit();
        editor.putString("AdSystem_Locale", locale);
        editor.apply();
    }

    @Override
    public String GetStoreLocale()
    {
        // Returns null until a locale has been set.
        return GetAdSystem().GetActivity().getPreferences(Context.MODE_PRIVATE).getString("AdSystem_Locale", null);
    }

    @Override
    public JSONObject GetEvents()
    {
        SharedPreferences prefs = GetAdSystem().GetActivity().getPreferences(Context.MODE_PRIVATE);
        String encodedData = prefs.getString("AdSystem_Events", null);
        if (encodedData == null)
            return new JSONObject();
        try
        {
            return new JSONObject(encodedData);
        }
        catch (JSONException e)
        {
            try
            {
                // Text that is not JSON is read as Base64 of a serialized string-to-integer map
                // and converted to JSON.
                ByteArrayInputStream inputStream = new ByteArrayInputStream(Base64.decode(encodedData));
                ObjectInputStream objectInputStream = new ObjectInputStream(inputStream);
                HashMap<String, Integer> data = (HashMap<String, Integer>) objectInputStream.readObject();
                return new JSONObject(data);
            }
            catch (Exception e1)
            {
                Log.d("AdSystem: Events", "Couldn't get logged events!");
                // Callers treat null as failure and leave the stored tally untouched.
                return null;
            }
        }
    }

    @Override
    public synchronized void ConsumeEvents(@NonNull final JSONObject consumedEvents)
    {
        JSONObject allEvents = GetEvents();
        if (allEvents == null)
        {
            Log.d("AdSystem: Events", "Couldn't consume events!");
            return;
        }
        for (Iterator<String> i = consumedEvents.keys(); i.hasNext(); )
        {
            String eventKey = i.next();
            // Keys missing from the tally count as 0. With a stored 5, consuming 3 leaves 2;
            // consuming 7 gives -2, so null is put for that key.
            int eventCount = consumedEvents.optInt(eventKey);
            int newEventCount = allEvents.optInt(eventKey);
            newEventCount -= eventCount;
            if (newEventCount <= 0)
                Utils.JSONPut(allEvents, eventKey, null);
            else
                Utils.JSONPut(allEvents, eventKey, newEventCount);
        }
        // Keys not named in consumedEvents keep their counts; the whole updated tally is written
        // back in one apply.
        SharedPreferences.Editor editor = GetAdSystem().GetActivity().getPreferences(Context.MODE_PRIVATE).edit();
        editor.putString("AdSystem_Events", allEvents.toString());
        editor.apply();
    }

	@Override
	public boolean RespondsTo(@NonNull String name)
	{
		return name.trim().compareToIgnoreCase(GetName()) == 0;
	}

	@Override
	@NonNull
	public JSONObject GetParameters(@NonNull JSONObject dictionary)
	{
		JSONObject result = Utils.JSONEmptyIfNull(dictionary);
		Utils.JSONPut(result, "Exists", "Yes");
		Utils.JSONPut(result, "Status", "initialized");
		return result;
	}

    private Obvovel()
    {
        super("Obvovel");
    }

    @Keep
    static public class Factory implements Provider.Factory
    {
        @Override
        @Keep
        public Provider Build(@NonNull Map<Integer, Object> parameters, int flags)
        {
            return new Obvovel();
        }
    }
}
