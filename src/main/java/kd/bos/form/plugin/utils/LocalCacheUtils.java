/*
 * Drops one key from the FORM_LOCAL_CACHE local memory cache fetched for the current account id.
 */
package kd.bos.form.plugin.utils;

import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.entity.cache.CacheKeyUtil;

/**
 * 本地缓存工具：按键清除当前账套的本地缓存。
 */
public class LocalCacheUtils {

    /**
     * Removal only reaches entries kept under this region name for that account.
     */
    private static final String LOCAL_CACHE_REGION = "FORM_LOCAL_CACHE";

    public static void remove(String key) {
        CacheFactory.getCommonCacheFactory()
            .$getOrCreateLocalMemoryCache(CacheKeyUtil.getAcctId(), LOCAL_CACHE_REGION, new CacheConfigInfo())
            .remove(key);
    }
}
