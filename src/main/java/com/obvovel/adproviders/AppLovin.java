/*
 * Exposes AppLovin rewarded (incentivized interstitial) video through the ad system's
 * IVideoService. The constructor registers for privacy changes, pushes the current GDPR consent,
 * starts asynchronous SDK initialization and creates a single interstitial. VideoLoad, VideoShow
 * and VideoAvailable all act on that one interstitial whatever unit id is passed. The listener
 * fields turn SDK callbacks into IVideo notifications, which are broadcast through iVideoListeners
 * to every registered listener. The initialized flag turns true only in the SDK's initialization
 * callback.
 */
package com.obvovel.adproviders;

import android.util.Log;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.applovin.adview.AppLovinIncentivizedInterstitial;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdRewardListener;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.obvovel.adsystem.AdSystem;
import com.obvovel.adsystem.Delegates;
import com.obvovel.adsystem.Parameters;
import com.obvovel.adsystem.Privacy;
import com.obvovel.adsystem.Provider;
import com.obvovel.adsystem.Utils;
import com.obvovel.adsystem.Video.IVideo;
import com.obvovel.adsystem.adunits.AdUnitId;
import com.obvovel.adsystem.modulesservices.IVideoService;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

@Keep
class AppLovin extends Provider implements IVideoService, Privacy.IPrivacyListener
{
	/**
	 * Written by the SDK initialization callback and read by IsInitializedForVideos. Until that
	 * callback runs, this provider reports itself as not initialized for videos.
	 */
	private boolean initialized = false;

	/**
	 * Passed to preload, and reports the result of each load to all IVideo listeners with a null
	 * unit id.
	 */
	@NonNull
	private final AppLovinAdLoadListener videoLoadListener = new AppLovinAdLoadListener()
	{
		@Override
		public void adReceived(AppLovinAd ad)
		{
			iVideoListeners.ForEach(new Delegates.Action<IVideo>()
			{
				@Override
				public void perform(@NonNull IVideo iVideo)
				{
					iVideo.OnVideoLoad(Parameters.EProviders.APPLOVIN, null);
				}
			});
		}

		@Override
		public void failedToReceiveAd(int errorCode)
		{
			Log.e("AdSystem: Video", "Failed to receive AppLovin video, errorCode: " + errorCode);
			iVideoListeners.ForEach(new Delegates.Action<IVideo>()
			{
				@Override
				public void perform(@NonNull IVideo iVideo)
				{
					iVideo.OnVideoLoadFailed(Parameters.EProviders.APPLOVIN, null);
				}
			});
		}
	};

	/**
	 * Only a verified reward reaches the listeners. Quota, rejection, validation failure and
	 * decline are logged and produce no notification.
	 */
	@NonNull
	private final AppLovinAdRewardListener videoRewardListener = new AppLovinAdRewardListener()
	{
		@Override
		public void userRewardVerified(final AppLovinAd ad, final Map response)
		{
			final String currency = (String)response.get("currency");
			final String amountStr = (String)response.get("amount");
			int finalAmount;
			try
			{
				// The amount is truncated toward zero, so "10.7" becomes 10. A non-numeric amount
				// is still reported, but as 0.
				double amount = Double.parseDouble(amountStr);
				finalAmount = (int)amount;
			}
			catch(NumberFormatException e)
			{
				Log.e("AdSystem: Video", "Received invalid AppLovin video reward: " + amountStr);
				finalAmount = 0;
			}
			// The zone id is used as both values of the AdUnitId, because this provider has no
			// separate unit key.
			final String zoneId = ad.getZoneId();

			final int amount = finalAmount;
			iVideoListeners.ForEach(new Delegates.Action<IVideo>()
			{
				@Override
				public void perform(@NonNull IVideo iVideo)
				{
					iVideo.OnVideoReward(Parameters.EProviders.APPLOVIN, currency, amount, new AdUnitId(zoneId, zoneId), null);
				}
			});
		}

		@Override
		public void userOverQuota(final AppLovinAd ad, final Map response)
		{
			Log.w("AdSystem: Video", "AppLovin reward validation request exceeded quota with response: " + response);
		}

		@Override
		public void userRewardRejected(final AppLovinAd ad, final Map response)
		{
			Log.e("AdSystem: Video", "AppLovin reward validation request was rejected with response: " + response);
		}

		@Override
		public void validationRequestFailed(final AppLovinAd ad, final int responseCode)
		{
			Log.e("AdSystem: Video", "AppLovin reward validation request failed with error code: " + responseCode);
		}

		@Override
		public void userDeclinedToViewAd(final AppLovinAd ad)
		{
			Log.w("AdSystem: Video", "User declined to view AppLovin video");
		}
	};

	/**
	 * The playback and click listeners do nothing, but show takes them as arguments.
	 */
	@NonNull
	final AppLovinAdVideoPlaybackListener videoPlaybackListener = new AppLovinAdVideoPlaybackListener()
	{
		@Override
		public void videoPlaybackBegan(AppLovinAd ad)
		{
		}

		@Override
		public void videoPlaybackEnded(AppLovinAd ad, double percentViewed, boolean fullyWatched)
		{
		}
	};

	/**
	 * Open and close notifications also carry a null unit id.
	 */
	@NonNull
	final AppLovinAdDisplayListener videoDisplayListener = new AppLovinAdDisplayListener()
	{
		@Override
		public void adDisplayed(AppLovinAd appLovinAd)
		{
			iVideoListeners.ForEach(new Delegates.Action<IVideo>()
			{
				@Override
				public void perform(@NonNull IVideo iVideo)
				{
					iVideo.OnVideoOpen(Parameters.EProviders.APPLOVIN, null);
				}
			});
		}

		@Override
		public void adHidden(AppLovinAd appLovinAd)
		{
			iVideoListeners.ForEach(new Delegates.Action<IVideo>()
			{
				@Override
				public void perform(@NonNull IVideo iVideo)
				{
					iVideo.OnVideoClose(Parameters.EProviders.APPLOVIN, null);
				}
			});
		}
	};

	@NonNull
	final AppLovinAdClickListener videoClickListener = new AppLovinAdClickListener()
	{
		@Override
		public void adClicked(AppLovinAd ad)
		{
		}
	};

	/**
	 * Created first in the constructor, because SDK callbacks may broadcast to it once
	 * initializeSdk has been called.
	 */
	@NonNull
	private final Delegates<IVideo> iVideoListeners;
	/**
	 * Holds the one rewarded interstitial that every unit id shares. It is assigned after
	 * initializeSdk is called.
	 */
	private final AppLovinIncentivizedInterstitial video;

	/**
	 * Consent is applied before initializeSdk so the SDK starts with the user's current choice. It
	 * is applied again in the callback and on each privacy update.
	 */
	private AppLovin(@NonNull Map<Integer, Object> parameters)
	{
		super(Parameters.EProviders.APPLOVIN.GetName());
		iVideoListeners = new Delegates<>();

		this.parameters = parameters;

		AdSystem.GetInstance().GetPrivacy().AddListener(this);
		SetGDPRConsentStatus();

		AppLovinSdk.initializeSdk(GetAdSystem().GetActivity(), new AppLovinSdk.SdkInitializationListener()
		{
			@Override
			public void onSdkInitialized(AppLovinSdkConfiguration configuration)
			{
				initialized = true;
				SetGDPRConsentStatus();
				iVideoListeners.ForEach(new Delegates.Action<IVideo>()
				{
					@Override
					public void perform(@NonNull IVideo iVideo)
					{
						iVideo.OnVideoProviderInitialized(Parameters.EProviders.APPLOVIN);
					}
				});
			}
		});

		video = AppLovinIncentivizedInterstitial.create(GetAdSystem().GetActivity());
	}

	@Override
	protected @NonNull JSONObject GetParameters(@NonNull JSONObject parameters)
	{
		parameters = Utils.JSONEmptyIfNull(parameters);

		final AppLovinSdk sdk = AppLovinSdk.getInstance(GetAdSystem().GetActivity());
		Utils.JSONPut(parameters, "SDK key", sdk.getSdkKey());
		Utils.JSONPut(parameters, "Version", AppLovinSdk.VERSION);
		// Status comes from the SDK's isEnabled rather than from the initialized flag, so the two
		// can differ.
		Utils.JSONPut(parameters, "Status", sdk.isEnabled() ? "initialized" : "not-initialized");
		WriteGDPRConsentStatusToJson(parameters);

		WriteConnectedModulesToJson(parameters);

		return parameters;
	}

	/**
	 * Only GRANTED counts as consent. Every other status, including an undecided one, is sent as
	 * no consent.
	 */
	private void SetGDPRConsentStatus()
	{
		final boolean consentGiven = GetAdSystem().GetPrivacy().GetGDPRConsentStatus() == Privacy.EGDPRConsentStatus.GRANTED;
		AppLovinPrivacySettings.setHasUserConsent(consentGiven, GetAdSystem().GetActivity());
	}

	@Override
	public void OnGDPRConsentStatusUpdated(Privacy.EGDPRConsentStatus status)
	{
		SetGDPRConsentStatus();
	}

	private void WriteGDPRConsentStatusToJson(@NonNull JSONObject json)
	{
		// Reads consent back from the SDK rather than from Privacy, so the JSON shows what
		// AppLovin actually holds.
		Utils.JSONPut(json, "GDPR consent status", AppLovinPrivacySettings.hasUserConsent(GetAdSystem().GetActivity()) ? "YES" : "NO");
	}

	@Override
	public void VideoLoad(@Nullable AdUnitId unitKey)
	{
		// Preloads only when no ad is ready, so repeated calls while an ad is cached do not start
		// another load.
		if (!VideoAvailable(unitKey))
		{
			video.preload(videoLoadListener);
		}
	}

	@Override
	public void VideoShow(@Nullable AdUnitId unitKey)
	{
		// Shows without first checking VideoAvailable, so callers should check it before calling.
		video.show(GetAdSystem().GetActivity(), videoRewardListener, videoPlaybackListener, videoDisplayListener, videoClickListener);
	}

	@Override
	public boolean VideoAvailable(@Nullable AdUnitId unitKey)
	{
		return video.isAdReadyToDisplay();
	}

	/**
	 * Unit ids are ignored because a single interstitial serves every request.
	 */
	@Override
	public void SetVideoUnitIds(@NonNull List<AdUnitId> videoUnits)
	{
	}

	@Override
	public float GetRewardAmount(@Nullable AdUnitId unitKey)
	{
		// No reward is known ahead of time. The amount and currency arrive only through
		// OnVideoReward after server validation.
		return 0.f;
	}

	@Override
	@Nullable
	public String GetRewardCurrency(@Nullable AdUnitId unitKey)
	{
		return null;
	}

	@Override
	public void VideoAddListener(@NonNull IVideo listener)
	{
		iVideoListeners.Add(listener);
	}

	@Override
	public void VideoRemoveListener(@NonNull IVideo listener)
	{
		iVideoListeners.Remove(listener);
	}

	@Override
	public void VideoOnPlayerIdChanged(String playerId)
	{
		// Sets the SDK's user identifier to the player id.
		AppLovinSdk.getInstance(GetAdSystem().GetActivity()).setUserIdentifier(playerId);
	}

	@Override
	@NonNull
	public String GetServiceName()
	{
		return GetName();
	}

	@Override
	public boolean IsInitializedForVideos()
	{
		return initialized;
	}

	@Override
	public void PossibleMissedImpression(@Nullable AdUnitId unitKey)
	{
	}

	@Override
	protected void OnDeviceIdGenerated(@NonNull String advertisingId)
	{
	}

	@Keep
	public static class Factory implements Provider.Factory
	{
		@Keep
		@Override
		public Provider Build(@NonNull Map<Integer, Object> parameters, int limitations)
		{
			// Builds unconditionally. No parameter is required, and limitations are not used.
			return new AppLovin(parameters);
		}
	}
}
