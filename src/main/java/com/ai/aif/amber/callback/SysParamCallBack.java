/*
 * Reacts to changes of the sys-param configuration item by parsing the new JSON text into a
 * SysParam and installing it globally through SysParamHolder. When immediate update is on, every
 * file path held in CacheMapManager's key caches gets its cached content refreshed and its waiting
 * listener fired with the new content. The key caches are then cleared.
 */
package com.ai.aif.amber.callback;

import com.ai.aif.amber.anno.AmberUpdate;
import com.ai.aif.amber.bean.SysParam;
import com.ai.aif.amber.bean.SysParamHolder;
import com.ai.aif.amber.core.intf.IAmbUpListener;
import com.ai.aif.amber.monitor.AbstractZkDataListenerAdapter;
import com.ai.aif.amber.util.AmberConfigUtil;
import com.ai.aif.amber.util.CacheMapManager;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.InputStream;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 

 * 系统参数回调执行器

 */
@AmberUpdate("sys-param")
public class SysParamCallBack implements IAmbUpListener {

    /** LOG */
    private static final Logger LOG = LoggerFactory.getLogger(SysParamCallBack.class);

    /**
     * 配置变化后的回调方法
     * 
     * @param data 最新内容
     */
    @Override
    public void reload(InputStream data) {
        try {
            String sysParamStr = IOUtils.toString(data, "utf-8");
            // A blank payload leaves the current parameters and caches untouched.
            if (!StringUtils.isNotBlank(sysParamStr)) {
                return;
            }
            // 解析系统参数配置
            Gson gson = new GsonBuilder().create();
            // Gson builds SysParam through its no-argument constructor, so JSON without
            // effectImmediately keeps the default "true".
            SysParam sysParam = gson.fromJson(sysParamStr, SysParam.class);
            SysParamHolder.setSysParam(sysParam);
            // This reads the object installed just above, so the new setting already governs this
            // reload.
            if (SysParamHolder.isImmediatelyUpdate()) {
                // Locking on the CacheMapManager class keeps the evict, refetch, re-add and notify
                // sequence from interleaving with other code that synchronizes on the same class.
                synchronized (CacheMapManager.class) {
                    Map<String, AbstractZkDataListenerAdapter> keyCaches = CacheMapManager.getKeyCaches();
                    // Each entry pairs a file path with its listener adapter; the listener
                    // receives the same string that was just cached, and the key caches are
                    // cleared only after the loop finishes.
                    for (Map.Entry<String, AbstractZkDataListenerAdapter> keyCache : keyCaches.entrySet()) {
                        String filePath = keyCache.getKey();
                        AbstractZkDataListenerAdapter listenerAdapter = keyCache.getValue();
                        // 移除缓存
                        CacheMapManager.removeCache(filePath);
                        // 重新获取最新的配置
                        String configData = AmberConfigUtil.getInstance().getStringConfig(filePath);
                        // 重新添加缓存
                        CacheMapManager.addCache(filePath, configData);
                        // 立即执行回调
                        listenerAdapter.nodeChanged(configData);
                    }
                    // 清空缓存
                    CacheMapManager.clearKeyCaches();
                }
            }
        } catch (Exception e) {
            // An exception here, such as malformed JSON or a listener error, is only logged;
            // entries after the failing one are not processed and the key caches stay uncleared.
            LOG.error("重新加载配置映射失败", e);
        }
    }

}
