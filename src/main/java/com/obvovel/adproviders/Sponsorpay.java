/*
 * Offers a SponsorPay offer wall to the ad system. The SDK is started only when the device ID is
 * generated. After that, OfferwallsShow launches the wall activity for a result and tells every
 * weakly held listener that the wall is showing. The matching activity result then tells them it
 * was hidden. The other lifecycle notifications and Refresh do nothing.
 */
package com.obvovel.adproviders;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;

import com.obvovel.adsystem.AdSystem;
import com.obvovel.adsystem.Offerwalls;
import com.obvovel.adsystem.Parameters;
import com.obvovel.adsystem.Provider;
import com.obvovel.adsystem.Utils;
import com.obvovel.adsystem.modulesservices.IOfferwallsService;
import com.sponsorpay.SponsorPay;
import com.sponsorpay.publisher.SponsorPayPublisher;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

@Keep
class Sponsorpay extends Provider implements IOfferwallsService, AdSystem.IAdSystemNotification
{
	@NonNull
	private final Map<Integer, Object> parameters;
	@NonNull
	private final Set<WeakReference<Offerwalls.IOfferwalls>> offerwallsListeners = new HashSet<WeakReference<Offerwalls.IOfferwalls>>();
	/**
	 * Tags the offer-wall launch so OnActivityResult can tell its result apart from other
	 * requests.
	 */
	private static final int OFFERWALL_REQUEST_CODE = 879510;
	/**
	 * Set once the SDK is started from the device ID; it gates showing and the reported status.
	 */
	private boolean initialised = false;

	@Override
	public void OnActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Results for other request codes belong to other components and are ignored.
		if (requestCode != OFFERWALL_REQUEST_CODE)
			return;
		Utils.ForEach(offerwallsListeners, new Utils.SimpleAction<Offerwalls.IOfferwalls>()
		{
			@Override
			public void simplePerform(Offerwalls.IOfferwalls element)
			{
				element.OnOfferwallsHide(Parameters.EProviders.SPONSORPAY);
			}
		});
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
	public void Refresh()
	{
	}

	@Override
	public boolean OfferwallsShow()
	{
		if (!initialised)
			return false;
		Activity activity = GetAdSystem().GetActivity();
		activity.startActivityForResult(SponsorPayPublisher.getIntentForOfferWallActivity(activity, false), OFFERWALL_REQUEST_CODE);
		// Listeners hear of the show as soon as the activity is launched, not when the wall
		// appears.
		Utils.ForEach(offerwallsListeners, new Utils.SimpleAction<Offerwalls.IOfferwalls>()
		{
			@Override
			public void simplePerform(Offerwalls.IOfferwalls element)
			{
				element.OnOfferwallsShow(Parameters.EProviders.SPONSORPAY);
			}
		});
		return true;
	}

	@Override
	public void OfferwallsAddListener(@NonNull Offerwalls.IOfferwalls handler)
	{
		offerwallsListeners.add(new WeakReference<Offerwalls.IOfferwalls>(handler));
	}

	@Override
	public void OfferwallsRemoveListener(@NonNull final Offerwalls.IOfferwalls handler)
	{
		Utils.ForEach(offerwallsListeners, new Utils.Action<Offerwalls.IOfferwalls>()
		{
			@Override
			public boolean perform(Offerwalls.IOfferwalls element)
			{
				return (element == handler);
			}
		});
	}

	@Override
	public void OnStart()
	{
	}

	@Override
	public void OnStop()
	{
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
		// A second device ID does not restart the SDK.
		if (initialised)
			return;
		// Passes the configured app ID and the generated device ID, with null for the third
		// argument.
		SponsorPay.start((String)parameters.get(Parameters.EKey.SPONSORPAY_APP_ID), deviceId, null, GetAdSystem().GetActivity());
		initialised = true;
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
		Utils.JSONPut(result, "App ID", parameters.get(Parameters.EKey.SPONSORPAY_APP_ID));
		Utils.JSONPut(result, "Version", SponsorPay.RELEASE_VERSION_STRING);
		Utils.JSONPut(result, "Status", initialised ? "initialized" : "not-initialized");
		return result;
	}

	private Sponsorpay(@NonNull Map<Integer, Object> parameters)
	{
		super("Sponsorpay");
		// Only stores the parameters; nothing starts until OnDeviceIdGenerated.
		this.parameters = parameters;
	}

	@Keep
	static public class Factory implements Provider.Factory
	{
		@Override
		@Keep
		public Provider Build(@NonNull Map<Integer, Object> parameters, int flags)
		{
			// A missing app ID means no provider is built.
			if (parameters.get(Parameters.EKey.SPONSORPAY_APP_ID) == null) return null;
			return new Sponsorpay(parameters);
		}
	}
}
