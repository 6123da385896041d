/*
 * Maps a configuration file name to the name it is stored under for this application. Overrides
 * registered with addDynamicConfig are checked first. Otherwise the relation list is scanned: a
 * JSON array kept in the in-process cache under "relationinfo" and fetched from the remote store
 * on first remote use. The wanted entry has m_id equal to SysConfig.APP_MID and path equal to the
 * name. The override map is static, shared by all callers, and kept until clearDynamicConfig.
 */
package com.ai.aif.amber.core;

import com.ai.aif.amber.util.AmberConfigUtil;
import com.ai.aif.amber.util.AmberLog;
import com.ai.aif.amber.util.CacheMapManager;
import com.ai.aif.amber.util.JsonToList;
import com.ai.aif.amber.util.SysConfig;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 获取注册中心关系节点
 */
public final class GetRelationNode {
    private static final Logger LOG = LoggerFactory.getLogger(GetRelationNode.class);
    /**
     * Process-wide overrides that bypass the relation list entirely in getZkNodeName.
     */
    private static final Map<String, String> dynamicConfigMap = new HashMap<>();

    // 私有构造函数
    private GetRelationNode() {
    }

    /**
     * 添加动态配置项
     *
     * @param config     配置文件key
     * @param distConfig 配置文件被改名后的名称
     */
    public static void addDynamicConfig(String config, String distConfig) {
        dynamicConfigMap.put(config, distConfig);
    }

    /**
     * 获取配置文件是否动态
     *
     * @param config 配置文件原始地址
     * @return 最终配置文件地址
     */
    public static String getDynamicConfig(String config) {
        // A missing or empty mapping returns the input unchanged, e.g. "a.properties" with no
        // entry returns "a.properties"; getZkNodeName instead returns an empty mapping as it is,
        // because it tests containsKey.
        String newPath = dynamicConfigMap.get(config);
        if (StringUtils.isEmpty(newPath)) {
            newPath = config;
        }
        return newPath;
    }

    /**
     * 清空动态配置项
     */
    public static void clearDynamicConfig() {
        dynamicConfigMap.clear();
    }

    /**
     * 得到zk上进行操作的文件名,该名称在关系节点中配置
     *
     * @param fileName 文件名
     * @return 文件名
     */
    public static String getZkNodeName(String fileName) {
        AmberLog.log(LOG, AmberLog.Level.INFO, "GetRelationZnode.getZkNodeName called, fileName = [{}]", fileName);

        String json = null;
        String returnDistPath = fileName;
        // The relation node itself is never renamed, which keeps the lookup below from depending
        // on its own entry.
        if ("relationinfo".equals(fileName)) {
            return fileName;
        }

        // 从动态配置中获取
        if (dynamicConfigMap.containsKey(fileName)) {
            returnDistPath = dynamicConfigMap.get(fileName);
            AmberLog.log(LOG, AmberLog.Level.INFO,
                    "GetRelationZnode.getZkNodeName finished, dynamicConfig=[{}], dist_path=[{}]",
                    fileName, returnDistPath);
            return returnDistPath;
        }

        try {
            // The remote fetch happens only when nothing is cached, so the relation list is read
            // once until the cache entry is replaced; in local mode only an existing cache entry
            // is used.
            if (CacheMapManager.getCache("relationinfo") == null && SysConfig.isRemote()) {
                // 取得关系节点的值
                json = AmberConfigUtil.getInstance().getRemoteConfByIns("relationinfo");
                // 设置关系节点值
                CacheMapManager.addCache("relationinfo", json);
            } else {
                Object cacheVal = CacheMapManager.getCache("relationinfo");
                if (cacheVal != null) {
                    json = String.valueOf(cacheVal);
                }
            }
        } catch (Exception e) {
            AmberLog.log(LOG, AmberLog.Level.WARN, "加载注册中心关系节点失败");
            // A failed fetch falls back to an empty list without caching it, so the next call
            // tries the remote store again.
            json = "[]";
        }
        // A null or empty value, including a fetch that returned nothing, caches "[]" so later
        // calls skip the remote store.
        if (StringUtils.isEmpty(json)) {
            CacheMapManager.addCache("relationinfo", "[]");
            json = "[]";
        }
        List<Map<String, Object>> ls = JsonToList.jsonTolistKeyMaps(json);

        if (ls != null && !ls.isEmpty()) {
            for (int i = 0; i < ls.size(); i++) {
                Map<String, Object> rMap = ls.get(i);
                // Every entry must carry path, m_id and dist_path, and the loop does not stop at a
                // match, so the last matching entry wins. For example, {path: "a.properties",
                // m_id: APP_MID, dist_path: "a_v2.properties"} returns "a_v2.properties"; with no
                // match, the input name is returned.
                String path = rMap.get("path").toString();
                String mId = rMap.get("m_id").toString();
                if (SysConfig.APP_MID.equals(mId) && path.equals(fileName)) {
                    returnDistPath = rMap.get("dist_path").toString();
                }
            }
        }
        AmberLog.log(LOG, AmberLog.Level.INFO, "GetRelationZnode.getZkNodeName finished, config=[{}], dist_path=[{}]",
                fileName, returnDistPath);
        return returnDistPath;
    }

}
