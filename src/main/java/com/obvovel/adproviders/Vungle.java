/*
 * Adapts the Vungle SDK's static video API to the ad system's provider and video-service
 * interfaces. The constructor reads the app id and calls InitVungleSDK, which starts SDK
 * initialization, registers for privacy updates and pushes the current GDPR consent. Video calls
 * by ad unit id are forwarded to adUnitsService, whose units are VideoUnit objects built in
 * CreateAdUnit; each unit loads and plays its placement through the SDK and reports the results to
 * the shared iVideoListeners. GetParameters gathers app id, unit ids, init status and consent into
 * one JSON object.
 */
package com.obvovel.adproviders;

import android.util.Log;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.obvovel.adsystem.Delegates;
import com.obvovel.adsystem.Parameters;
import com.obvovel.adsystem.Privacy;
import com.obvovel.adsystem.Provider;
import com.obvovel.adsystem.Utils;
import com.obvovel.adsystem.Video;
import com.obvovel.adsystem.adunits.AdUnitId;
import com.obvovel.adsystem.adunits.AdUnitsService;
import com.obvovel.adsystem.modulesservices.IVideoService;
import com.vungle.warren.AdConfig;
import com.vungle.warren.InitCallback;
import com.vungle.warren.LoadAdCallback;
import com.vungle.warren.PlayAdCallback;
import com.vungle.warren.error.VungleException;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * The Keep annotation stops code shrinkers from removing or renaming this class.
 */
@Keep
class Vungle extends Provider implements IVideoService, Privacy.IPrivacyListener
{
	// region ============================================= + Ad Units =============================================
	private class VideoUnit implements AdUnitsService.AdUnit
	{
		/**
		 * One VideoUnit wraps one placement, and GetId().GetStringId() is the placement string
		 * passed to every SDK call it makes; the three flags below are written under the unit's
		 * own monitor.
		 */
		VideoUnit(AdUnitId id)
		{
			this.id = id;
		}
		
		// region ========================= - AdUnit Interface - =========================
		// @formatter:off
		@Override public void							Load							()                              								{ synchronized(VideoUnit.this) { isLoading = true; }
		// Load sets isLoading under the lock before the request, and exactly one of onAdLoad or
		// onError later ends it.
		com.vungle.warren.Vungle.loadAd(GetId().GetStringId(), new LoadAdCallback()
		{
			@Override
			public void onAdLoad(String placementReferenceId)
			{
				synchronized(VideoUnit.this)
				{
					// An obsolete result is thrown away and a fresh request is made; the flag is
					// cleared first so the reload's own callback finishes normally, while
					// isLoading stays true and listeners hear nothing. Calling Load here while
					// holding the monitor works because Java monitors are reentrant.
					if (isObsolete)
					{
						Log.d("AdSystem: Video", "Vungle: Loaded obsolete video " + GetId() + ", reloading.");
						isObsolete = false;
						Load();
						return;
					}
					else
					{
						isLoading = false;
					}
				}
				
				// Listeners are notified after the synchronized block ends, so listener code never
				// runs while holding the unit lock.
				Log.d("AdSystem: Video", "Vungle: Loaded video " + GetId());
				iVideoListeners.ForEach(new Delegates.Action<Video.IVideo>() { @Override public void perform(@NonNull Video.IVideo video) { video.OnVideoLoad(Parameters.EProviders.VUNGLE, GetId()); } });
			}
			
			@Override
			public void onError(String placementReferenceId, VungleException exception)
			{
				synchronized(VideoUnit.this)
				{
					if (isObsolete)
					{
						Log.d("AdSystem: Video", "Vungle: Failed to load obsolete video " + GetId() + ", reloading.");
						isObsolete = false;
						Load();
						return;
					}
					else
					{
						isLoading = false;
					}
				}
				
				// The failure is logged and reported to listeners before the error code is checked
				// for re-initialization.
				Log.e("AdSystem: Video", "Vungle: Failed to load video " + GetId() + ", error: " + exception.getLocalizedMessage());
				exception.printStackTrace();
				iVideoListeners.ForEach(new Delegates.Action<Video.IVideo>() { @Override public void perform(@NonNull Video.IVideo video) { video.OnVideoLoadFailed(Parameters.EProviders.VUNGLE, GetId()); } });
				// Error code 9: the SDK is not initialized, so initialize it again
				if (exception.getExceptionCode() == 9)
					InitVungleSDK();
			}
		});
		Log.d("AdSystem: Video", "Vungle: Requested video load for id " + GetId());
		}
		@Override public void							PossibleMissedImpression		()                              								{ }
		/**
		 * The player id is handled once for the whole provider in
		 * adUnitsService.OnPlayerIdChanged, so the unit ignores it.
		 */
		@Override public void							SetPlayerId						(String playerId)                               				{ }
		/**
		 * IsLoading reports only this unit's request flag, while IsLoaded asks the SDK each time
		 * whether it can play the placement, so the two are not kept in step here.
		 */
		@Override public boolean						IsLoading						()                              								{ return isLoading; }
		@Override public boolean						IsLoaded						()                              								{ return com.vungle.warren.Vungle.canPlayAd(GetId().GetStringId()); }
		@Override public boolean						IsShowing						()                              								{ return isShowing; }
		/**
		 * When the SDK cannot play the placement, Show returns without any listener callback and
		 * leaves isShowing false; the whole method runs under the unit lock.
		 */
		@Override public void		  					Show		  					()                              								{ synchronized(VideoUnit.this)
		{
		if (com.vungle.warren.Vungle.canPlayAd(GetId().GetStringId()))
		{
			Log.d("AdSystem: Video", "Vungle: Opening video " + GetId());
			AdConfig config = new AdConfig();
			config.setAdOrientation( 2 );
			// Set before playing, so an end or error callback, also one that runs inside playAd on
			// this thread, leaves it cleared.
			isShowing = true;
			// Callback mapping: onAdStart gives OnVideoOpen, the one-argument onAdEnd gives
			// OnVideoClose, onAdRewarded gives OnVideoReward, and onError only clears isShowing
			// and logs.
			com.vungle.warren.Vungle.playAd(GetId().GetStringId(), config, new PlayAdCallback()
			{
				@Override
				public void onAdEnd(String placementReferenceId, boolean wasSuccessfulView, boolean wasCallToActionClicked) { }
				@Override
				public void onAdStart(String placementReferenceId)
				{
					iVideoListeners.ForEach(new Delegates.Action<Video.IVideo>() { @Override public void perform(@NonNull Video.IVideo video) { video.OnVideoOpen(Parameters.EProviders.VUNGLE, GetId()); } });
				}
				
				@Override
				public void onAdEnd(String placementReferenceId)
				{
					synchronized (VideoUnit.this) { isShowing = false; }
					iVideoListeners.ForEach(new Delegates.Action<Video.IVideo>() { @Override public void perform(@NonNull Video.IVideo video) { video.OnVideoClose(Parameters.EProviders.VUNGLE, GetId()); } });
				}
				
				@Override
				public void onAdRewarded(String placementReferenceId)
				{
					// The reward always carries the fixed currency "default" and amount 1, which
					// differ from the null and 0 that GetRewardCurrency and GetRewardAmount
					// return.
					iVideoListeners.ForEach(new Delegates.Action<Video.IVideo>() { @Override public void perform(@NonNull Video.IVideo video) { video.OnVideoReward(Parameters.EProviders.VUNGLE, "default", 1, GetId(), null); } });
				}
				
				@Override
				public void onAdViewed(String placementReferenceId) { }
				
				@Override
				public void onAdLeftApplication(String placementReferenceId) { }
				
				@Override
				public void onAdClick(String placementReferenceId) { }
				@Override
				public void onError(String placementReferenceId, VungleException exception)
				{
					// isShowing is cleared, but listeners get no close or failure event for a play
					// error.
					synchronized (VideoUnit.this) { isShowing = false; }
					Log.e("AdSystem: Video", "Vungle: Error while opening/playing video " + GetId() + ", error: " + exception.getLocalizedMessage());
					exception.printStackTrace();
					// Error code 9: the SDK is not initialized, so initialize it again
					if (exception.getExceptionCode() == 9)
						InitVungleSDK();
				}
			});
		}
		}
		}
		@Override public AdUnitId						GetId							()                              								{ return id; }
		/**
		 * Currency and amount here are fixed at null and 0 whatever onAdRewarded reports to
		 * listeners.
		 */
		@Override public String 						GetRewardCurrency				()                              								{ return null; }
		@Override public float  						GetRewardAmount					()                              								{ return 0; }
		// @formatter:on
		// endregion
		
		// region ============================================= + Members =============================================
		// region ========================= - Private Members - =========================
		private AdUnitId id;
		/**
		 * isLoading and isShowing are read by IsLoading and IsShowing without the lock but written
		 * under it.
		 */
		private boolean isLoading = false;
		private boolean isShowing = false;
		/**
		 * When true, the next load result is discarded and the load is repeated once.
		 */
		private boolean isObsolete = false;
		// endregion
		// endregion
	}
	// endregion
	
	// region =============================================== + Video =============================================
	// region ========================= - IVideoService Interface - =========================
	@Override
	public void								 VideoLoad						(@Nullable AdUnitId auAdUnitId)                       			{ adUnitsService.Load(auAdUnitId); }
	/**
	 * Show, availability, player id, unit ids and reward queries are delegated to adUnitsService,
	 * whose units come from CreateAdUnit below.
	 */
	@Override
	public void								 VideoShow						(@Nullable AdUnitId auAdUnitId)                       			{ adUnitsService.Show(auAdUnitId); }
	@Override
	public boolean							 VideoAvailable					(@Nullable AdUnitId auAdUnitId)                       			{ return adUnitsService.IsAvailable(auAdUnitId); }
	@Override
	public void								 VideoAddListener				(@NonNull Video.IVideo  cIListener)								{ iVideoListeners.Add(cIListener); }
	@Override
	public void								 VideoRemoveListener			(@NonNull Video.IVideo  cIListener)								{ iVideoListeners.Remove(cIListener); }
	@Override
	public void								 VideoOnPlayerIdChanged			(@Nullable String       strPlayerId)							{ adUnitsService.OnPlayerIdChanged(strPlayerId); }
	@Override
	@NonNull
	public String							 GetServiceName					()																{ return GetName(); }
	@Override
	public void								 SetVideoUnitIds				(@NonNull List<AdUnitId> arrAdUnitIds)							{ adUnitsService.SetAdUnitIds(arrAdUnitIds); }
	@Override
	@Nullable
	public String                            GetRewardCurrency              (@Nullable AdUnitId auAdUnitId)                                 { return adUnitsService.GetRewardCurrency(auAdUnitId); }
	@Override
	public float                             GetRewardAmount                (@Nullable AdUnitId auAdUnitId)                                 { return adUnitsService.GetRewardAmount(auAdUnitId); }
	
	/**
	 * The state is read from the SDK, not stored here, so it also follows any re-initialization
	 * started by error code 9.
	 */
	@Override
	public boolean 							 IsInitializedForVideos			()																{ return com.vungle.warren.Vungle.isInitialized(); }
	// endregion
	// endregion
	
	// region ================================ + Parameters Tracking + ===============================
	@NonNull
	@Override
	public JSONObject							GetParameters					(@NonNull JSONObject jsoParameters)                             {
		// Keys are added to the object returned by Utils.JSONEmptyIfNull, and that same object is
		// returned.
		jsoParameters = Utils.JSONEmptyIfNull(jsoParameters);
		
		Utils.JSONPut(jsoParameters, "App ID", appId);
		Utils.JSONPut(jsoParameters, "Video ad unit IDs", adUnitsService.GetAllAdUnitIdsJson());
		// For example, before the SDK reports itself initialized, the value written is
		// "not-initialized".
		Utils.JSONPut(jsoParameters, "Status", IsInitializedForVideos() ? "initialized" : "not-initialized");
		Utils.JSONPut(jsoParameters, "Version", "6.8.1");
		
		WriteGDPRConsentStatusToJson(jsoParameters);
		
		WriteConnectedModulesToJson(jsoParameters);
		
		return jsoParameters;
	}
	// endregion
	
	@Keep
	public static class Factory implements Provider.Factory
	{
		/**
		 * Each Build reads VUNGLE_APP_ID from mapParameters through the private constructor, which
		 * also starts SDK initialization.
		 */
		@Keep
		@Override
		public Provider Build(@NonNull Map<Integer, Object> mapParameters, int limitations)
		{
			// limitations are not used; every build returns a new provider.
			return new Vungle(mapParameters);
		}
	}
	
	// region ============================================ + Constructor + ============================================
	private Vungle(@NonNull Map<Integer, Object> mapParameters)
	{
		// The provider name comes from the VUNGLE enum entry, and GetServiceName returns it
		// through GetName.
		super(Parameters.EProviders.VUNGLE.GetName());
		
		appId = (String) mapParameters.get(Parameters.EKey.VUNGLE_APP_ID);
		// Initialization runs inside the constructor, so GetAdSystem() must already supply an
		// activity and a privacy object when the factory builds this provider.
		InitVungleSDK();
	}
	
	/**
	 * Besides the constructor, this runs again whenever a load or play callback reports error code
	 * 9; each call also adds this provider to the Privacy listeners and sends consent again.
	 */
	private void InitVungleSDK()
	{
		com.vungle.warren.Vungle.init(appId, GetAdSystem().GetActivity().getApplicationContext(), new InitCallback()
		{
			@Override
			public void onSuccess()
			{
				// Success is announced to every video listener; failure below is only logged, with
				// no listener event and no retry.
				iVideoListeners.ForEach(new Delegates.Action<Video.IVideo>() { @Override public void perform(@NonNull Video.IVideo video) { video.OnVideoProviderInitialized(Parameters.EProviders.VUNGLE); } });
			}
			
			@Override
			public void onError(VungleException throwable)
			{
				Log.e( "AdSystem: Video", "Vungle: Failed to initialize! Error: " + throwable.getLocalizedMessage() );
				throwable.printStackTrace();
			}
			
			@Override
			public void onAutoCacheAdAvailable(String placementId) { }
		});
		
		// Consent is sent right after init is requested, and the listener keeps it updated on each
		// later change.
		GetAdSystem().GetPrivacy().AddListener(this);
		SetGDPRConsentStatus();
	}
	// endregion
	
	// region ============================================== + Interfaces + ===========================================
	// region ========================= - IPrivacyListener Interface - =========================
	@Override
	public void OnGDPRConsentStatusUpdated(Privacy.EGDPRConsentStatus iGDPRConsentStatus)
	{
		// The argument is ignored: SetGDPRConsentStatus reads the status from Privacy again,
		// sending OPTED_IN only for GRANTED and OPTED_OUT for every other status, unknown
		// included.
		SetGDPRConsentStatus();
	}
	// endregion
	// endregion
	
	// region =========================================== - Private Methods - =========================================
	private void SetGDPRConsentStatus()
	{
		// @formatter:off
		com.vungle.warren.Vungle.updateConsentStatus(
			GetAdSystem().GetPrivacy().GetGDPRConsentStatus() == Privacy.EGDPRConsentStatus.GRANTED ? com.vungle.warren.Vungle.Consent.OPTED_IN : com.vungle.warren.Vungle.Consent.OPTED_OUT,
			"1.0.0"
		);
		// @formatter:on
	}
	
	/**
	 * Consent is read back from the SDK rather than from Privacy, so the JSON shows what the SDK
	 * holds: OPTED_IN becomes "YES", OPTED_OUT "NO", and a null status "UNKNOWN".
	 */
	private void WriteGDPRConsentStatusToJson(@NonNull JSONObject jsoParameters)
	{
		// @formatter:off
		final String strUnknownConsent  = "UNKNOWN";
		final String strYesConsent      = "YES";
		final String strNoConsent       = "NO";
		
		final Map<com.vungle.warren.Vungle.Consent, String> mapConvert;
		{
			// The lookup map is rebuilt on every call and wrapped as unmodifiable.
			Map<com.vungle.warren.Vungle.Consent, String> temp = new HashMap<>();
			
			temp.put(com.vungle.warren.Vungle.Consent.OPTED_IN,  strYesConsent);
			temp.put(com.vungle.warren.Vungle.Consent.OPTED_OUT, strNoConsent);
			
			mapConvert = Collections.unmodifiableMap(temp);
		}
		// @formatter:on
		
		String iVungleConsent = strUnknownConsent;
		{
			com.vungle.warren.Vungle.Consent consent = com.vungle.warren.Vungle.getConsentStatus();
			// A non-null Consent with no entry in mapConvert would make get return null, and that
			// null is what gets written.
			if (consent != null)
				iVungleConsent = mapConvert.get(consent);
		}
		
		Utils.JSONPut(jsoParameters, "GDPR consent status", iVungleConsent);
	}
	// endregion
	
	// region ============================================= - Overrides - =============================================
	@Override
	protected void								OnDeviceIdGenerated					(@NonNull String strDeviceId)		{ }
	/**
	 * No per-unit tracking is done for possibly missed impressions.
	 */
	@Override
	public void									PossibleMissedImpression			(@Nullable AdUnitId auAdUnitId)		{ }
	// endregion
	
	// region ============================================= + Members + ===============================================
	// region ========================= - Private Members - =========================
	@NonNull
	private final Delegates<Video.IVideo>					iVideoListeners					= new Delegates<>();
	/**
	 * The cast in the constructor means a non-String value under VUNGLE_APP_ID throws
	 * ClassCastException, and an absent key leaves appId null.
	 */
	@Nullable
	private String											appId							= null;
	
	/**
	 * The anonymous subclass ties the generic unit service to this provider by building VideoUnit
	 * objects and forwarding player id changes to the SDK.
	 */
	@NonNull
	private final AdUnitsService 							adUnitsService 					= new AdUnitsService()
	{
		@Override
		public AdUnit CreateAdUnit(@Nullable AdUnitId auAdUnitId)
		{
			return new VideoUnit(auAdUnitId);
		}
		
		@Override
		public void OnPlayerIdChanged(@Nullable String playerId)
		{
			// The player id goes to the SDK as the first of five incentivized fields, with the
			// rest null, before super carries on with the base handling.
			com.vungle.warren.Vungle.setIncentivizedFields(playerId, null, null, null, null);
			super.OnPlayerIdChanged(playerId);
		}
	};
	// endregion
	// endregion
}
