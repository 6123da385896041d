/*
 * Builds the node paths under which this application's configuration is stored, all rooted at
 * /amber/ followed by the app name, then version and env joined by an underscore, using the three
 * SysConfig values read once when the class loads.
 */
package com.ai.aif.amber.core;

import com.ai.aif.amber.util.SysConfig;

import org.apache.commons.lang.StringUtils;

/**
 * 动态创建zookeeper获取内容的路径
 */
public final class PathCreator {
    public static final String BASE_PATH = "/amber/";
    private static final String CONFIG_PATH = "/config/";
    private static final String EXCHANGE_PATH = "/exchange";
    private static final String APP_NODE_PATH = "/appNode";
    public static final String CONCAT_CHAR = "_";
    public static final String PATH_CHAR = "/";

    /**
     * Captured at class initialization, so later reassignment of these SysConfig fields is not
     * seen here.
     */
    private static String app = SysConfig.APP_NAME;
    private static String version = SysConfig.APP_VERSION;
    private static String env = SysConfig.APP_ENV;

    // 私有构造函数
    private PathCreator() {
    }

    /**
     * 获取zk基础路径
     *
     * @return 基础路径
     */
    public static String getBasePath() {
        // Every derived path goes through this check, so a blank app, version or env makes each
        // getter throw IllegalArgumentException.
        if (StringUtils.isBlank(app) || StringUtils.isBlank(version) || StringUtils.isBlank(env)) {
            throw new IllegalArgumentException("the config of app,version,env is missing,check your config files!");
        }
        // For example, app "demo", version "1.0" and env "dev" give "/amber/demo/1.0_dev".
        return BASE_PATH + app + PATH_CHAR + version + CONCAT_CHAR + env;
    }

    /**
     * 获取配置文件路径
     *
     * @return 基础路径
     */
    public static String getConfigPath() {
        // Ends with a slash, so callers append a file name directly, e.g.
        // "/amber/demo/1.0_dev/config/a.properties".
        return getBasePath() + CONFIG_PATH;
    }

    /**
     * 配置上下文路径
     *
     * @return 基础路径
     */
    public static String getExchangePath() {
        return getBasePath() + EXCHANGE_PATH;
    }

    /**
     * 配置应用节点上下文路径
     *
     * @return 基础路径
     */
    public static String getAppNodePath() {
        // For example, "/amber/demo/1.0_dev/exchange/appNode".
        return getExchangePath() + APP_NODE_PATH;
    }

}
