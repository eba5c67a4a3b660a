/*
 * Connects Flurry analytics to the ad system as an events provider that also receives activity
 * lifecycle notifications. The factory builds it only when a Flurry API key is among the
 * parameters. The constructor initialises the agent with that key and opens a session at once, and
 * later start and stop notifications open and close sessions on the ad system's activity. Named
 * events, and events with string parameters, go straight to the agent, while numeric key events
 * and the remaining lifecycle callbacks do nothing.
 */
package com.obvovel.adproviders;

import android.content.Intent;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.obvovel.adsystem.AdSystem;
import com.obvovel.adsystem.Parameters;
import com.obvovel.adsystem.Provider;
import com.obvovel.adsystem.Utils;
import com.obvovel.adsystem.modulesservices.IEventsService;

import java.util.Map;

import org.json.JSONObject;

@Keep
class Flurry extends Provider implements IEventsService, AdSystem.IAdSystemNotification
{
    /**
     * Configuration map shared with the factory, read by key for the API key, app ID and ad space.
     */
    @NonNull
    private final Map<Integer, Object> parameters;

    @Override
    public void OnActivityResult(int requestCode, int resultCode, Intent data)
    {
    }

    @Override
    public void OnCreate()
    {
    }

    @Override
    public void OnResume()
    {
    }

    @Override
    public void OnPause()
    {
    }

    @Override
    public void OnDestroy()
    {
    }

    @Override
    public void OnStart()
    {
        // The constructor also calls this, so a session is open before the first lifecycle start
        // notification arrives.
        FlurryAgent.onStartSession(GetAdSystem().GetActivity(), (String) parameters.get(Parameters.EKey.FLURRY_API_KEY));
    }

    @Override
    public void OnStop()
    {
        FlurryAgent.onEndSession(GetAdSystem().GetActivity());
    }

    @Override
    public void OnAdvertisingIdReceived()
    {
    }

    @Override
    public void OnPlayerIdSet(String playerId)
    {
    }

    @Override
    protected void OnDeviceIdGenerated(@NonNull String deviceId)
    {
    }

    @Override
    public void SendEvent(int key, int count)
    {
    }

    @Override
    public void SendEvent(@NonNull String name)
    {
        FlurryAgent.logEvent(name);
    }

    @Override
    public void SendEvent(@NonNull String name, @NonNull Map<String, String> parameters, Map<String, Object> data)
    {
        // Only the string map reaches Flurry; the extra data map is not sent.
        FlurryAgent.logEvent(name, parameters);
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
		// The API key is put unconditionally because the factory refuses to build without one; app
		// ID and ad space are added only when set.
		Utils.JSONPut(result, "Api Key", parameters.get(Parameters.EKey.FLURRY_API_KEY));
		String appId = (String)parameters.get(Parameters.EKey.FLURRY_APP_ID);
		if (appId != null)
			Utils.JSONPut(result, "App ID", appId);
		String adSpace = (String)parameters.get(Parameters.EKey.FLURRY_AD_SPACE);
		if (adSpace != null)
			Utils.JSONPut(result, "Ad Space", adSpace);
		Utils.JSONPut(result, "Version", FlurryAgent.getReleaseVersion());
		Utils.JSONPut(result, "Status", "initialized");
		return result;
	}

    private Flurry(@NonNull Map<Integer, Object> parameters)
    {
        super("Flurry");
        this.parameters = parameters;
        FlurryAgent.init(GetAdSystem().GetActivity(), (String) parameters.get(Parameters.EKey.FLURRY_API_KEY));
        // Verbose agent logging in debug mode, warnings and above otherwise.
        FlurryAgent.setLogLevel(IsInDebugMode() ? Log.VERBOSE : Log.WARN);
        OnStart();
    }

    @Keep
    static public class Factory implements Provider.Factory
    {
        @Override
        @Keep
        public Provider Build(@NonNull Map<Integer, Object> parameters, int flags)
        {
            if (parameters.get(Parameters.EKey.FLURRY_API_KEY) == null)
                return null;
            return new Flurry(parameters);
        }
    }
}
