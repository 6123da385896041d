/*
 * Resolves the application's settings once, when the class loads, into static fields that other
 * classes read. Each key is looked up through getConfig, which tries a JVM system property, then
 * an environment variable, then the loaded properties file. The file is amber.properties, or
 * application.properties if that cannot be loaded, and only with amber.properties are app.name,
 * app.version and app.env required. Some values are combined from several sources: the application
 * id, the address made from IP, port and host name, and the callback package list.
 */
package com.ai.aif.amber.util;

import com.ai.aif.amber.exception.AmberException;

import org.apache.commons.lang.StringUtils;

public final class SysConfig {
	private static Configuration config;

	static {
		// If amber.properties loads, required stays true below, so the three basic app keys must
		// be present.
		try { config = new Configuration("amber.properties"); } catch (Exception ignored) { }

		boolean required = config != null;
		if (config == null) {
			try {
				config = new Configuration("application.properties");
			} catch (Exception ignored) { }
		}

		LOG_LEVEL_ALL = getConfig("amber.log.level.all", false, "true");

		// A missing required key throws AmberException inside the static initializer, which makes
		// loading SysConfig fail.
		APP_NAME = getConfig("app.name", required);
		APP_VERSION = getConfig("app.version", required);
		APP_ENV = getConfig("app.env", required);
		ZK_ADDRESS = getConfig("app.zk_address", false);
		ZK_USER = getConfig("app.zk_user", false);
		ZK_PWD = getConfig("app.zk_pwd", false);
		CONNECT_MACHINE_CHECK_DELAY = getConfig("app.connect_machine_check_delay", false,
				SysConfig.INITIAL_CONNECT_MACHINE_CHECK_DELAY);

		//应用mid
		String serverName = getConfig("appframe.server.name", false);
		String appId = System.getProperty("APP_ID");
		// The id is taken from appframe.server.name first, then the APP_ID system property, then
		// app.m_id.
		if (StringUtils.isNotEmpty(serverName)) {
			APP_MID = serverName;
		} else if (StringUtils.isNotEmpty(appId)) {
			APP_MID = appId;
		} else {
			APP_MID = getConfig("app.m_id", false);
		}

		//应用ip
		String serverIp = getConfig("server.ip", false);
		String hostIp = System.getProperty("HOST");
		String appIp;
		// The IP comes from server.ip, then the HOST system property, then IpUtil.getLocalIp.
		if (StringUtils.isNotEmpty(serverIp)) appIp = serverIp;
		else if (StringUtils.isNotEmpty(hostIp)) appIp = hostIp;
		else appIp = IpUtil.getLocalIp();

		//应用端口
		String appPort = getConfig("server.port", false);
		if (StringUtils.isNotEmpty(appPort)) appPort = ":" + appPort;

		//容器主机名
		String hostName = System.getProperty("HOSTNAME");
		if (StringUtils.isNotEmpty(hostName)) hostName = "_" + hostName;
		else hostName = "";

		// For example, IP host-a, port 8080 and HOSTNAME pod1 give "host-a:8080_pod1"; with no
		// port or HOSTNAME it is just "host-a".
		APP_IP = appIp + appPort + hostName;

		DFS_ENCODING = getConfig("app.dfs_encoding", false, "utf-8"); //dfs模块的编码

		//回调函数的包路径
		final String callbackPath = getConfig("app.callback_path", false);
		final String defaultPackage = "com.ai.aif.amber.callback";
		if (StringUtils.isNotEmpty(callbackPath)) {
			// The default package is always part of the list: app.callback_path "x.cb" becomes
			// "com.ai.aif.amber.callback,x.cb", and a list that already includes the default
			// package is kept unchanged.
			if (StringUtil.contains(callbackPath, defaultPackage, ",")) {
				APP_CALLBACK_PATH = callbackPath;
			} else {
				APP_CALLBACK_PATH = defaultPackage + "," + callbackPath;
			}
		} else {
			APP_CALLBACK_PATH = defaultPackage;
		}

		FAST_DFS_CONNECT_TIMEOUT = getConfig("connect_timeout", false);
		FAST_DFS_NETWORK_TIMEOUT = getConfig("network_timeout", false);
		FAST_DFS_CHARSET = getConfig("charset", false);
		FAST_DFS_TRACKER_SERVER = getConfig("tracker_server", false);
		FAST_DFS_TRACKER_HTTP_PORT = getConfig("http.tracker_http_port", false);
		FAST_DFS_ANTI_STEAL_TOKEN = getConfig("http.anti_steal_token", false);
		FAST_DFS_SECRET_KEY = getConfig("http.secret_key", false);
		AIFS_DFS_TRACKER_SERVER = getConfig("aifs_server", false);

        // JedisUtil.init splits this value on commas into host:port entries.
        JEDIS_URL = getConfig("jedis.server", false);

        //消息分发密钥
        MESSAGE_KEY = getConfig("message.key", false);
        //密钥编码方法
        MESSAGE_ENCODING = getConfig("message.encoding", false);
	}

	public static final String CONNECT_MACHINE_CHECK_DELAY;

	//AMBER 基本信息
	public static final String APP_NAME;
	public static final String APP_VERSION;
	public static final String APP_ENV;
	public static final String ZK_ADDRESS;
	public static final String ZK_USER;
	public static final String ZK_PWD;
	public static       String APP_MID;
	public static final String APP_IP;
	public static       String APP_CALLBACK_PATH;

    public static final String MESSAGE_KEY;
    public static final String MESSAGE_ENCODING;

	private static final String DIS_FILE = "amber.properties";
	public static final int BUFFER_SIZE = 2048;
	//去左标签
	public static final int LEFT_TRIM_SIZE = 14;

	public static final String RELATION_INFO = "relationinfo";
	public static final String SYS_PARAM = "sys-param";
	public static final String ENCODING_UTF8 = "utf-8";

	public static final String LOG_LEVEL_ALL;

	public static final String INITIAL_CONNECT_MACHINE_CHECK_DELAY = "24"; // 默认检查间隔
	public static final String FAST_DFS_CONNECT_TIMEOUT; // 连接DFS超时时间
	public static final String FAST_DFS_NETWORK_TIMEOUT; // 网络超时时间
	public static final String FAST_DFS_CHARSET; //字符集
	public static final String FAST_DFS_TRACKER_SERVER; //tracker服务器地址
    public static final String FAST_DFS_TRACKER_HTTP_PORT; //tracker的http端口
    public static final String FAST_DFS_ANTI_STEAL_TOKEN;//防盗链
    public static final String FAST_DFS_SECRET_KEY;//防盗链密钥
    //AIFS地址
    public static final String AIFS_DFS_TRACKER_SERVER;

    //jedis配置信息
	static final String JEDIS_URL;

	//DFS模块编码
	public static final String DFS_ENCODING;
	/**
	 * Plain static flags with no synchronization; they start false and are changed only through
	 * their setters.
	 */
	private static boolean isModeInitialized = false;
	
	private static boolean isRemote = false;
	public static boolean isModeInitialized() {
		return isModeInitialized;
	}

	public static void setIsModeInitialized(boolean isModeInitialized) {
		SysConfig.isModeInitialized = isModeInitialized;
	}

	public static boolean isRemote() {
		return isRemote;
	}

	public static void setRemote(boolean isRemote) {
		SysConfig.isRemote = isRemote;
	}

	//私有化构造器
	private SysConfig() {}

	/**
	 * Lookup order: system property, environment variable, properties file; empty values count as
	 * absent at every step.
	 */
	public static String getConfig(String key, boolean required) {
		//获取系统参数
		String sysConfig = System.getProperty(key);
		if (StringUtils.isNotEmpty(sysConfig)) {
			return sysConfig;
		}

		//获取环境变量
		String envKey = key.replaceFirst("[.]", "_");
		String envConfig = System.getenv(envKey);
		if (StringUtils.isNotEmpty(envConfig)) {
			return envConfig;
		}

		//获取config中的参数
		String projectConfig = null;
		if (config != null) {
			projectConfig = config.getValue(key);
		}

		if (StringUtils.isNotEmpty(projectConfig)) {
			return projectConfig;
		}

		if (required) {
			throw new AmberException("无法加载启动参数: " + key);
		}
		// An optional key that is not found gives "", never null.
		return "";
	}

	static String getConfig(String key, boolean required, String defaultVal) {
		final String configVal = getConfig(key, required);
		// The default also replaces a value that was found but is empty.
		return StringUtils.isEmpty(configVal) ? defaultVal : configVal;
	}
}
