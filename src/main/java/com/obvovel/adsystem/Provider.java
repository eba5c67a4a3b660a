/*
 * Keeps a static registry of provider factories keyed by integer id and a per-index cache of built
 * providers held through soft references. Build reads each index's limitation mask from the
 * parameter map, keeps only providers whose mask covers the requested bits, and reuses a cached
 * instance or creates one through its factory. BuildAll runs Build over a fixed range of indexes.
 * A device ID announcement reaches each cached provider at announcement time and each later
 * provider at creation, coordinated through one lock. Subclasses read shared device data from
 * Device and use the AdSystem captured at construction.
 */
package com.obvovel.adsystem;

import android.content.pm.ApplicationInfo;
import android.support.annotation.CheckResult;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Pair;

import com.obvovel.adsystem.AdSystem.EMarket;
import com.obvovel.adsystem.AdSystem.IAdSystemNotification;
import com.obvovel.adsystem.Parameters.EProviders;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public abstract class Provider
{
	/*
	 * This interface is used to instantiate concrete provider (ad or interstitial) class
	 */
	public interface Factory
	{
		public Provider Build(final @NonNull Map<Integer, Object> parameters, int limitations);
	}

	/*
	 * Use this method to register concrete provider (ad or interstitial) class 'factory'
	 */
	@Keep
	public static void Register(final int id, final @NonNull Factory factory)
	{
		types.put(id, factory);
	}

	protected static void RegisterDefault()
	{
		// Each class is looked up by name, for example "com.obvovel.adproviders.AdMob$Factory",
		// and needs a public no-argument constructor. Classes absent from the build throw and are
		// skipped, so only bundled providers get registered.
		for(final Pair<EProviders, String> provider : new Pair[] {Pair.create(EProviders.ADCOLONY, "AdColony"), Pair.create(EProviders.ADDUPLEX, "AdDuplex"), Pair.create(EProviders.ADMOB, "AdMob"), Pair.create(EProviders.ADWORDS, "AdWords"), Pair.create(EProviders.AMAZON, "Amazon"), Pair.create(EProviders.CHARTBOOST, "Chartboost"), Pair.create(EProviders.FLURRY, "Flurry"), Pair.create(EProviders.IAD, "IAd"), Pair.create(EProviders.INMOBI, "InMobi"), Pair.create(EProviders.MILLENNIAL, "Millennial"), Pair.create(EProviders.OBVOVEL, "Obvovel"), Pair.create(EProviders.SPONSORPAY, "Sponsorpay"), Pair.create(EProviders.TAPJOY, "Tapjoy"), Pair.create(EProviders.TUNE, "Tune"), Pair.create(EProviders.APPLOVIN, "AppLovin")})
		{
			try
			{
				final Factory factory = (Factory)Class.forName(String.format("com.obvovel.adproviders.%s$Factory", provider.second)).newInstance();
				Register(provider.first.asInt(), factory);
			}
			catch(final Exception ignored)
			{
			}
		}
	}

	/**
	 * Removes every factory, including ones added through Register, while cached instances remain
	 * until ClearInstances.
	 */
	static void UnregisterDefault()
	{
		types.clear();
	}

	/**
	 * Clears the cache only; the device ID flag stays set, so providers rebuilt later are notified
	 * from Build.
	 */
	static void ClearInstances()
	{
		synchronized(lock)
		{
			instances.clear();
		}
	}

	@NonNull
	private static final Map<Integer, Factory> types = new HashMap<>();

	/**
	 * Soft references let the garbage collector reclaim idle providers under memory pressure;
	 * Build recreates them on demand.
	 */
	@NonNull
	private static final Map<Integer, SoftReference<Provider>> instances = new HashMap<>();

	@CheckResult
	@NonNull
	protected static <Type> List<Type> BuildAll(final int limitations, final @NonNull Map<Integer, Object> parameters, final @NonNull Class<Type> type)
	{
		final List<Type> providers = new LinkedList<>();

		// Only indexes 0 to 31 are scanned, so a factory registered under any other id is never
		// built here.
		for(int index = 0; index < 32; ++index)
		{
			final Type provider = Build(index, limitations, parameters, type);

			if(provider != null)
			{
				providers.add(provider);
			}
		}

		return providers;
	}

	@CheckResult
	@Nullable
	protected static <Type> Type Build(final int index, final int limitations, final @NonNull Map<Integer, Object> parameters, final @NonNull Class<Type> type)
	{
		final int private_limitations;
		// The limitation mask for index 3, for example, is read from key 768.
		final int id = index << 8;

		try
		{
			// A missing key unboxes null and throws, and a non-Integer value fails the cast; both
			// make Build return null.
			private_limitations = (Integer)parameters.get(id);
		}
		catch(final Exception ignored)
		{
			return null;
		}

		// Every requested bit must be present in the provider's own mask: requested 0b0101 against
		// a mask of 0b0111 passes, while a mask of 0b0110 gives 0b0100 and is rejected.
		if((private_limitations & limitations) != limitations)
		{
			return null;
		}

		final SoftReference<Provider> soft_provider;
		
		synchronized(lock)
		{
			soft_provider = instances.get(index);
		}

		Provider provider = soft_provider != null ? soft_provider.get() : null;

		if(soft_provider != null && provider == null)
		{
			synchronized(lock)
			{
				// Another thread may have cached a new instance meanwhile; only the stale entry goes.
				if(instances.get(index) == soft_provider)
				{
					instances.remove(index);
				}
			}
		}

		if(provider == null)
		{
			final Factory factory = types.get(index);

			if(factory == null)
			{
				return null;
			}

			try
			{
				// A null from the factory fails at SetId and, like any exception the factory
				// throws, makes Build return null without caching anything.
				provider = factory.Build(parameters, private_limitations);
				provider.SetId(index);

				try
				{
					// Providers that do not implement IAdSystemNotification fail this cast and are
					// simply not registered as listeners.
					final IAdSystemNotification listener = (IAdSystemNotification)provider;
					provider.GetAdSystem().AddListener(listener);
				}
				catch(final Exception ignored)
				{
				}

				final boolean generated;

				// Caching the instance and reading the flag under one lock pairs with
				// AnnaunceGeneratedDeviceId. If the announcement came first, the flag is seen
				// here; otherwise the instance is in the announcement's snapshot, so the provider
				// is told once.
				synchronized(lock)
				{
					instances.put(index, new SoftReference<>(provider));
					generated = Provider.deviceIdGenerated;
				}

				if(generated)
				{
					provider.OnDeviceIdGenerated(provider.GetDeviceId());
				}
			}
			catch(final Exception ignored)
			{
				return null;
			}
		}

		// A cached provider of another type yields null here but stays cached for other callers.
		if(!type.isAssignableFrom(provider.getClass()))
		{
			return null;
		}

		@SuppressWarnings("unchecked") final Type result = (Type)provider;

		return result;
	}

	private static boolean deviceIdGenerated;

	/**
	 * Only the first call has effect. Callbacks run on a snapshot outside the lock, so provider
	 * code never runs while other threads wait on it; entries whose referent was collected are
	 * pruned afterwards.
	 */
	protected static void AnnaunceGeneratedDeviceId(final @NonNull String deviceId)
	{
		final Map<Integer, SoftReference<Provider>> copy;
		
		synchronized(Provider.lock)
		{
			if(deviceIdGenerated)
			{
				return;
			}
			
			deviceIdGenerated = true;
			copy = new HashMap<>(instances);
		}

		final List<Integer> to_remove = new ArrayList<>();

		for(final Map.Entry<Integer, SoftReference<Provider>> entry : copy.entrySet())
		{
			final Provider provider = entry.getValue().get();

			if(provider == null)
			{
				to_remove.add(entry.getKey());
			}
			else
			{
				provider.OnDeviceIdGenerated(deviceId);
			}
		}

		synchronized(lock)
		{
			for(final Integer index : to_remove)
			{
				// A provider rebuilt at this index during the callbacks stays cached.
				if(instances.get(index) == copy.get(index))
				{
					instances.remove(index);
				}
			}
		}
	}

	public Provider(final @NonNull String name)
	{
		this.name = name;
		// The instance returned by AdSystem.GetInstance is captured once, so the provider keeps
		// using the instance that was current when it was created.
		this.adSystem = AdSystem.GetInstance();
	}

	@CheckResult
	protected boolean IsInDebugMode()
	{
		// Debug mode follows the host application's debuggable flag rather than any AdSystem
		// setting.
		return (GetAdSystem().GetActivity().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}

	@CheckResult
	@NonNull
	protected String GetDeviceId()
	{
		return Device.GENERATED_DEVICE_ID;
	}

	@CheckResult
	@NonNull
	protected String GetAplicationVersion()
	{
		return Device.APP_VERSION;
	}

	@CheckResult
	@NonNull
	protected EMarket GetDeviceMarket()
	{
		return Device.MARKET;
	}

	@NonNull
	protected abstract JSONObject GetParameters(final @NonNull JSONObject parameters);

	@CheckResult
	protected abstract boolean RespondsTo(final @NonNull String event);

	protected abstract void OnDeviceIdGenerated(final @NonNull String id);

	@CheckResult
	@NonNull
	protected AdSystem GetAdSystem()
	{
		return adSystem;
	}

	private void SetId(final int id)
	{
		this.id = id;
	}

	@CheckResult
	protected int GetId()
	{
		return id;
	}

	@CheckResult
	@NonNull
	protected String GetName()
	{
		return name;
	}
	
	/**
	 * Stays 0 until Build assigns the registry index through SetId.
	 */
	private int id = 0;
	
	@NonNull
	private final AdSystem adSystem;
	
	@NonNull
	private final String name;
	
	@NonNull
	private static final Object lock = new Object();
}
