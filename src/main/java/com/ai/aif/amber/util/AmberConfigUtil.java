/*
 * Resolves configuration text for a path in layers. It checks the local cache first, then Redis if
 * immediate updates are on (both through CacheMapManager). Next it reads the node data cached by
 * the shared client in AbstractZkClientMonitorAndLoader: for relationinfo nodes that text is the
 * data, otherwise it is a file ID downloaded from the distributed file system. getStringConfig is
 * the entry point: it maps the path to a node name, caches non-empty remote results under the
 * path, and answers failures with another cache lookup rather than an exception. Static helpers
 * flatten text for logging and classify file names.
 */
package com.ai.aif.amber.util;

import com.ai.aif.amber.core.GetRelationNode;
import com.ai.aif.amber.core.PathCreator;
import com.ai.aif.amber.dfs.DfsFactory;
import com.ai.aif.amber.exception.AmberException;
import com.ai.aif.amber.monitor.AbstractZkClientMonitorAndLoader;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AmberConfigUtil {

    private static final Logger LOG = LoggerFactory.getLogger(AmberConfigUtil.class);

    /**
     * Eagerly created singleton; the private constructor leaves getInstance as the only way to
     * obtain it.
     */
    private static AmberConfigUtil instance = new AmberConfigUtil();

    /**
     * Set from outside through setMonitorAndLoader; this class only stores and returns it.
     */
    private static AbstractZkClientMonitorAndLoader monitorAndLoader = null;

    private AmberConfigUtil() {

    }

    public static AmberConfigUtil getInstance() {

        return instance;
    }

    /**
     * 获取配置, 优先取缓存, 缓存为空时从远程获取.
     *
     * @param  path 配置路径
     * @return      配置数据
     */
    public String getStringConfig(String path) throws AmberException {

        AmberLog.log(LOG, AmberLog.Level.INFO, "GetFilesPathValue.getStringConfig called, path = [{}]", path);

        String zkData = "";
        // distPath is the node name used for the Redis and node lookups, while path stays the key
        // of the local cache.
        String distPath = GetRelationNode.getZkNodeName(path);
        try {
            // Checks the local cache, then Redis only when immediate update is enabled; the result
            // may be null, which isNotEmpty treats as empty.
            zkData = CacheMapManager.getCachedConfig(path, distPath);

            if (StringUtils.isNotEmpty(zkData)) {
                AmberLog.log(LOG, AmberLog.Level.INFO,
                    "生产模式,返回缓存配置数据{}路径 = [{}], 数据: {}", IOUtils.LINE_SEPARATOR, path,
                    IOUtils.LINE_SEPARATOR + AmberConfigUtil.getString(zkData));
            }
            else {
                // On a miss, getRemoteConfByIns repeats the cache check before reading the node,
                // so a value stored in the meantime is still used.
                zkData = getRemoteConfByIns(path, distPath);

                if (StringUtils.isNotEmpty(zkData)) {
                    // Only non-empty data is cached, so an empty result is fetched again on the
                    // next call.
                    CacheMapManager.addCache(path, zkData);
                }

                AmberLog.log(LOG,
                    AmberLog.Level.INFO, "生产模式, 返回ZK配置数据{}注册路径 = [{}], 数据: {}", IOUtils.LINE_SEPARATOR, path,
                    IOUtils.LINE_SEPARATOR + AmberConfigUtil.getString(zkData));
            }
        }
        catch (Exception ex) {
            LOG.error("获取远程配置失败,尝试加载本地缓存数据, 异常信息: " + ex.getLocalizedMessage());
            // A failure anywhere above ends in one more cache lookup, so the caller may receive
            // empty or null instead of an exception.
            zkData = CacheMapManager.getCachedConfig(path, distPath);
        }

        AmberLog.log(LOG, AmberLog.Level.INFO, "GetFilesPathValue.getStringConfig finished{}路径 = [{}], 数据: {}",
            IOUtils.LINE_SEPARATOR, path, IOUtils.LINE_SEPARATOR + AmberConfigUtil.getString(zkData));

        return zkData;
    }

    public String getRemoteConfByIns(String path) {

        // Uses the path as its own node name, unlike getStringConfig, which derives the node name
        // through GetRelationNode.
        return getRemoteConfByIns(path, path);
    }

    public String getRemoteConfByIns(String path, String distPath) {

        AmberLog.log(LOG, AmberLog.Level.INFO, "ZkClientMonitorAndLoader.getRemoteConfByIns called, path = [{}]",
            distPath);

        String data;
        try {
            // 缓存为空时再从分布式文件系统获取
            data = getCachedConfig(path, distPath);

            // Only an empty or null cache result leads to the remote read.
            if (StringUtils.isEmpty(data)) {
                data = getRemoteDFSConfig(path, distPath);
            }
        }
        catch (Exception ex) {
            LOG.error("获取远程配置失败", ex);
            data = CacheMapManager.getCachedConfig(path, distPath);
        }

        AmberLog.log(LOG, AmberLog.Level.INFO, "ZkClientMonitorAndLoader.getRemoteConfByIns finished, data = [{}]",
            data);

        return data;
    }

    /**
     * Wraps CacheMapManager.getCachedConfig so that a lookup failure is logged and yields the
     * empty string instead of an exception.
     */
    private String getCachedConfig(String path, String distPath) {

        AmberLog.log(LOG, AmberLog.Level.INFO, "ZkClientMonitorAndLoader.getCachedConfig called, path = [{}]",
            distPath);

        String data = "";

        try {
            data = CacheMapManager.getCachedConfig(path, distPath);
            AmberLog.log(LOG, AmberLog.Level.INFO, "ZkClientMonitorAndLoader.getCachedConfig finished, zkData = {}", data);
        }
        catch (Exception ex) {
            LOG.error("获取缓存配置失败", ex);
        }

        AmberLog.log(LOG, AmberLog.Level.INFO, "ZkClientMonitorAndLoader.getCachedConfig finished, data = [{}]", data);

        return data;
    }

    private String getRemoteDFSConfig(String path, String distPath) {

        AmberLog.log(LOG, AmberLog.Level.INFO, "ZkClientMonitorAndLoader.getRemoteDFSConfig called, path = [{}]",
            distPath);

        // 从ZK获取文件ID,再从分布式文件系统下载内容
        String basePath = PathCreator.getConfigPath();
        String data;
        try {
            // Reads the client's cached data for the base config path plus the node name; a
            // missing node gives null, which is turned into an exception so the catch below falls
            // back to the cache.
            byte[] dfsInfo = AbstractZkClientMonitorAndLoader.client.getCachedData(basePath + distPath);
            if (dfsInfo == null) {
                throw new AmberException("获取分布式文件ID失败");
            }

            String dfsId = new String(dfsInfo, "utf-8");

            // Drops the first SysConfig.LEFT_TRIM_SIZE characters of the node text; text no longer
            // than that counts as no ID and becomes empty.
            if (StringUtils.isNotEmpty(dfsId) && dfsId.length() > SysConfig.LEFT_TRIM_SIZE) {
                dfsId = dfsId.substring(SysConfig.LEFT_TRIM_SIZE, dfsId.length());
            }
            else {
                dfsId = "";
            }

            AmberLog.log(LOG, AmberLog.Level.INFO, "ZkClientMonitorAndLoader.getRemoteDFSConfig called, dfsId = {}",
                dfsId);

            // Nodes whose name ends in relationinfo use the trimmed node text itself as the data;
            // all others treat it as a file ID to download.
            if (distPath.endsWith("relationinfo")) {
                data = dfsId;
            }
            else {
                try {
                    byte[] zkByte = DfsFactory.getInstance().doDownload(dfsId, null, null);
                    // The downloaded bytes are decoded with SysConfig.DFS_ENCODING, not the UTF-8
                    // used for the node text.
                    data = new String(zkByte, SysConfig.DFS_ENCODING);
                }
                catch (Exception ex) {
                    // Wrapped so the outer catch logs it and falls back to the cache.
                    throw new AmberException("获取分布式文件内容失败", ex);
                }
            }

            AmberLog.log(LOG, AmberLog.Level.INFO, "ZkClientMonitorAndLoader.getRemoteDFSConfig finished, zkData = {}",
                data);
        }
        catch (Exception ex) {
            LOG.error("获取远程配置失败", ex);
            data = CacheMapManager.getCachedConfig(path, distPath);
        }

        AmberLog.log(LOG, AmberLog.Level.INFO, "ZkClientMonitorAndLoader.getRemoteDFSConfig finished, data = [{}]",
            data);

        return data;
    }

    /***
     * 是否需要特殊处理的类型
     */
    public static boolean isSpecialNode(String fileName) {

        // Exact, case-sensitive match against the two names.
        if ("relationinfo".equals(fileName) || "sys-param".equals(fileName)) {
            return true;
        }

        return false;
    }

    /***
     * 是否 properties和ini格式
     */
    public static boolean isProp(String filename) {

        // The suffix check ignores case, e.g. "App.PROPERTIES" and "x.ini" both match; no dot is
        // required before the suffix.
        String filenameLowerCase = filename.toLowerCase();

        if (filenameLowerCase.endsWith("properties") || filenameLowerCase.endsWith("ini")) {
            return true;
        }

        return false;
    }

    public static AbstractZkClientMonitorAndLoader getMonitorAndLoader() {

        return monitorAndLoader;
    }

    public static void setMonitorAndLoader(AbstractZkClientMonitorAndLoader monitorAndLoader) {

        AmberConfigUtil.monitorAndLoader = monitorAndLoader;
    }

    public static String getString(String data) {

        return getString(data, "utf-8");
    }

    public static String getString(String data, String encoding) {

        if (StringUtils.isEmpty(data)) {
            return "";
        }

        // CRLF pairs are removed before lone LF so both line-ending styles collapse; a lone CR is
        // kept. Used to put logged configuration on one line.
        data = data.replaceAll("\r\n", "");
        data = data.replaceAll("\n", "");

        return data;
    }
}
