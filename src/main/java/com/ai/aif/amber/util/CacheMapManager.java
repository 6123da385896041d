/*
 * Holds two process-wide maps: configuration data keyed by the config base path plus the dynamic
 * form of a key, and listener adapters keyed by the dynamic form alone. getCachedConfig reads the
 * local map first and falls back to Redis. Redis is consulted only when SysParamHolder allows
 * immediate updates, a check getRedisConfigForce skips. Both maps are static ConcurrentHashMaps
 * shared by all callers, and the getters hand out the live maps, not copies.
 */
package com.ai.aif.amber.util;

import com.ai.aif.amber.bean.SysParamHolder;
import com.ai.aif.amber.core.GetRelationNode;
import com.ai.aif.amber.core.PathCreator;
import com.ai.aif.amber.monitor.AbstractZkDataListenerAdapter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 缓存数据存取
 */
public final class CacheMapManager {

    /**
     * addCache, getCache and removeCache all build keys as PathCreator.getConfigPath() plus
     * GetRelationNode.getDynamicConfig(key), so a value is found only through the same key form.
     */
    private static ConcurrentHashMap<String, Object>                caches    = new ConcurrentHashMap<String, Object>();

    /**
     * Unlike caches, keys here carry no base path prefix.
     */
    private static ConcurrentHashMap<String, AbstractZkDataListenerAdapter>   keyCaches = new ConcurrentHashMap<String, AbstractZkDataListenerAdapter>();

    private static final Logger LOG       = LoggerFactory.getLogger(CacheMapManager.class);

    private CacheMapManager() {
    }

    /**
     * 添加缓存.
     */
    public static void addCache(String key, Object value) {

        String dynamicKey = GetRelationNode.getDynamicConfig(key);

        // ConcurrentHashMap rejects null values, so passing null here throws NullPointerException.
        caches.put(PathCreator.getConfigPath() + dynamicKey, value);
    }

    /**
     * 获取缓存.
     */
    public static Object getCache(String key) {

        String dynamicKey = GetRelationNode.getDynamicConfig(key);

        return caches.get(PathCreator.getConfigPath() + dynamicKey);
    }

    /**
     * 清除所有缓存.
     */
    public static void clearCache() {

        caches.clear();
    }

    /**
     * 删除缓存.
     */
    public static void removeCache(String key) {

        String dynamicKey = GetRelationNode.getDynamicConfig(key);

        caches.remove(PathCreator.getConfigPath() + dynamicKey);
    }

    public static String getCachedConfig(String path, String distPath) {

        // The local map is looked up by path, while the Redis fallback uses distPath.
        String localConfigData = (String) getCache(path);

        if (StringUtils.isNotEmpty(localConfigData)) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("获取本地缓存配置成功{}路径 = [{}], 数据: {}", new Object[] { "\n", path,
                    "\n" + AmberConfigUtil.getString(localConfigData) });
            }
            return localConfigData;
        }
        // 本地缓存为空时从redis获取
        return getRedisConfig(path, distPath);
    }

    /***
     * 从redis获取配置, 仅在需要立即更新时生效
     */
    public static String getRedisConfig(String path, String distPath) {

        // 如果配置中心设置成不需要立即更新，那么配置服务只能从本地配置取
        if (!SysParamHolder.isImmediatelyUpdate()) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("延迟加载配置， 忽略redis缓存 key = {}", path);
            }
            // With immediate update off the result is null, not empty, so callers must handle
            // null.
            return null;
        }

        String basePath = PathCreator.getConfigPath();
        // The Redis key is the config base path plus distPath; path itself is only logged.
        String redisConfigData = JedisUtil.get(basePath + distPath);

        if (StringUtils.isNotEmpty(redisConfigData)) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("加载 redis 配置{}路径 = [{}], 数据: {}", new Object[] { IOUtils.LINE_SEPARATOR,
                    basePath + distPath, IOUtils.LINE_SEPARATOR + AmberConfigUtil.getString(redisConfigData) });
            }
        }
        else {
            if (LOG.isDebugEnabled()) {
                LOG.debug("加载 redis 配置: {} = {}", basePath + distPath, null);
            }
        }

        return redisConfigData;
    }

    public static String getRedisConfigForce(String path, String distPath) {

        String basePath = PathCreator.getConfigPath();
        // Same Redis read as getRedisConfig but without the immediate-update check.
        String redisConfigData = JedisUtil.get(basePath + distPath);

        if (LOG.isDebugEnabled()) {
            LOG.debug("强制加载 redis 配置{}路径 = [{}], 数据: {}", new Object[] { IOUtils.LINE_SEPARATOR, basePath + distPath,
                IOUtils.LINE_SEPARATOR + AmberConfigUtil.getString(redisConfigData) });
        }

        return redisConfigData;
    }
    /**
     * 添加监听缓存.
     */
    public static void  addKeyCache(String key, AbstractZkDataListenerAdapter object) {

        String dynamicKey = GetRelationNode.getDynamicConfig(key);

        // A later add for the same dynamic key replaces the earlier adapter.
        keyCaches.put(dynamicKey, object);
    }
    
    /**
     * 获取监听缓存.
     */
    public static Map<String,AbstractZkDataListenerAdapter>getKeyCaches() {
        // The live map is returned, so changes made by the caller affect the shared cache.
        return keyCaches;
    }
   
    /**
     * 清除所有监听缓存.
     */
    public static void clearKeyCaches() {

        keyCaches.clear();
    }
    

    /***
     * @return the caches
     */
    public static Map<String, Object> getCaches() {

        return caches;
    }
}
