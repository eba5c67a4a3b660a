/*
 * Collects device, app, locale, telephony and market details into public static fields that the
 * rest of the ad system reads, filling them in during one Init call. Each lookup is wrapped so
 * that a failure leaves a fallback value, plus a log line in debug mode, instead of throwing. The
 * subscriber ID arrives through a permission request callback and the advertising ID through a
 * background thread that then runs the caller's Runnable, so both may still be unset when Init
 * returns.
 */
package com.obvovel.adsystem;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.obvovel.adsystem.AdSystem.EMarket;

import java.io.File;
import java.util.Locale;

@SuppressWarnings("WeakerAccess")
public class Device
{
	@NonNull
	public static String DEVICE_NAME = "Unknown device";
	
	@NonNull
	public static String APP_VERSION = "Unknown app version";
	
	public static int APP_CODE;
	
	public static boolean ROOTED;
	
	/**
	 * Marked volatile so a write on one thread is visible to readers on others, such as
	 * Provider.GetDeviceId; Init never assigns it.
	 */
	@NonNull
	public volatile static String GENERATED_DEVICE_ID = "";
	
	/**
	 * Written by the background thread that Init starts; null until then, and null if the Play
	 * services lookup fails.
	 */
	@Nullable
	public static String ADVERTISING_ID;
	
	@NonNull
	public static EMarket MARKET = EMarket.GOOGLE;
	
	@Nullable
	public static String ANDROID_ID;
	
	@Nullable
	public static String DEVICE_ID;
	
	@Nullable
	public static String IMEI;
	
	/**
	 * Until this runs, every field holds its declared default. A missing source leaves fields at
	 * their previous values: a null telephony manager leaves NETWORK_COUNTRY_ISO, OPERATOR_NAME
	 * and DEVICE_ID untouched, and a null package info or locale skips the version and locale
	 * fields.
	 */
	public static void Init(final @NonNull AdSystem adSystem, final @NonNull Activity activity, final @NonNull EMarket marketType, final @NonNull Runnable onAdvertisingIdReceived)
	{
		TelephonyManager telephony;
		PackageInfo packageInfo;
		Locale locale;
		
		try
		{
			telephony = (TelephonyManager)activity.getSystemService(Context.TELEPHONY_SERVICE);
		}
		catch(final Exception e)
		{
			telephony = null;
			
			if(adSystem.IsInDebugMode())
			{
				Log.e("AdSystem: Device", "Error getting telephony manager instance (" + e.getMessage() + ")");
			}
		}
		
		try
		{
			packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
		}
		catch(final Exception e)
		{
			packageInfo = null;
			
			if(adSystem.IsInDebugMode())
			{
				Log.e("AdSystem: Device", "Error getting packet info from package manager (" + e.getMessage() + ")");
			}
		}
		
		try
		{
			locale = Locale.getDefault();
		}
		catch(final Exception e)
		{
			locale = null;
			
			if(adSystem.IsInDebugMode())
			{
				Log.e("AdSystem: Device", "Error getting locale (" + e.getMessage() + ")");
			}
		}
		
		try
		{
			ANDROID_ID = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
		}
		catch(final Exception e)
		{
			ANDROID_ID = null;
			
			if(adSystem.IsInDebugMode())
			{
				Log.e("AdSystem: Device", "Error getting android ID (" + e.getMessage() + ")");
			}
		}
		
		try
		{
			if(telephony != null)
			{
				// Without a telephony manager the prior value stays, initially "-". An empty
				// result becomes "-", and a null result throws on length() and is caught, which
				// also gives "-".
				NETWORK_COUNTRY_ISO = telephony.getNetworkCountryIso();
			}
			
			if(NETWORK_COUNTRY_ISO.length() == 0)
			{
				NETWORK_COUNTRY_ISO = "-";
			}
		}
		catch(final Exception e)
		{
			NETWORK_COUNTRY_ISO = "-";
			
			if(adSystem.IsInDebugMode())
			{
				Log.e("AdSystem: Device", "Error getting country ISO code (" + e.getMessage() + ")");
			}
		}
		
		try
		{
			if(telephony != null)
			{
				// Follows the same fallback as the country code: a missing manager keeps the prior
				// value, and an empty or null name ends up as "-".
				OPERATOR_NAME = telephony.getNetworkOperatorName();
			}
			
			if(OPERATOR_NAME.length() == 0)
			{
				OPERATOR_NAME = "-";
			}
		}
		catch(final Exception e)
		{
			OPERATOR_NAME = "-";
			
			if(adSystem.IsInDebugMode())
			{
				Log.e("AdSystem: Device", "Error getting operator name (" + e.getMessage() + ")");
			}
		}
		
		final TelephonyManager finalTelephony = telephony;
		
		// The first Runnable reads the subscriber ID into DEVICE_ID, which is null without a SIM,
		// and the second only logs that READ_PHONE_STATE is required. With no telephony manager,
		// DEVICE_ID keeps its current value.
		adSystem.RequestPermission(Manifest.permission.READ_PHONE_STATE, new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					if(finalTelephony != null)
					{
						DEVICE_ID = finalTelephony.getSubscriberId();
					}
				}
				catch(final Exception e)
				{
					DEVICE_ID = null;
					
					if(adSystem.IsInDebugMode())
					{
						Log.e("AdSystem: Device", "Error getting device ID (" + e.getMessage() + ")");
					}
				}
			}
		}, new Runnable()
		{
			@Override
			public void run()
			{
				if(adSystem.IsInDebugMode())
				{
					Log.e("AdSystem: Device", "Error getting device ID: android.permission.READ_PHONE_STATE permission required");
				}
			}
		});
		
		if(packageInfo != null)
		{
			try
			{
				APP_VERSION = packageInfo.versionName;
			}
			catch(final Exception e)
			{
				APP_VERSION = "Unknown app version";
				
				if(adSystem.IsInDebugMode())
				{
					Log.e("AdSystem: Device", "Error getting application version (" + e.getMessage() + ")");
				}
			}
		}
		
		if(packageInfo != null)
		{
			try
			{
				// versionCode is the integer build number, unlike the display string read just
				// above.
				APP_CODE = packageInfo.versionCode;
			}
			catch(final Exception e)
			{
				APP_CODE = 0;
				
				if(adSystem.IsInDebugMode())
				{
					Log.e("AdSystem: Device", "Error getting application code (" + e.getMessage() + ")");
				}
			}
		}
		
		if(locale != null)
		{
			try
			{
				LOCALE_COUNTRY = locale.getCountry();
			}
			catch(final Exception e)
			{
				LOCALE_COUNTRY = "";
				
				if(adSystem.IsInDebugMode())
				{
					Log.e("AdSystem: Device", "Error getting country (" + e.getMessage() + ")");
				}
			}
		}
		
		if(locale != null)
		{
			try
			{
				LOCALE_LANG = locale.getLanguage();
			}
			catch(final Exception e)
			{
				LOCALE_LANG = "";
				
				if(adSystem.IsInDebugMode())
				{
					Log.e("AdSystem: Device", "Error getting language (" + e.getMessage() + ")");
				}
			}
		}
		
		final String tags = Build.TAGS;
		
		// A build signed with test keys counts as rooted; otherwise the presence of the Superuser
		// APK decides. If the file check throws, ROOTED keeps its prior value, which is false at
		// first.
		if(tags != null && tags.contains("test-keys"))
		{
			ROOTED = true;
		}
		else
		{
			try
			{
				ROOTED = new File("/system/app/Superuser.apk").exists();
			}
			catch(final Throwable ignored) {}
		}
		
		(new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					// Reflection keeps Play services an optional dependency: when the
					// AdvertisingIdClient class is absent, the lookup throws into the catch and
					// the ID stays null. It runs on its own thread because getAdvertisingIdInfo
					// blocks and refuses to run on the main thread.
					final Object adInfo = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient").getMethod("getAdvertisingIdInfo", Context.class).invoke(null, activity);
					ADVERTISING_ID = (String)Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient$Info").getMethod("getId").invoke(adInfo);
				}
				catch(final Exception e)
				{
					ADVERTISING_ID = null;
					
					// The missing ID is logged only for the Google market, where Play services are
					// expected to be present.
					if(marketType == EMarket.GOOGLE && adSystem.IsInDebugMode())
					{
						Log.e("AdSystem: Device", "Error getting advertising ID (" + e.getMessage() + ")");
					}
				}
				
				// Runs on this background thread after both success and failure, so the callback
				// must hand any UI work to the main thread itself.
				onAdvertisingIdReceived.run();
			}
		})).start();
		
		// Assigned after the thread starts; the thread uses marketType directly rather than this
		// field.
		MARKET = marketType;
	}
	
	/*
	 *  Device country code
	 */
	@NonNull
	public static String LOCALE_COUNTRY = "";
	/*
	 *  Device language code
	 */
	@NonNull
	public static String LOCALE_LANG = "";
	/*
	 *  Device network country ISO code
	 */
	@NonNull
	public static String NETWORK_COUNTRY_ISO = "-";
	/*
	 *  Device network operator name
	 */
	@NonNull
	public static String OPERATOR_NAME = "-";
}
