package io.flutter.plugins.firebaseadmob.cache;

import io.flutter.plugins.firebaseadmob.model.AdmobCacheAdModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Per ad unit: the unused ads in load order, the ads handed out keyed by usedAdId, and the number
 * of loads pending.
 */
public class AdCacheMultipleManager {
    private static final AdCacheMultipleManager instance = new AdCacheMultipleManager();

    private final Map<String, List<AdmobCacheAdModel>> cacheAdMap = new HashMap<>();
    private final Map<String, Map<String, AdmobCacheAdModel>> idUsedCacheAdMap = new HashMap<>();
    private final Map<String, Integer> loadingAds = new HashMap<>();

    private AdCacheMultipleManager() {
    }

    public static AdCacheMultipleManager getInstance() {
        return instance;
    }

    public Map<String, List<AdmobCacheAdModel>> getCacheAdMap() {
        return cacheAdMap;
    }

    /**
     * Made on first use, since callers put into it.
     */
    public Map<String, AdmobCacheAdModel> getIdUsedCacheAdMap(String adUnitId) {
        return idUsedCacheAdMap.computeIfAbsent(adUnitId, unit -> new HashMap<>());
    }

    public void cacheMultipleAd(String adUnitId, AdmobCacheAdModel model) {
        cacheAdMap.computeIfAbsent(adUnitId, unit -> new ArrayList<>()).add(model);
    }

    public void removeCache(String adUnitId, int index) {
        List<AdmobCacheAdModel> models = cacheAdMap.get(adUnitId);
        if (models != null && index < models.size()) {
            models.remove(index);
        }
    }

    public boolean haveEffectiveCache(String adUnitId) {
        return getNotUsedCacheQuantity(adUnitId) > 0;
    }

    public boolean haveUsedCacheAd(String adUnitId, String usedAdId) {
        return getIdUsedCacheAdMap(adUnitId).containsKey(usedAdId);
    }

    /**
     * Unused ads not past their cacheTime.
     */
    public int getNotUsedCacheQuantity(String adUnitId) {
        int count = 0;
        for (AdmobCacheAdModel model : cacheAdMap.getOrDefault(adUnitId, new ArrayList<>())) {
            if (!model.isExpired()) {
                count++;
            }
        }
        return count;
    }

    /**
     * Unused ads plus the loads still pending, so a new request only starts the shortfall.
     */
    public int getCurrentCacheQuantity(String adUnitId) {
        return getNotUsedCacheQuantity(adUnitId) + loadingAds.getOrDefault(adUnitId, 0);
    }

    public void putAdIsLoading(String adUnitId) {
        loadingAds.merge(adUnitId, 1, Integer::sum);
    }

    public void removeAdIsLoading(String adUnitId) {
        loadingAds.computeIfPresent(adUnitId, (unit, count) -> count > 1 ? count - 1 : null);
    }
}
