/*
 * Coordinates video ads across several provider services. It builds the services from config,
 * orders them with a priority list taken from each refresh, and groups each service's ad unit ids
 * into named categories. The public calls walk the services in priority order and act on the first
 * one that has a matching available video. Within a category, ids are tried in ascending priority
 * number. Provider callbacks reach serviceListener, which logs, sends events and forwards to the
 * caller's IVideo through AddCallback, while each Category listens on its own service to step
 * through fallback ids after a failed load. Loads can be held back until a player id arrives and
 * are replayed from OnPlayerIdSet; until a refresh fills priorities, every public call finds
 * nothing.
 */
package com.obvovel.adsystem;

import android.content.Intent;
import android.util.Log;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.obvovel.adsystem.adunits.AdUnitId;
import com.obvovel.adsystem.modulesservices.IVideoService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONObject;

/**
 * Shared state sits behind two monitors: videoCategoriesByProviders, which locks itself, guards
 * the category map, and pendingLoadLock guards deferred loads and the player id. Each
 * VideoCategories and each Category also has its own lock for its contents.
 */
@Keep
public class Video extends Module
{
    /**
     * Every provider built in the constructor, whether or not the priority list names it.
     * OnPlayerIdSet and BuildRefreshQuery reach all of them. Release resets it to an empty array.
     */
    @NonNull
    private IVideoService[] videoServices = new IVideoService[0];
    /**
     * Ordered subset of videoServices from the last refresh, where the first element wins in
     * IsAvailable, Show and the reward getters. Refresh and Release swap in a new list rather than
     * changing this one.
     */
    @NonNull
    private List<IVideoService> priorities = new LinkedList<>();
    /**
     * Only services named under adkeys in the last refresh have an entry. Every read and write
     * synchronizes on this map itself.
     */
    @NonNull
    private final Map<IVideoService, VideoCategories> videoCategoriesByProviders = new HashMap<>();
    /**
     * Names whose Load was deferred. The LinkedHashSet replays them in request order and keeps a
     * repeated name only once.
     */
    private Set<String> categoriesPendingLoad = new LinkedHashSet<>();
    /**
     * When true, one deferred LoadAll covers everything and the named set is kept empty.
     */
    private boolean allCategoriesPendingLoad = false;
    private final Object pendingLoadLock = new Object();
    @Nullable
    private String playerId = null;
    /**
     * Tells a player id that was set to null apart from one never set; once true, loads are no
     * longer deferred.
     */
    private boolean playerIdWasSet = false;
    /**
     * When false, loads never wait and player id changes are ignored.
     */
    private boolean usePlayerIdForRewards = true;

    /**
     * One callback shape used in three roles: the caller's listener, the listener this module
     * registers on every service, and each Category's own registration on its service.
     */
    public interface IVideo
    {
        void OnVideoLoad(@NonNull Parameters.EProviders provider, AdUnitId videoId);
        void OnVideoLoadFailed(@NonNull Parameters.EProviders provider, AdUnitId videoId);
        void OnVideoOpen(@NonNull Parameters.EProviders provider, AdUnitId videoId);
        void OnVideoClose(@NonNull Parameters.EProviders provider, AdUnitId videoId);
        void OnVideoReward(@NonNull Parameters.EProviders provider, String rewardCurrency, int rewardAmount, AdUnitId videoId, Map<String, String> additionalParams);
        void OnVideoProviderInitialized(@NonNull Parameters.EProviders provider);
        void OnVideoImpressionSuccess(@NonNull Parameters.EProviders provider, AdUnitId videoId, Map<String, String> additionalParams);
        void OnVideoImpressionMiss(@NonNull Parameters.EProviders provider, AdUnitId videoId);
    }

    /**
     * May be null; every forward checks it before calling.
     */
    @Nullable
    final IVideo listener;
    /**
     * Fixed at construction. When true, Refresh and every video close start LoadAll.
     */
    private final boolean automaticVideoLoading;

    @Keep
    public Video(@NonNull Communicator communicator, @Nullable IVideo listener, @NonNull Map<Integer, Object> config)
    {
        super(communicator, "Video");

        this.listener = listener;

        // A missing key fails on unboxing and a non-Integer value fails on the cast; both are
        // swallowed, which leaves waiting for the player id switched on.
        try {
            // a value of 1 disables waiting for the player ID before loading rewarded videos
            usePlayerIdForRewards = (((Integer)config.get(68865)).intValue() != 1);
        } catch (Exception e) {
            // ignored
        }
        // Receives OnPlayerIdSet, which releases deferred loads.
        AdSystem.GetInstance().AddListener(adsystemService);

        // Builds every configured provider that implements IVideoService; later loops iterate the
        // array copy.
        List<IVideoService> videoServicesList = Provider.BuildAll(8192, config, IVideoService.class);
        videoServices = videoServicesList.toArray(new IVideoService[videoServicesList.size()]);
        // serviceListener is added to each service, so all provider events pass through the
        // module-level handlers below.
        for (IVideoService videoService : videoServices) {
            videoService.VideoAddListener(serviceListener);
        }

        // Enabled only when the key is present and its value equals 1.
        automaticVideoLoading = (config.containsKey(68864)) && ((int)config.get(68864) == 1);

        PostInit();
    }

    @Override
    @Keep
    public void Release()
    {
        // Detaches both listeners first so no provider or ad system callback reaches this module
        // while its state is being torn down.
        for (IVideoService videoService : videoServices) {
            videoService.VideoRemoveListener(serviceListener);
        }
        AdSystem.GetInstance().RemoveListener(adsystemService);
        // Categories are registered on their services too, and are unregistered with them.
        synchronized (videoCategoriesByProviders) {
            for (VideoCategories videoCategories : videoCategoriesByProviders.values()) {
                videoCategories.RemoveAllCategories();
            }
            videoCategoriesByProviders.clear();
        }

        // Empty collections turn later public calls into no-ops instead of reaching released
        // services.
        videoServices = new IVideoService[0];
        priorities = new LinkedList<>();
        super.Release();
    }

    /**
     * Walks priorities in order. With a category, a service counts only if it has that category
     * and one of its ids is available. With null, the service's own availability check is asked.
     * Unknown categories and an empty priority list give false.
     */
    @Keep
    public boolean IsAvailable(@Nullable String category)
    {
        for (IVideoService service : priorities) {
            if (category != null) {
                Category videoCategory = GetVideoCategory(category, service);
                if ((videoCategory != null) && videoCategory.VideoAvailable()) {
                    return true;
                }
            }
            else if (service.VideoAvailable(null)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Uses the same selection as IsAvailable and shows from the first match only. When nothing
     * matches, nothing happens and no callback is sent.
     */
    @Keep
    public void Show(@Nullable String category)
    {
        for (IVideoService service : priorities) {
            if (category != null) {
                Category videoCategory = GetVideoCategory(category, service);
                if ((videoCategory != null) && videoCategory.VideoAvailable()) {
                    videoCategory.VideoShow();
                    return;
                }
            }
            else if (service.VideoAvailable(null)) {
                service.VideoShow(null);
                return;
            }
        }
    }

    /**
     * Deferred loads return at once and are replayed later. Otherwise null loads every category of
     * every service, and a name loads that category on each initialized service that has it, not
     * just the first. For example, with services A and B both holding "bonus", Load("bonus")
     * starts a load on both.
     */
    @Keep
    public void Load(@Nullable String category)
    {
        if (DelayVideoLoadIfPlayerIdNotSet(category)) {
            Log.d("AdSystem: Video", "Player ID not set - delaying video load for category '" + category + "'.");
            return;
        }

        // A null category always counts as accepted. A named one is accepted once any initialized
        // service has that category.
        boolean requestAccepted = (category == null);

        if (category == null) {
            LoadAll();
        }
        else {
            for (IVideoService service : priorities) {
                Category videoCategory = GetVideoCategory(category, service);

                if (service.IsInitializedForVideos() == false) {
                    Log.d("AdSystem: Video", "Tried to request video load from not initialized provider (" + service.GetServiceName() + ") – ignoring");
                    continue;
                }

                if (videoCategory != null) {
                    videoCategory.VideoLoad();
                    requestAccepted = true;
                }
            }
        }

        if (requestAccepted == false) {
            Log.e("AdSystem: Video", "Received video load request for non-existent category '" + category + "'! Ignoring.");
        }
    }
    /**
     * With null, each initialized service reports every one of its categories, or reports at
     * service level when it has no categories. With a name, only that category on each initialized
     * service reports. Each category passes every id it holds to its service.
     */
    @Keep
    public void PossibleMissedImpression(@Nullable String category)
    {
        for (IVideoService service : priorities) {
            if (service.IsInitializedForVideos() == false) {
                continue;
            }

            if (category == null) {
                VideoCategories videoCategories;

                synchronized (videoCategoriesByProviders) {
                    videoCategories = videoCategoriesByProviders.get(service);
                }

                if (videoCategories != null) {
                    ArrayList<Category> videoCategoriesCollection = videoCategories.GetAllCategories();
                    for (Category videoCategory : videoCategoriesCollection) {
                        videoCategory.PossibleMissedImpression();
                    }
                } else {
                    service.PossibleMissedImpression(null);
                }
            } else {
                Category videoCategory = GetVideoCategory(category, service);
                if (videoCategory != null) {
                    videoCategory.PossibleMissedImpression();
                }
            }
        }
    }

    /**
     * Applies the same selection as Show, so while availability does not change it names the
     * currency of the video Show would play; returns null when nothing is available.
     */
    @Keep
    @Nullable
    public String GetRewardCurrency(@Nullable String category)
    {
        for (IVideoService service : priorities) {
            if (category != null) {
                Category videoCategory = GetVideoCategory(category, service);
                if ((videoCategory != null) && videoCategory.VideoAvailable()) {
                    return videoCategory.GetRewardCurrency();
                }
            }
            else if (service.VideoAvailable(null)) {
                return service.GetRewardCurrency(null);
            }
        }
        return null;
    }

    /**
     * Same selection as Show; returns 0.0 when nothing is available.
     */
    @Keep
    public float GetRewardAmount(@Nullable String category)
    {
        for (IVideoService service : priorities) {
            if (category != null) {
                Category videoCategory = GetVideoCategory(category, service);
                if ((videoCategory != null) && videoCategory.VideoAvailable()) {
                    return videoCategory.GetRewardAmount();
                }
            }
            else if (service.VideoAvailable(null)) {
                return service.GetRewardAmount(null);
            }
        }
        return 0.0f;
    }

    /**
     * Loads every category of each initialized service in priority order. A service without
     * categories is asked to load with a null id.
     */
    private void LoadAll()
    {
        // The delay check is repeated here because LoadAll is also reached from Refresh and
        // OnVideoClose, not only from Load(null).
        if (DelayVideoLoadIfPlayerIdNotSet(null)) {
            return;
        }

        for (IVideoService service : priorities) {
            VideoCategories videoCategories;

            synchronized (videoCategoriesByProviders) {
                videoCategories = videoCategoriesByProviders.get(service);
            }

            if (service.IsInitializedForVideos() == false) {
                Log.d("AdSystem: Video", "Tried to request video from not initialized provider (" + service.GetServiceName() + ") – ignoring");
                continue;
            }

            if (videoCategories != null) {
                ArrayList<Category> videoCategoriesCollection = videoCategories.GetAllCategories();
                for (Category videoCategory : videoCategoriesCollection) {
                    videoCategory.VideoLoad();
                }
            }
            else {
                service.VideoLoad(null);
            }
        }
    }

    /**
     * Runs only from OnPlayerIdSet after playerIdWasSet is true, so the delay check inside Load
     * returns false and never adds to the set being iterated. A pending LoadAll replaces the named
     * loads, and both pending fields are reset afterwards.
     */
    private void LoadPendingVideos() {
        synchronized (pendingLoadLock) {
            if (allCategoriesPendingLoad) {
                LoadAll();
            } else {
                for (String categoryName: categoriesPendingLoad) {
                    Load(categoryName);
                }
            }
            categoriesPendingLoad.clear();
            allCategoriesPendingLoad = false;
        }
    }

    /**
     * Registered on every service. Each event except a load failure is wrapped in a Runnable and
     * handed to AddCallback instead of calling the caller's listener directly, and the null check
     * runs inside that Runnable.
     */
    @NonNull
    private final IVideo serviceListener = new IVideo()
    {
        @Override
        public void OnVideoLoad(@NonNull final Parameters.EProviders provider, final AdUnitId videoId)
        {
            Log.d("AdSystem: Video", "Loaded video " + videoId);
            GetAdSystem().AddCallback(new Runnable()
            {
                @Override
                public void run()
                {
                    if (listener != null) {
                        listener.OnVideoLoad(provider, videoId);
                    }
                }
            });
        }

        // Only logs. The caller hears of a failed load from the Category, once its fallback ids
        // are used up.
        @Override
        public void OnVideoLoadFailed(@NonNull Parameters.EProviders provider, AdUnitId videoId)
        {
            Log.d("AdSystem: Video", "Failed to load video " + videoId + ", provider: " + provider.GetName());
        }

        @Override
        public void OnVideoOpen(@NonNull final Parameters.EProviders provider, final AdUnitId videoId)
        {
            GetAdSystem().AddCallback(new Runnable()
            {
                @Override
                public void run()
                {
                    if (listener != null) {
                        listener.OnVideoOpen(provider, videoId);
                    }
                }
            });
        }

        // With automatic loading, a replacement load starts before the caller is told the video
        // closed.
        @Override
        public void OnVideoClose(@NonNull final Parameters.EProviders provider, final AdUnitId videoId)
        {
            if (automaticVideoLoading) {
                LoadAll();
            }

            GetAdSystem().AddCallback(new Runnable()
            {
                @Override
                public void run()
                {
                    if (listener != null) {
                        listener.OnVideoClose(provider, videoId);
                    }
                }
            });
        }

        // When the events module is present, an AdReward event is sent with the provider, ad unit
        // id, currency and amount, using empty strings for null values. The caller is notified
        // whether or not the event was sent.
        @Override
        public void OnVideoReward(@NonNull final Parameters.EProviders provider, final String rewardCurrency, final int rewardAmount, final AdUnitId videoId, final Map<String, String> additionalParams)
        {
            Events events = (Events)AdSystem.GetInstance().GetCommunicator().GetModule(Parameters.EModule.GetName(16));
            if (events != null) {
                Map<String, String> params = new HashMap<>();

                params.put("provider", provider.GetName());
                params.put("adUnitId", (videoId.GetStringId() != null) ? videoId.GetStringId() : "");
                params.put("rewardType", (rewardCurrency != null) ? rewardCurrency : "");
                params.put("rewardAmount", Integer.toString(rewardAmount));
                // Added last, so an additional parameter with the same key overrides the fields
                // set above.
                if (additionalParams != null) {
                    params.putAll(additionalParams);
                }
                events.SendEvent(Parameters.EProviders.ADJUST.asInt(), "AdReward", params, null);
            }

            GetAdSystem().AddCallback(new Runnable()
            {
                @Override
                public void run()
                {
                    if (listener != null) {
                        listener.OnVideoReward(provider, rewardCurrency, rewardAmount, videoId, additionalParams);
                    }
                }
            });
        }

        @Override
        public void OnVideoProviderInitialized(@NonNull final Parameters.EProviders provider)
        {
            Log.d("AdSystem: Video", "Initialized provider " + provider.GetName());
            GetAdSystem().AddCallback(new Runnable()
            {
                @Override
                public void run()
                {
                    if (listener != null) {
                        listener.OnVideoProviderInitialized(provider);
                    }
                }
            });
        }

        // The inner block only builds the log line, reading mediatedProvider from additionalParams
        // when they exist. An AdImpression event follows, then the caller is notified.
        @Override
        public void OnVideoImpressionSuccess(@NonNull final Parameters.EProviders provider, final AdUnitId videoId, final Map<String, String> additionalParams) {
            {
                final String mediatedProviderName = (additionalParams != null) ? (String)additionalParams.get("mediatedProvider") : null;
                Log.d("AdSystem: Video", "Successful video impression. Provider: " + provider.GetName() + ", mediated provider: " + ((mediatedProviderName == null) ? "none" : mediatedProviderName) + ", video: " + videoId);
            }

            Events events = (Events)AdSystem.GetInstance().GetCommunicator().GetModule(Parameters.EModule.GetName(16));
            if (events != null) {
                Map<String, String> params = new HashMap<>();

                params.put("provider", provider.GetName());
                params.put("adUnitId", (videoId.GetStringId() != null) ? videoId.GetStringId() : "");
                if (additionalParams != null) {
                    params.putAll(additionalParams);
                }
                events.SendEvent(Parameters.EProviders.ADJUST.asInt(), "AdImpression", params, null);
            }

            GetAdSystem().AddCallback(new Runnable()
            {
                @Override
                public void run()
                {
                    if (listener != null) {
                        listener.OnVideoImpressionSuccess(provider, videoId, additionalParams);
                    }
                }
            });
        }

        // Sent as a NoFill event with provider and ad unit id only, then forwarded to the caller.
        @Override
        public void OnVideoImpressionMiss(@NonNull final Parameters.EProviders provider, final AdUnitId videoId) {
            Log.d("AdSystem: Video", "Missed video impression. Provider: " + provider.GetName() + ", video: " + videoId);

            Events events = (Events)AdSystem.GetInstance().GetCommunicator().GetModule(Parameters.EModule.GetName(16));
            if (events != null) {
                Map<String, String> params = new HashMap<>();

                params.put("provider", provider.GetName());
                params.put("adUnitId", (videoId.GetStringId() != null) ? videoId.GetStringId() : "");
                events.SendEvent(Parameters.EProviders.ADJUST.asInt(), "NoFill", params, null);
            }

            GetAdSystem().AddCallback(new Runnable()
            {
                @Override
                public void run()
                {
                    if (listener != null) {
                        listener.OnVideoImpressionMiss(provider, videoId);
                    }
                }
            });
        }
    };

    /**
     * Only the player id notification is handled; the other lifecycle hooks are intentionally
     * empty.
     */
    @NonNull
    private final AdSystem.IAdSystemNotification adsystemService = new AdSystem.IAdSystemNotification()
    {
        @Override
        public void OnAdvertisingIdReceived()
        {
        }

        // Ignored entirely when waiting for a player id is disabled. The first call, even with
        // null, marks the id as set. Later calls with the same id return early. Otherwise every
        // service gets the new id and deferred loads run, all under pendingLoadLock.
        @Override
        public void OnPlayerIdSet(String playerId)
        {
            if (!usePlayerIdForRewards) {
                return;
            }

            synchronized (pendingLoadLock) {
                // Null-safe comparison. Take "p1" then "p1" again: the second call returns here. A
                // later "p2" passes, updates the services and finds nothing pending.
                if (playerIdWasSet && ((Video.this.playerId == null) ? (playerId == null) : Video.this.playerId.equals(playerId))) {
                    return;
                }
                playerIdWasSet = true;

                Video.this.playerId = playerId;

                for (IVideoService service: videoServices) {
                    service.VideoOnPlayerIdChanged(playerId);
                }

                LoadPendingVideos();
            }
        }

        @Override
        public void OnRemotePushNotificationsTokenSet(String token)
        {
        }

        @Override
        public void OnCreate()
        {
        }

        @Override
        public void OnStart()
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
        public void OnStop()
        {
        }

        @Override
        public void OnDestroy()
        {
        }

        @Override
        public void OnActivityResult(int requestCode, int resultCode, Intent data)
        {
        }
    };

    /**
     * Returns null for a null name, a service with no categories, or a name that service does not
     * have.
     */
    @Nullable
    private Category GetVideoCategory(String category, IVideoService service) {
        if (category == null) {
            return null;
        }

        synchronized (videoCategoriesByProviders) {
            if (videoCategoriesByProviders.containsKey(service)) {
                return videoCategoriesByProviders.get(service).GetCategory(category);
            }
            return null;
        }
    }

    /**
     * Gives each prioritized service the ids of all its categories. Services without categories
     * receive an empty list, which replaces any ids they held from an earlier refresh.
     */
    private void PassVideoUnitIdsToProviders()
    {
        synchronized (videoCategoriesByProviders) {
            for (IVideoService service : priorities) {

                if (videoCategoriesByProviders.containsKey(service)) {
                    VideoCategories videoCategories = videoCategoriesByProviders.get(service);
                    ArrayList<AdUnitId> videoUnitIds = videoCategories.GetAllVideoIds();
                    service.SetVideoUnitIds(videoUnitIds);
                }
                else {
                    service.SetVideoUnitIds(new ArrayList<AdUnitId>());
                }
            }
        }
    }

    /**
     * Runs under the category map lock. Each adkeys entry is matched to a provider, and then every
     * service that was not matched this time loses its categories.
     */
    private void ParseVideoUnitIdsFromJSON(@NonNull JSONObject json)
    {
        synchronized (videoCategoriesByProviders) {
            ArrayList<IVideoService> listedServices = new ArrayList<>();

            // Step #1: attach parsed categories to listed services, creating category sets where needed
            JSONObject adKeys = json.optJSONObject("adkeys");
            if (adKeys != null) {
                Iterator<String> adKeysIterator = adKeys.keys();
                while (adKeysIterator.hasNext()) {
                    String service = adKeysIterator.next();
                    IVideoService videoService = null;

                    // find the video provider, it can be any of the advertisement networks
                    for (IVideoService adProvider : priorities) {
                        // Providers are searched in priorities, so a provider missing from the
                        // priority list never gets categories, and the first provider that
                        // responds to the key wins.
                        if ((adProvider instanceof Provider) && ((Provider) adProvider).RespondsTo(service)) {
                            videoService = adProvider;
                            break;
                        }
                    }

                    // we have the provider, just add its categories
                    if (videoService != null) {
                        listedServices.add(videoService);

                        JSONObject categories = adKeys.optJSONObject(service);

                        // Updating in place keeps the Category objects for names that survive,
                        // along with their listener registration and load progress.
                        if (videoCategoriesByProviders.containsKey(videoService)) {
                            videoCategoriesByProviders.get(videoService).UpdateCategories(categories);
                        }
                        else {
                            VideoCategories videoCategories = new VideoCategories(categories, videoService, listener);
                            videoCategoriesByProviders.put(videoService, videoCategories);
                        }
                    }
                }
            }

            // step #2: clear videos from any services that are no longer in the list
            Iterator<Map.Entry<IVideoService, VideoCategories>> videoCategoriesIterator = videoCategoriesByProviders.entrySet().iterator();
            // A service absent from adkeys, or every service when adkeys is missing, has its
            // categories unregistered from the service and removed.
            while (videoCategoriesIterator.hasNext()) {
                Map.Entry<IVideoService, VideoCategories> videoCategoriesItem = videoCategoriesIterator.next();
                IVideoService videoService = videoCategoriesItem.getKey();
                VideoCategories videoCategories = videoCategoriesItem.getValue();

                if (listedServices.contains(videoService) == false) {
                    videoCategories.RemoveAllCategories();
                    videoCategoriesIterator.remove();
                }
            }
        }
    }

    /**
     * Returns true when the load must wait, recording it as pending. Take Load("a") then
     * Load("b"): pending is {a, b}. A later Load(null) sets the all flag and clears the set, and
     * Load("c") after that is not recorded because LoadAll already covers it.
     */
    private boolean DelayVideoLoadIfPlayerIdNotSet(String category) {
        synchronized (pendingLoadLock) {
            if (!this.usePlayerIdForRewards || this.playerIdWasSet) {
                return false;
            }

            if (!allCategoriesPendingLoad) {
                if (category == null) {
                    allCategoriesPendingLoad = true;
                    categoriesPendingLoad.clear();
                } else {
                    categoriesPendingLoad.add(category);
                }
            }

            return true;
        }
    }

    /**
     * Order matters here. priorities must be in place before parsing because the parser resolves
     * providers from it, and ids are passed to the providers only after the categories are
     * rebuilt. The status argument is not read.
     */
    @Override
    protected void Refresh(int status, @NonNull JSONObject json)
    {
        String priorityList = json.optString("Video");
        List<IVideoService> priorities = new LinkedList<>();

        if (priorityList.isEmpty() == false) {
            // For example, "a,b|c" yields a, b and c. A name no provider responds to is skipped
            // and is logged only at the ALL level.
            String[] serviceList = priorityList.split("[,|]"); // ad networks are separated by , or |

            for (String service : serviceList) {
                IVideoService address = null;

                // find the video provider, it can be any of the advertisement networks
                for (IVideoService adProvider : videoServices) {
                    if (((Provider) adProvider).RespondsTo(service)) {
                        address = adProvider;
                        break;
                    }
                }

                if (address != null) {
                    priorities.add(address);
                }
                else if (Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL)) {
                    Log.e("AdSystem: Video", "System received request for video from unknown provider: " + service);
                }
            }
        }

        this.priorities = priorities;
        ParseVideoUnitIdsFromJSON(json);
        PassVideoUnitIdsToProviders();

        if (automaticVideoLoading) {
            LoadAll();
        }
    }

    /**
     * Replays cached config through the same path as a live refresh, with the timestamps unused.
     */
    @Override
    protected void RefreshFromCache(@NonNull JSONObject json, long originalTimestamp, long currentTimestamp)
    {
        Refresh(0, json);
    }

    /**
     * Adds the providers' own parameters to the query only when the tracker is enabled; otherwise
     * the query is returned unchanged.
     */
    @NonNull
    @Override
    protected JSONObject BuildRefreshQuery(int trackerAccessLevel, @NonNull JSONObject query, boolean trackerEnabled)
    {
        if (trackerEnabled) {
            Utils.JSONExtendParams(query, videoServices);
        }

        return query;
    }

    /**
     * Per-service map from category name to Category, locked on the map itself. Categories are
     * created from a JSON object of key names to ad unit ids.
     */
    private class VideoCategories
    {
        @NonNull
        private final Map<String, Category> videoCategories = new HashMap<>();
        @NonNull
        private final IVideoService videoService;
        @Nullable
        private final Video.IVideo listener;

        VideoCategories(@NonNull JSONObject videoUnitIds, @NonNull IVideoService videoService, @Nullable Video.IVideo listener)
        {
            this.videoService = videoService;
            this.listener = listener;

            Map<String, ArrayList<Entry>> categorizedEntries = GetCategorizedEntriesFromJson(videoUnitIds);
            for (Map.Entry<String, ArrayList<Entry>> categoryEntries : categorizedEntries.entrySet()) {
                CreateCategoryIfNotExists(categoryEntries.getKey(), categoryEntries.getValue());
            }
        }

        /**
         * Reconciles with a new key set. Categories that disappear are unregistered and dropped,
         * existing ones have their ids replaced, and new names are created.
         */
        void UpdateCategories(@NonNull JSONObject videoUnitIds) {
            Map<String, ArrayList<Entry>> categorizedEntries = GetCategorizedEntriesFromJson(videoUnitIds);
            synchronized (videoCategories) {
                Set<String> newCategoryNames = categorizedEntries.keySet();

                Iterator<Map.Entry<String, Category>> iterator = videoCategories.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String, Category> categoryProperties = iterator.next();
                    String categoryName = categoryProperties.getKey();
                    Category category = categoryProperties.getValue();

                    if (!newCategoryNames.contains(categoryName)) {
                        category.UnregisterVideoServiceListener();
                        iterator.remove();
                    }
                }

                for (Map.Entry<String, ArrayList<Entry>> categoryEntries : categorizedEntries.entrySet()) {
                    String categoryName = categoryEntries.getKey();
                    ArrayList<Entry> entries = categoryEntries.getValue();
                    if (!ReplaceExistingCategoryEntries(categoryName, entries)) {
                        CreateCategoryIfNotExists(categoryName, entries);
                    }
                }
            }
        }

        /**
         * Unregisters each Category from the service so it stops receiving load callbacks after
         * removal.
         */
        void RemoveAllCategories() {
            synchronized (videoCategories) {
                for (Category category : videoCategories.values()) {
                    category.UnregisterVideoServiceListener();
                }

                videoCategories.clear();
            }
        }

        @Nullable
        Category GetCategory(@NonNull String category) {
            synchronized (videoCategories) {
                return videoCategories.get(category);
            }
        }

        /**
         * Returns a copy so callers can iterate and call into services without holding this lock.
         */
        @NonNull
        ArrayList<Video.Category> GetAllCategories() {
            synchronized (videoCategories) {
                return new ArrayList<>(videoCategories.values());
            }
        }

        /**
         * Within a category the ids come in ascending priority number. The order of categories
         * follows the HashMap.
         */
        @NonNull
        ArrayList<AdUnitId> GetAllVideoIds() {
            ArrayList<AdUnitId> allVideoIds = new ArrayList<>();
            synchronized (videoCategories) {
                for (Video.Category videoCategory : videoCategories.values()) {
                    allVideoIds.addAll(videoCategory.GetAllVideoIds());
                }
            }

            return allVideoIds;
        }

        /**
         * Groups entries by the category read back from each parsed AdUnitId. Every value is read
         * with optString, so non-string values arrive in string form.
         */
        @NonNull
        private Map<String, ArrayList<Entry>> GetCategorizedEntriesFromJson(@NonNull JSONObject videoUnitIds) {
            Map<String, ArrayList<Entry>> categorizedEntries = new HashMap<>();

            Iterator<String> iterator = videoUnitIds.keys();
            while (iterator.hasNext()) {
                String name = iterator.next();
                String value = videoUnitIds.optString(name);
                Entry entry = new Entry(name, value);

                String category = entry.GetVideoId().GetCategory();
                if (!categorizedEntries.containsKey(category)) {
                    categorizedEntries.put(category, new ArrayList<Entry>());
                }
                ArrayList<Entry> categoryEntries = categorizedEntries.get(category);
                categoryEntries.add(entry);
            }

            return categorizedEntries;
        }

        /**
         * Returns false and changes nothing when the name already exists. Otherwise a new Category
         * is filled, with one id per priority number.
         */
        private boolean CreateCategoryIfNotExists(@NonNull String categoryName, @NonNull ArrayList<Entry> videoIdEntries) {
            synchronized (videoCategories) {
                boolean isNewCategory = !videoCategories.containsKey(categoryName);
                if (isNewCategory) {
                    Category category = new Category(categoryName, videoService, listener);
                    videoCategories.put(categoryName, category);

                    for (Entry entry: videoIdEntries) {
                        category.PutVideoId(entry.GetVideoId(), entry.GetVideoIdPriority());
                    }
                }

                return isNewCategory;
            }
        }

        /**
         * The lookup releases the map lock before the Category's own lock is taken in
         * ReplaceAllVideoIds. When two entries share a priority number, the later one in iteration
         * order is the one kept.
         */
        private boolean ReplaceExistingCategoryEntries(@NonNull String categoryName, @NonNull ArrayList<Entry> videoIdEntries) {
            Category category;
            synchronized (videoCategories) {
                category = videoCategories.get(categoryName);
            }

            boolean doesExist = (category != null);
            if (doesExist) {
                Map<Integer, AdUnitId> prioritizedVideoIds = new HashMap<>();
                for (Entry entry: videoIdEntries) {
                    prioritizedVideoIds.put(entry.GetVideoIdPriority(), entry.GetVideoId());
                }
                category.ReplaceAllVideoIds(prioritizedVideoIds);
            }

            return doesExist;
        }

        /**
         * Parses one JSON key into an ad unit id and the priority number used to order fallback
         * loads.
         */
        private class Entry {

            private static final int DEFAULT_PRIORITY = 1000;
            private static final int MIN_PRIORITY_VALUE = 1;
            private static final String PRIORITY_SEPARATOR = "_p";

            private AdUnitId videoId;
            private int priority;

            /**
             * Take "bonus_p2": priority 2, and "bonus" is passed with the id. "bonus", "bonus_p",
             * "bonus_p0" and "bonus_pX" all fall back to the whole key with priority 1000.
             * NumberFormatException is a subclass of IllegalArgumentException, so the catch covers
             * it too.
             */
            Entry(String keyName, String videoId) {
                int separatorIndex = keyName.lastIndexOf(PRIORITY_SEPARATOR);
                try {
                    if (separatorIndex == -1) {
                        throw new IllegalArgumentException();
                    }
                    int separatorLength = PRIORITY_SEPARATOR.length();
                    if (separatorIndex + separatorLength >= keyName.length()) {
                        throw new IllegalArgumentException();
                    }
                    int priority = Integer.parseInt(keyName.substring(separatorIndex + separatorLength));
                    if (priority < MIN_PRIORITY_VALUE) {
                        throw new IllegalArgumentException();
                    }

                    this.videoId = new AdUnitId(videoId, keyName.substring(0, separatorIndex));
                    this.priority = priority;
                }
                catch (IllegalArgumentException e) {
                    this.videoId = new AdUnitId(videoId, keyName);
                    this.priority = DEFAULT_PRIORITY;
                }
            }

            AdUnitId GetVideoId() {
                return videoId;
            }

            int GetVideoIdPriority() {
                return priority;
            }
        }
    }

    /**
     * One named category on one service. It implements IVideo so it can listen on that service and
     * try the next id after a failed load.
     */
    private class Category implements IVideo {

        /**
         * TreeMap keeps ids in ascending priority number, so a lower number is tried first. A
         * priority number maps to one id.
         */
        @NonNull
        private final TreeMap<Integer, AdUnitId> prioritizedVideoIds = new TreeMap<>();
        private final Object lock = new Object();
        @NonNull
        private final String name;
        @NonNull
        private final IVideoService videoService;

        /**
         * Self-registration means this Category sees every load result of the service, including
         * ids belonging to other categories. The handlers below filter those out with
         * containsValue.
         */
        Category(@NonNull String name, @NonNull IVideoService videoService, @Nullable IVideo listener) {
            this.name = name;
            this.videoService = videoService;
            this.listener = listener;

            this.priorityBeingLoaded = null;

            videoService.VideoAddListener(this);
        }

        void UnregisterVideoServiceListener() {
            videoService.VideoRemoveListener(this);
        }

        /**
         * A repeated priority number replaces the earlier id.
         */
        void PutVideoId(@NonNull AdUnitId videoId, int priority) {
            synchronized (this.lock) {
                this.prioritizedVideoIds.put(priority, videoId);
            }
        }

        boolean ContainsVideoId(String videoId) {
            synchronized (this.lock) {
                return this.prioritizedVideoIds.containsValue(videoId);
            }
        }

        @NonNull
        ArrayList<AdUnitId> GetAllVideoIds() {
            synchronized (this.lock) {
                return new ArrayList<>(prioritizedVideoIds.values());
            }
        }

        /**
         * A null map leaves the category empty.
         */
        void ReplaceAllVideoIds(@Nullable Map<Integer, AdUnitId> prioritizedVideoIds) {
            synchronized (this.lock) {
                this.prioritizedVideoIds.clear();
                if (prioritizedVideoIds != null) {
                    this.prioritizedVideoIds.putAll(prioritizedVideoIds);
                }
            }
        }

        /**
         * Checks the ids in ascending priority number and stops at the first one the service
         * reports as available.
         */
        boolean VideoAvailable() {
            ArrayList<AdUnitId> videoIds = GetAllVideoIds();
            for (AdUnitId videoId: videoIds) {
                if (videoService.VideoAvailable(videoId)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Shows the first available id and reports a possible missed impression for each
         * unavailable id skipped before it. With ids 1, 5 and 1000 where only 5 is ready, id 1 is
         * reported and 5 is shown.
         */
        void VideoShow() {
            ArrayList<AdUnitId> videoIds = GetAllVideoIds();
            for (AdUnitId videoId: videoIds) {
                if (videoService.VideoAvailable(videoId)) {
                    videoService.VideoShow(videoId);
                    return;
                }
                else {
                    videoService.PossibleMissedImpression(videoId);
                }
            }
        }

        /**
         * An available video ends any fallback sequence. Otherwise loading resumes at the tracked
         * priority if it still exists, else at the lowest number. With keys 1, 5 and 1000, the
         * first call loads 1, and each failure moves on to 5 and then 1000.
         */
        void VideoLoad() {
            if (VideoAvailable()) {
                synchronized (this.lock) {
                    priorityBeingLoaded = null;
                }
                return;
            }

            AdUnitId videoId;
            synchronized (this.lock) {
                if ((priorityBeingLoaded == null) || !prioritizedVideoIds.containsKey(priorityBeingLoaded)) {
                    priorityBeingLoaded = prioritizedVideoIds.firstKey();
                }
                videoId = prioritizedVideoIds.get(priorityBeingLoaded);
            }
            videoService.VideoLoad(videoId);
        }

        void PossibleMissedImpression() {
            ArrayList<AdUnitId> videoIds = GetAllVideoIds();
            for (AdUnitId videoId: videoIds) {
                videoService.PossibleMissedImpression(videoId);
            }
        }

        @Nullable
        String GetRewardCurrency() {
            ArrayList<AdUnitId> videoIds = GetAllVideoIds();
            for (AdUnitId videoId: videoIds) {
                if (videoService.VideoAvailable(videoId)) {
                    return videoService.GetRewardCurrency(videoId);
                }
            }
            return null;
        }

        float GetRewardAmount() {
            ArrayList<AdUnitId> videoIds = GetAllVideoIds();
            for (AdUnitId videoId: videoIds) {
                if (videoService.VideoAvailable(videoId)) {
                    return videoService.GetRewardAmount(videoId);
                }
            }
            return 0;
        }

        /**
         * A successful load of any id in this category ends the fallback sequence. Matching relies
         * on AdUnitId equality.
         */
        @Override
        public void OnVideoLoad(@NonNull Parameters.EProviders provider, AdUnitId videoId)
        {
            if (videoId == null) {
                return;
            }

            synchronized (this.lock) {
                if (this.prioritizedVideoIds.containsValue(videoId)) {
                    this.priorityBeingLoaded = null;
                }
            }
        }

        /**
         * Only ids in this category count. The next higher priority number is tried while one
         * remains. When the list runs out, or no sequence was being tracked, the caller's listener
         * is told. With keys 1, 5 and 1000, a failure at 1000 finds no higher key, clears the
         * tracking and reports the failure.
         */
        @Override
        public void OnVideoLoadFailed(@NonNull Parameters.EProviders provider, AdUnitId videoId)
        {
            if (videoId == null) {
                return;
            }

            boolean tryLoadingNextPriorityVideo = false;

            synchronized (this.lock) {
                if (!this.prioritizedVideoIds.containsValue(videoId)) {
                    return;
                }
                if (priorityBeingLoaded != null) {
                    Integer nextKey = prioritizedVideoIds.higherKey(priorityBeingLoaded);
                    priorityBeingLoaded = nextKey;
                    tryLoadingNextPriorityVideo = (nextKey != null);
                }
            }

            if (tryLoadingNextPriorityVideo) {
                VideoLoad();
            }
            else {
                // Called directly, without AddCallback, unlike the forwards in serviceListener.
                if (this.listener != null) {
                    this.listener.OnVideoLoadFailed(provider, videoId);
                }
            }
        }

        /**
         * Other events are handled by the module's serviceListener, so a Category ignores them.
         */
        @Override
        public void OnVideoOpen(@NonNull Parameters.EProviders provider, AdUnitId videoId)
        {
        }

        @Override
        public void OnVideoClose(@NonNull Parameters.EProviders provider, AdUnitId videoId)
        {
        }

        @Override
        public void OnVideoReward(@NonNull Parameters.EProviders provider, String rewardCurrency, int rewardAmount, AdUnitId videoId, Map<String, String> additionalParams)
        {
        }

        @Override
        public void OnVideoProviderInitialized(@NonNull Parameters.EProviders provider)
        {
        }

        @Override
        public void OnVideoImpressionSuccess(@NonNull Parameters.EProviders provider, AdUnitId videoId, Map<String, String> additionalParams)
        {
        }

        @Override
        public void OnVideoImpressionMiss(@NonNull Parameters.EProviders provider, AdUnitId videoId)
        {
        }

        @Nullable
        private final IVideo listener;
        /**
         * Priority number of the current fallback load, or null when no sequence is in progress;
         * guarded by lock.
         */
        private Integer priorityBeingLoaded;
    }
}
