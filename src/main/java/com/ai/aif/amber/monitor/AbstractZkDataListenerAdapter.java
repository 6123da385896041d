/*
 * Base for ZooKeeper data change listeners that wrap a user update listener. Subclasses handle
 * node changes and write machine info back. This class holds the file name, node name and last
 * data sign, plus the encoding and required flag read from the listener's AmberUpdate annotation.
 * triggerNotifier parses old and new data as properties text and calls each notifier that
 * AmberConfigData returns for the changed keys.
 */
package com.ai.aif.amber.monitor;

import com.ai.aif.amber.anno.AmberUpdate;
import com.ai.aif.amber.core.intf.IAmbNotifyListener;
import com.ai.aif.amber.core.intf.IAmbUpListener;
import com.ai.aif.amber.exception.AmberException;
import com.ai.aif.csf.zookeeper.client.api.DataChangeListener;
import com.ai.aif.csf.zookeeper.client.cache.DataCache;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 监听器适配器, 用于用户把普通类绑定成监听类
 */
public abstract class AbstractZkDataListenerAdapter implements DataChangeListener {
	private static final Logger LOG = LoggerFactory.getLogger(AbstractZkDataListenerAdapter.class);
	
	/**
	 * MD5 sign of the last loaded node data; updateMacInfo(String) sets it.
	 */
	String oldDataSign;//老数据标记
	IAmbUpListener listener;//通知对象
	String filePath;//配置文件名
	String distPath;//zookeeper节点名
	String updateTime;//配置信息更新时间
	String encoding;
	boolean required;//配置项是否是必选
	
	public AbstractZkDataListenerAdapter(IAmbUpListener listener, String filePath, String distPath) {
		if(listener == null) {
			throw new IllegalArgumentException("cant register a null listener to this adapter");
		}
		
		this.listener = listener;
		this.filePath = filePath;
		this.distPath = distPath;
		// The listener class must carry AmberUpdate; encoding and required are read once and stay
		// fixed for the adapter's lifetime.
		this.encoding = listener.getClass().getAnnotation(AmberUpdate.class).encoding();
		this.required = listener.getClass().getAnnotation(AmberUpdate.class).required();
	}
	
	public abstract void nodeChanged(String nodePath, DataCache.NodeData nodeData) throws AmberException;
	public abstract void nodeChanged(String data) throws AmberException;
	public abstract void updateMacInfo();
	
	public String getDistPath() {
		return distPath;
	}
	
	/**
	 * The sign is stored before the subclass write-back runs, so that write-back sees the new
	 * value.
	 */
	public void updateMacInfo(String md5FileSign) {
		oldDataSign = md5FileSign;
		updateMacInfo();
	}
	
	/**
	 * This is a suffix test only: any key ending in relationinfo or sys-param counts, for example
	 * a path ending in /sys-param.
	 */
	boolean isSpecialNode(String key) {
		return  key.endsWith("relationinfo") 
				|| key.endsWith("sys-param");
	}
	
	public boolean isRequired() {
		return this.required;
	}
	
	void triggerNotifier(String oldValData, String newValData) {
		// Each changed key maps to "1"; the whole map goes to every notifier returned, and nothing
		// is called when the list is empty.
		Map<String, String> notifydata = getNotifyKey(oldValData, newValData);
		List<IAmbNotifyListener> notifyList = AmberConfigData.getInstance().getNotifierList(notifydata);
		if(!notifyList.isEmpty()) {
			for(IAmbNotifyListener notify : notifyList) {
				notify.trigger(notifydata);
			}
		}
	}
	
	//配置文件对比(配置元素级)
	private HashMap<String, String> getNotifyKey(String oldValData, String newValData) {
		Map dataMapOld = prop2Map(string2Prop(oldValData));
		Map dataMapNew = prop2Map(string2Prop(newValData));
		HashMap<String, String> changedKeys = new HashMap<String, String>();
		// The first pass flags keys that were changed or removed, and the second flags keys that
		// were added. Example: old "a=1, b=2, d=5" and new "a=1, b=3, c=4" flag b, d and c.
		Iterator it = dataMapOld.keySet().iterator();
		while (it.hasNext()) {
			String key = (String)it.next();
			String strOld = (String)dataMapOld.get(key);
			String strNew = (String)dataMapNew.get(key);
			if (!isStringEquals(strOld, strNew)) {
				changedKeys.put(key, "1");
			}
		}

		it = dataMapNew.keySet().iterator();
		while (it.hasNext()) {
			String key = (String)it.next();
			String strOld = (String)dataMapOld.get(key);
			String strNew = (String)dataMapNew.get(key);
			if (!isStringEquals(strOld, strNew) && !(changedKeys.containsKey(key))) {
				changedKeys.put(key, "1");
			}
		}
		return changedKeys;
	}
	
	private Properties string2Prop(String strData) {
		Properties prop = new Properties();
		InputStream ins = null;
		Reader reader = null;
		try {
			// A null string throws here and is caught, so it yields empty properties; an
			// unparsable one keeps whatever loaded before the error. Either way, a missing side
			// counts as all keys added or removed.
			ins = new ByteArrayInputStream(strData.getBytes("utf-8"));
			reader = new InputStreamReader(ins,"utf-8");
			prop.load(reader);
		} catch (Exception ex) {
			LOG.error("解析配置项失败", ex);
		} finally {
			IOUtils.closeQuietly(reader);
			IOUtils.closeQuietly(ins);
		}
		return prop;
	}
	
	private Map prop2Map(Properties prop) {
		Map map = new HashMap();
		map.putAll(prop);
		return map;
	}
	
	private boolean isStringEquals(String str1, String str2) {
		// Null-safe: two nulls are equal and one null differs, so a key present on only one side
		// is always flagged.
		if ((str1 == null) && (str2 == null))
			return true;
		if ((str1 == null) || (str2 == null))
			return false;

		return (str1.equals(str2));
	}
}
