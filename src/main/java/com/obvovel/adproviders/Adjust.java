/*
 * Connects the app's ad system to the Adjust attribution SDK as a Provider, built by the nested
 * factory only when an app token is present. The constructor configures and starts the SDK,
 * forwards any player id and push token already known, and posts a resume to the UI thread. Event
 * names are mapped to Adjust tokens through a table that UpdateEventKeys swaps in and both
 * SendEvent overloads read under tokensLock. A purchase gets revenue and order data attached,
 * while any other event copies its parameters onto the Adjust event. GetParameters builds a JSON
 * snapshot of the provider's state for diagnostics.
 */
package com.obvovel.adproviders;

import android.content.Intent;
import android.util.Log;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.LogLevel;
import com.obvovel.adsystem.AdSystem;
import com.obvovel.adsystem.Parameters;
import com.obvovel.adsystem.Provider;
import com.obvovel.adsystem.Utils;
import com.obvovel.adsystem.modulesservices.IEventsService;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

@Keep
class Adjust extends Provider implements AdSystem.IAdSystemNotification, IEventsService
{
	@NonNull
	private static final String TAG = "AdSystem: Adjust";

	/**
	 * Set once in the constructor to one of the two AdjustConfig environment constants and only
	 * read afterwards, by GetParameters.
	 */
	private String environment = null;
	/**
	 * Stays null until OnPlayerIdSet runs, and GetParameters shows "-" while it is null.
	 */
	private String playerId = null;
	/**
	 * Maps event names to Adjust event tokens. It starts empty, so every SendEvent is dropped with
	 * an error log until UpdateEventKeys supplies a table.
	 */
	private Map<String, String> eventTokens;
	/**
	 * Guards reads and swaps of the eventTokens reference, since the table can be replaced while
	 * events are being sent.
	 */
	private final Object tokensLock;

	@Keep
	public static class Factory implements Provider.Factory
	{
		@Keep
		@Override
		public Provider Build(@NonNull Map<Integer, Object> parameters, int limitations)
		{
			// A missing app token means the SDK cannot be configured, so no provider is built for
			// this parameter set.
			if (parameters.get(Parameters.EKey.ADJUST_APP_TOKEN) == null)
				return null;

			return new Adjust(parameters);
		}
	}

	/**
	 * Gathers diagnostics into the given object, or into a new one if it is null. Values that may
	 * be absent, such as the device id, player id and signer version, are shown as "-".
	 */
	@Override
	protected @NonNull JSONObject GetParameters(@NonNull JSONObject parameters)
	{
		parameters = Utils.JSONEmptyIfNull(parameters);
		Utils.JSONPut(parameters, "App token", this.parameters.get(Parameters.EKey.ADJUST_APP_TOKEN));

		synchronized (tokensLock)
		{
			Utils.JSONPut(parameters, "Event tokens", eventTokens);
		}

		Utils.JSONPut(parameters, "Environment", environment);
		final String adid = com.adjust.sdk.Adjust.getAdid();
		Utils.JSONPut(parameters, "Adjust device ID", adid == null ? "-" : adid);
		Utils.JSONPut(parameters, "Player ID", playerId == null ? "-" : playerId);
		Utils.JSONPut(parameters, "Version", com.adjust.sdk.Adjust.getSdkVersion());
		Utils.JSONPut(parameters, "Status", com.adjust.sdk.Adjust.isEnabled() ? "enabled" : "disabled");

		// The signature SDK is optional, so look it up by reflection
		Class<?> signerClass = null;
		try
		{
			signerClass = Class.forName("com.adjust.sdk.sig.Signer");
		}
		catch (Exception ignore)
		{
		}

		String version = "-";
		if (signerClass != null)
		{
			try
			{
				final Method getVersionMethod = signerClass.getMethod("getVersion");
				// getVersion is invoked on a null target, so it is treated as static, and any
				// lookup, access or invocation failure leaves version at "-".
				final Object versionObj = getVersionMethod.invoke(null);
				if (versionObj != null)
					version = (String)versionObj;
			}
			catch (Exception ignore)
			{
			}
		}

		Utils.JSONPut(parameters, "Signature SDK version", version);

		WriteConnectedModulesToJson(parameters);

		return parameters;
	}

	@Override
	public void SendEvent(int eventId, int extraId)
	{
	}

	@Override
	public void OnStart()
	{
	}

	@Override
	protected void OnDeviceIdGenerated(@NonNull String deviceId)
	{
	}

	/**
	 * The order matters here: parameters must be stored before they are read, the config must
	 * exist before onCreate, and the player id is forwarded before onCreate starts the SDK.
	 */
	private Adjust(@NonNull Map<Integer, Object> parameters)
	{
		super(Parameters.EProviders.ADJUST.GetName());

		eventTokens = new HashMap<>();
		tokensLock = new Object();

		this.parameters = parameters;

		// Only an integer value of 1 selects the sandbox. An absent key or any other number, such
		// as 0 or 2, selects production.
		final boolean useSandbox = parameters.containsKey(Parameters.EKey.ADJUST_USE_SANDBOX_ENVIRONMENT) &&
				((int)parameters.get(Parameters.EKey.ADJUST_USE_SANDBOX_ENVIRONMENT)) == 1;

		final String appToken = (String)parameters.get(Parameters.EKey.ADJUST_APP_TOKEN);

		environment = useSandbox ? AdjustConfig.ENVIRONMENT_SANDBOX : AdjustConfig.ENVIRONMENT_PRODUCTION;

		final AdjustConfig config = new AdjustConfig(GetAdSystem().GetActivity(), appToken, environment);
		config.setLogLevel(LogLevel.DEBUG);
		// This local shadows the field. OnPlayerIdSet is what writes the field and adds the
		// session parameter.
		final String playerId = GetAdSystem().GetPlayerId();

		if (playerId != null)
			OnPlayerIdSet(playerId);

		com.adjust.sdk.Adjust.onCreate(config);

		// No OnResume arrives for the resume that happened before this provider existed, so the
		// SDK session is resumed here on the UI thread.
		GetAdSystem().GetActivity().runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				OnResume();
			}
		});

		final String pushToken = GetAdSystem().GetRemotePushNotificationsToken();
		if (pushToken != null)
			OnRemotePushNotificationsTokenSet(pushToken);
	}

	@Override
	public void OnCreate()
	{
	}

	@Override
	public void OnActivityResult(int requestCode, int resultCode, Intent data)
	{
	}

	@Override
	public void OnResume()
	{
		com.adjust.sdk.Adjust.onResume();
	}

	@Override
	public void OnPause()
	{
		com.adjust.sdk.Adjust.onPause();
	}

	@Override
	public void OnStop()
	{
	}

	@Override
	public void OnDestroy()
	{
	}

	@Override
	public void OnPlayerIdSet(String playerId)
	{
		this.playerId = playerId;
		// Every later session carries the player id under the callback key "pid".
		com.adjust.sdk.Adjust.addSessionCallbackParameter("pid", playerId);
	}

	@Override
	public void OnRemotePushNotificationsTokenSet(String token)
	{
		com.adjust.sdk.Adjust.setPushToken(token, GetAdSystem().GetActivity());
	}

	@Override
	public void SendEvent(@NonNull String eventName)
	{
		final String eventToken = getEventTokenFromName(eventName);

		if (eventToken == null)
			return;

		final AdjustEvent event = new AdjustEvent(eventToken);
		com.adjust.sdk.Adjust.trackEvent(event);
	}

	@Override
	public void SendEvent(@NonNull String eventName, @NonNull Map<String, String> parameters, Map<String, Object> extra)
	{
		final String eventToken = getEventTokenFromName(eventName);

		if (eventToken == null)
			return;

		final AdjustEvent event = new AdjustEvent(eventToken);

		// A purchase needs revenue, currency_code and purchase_data. If any one is missing, only
		// an error is logged and nothing is tracked.
		if (eventName.equals("Purchase"))
		{
			if (!parameters.containsKey("revenue"))
			{
				Log.e(TAG, "Received purchase event without revenue. Not registering event.");
				return;
			}

			if (!parameters.containsKey("currency_code"))
			{
				Log.e(TAG, "Received purchase event without currency code. Not registering event.");
				return;
			}

			if (!parameters.containsKey("purchase_data"))
			{
				Log.e(TAG, "Received purchase event without purchase data. Not registering event.");
				return;
			}

			final String r = parameters.get("revenue"), curr = parameters.get("currency_code");
			double rev;
			try
			{
				// For example, "4.99" becomes 4.99, while "abc" throws, is caught, and drops the
				// event.
				rev = Double.parseDouble(r);
			}
			catch (Exception e)
			{
				Log.e(TAG, "Received purchase event with invalid revenue value: \"" + r + "\". Not registering event.");
				return;
			}

			event.setRevenue(rev, curr);

			// If purchase_data does not parse, the event is still tracked, but only with revenue
			// and currency.
			JSONObject purchaseData = Utils.JSONParse(parameters.get("purchase_data"));

			if (purchaseData != null)
			{
				// optString yields an empty string for a missing key, so orderId falls back to
				// receiptId and productId falls back to sku. For example,
				// {"receiptId":"R1","sku":"S"} gives the order id R1 and the sku S.
				String orderId = purchaseData.optString("orderId");
				String sku = purchaseData.optString("productId");

				if (orderId.isEmpty())
				{
					orderId = purchaseData.optString("receiptId");
				}

				if (sku.isEmpty())
				{
					sku = purchaseData.optString("sku");
				}

				event.setOrderId(orderId);
				event.addCallbackParameter("transaction_id", orderId);
				event.addCallbackParameter("sku", sku);
			}

		}
		else
		{
			// Each parameter of a non-purchase event is added as both a callback and a partner
			// parameter under the same key.
			for(Map.Entry<String, String> entry : parameters.entrySet())
			{
				event.addCallbackParameter(entry.getKey(), entry.getValue());
				event.addPartnerParameter(entry.getKey(), entry.getValue());
			}
		}

		com.adjust.sdk.Adjust.trackEvent(event);
	}

	@Override
	public void UpdateEventKeys(@NonNull Map<String, String> keys)
	{
		synchronized (tokensLock)
		{
			// The caller's map is stored as the lookup table itself and replaces the previous one
			// rather than being merged into it.
			eventTokens = keys;
		}
	}

	/**
	 * Returns null, and logs an error, when the name has no token. Both SendEvent overloads then
	 * return without tracking anything.
	 */
	private String getEventTokenFromName(String eventName)
	{
		String eventToken;

		synchronized (tokensLock)
		{
			eventToken = eventTokens.get(eventName);
		}

		if (eventToken == null)
		{
			Log.e(TAG, String.format("Tried to send non-existent event '%s'!", eventName));
		}

		return eventToken;
	}

	@Override
	public void OnAdvertisingIdReceived()
	{

	}
}
