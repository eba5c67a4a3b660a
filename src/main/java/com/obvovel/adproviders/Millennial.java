/*
 * Provides bottom-aligned banner ads through the Millennial Media inline ad SDK. The constructor,
 * run through Utils.RunOnUiThreadSync, initialises the SDK, sizes a transparent frame from the
 * banners layout width, and creates an inline ad inside that frame. The ad's listener sets the
 * available flag and notifies every registered banners listener on load, on failure and on
 * collapse. Refresh and hide post their work to the banners layout, so the ad is requested or
 * aborted from that view's queue, and the frame is the view the ad system places on screen.
 */
package com.obvovel.adproviders;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.millennialmedia.InlineAd;
import com.millennialmedia.MMException;
import com.millennialmedia.MMSDK;
import com.obvovel.adsystem.Banners;
import com.obvovel.adsystem.Parameters;
import com.obvovel.adsystem.Provider;
import com.obvovel.adsystem.Utils;
import com.obvovel.adsystem.modulesservices.IBannersService;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

@Keep
class Millennial extends Provider implements IBannersService
{
	@NonNull
	private final Map<Integer, Object> parameters;
	/**
	 * Listeners are held through weak references, so registering a handler does not keep it
	 * reachable.
	 */
	@NonNull
	private final Set<WeakReference<Banners.IBanners>> bannersListeners = new HashSet<WeakReference<Banners.IBanners>>();
	/**
	 * Stays null when there is no banners layout or when ad creation throws; hide and refresh then
	 * return at once.
	 */
	@Nullable
	private InlineAd adView = null;
	@Nullable
	private LinearLayout adFrame = null;
	/**
	 * Set by the request callbacks and cleared by hide; BannersAvailable reports it without asking
	 * the SDK.
	 */
	boolean available = false;

	@Override
	protected void OnDeviceIdGenerated(@NonNull String deviceId)
	{
	}

	@Override
	public void BannersShow()
	{
	}

	@Override
	public void BannersHide()
	{
		if (adView == null)
			return;
		final LinearLayout layout = GetAdSystem().GetBannersLayout();
		if (layout == null)
			return;
		layout.post(new Runnable()
		{
			@Override
			public void run()
			{
				adView.abort(new InlineAd.InlineAbortListener()
				{
					@Override
					public void onAborted(InlineAd inlineAd)
					{
					}

					@Override
					public void onAbortFailed(InlineAd inlineAd)
					{
					}
				});
				// Cleared inside the posted task right after the abort is requested, whether or
				// not the abort later succeeds.
				available = false;
			}
		});
	}

	@Override
	public void BannersRefresh()
	{
		if (adView == null)
			return;
		final LinearLayout layout = GetAdSystem().GetBannersLayout();
		if (layout == null)
			return;
		layout.post(new Runnable()
		{
			@Override
			public void run()
			{
				// Size is chosen from the frame's width at request time, so the banner fits the
				// frame sized at construction even when the layout width has changed.
				InlineAd.InlineAdMetadata metadata = new InlineAd.InlineAdMetadata().setAdSize(GetOptimalBannerSize(GetAdSystem().GetActivity(), adFrame));
				adView.request(metadata);
			}
		});
	}

	@Override
	public boolean BannersAvailable()
	{
		return available;
	}

	@Override
	public View BannersGetView()
	{
		return adFrame;
	}

	@Override
	public void BannersAddListener(@NonNull Banners.IBanners handler)
	{
		bannersListeners.add(new WeakReference<Banners.IBanners>(handler));
	}

	@Override
	public void BannersRemoveListener(@NonNull final Banners.IBanners handler)
	{
		Utils.ForEach(bannersListeners, new Utils.Action<Banners.IBanners>()
		{
			@Override
			public boolean perform(Banners.IBanners element)
			{
				// Matches by identity, so an equal but distinct handler object is not treated as
				// the registered one.
				return (element == handler);
			}
		});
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
		Utils.JSONPut(result, "App ID", parameters.get(Parameters.EKey.MILLENNIAL_APP_ID));
		Utils.JSONPut(result, "Version", "6.1.0-5323db4");
		// Three states: an ad instance exists; the SDK was initialised but no instance was made
		// (no layout, or creation failed); or neither.
		Utils.JSONPut(result, "Status", adView != null ? "initialized" : MMSDK.initialized ? "advertisers-only" : "not-initialized");
		return result;
	}

	// Implementation
	@NonNull
	private static InlineAd.AdSize GetOptimalBannerSize(@NonNull Activity activity, @NonNull LinearLayout layout)
	{
		Display display = ((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		double scaleDensity = metrics.density;
		double size = layout.getWidth();
		if ((728 * scaleDensity) <= size)
			return InlineAd.AdSize.LEADERBOARD;
		else if ((468 * scaleDensity) <= size)
			return InlineAd.AdSize.FULL_BANNER;
		else
			return InlineAd.AdSize.BANNER;
	}

	@NonNull
	private static Integer[] GetOptimalSlotSize(@NonNull Activity activity, @NonNull LinearLayout layout)
	{
		Display display = ((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		double scaleDensity = metrics.density;
		double size = layout.getWidth();
		if ((728 * scaleDensity) <= size)
			return (new Integer[]{728, 90});
		else if ((480 * scaleDensity) <= size)
			return (new Integer[]{480, 60});
		else
			return (new Integer[]{320, 50});
	}

	private Millennial(@NonNull final Map<Integer, Object> parameters)
	{
		super("Millennial");
		this.parameters = parameters;
		final Activity activity = GetAdSystem().GetActivity();
		Utils.RunOnUiThreadSync(activity, new Runnable()
		{
			@Override
			public void run()
			{
				MMSDK.initialize(activity);
				LinearLayout layout = GetAdSystem().GetBannersLayout();
				// Without a banners layout no frame or ad is created, though the SDK is still
				// initialised.
				if (layout == null)
					return;
				Integer[] size = GetOptimalSlotSize(activity, layout);
				adFrame = new LinearLayout(activity);
				DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
				// Converts the dp slot to pixels: 480x60 at density 2 gives a 960x120 frame.
				int width = (int)(size[0] * metrics.density);
				int height = (int)(size[1] * metrics.density);
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
				params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				adFrame.setLayoutParams(params);
				adFrame.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
				adFrame.setBackgroundColor(Color.TRANSPARENT);
				try
				{
					adView = InlineAd.createInstance((String)parameters.get(Parameters.EKey.MILLENNIAL_APP_ID), adFrame);
				}
				catch (MMException e)
				{
					adView = null;
                    Log.e("AdSystem: Millennial", " Error creating Millenial provider:" + e.getMessage());
					return;
				}
				adView.setRefreshInterval(30);
				adView.setListener(new InlineAd.InlineListener()
				{
					@Override
					public void onRequestSucceeded(InlineAd inlineAd)
					{
						// Only a successful request marks the banner available; a failure clears
						// the flag before listeners hear of it.
						available = true;
						Utils.ForEach(bannersListeners, new Utils.SimpleAction<Banners.IBanners>()
						{
							@Override
							public void simplePerform(Banners.IBanners element)
							{
								element.OnBannersLoaded(Parameters.EProviders.MILLENNIAL);
							}
						});
					}

					@Override
					public void onRequestFailed(InlineAd inlineAd, InlineAd.InlineErrorStatus inlineErrorStatus)
					{
						available = false;
						Utils.ForEach(bannersListeners, new Utils.SimpleAction<Banners.IBanners>()
						{
							@Override
							public void simplePerform(Banners.IBanners element)
							{
								element.OnBannersLoadFailed(Parameters.EProviders.MILLENNIAL);
							}
						});
					}

					@Override
					public void onClicked(InlineAd inlineAd)
					{
					}

					@Override
					public void onExpanded(InlineAd inlineAd)
					{
					}

					@Override
					public void onCollapsed(InlineAd inlineAd)
					{
						// A collapse is reported to listeners as a banner close.
						Utils.ForEach(bannersListeners, new Utils.SimpleAction<Banners.IBanners>()
						{
							@Override
							public void simplePerform(Banners.IBanners element)
							{
								element.OnBannersClose(Parameters.EProviders.MILLENNIAL);
							}
						});
					}

					@Override
					public void onAdLeftApplication(InlineAd inlineAd)
					{
					}

					@Override
					public void onResize(InlineAd inlineAd, int i, int i1)
					{
					}

					@Override
					public void onResized(InlineAd inlineAd, int i, int i1, boolean b)
					{
					}
				});
			}
		});
	}

	@Keep
	static public class Factory implements Provider.Factory
	{
		@Override
		@Keep
		public Provider Build(@NonNull Map<Integer, Object> parameters, int flags)
		{
			// Without an app ID no provider is built and null is returned.
			if (parameters.get(Parameters.EKey.MILLENNIAL_APP_ID) == null) return null;
			return new Millennial(parameters);
		}
	}
}
