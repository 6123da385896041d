/*
 * ZooKeeper-backed monitor that, on each file reload, parses the text as UTF-8 properties and logs
 * every entry. It also builds one ZkDataListenerAdapter per registered listener, file name and
 * target path.
 */
package com.ai.aif.amber.monitor;

import com.ai.aif.amber.core.intf.IAmbUpListener;
import com.ai.aif.amber.util.AmberLog;
import com.ai.aif.amber.util.PropertyLoadUtil;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * zookeeper配置监听和加载
 */
public class ZkClientMonitorAndLoader extends AbstractZkClientMonitorAndLoader {
	private static final Logger LOG = LoggerFactory.getLogger(ZkClientMonitorAndLoader.class);

	/**
	 * 解析属性配置, 逐项记录日志
	 */
	@Override
	public void reloadEntry(String fileName, InputStream is) {
		// Parse failures are logged and not rethrown, so a bad file does not raise an exception in
		// the caller; the stream is left for the caller to close.
		try {
			Properties properties = PropertyLoadUtil.getPropertiesByPro(new InputStreamReader(is, "utf-8"));
			for (String key : properties.stringPropertyNames()) {
				AmberLog.log(LOG, AmberLog.Level.INFO, "ZkClientMonitorAndLoader: 加载配置项 {} => {} = {}", fileName, key,
						properties.getProperty(key));
			}
		} catch (Exception ex) {
			LOG.error("配置项解析失败", ex);
		}
	}

	@Override
	public AbstractZkDataListenerAdapter createZkDataListenerAdapter(IAmbUpListener listener, String fileName,
			String distPath) {
		return new ZkDataListenerAdapter(listener, fileName, distPath);
	}
}
