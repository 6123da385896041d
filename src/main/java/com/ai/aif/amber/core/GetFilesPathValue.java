/*
 * Resolves a configuration file name to its content, returned as a raw InputStream or as parsed
 * Properties. Both getInputStreamConfig and getPropertiesConfig first map the name to its
 * distributed name through GetRelationNode.getZkNodeName, then choose a source by mode. In local
 * mode the order is the in-process cache, then Redis under basePath plus that name, then the
 * classpath; in remote mode it is the config store through AmberConfigUtil, then the classpath. A
 * Redis hit is copied into the in-process cache under the original name, so later calls stop at
 * the cache. Lookup failures are logged rather than thrown, so callers see a null stream or an
 * empty Properties.
 */
package com.ai.aif.amber.core;

import com.ai.aif.amber.core.intf.IGetFilesPathValue;
import com.ai.aif.amber.util.AmberConfigUtil;
import com.ai.aif.amber.util.AmberLog;
import com.ai.aif.amber.util.CacheMapManager;
import com.ai.aif.amber.util.JedisUtil;
import com.ai.aif.amber.util.PropertyLoadUtil;
import com.ai.aif.amber.util.SysConfig;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 读取配置文件
 */
public final class GetFilesPathValue implements IGetFilesPathValue {
    private static final Logger LOG = LoggerFactory.getLogger(GetFilesPathValue.class);

    /**
     * Redis key prefix, built once when the singleton is created. PathCreator throws
     * IllegalArgumentException if app, version or env is blank, and that exception then comes out
     * of the first getInstance call.
     */
    private String basePath = PathCreator.getConfigPath();

    /**
     * volatile so that the double-checked locking in getInstance publishes a fully constructed
     * object to other threads.
     */
    private static volatile GetFilesPathValue instance = null;

    // 私有构造函数
    private GetFilesPathValue() {}

    /**
     * 获取单例
     * @return 返回对象
     */
    public static GetFilesPathValue getInstance() {
        if (instance == null) {
            synchronized (GetFilesPathValue.class) {
                if (instance == null) {
                    instance = new GetFilesPathValue();
                }
            }
        }
        return instance;
    }

    /**
     * 获取UTF-8 inputStream配置文件
     *
     * @param path 配置文件路径
     * @return 配置文件输入流
     */
    @Override
    public InputStream getInputStreamConfig(String path) {
        return getInputStreamConfig(path, "utf-8");
    }

    /**
     * 根据配置文件路径，获取配置文件输入流
     *
     * @param path     配置文件路径
     * @param encodingParam 文件编码
     * @return 配置文件输入流
     */
    public InputStream getInputStreamConfig(String path, String encodingParam) {
        AmberLog.log(LOG, AmberLog.Level.INFO,
                "GetFilesPathValue.getInputStreamConfig called, path = [{}], "
                + " encoding = [{}]", path, encodingParam);

        InputStream ins = null;

        String encoding = encodingParam;
        // A null or empty encoding falls back to UTF-8, so the no-argument message overload still
        // works when no message encoding is configured.
        if (StringUtils.isEmpty(encoding)) {
            encoding = "utf-8";
        }

        try {
            // 通过查找注册中心关系节点,获取远程get下来的文件名,该文件名为关系节点中配置的
            String distPath = GetRelationNode.getZkNodeName(path);
            if (!SysConfig.isRemote()) {
                AmberLog.log(LOG, AmberLog.Level.INFO, "getInputStreamConfig, 本地模式");

                // 先从系统缓存中加载
                String conf = (String) CacheMapManager.getCache(path);
                // 再从Redis缓存加载
                String redisConf = JedisUtil.get(basePath + distPath);
                // The in-process cache wins over Redis even though both were read. The cache is
                // keyed by the original path, while Redis is keyed by the config base path plus
                // the distributed name, e.g. "/amber/demo/1.0_dev/config/a.properties".
                if (StringUtils.isNotEmpty(conf)) {
                    AmberLog.log(LOG, AmberLog.Level.INFO, " >>> 从本地缓存加载");
                    // Cached and Redis text is encoded with the requested encoding, as in the remote
                    // branch.
                    ins = new ByteArrayInputStream(conf.getBytes(encoding));
                } else if (StringUtils.isNotEmpty(redisConf)) {
                    AmberLog.log(LOG, AmberLog.Level.INFO, " >>> 从Redis缓存加载");
                    //如果Redis中加载到了,就将配置加载到本地缓存,方便下一次从本地缓存加载
                    CacheMapManager.addCache(path, redisConf);
                    ins = new ByteArrayInputStream(redisConf.getBytes(encoding));
                } else {
                    AmberLog.log(LOG, AmberLog.Level.INFO, " >>> 从文件加载配置");
                    // 本地模式下，默认先按distPath读取
                    ins = Thread.currentThread().getContextClassLoader().getResourceAsStream(distPath);
                    if (ins == null) {
                        ins = Thread.currentThread().getContextClassLoader().getResourceAsStream(path);
                    }
                }
            } else {
                AmberLog.log(LOG, AmberLog.Level.INFO, "getInputStreamConfig, 生产模式");
                // 使用远程zookeeper
                String s = AmberConfigUtil.getInstance().getStringConfig(path);
                if (StringUtils.isNotEmpty(s)) {
                    ins = new ByteArrayInputStream(s.getBytes(encoding));
                } else {
                    // An empty or missing remote value falls back to the same classpath order as
                    // local mode.
                    AmberLog.log(LOG, AmberLog.Level.INFO, " >>> 从文件加载配置");
                    ins = Thread.currentThread().getContextClassLoader().getResourceAsStream(distPath);
                    if (ins == null) {
                        ins = Thread.currentThread().getContextClassLoader().getResourceAsStream(path);
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, such as an unsupported encoding name in getBytes, is only logged, and
            // the method returns whatever ins held at that point, usually null.
            LOG.error("getInputStreamConfig, 根据配置文件路径获取配置数据失败, path = " + path, e);
        }

        AmberLog.log(LOG, AmberLog.Level.INFO,
                "GetFilesPathValue.getInputStreamConfig finished, path = [{}], "
                + " encoding = [{}], ins = [{}]", path, encodingParam, ins);
        // Callers own the returned stream and must close it; classpath streams are open resources.
        return ins;
    }

    /**
     * 获得UTF-8配置文件
     *
     * @param path 配置文件路径
     * @return 配置文件
     */
    @Override
    public Properties getPropertiesConfig(String path) {
        return getPropertiesConfig(path, "utf-8");
    }

    /**
     * 获得配置文件
     *
     * @param path     配置文件路径
     * @param encodingParam 文件编码
     * @return 配置文件
     */
    public Properties getPropertiesConfig(String path, String encodingParam) {
        AmberLog.log(LOG, AmberLog.Level.INFO,
                "GetFilesPathValue.getPropertiesConfig called, path = [{}], "
                + "encoding = [{}]", path, encodingParam);
        // Starts empty, so when no source yields content the caller gets an empty Properties
        // rather than null.
        Properties config = new Properties();
        String encoding = encodingParam;
        if (StringUtils.isEmpty(encoding)) {
            encoding = "utf-8";
        }
        try {
            // 通过查找注册中心关系节点,获取远程get下来的文件名,该文件名为关系节点中配置的
            String distPath = GetRelationNode.getZkNodeName(path);
            if (!SysConfig.isRemote()) {
                // 先从系统缓存中加载
                String conf = (String) CacheMapManager.getCache(path);
                // 再从Redis缓存加载
                String redisConf = JedisUtil.get(basePath + distPath);
                // Cached and Redis text is encoded and decoded as UTF-8 here whatever
                // encodingParam says, unlike getInputStreamConfig; only the file and remote
                // branches use the requested encoding.
                if (StringUtils.isNotEmpty(conf)) {
                    AmberLog.log(LOG, AmberLog.Level.INFO, " >>> 从缓存加载配置");
                    InputStream ins = null;
                    try {
                        ins = new ByteArrayInputStream(conf.getBytes("utf-8"));
                        // Read back as UTF-8, as the text was encoded.
                        config.load(new InputStreamReader(ins, "utf-8"));
                    } catch (Exception e) {
                        LOG.error("getPropertiesConfig, 根据配置文件路径获取配置文件数据失败, path = " + path, e);
                        IOUtils.closeQuietly(ins);
                    }
                } else if (StringUtils.isNotEmpty(redisConf)) {
                    AmberLog.log(LOG, AmberLog.Level.INFO, " >>> 从Redis缓存加载");
                    //如果Redis中加载到了,就将配置加载到本地缓存,方便下一次从本地缓存加载
                    CacheMapManager.addCache(path, redisConf);

                    InputStream ins = null;
                    try {
                        ins = new ByteArrayInputStream(redisConf.getBytes("utf-8"));
                        config.load(new InputStreamReader(ins, "utf-8"));
                    } catch (Exception e) {
                        LOG.error("getPropertiesConfig, 根据配置文件路径获取配置文件数据失败, path = " + path, e);
                        IOUtils.closeQuietly(ins);
                    }
                } else {
                    AmberLog.log(LOG, AmberLog.Level.INFO, " >>> 从文件加载配置");
                    InputStream ins = null;
                    InputStreamReader isr = null;
                    try {
                        // 使用本地文件
                        ins = getClass().getClassLoader().getResourceAsStream(distPath);
                        if (ins == null) {
                            ins = getClass().getClassLoader().getResourceAsStream(path);
                        }
                        if (ins != null) {
                            isr = new InputStreamReader(ins, encoding);
                            // The Properties built by PropertyLoadUtil replaces the empty one
                            // created above.
                            config = PropertyLoadUtil.getPropertiesByPro(isr);
                        }
                    } catch (Exception e) {
                        LOG.error("getPropertiesConfig, 根据配置文件路径获取配置文件数据失败, path = " + path, e);
                        IOUtils.closeQuietly(isr);
                        IOUtils.closeQuietly(ins);
                    }
                }
                AmberLog.log(LOG, AmberLog.Level.INFO, "getPropertiesConfig, 本地模式, config = {}", config);
            } else {
                AmberLog.log(LOG, AmberLog.Level.INFO, "getPropertiesConfig, 生产模式");

                InputStream ins = null;
                try {
                    // 使用远程zookeeper
                    String s = AmberConfigUtil.getInstance().getStringConfig(path);
                    if (StringUtils.isNotEmpty(s)) {
                        // Remote text is encoded and read back with the requested encoding.
                        ins = new ByteArrayInputStream(s.getBytes(encoding));
                        config.load(new InputStreamReader(ins, encoding));
                    } else {
                        // Empty remote text falls back to the classpath, trying distPath before
                        // path.
                        AmberLog.log(LOG, AmberLog.Level.INFO, "从文件加载配置");
                        InputStreamReader isr = null;
                        try {
                            // 使用本地文件
                            ins = getClass().getClassLoader().getResourceAsStream(distPath);
                            if (ins == null) {
                                ins = getClass().getClassLoader().getResourceAsStream(path);
                            }
                            if (ins != null) {
                                isr = new InputStreamReader(ins, encoding);
                                config = PropertyLoadUtil.getPropertiesByPro(isr);
                            }
                        } catch (Exception e) {
                            LOG.error("getPropertiesConfig, 根据配置文件路径获取配置文件数据失败, path = " + path, e);
                            IOUtils.closeQuietly(isr);
                        }
                    }
                } catch (Exception e) {
                    LOG.error("getPropertiesConfig, 根据配置文件路径获取配置文件数据失败, path = " + path, e);
                    IOUtils.closeQuietly(ins);
                }
                AmberLog.log(LOG, AmberLog.Level.INFO, "getPropertiesConfig, 本地模式, config = {}", config);
            }
        } catch (Exception e) {
            // Catches failures outside the per-branch handlers, such as those from getZkNodeName,
            // JedisUtil or the cache, so the method still returns the Properties built so far.
            LOG.error("对外接口getPropertiesConfig,根据配置文件路径获取配置文件数据失败, path = " + path, e);
        }

        AmberLog.log(LOG, AmberLog.Level.INFO,
                "GetFilesPathValue.getPropertiesConfig called, path = [{}], "
                + "encoding = [{}], properties.size() = [{}]", path, encodingParam, config.size());
        return config;
    }

    /**
     * 获得国际化配置文件
     *
     * @return 国际化配置文件输入流
     */
    public InputStream getInputStreamConfig() {
        // The message bundle name and encoding come from SysConfig. A null name fails fast with
        // IllegalArgumentException from Validate, while a null encoding falls back to UTF-8 in the
        // two-argument method.
        String path = SysConfig.MESSAGE_KEY;
        String encoding = SysConfig.MESSAGE_ENCODING;

        Validate.notNull(path, "message.key can't be null");

        AmberLog.log(LOG, AmberLog.Level.INFO,
                "GetFilesPathValue.getInputStreamConfig called, path = [{}], "
                + "encoding = [{}]", path, encoding);
        return getInputStreamConfig(path, encoding);
    }

}
