/*
 * Keeps a single cache shared by the whole process. It holds at most one ad per ad unit, plus the
 * set of units whose load is still pending. Callers mark a unit as loading, store the ad with
 * cacheSingleAd, and then clear the loading mark; the two records are kept separately.
 */
package io.flutter.plugins.firebaseadmob.cache;

import io.flutter.plugins.firebaseadmob.model.AdmobCacheAdModel;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * At most one cached ad per ad unit, and the units with a load pending.
 */
public class AdCacheManager {
    private static final AdCacheManager instance = new AdCacheManager();

    /**
     * Keyed by ad unit id; a second cacheSingleAd for the same unit replaces the first.
     */
    private final Map<String, AdmobCacheAdModel> cacheAdMap = new HashMap<>();
    /**
     * A set, not a count: marking a unit twice and clearing it once leaves it not loading.
     */
    private final Set<String> loadingAds = new HashSet<>();

    private AdCacheManager() {
    }

    public static AdCacheManager getInstance() {
        return instance;
    }

    public Map<String, AdmobCacheAdModel> getCacheAdMap() {
        // Returns the live map, so changes made by callers change the cache itself.
        return cacheAdMap;
    }

    public void cacheSingleAd(String adUnitId, AdmobCacheAdModel model) {
        cacheAdMap.put(adUnitId, model);
    }

    /**
     * Held and not past its cacheTime.
     */
    public boolean haveEffectiveCache(String adUnitId) {
        AdmobCacheAdModel model = cacheAdMap.get(adUnitId);
        // An expired model stays in the map until removeCache is called; it only stops counting as
        // a valid cache.
        return model != null && !model.isExpired();
    }

    public void removeCache(String adUnitId) {
        cacheAdMap.remove(adUnitId);
    }

    public void putAdIsLoading(String adUnitId) {
        loadingAds.add(adUnitId);
    }

    public boolean getAdIsLoading(String adUnitId) {
        return loadingAds.contains(adUnitId);
    }

    public void removeAdIsLoading(String adUnitId) {
        loadingAds.remove(adUnitId);
    }
}
