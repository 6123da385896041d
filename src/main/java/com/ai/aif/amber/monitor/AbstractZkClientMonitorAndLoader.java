/*
 * Loads configuration from ZooKeeper and keeps it current, while a subclass supplies the data
 * listener adapter and the parser for the loaded text. addListener maps a config file to a node,
 * then reads that node and registers a permanent data listener in the same call. It takes the
 * value inline, from the CacheMapManager cache, or from DFS, and records the node's MD5 sign on
 * the adapter. Listener-to-path records live in this instance, listener-to-adapter mappings live
 * in the shared AmberConfigData singleton, and removal uses both. Machine and application nodes
 * are created as ephemeral nodes; after a first creation succeeds, a connection-state listener on
 * the static client re-creates them after a reconnect.
 */
package com.ai.aif.amber.monitor;

import com.ai.aif.amber.anno.AmberUpdate;
import com.ai.aif.amber.core.GetRelationNode;
import com.ai.aif.amber.core.PathCreator;
import com.ai.aif.amber.core.intf.IAmbNotifyListener;
import com.ai.aif.amber.core.intf.IAmbUpListener;
import com.ai.aif.amber.dfs.DfsFactory;
import com.ai.aif.amber.exception.AmberException;
import com.ai.aif.amber.monitor.intf.IZkConfMonitor;
import com.ai.aif.amber.util.AmberConfigUtil;
import com.ai.aif.amber.util.AmberLog;
import com.ai.aif.amber.util.CacheMapManager;
import com.ai.aif.amber.util.SysConfig;
import com.ai.aif.amber.util.encrypt.EncryptionUtil;
import com.ai.aif.csf.zookeeper.client.curator.CuratorZkClient;
import com.ai.aif.csf.zookeeper.client.curator.Passport;
import com.ai.aif.csf.zookeeper.client.instance.ZkClientHolder;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.state.ConnectionState;
import org.apache.curator.framework.state.ConnectionStateListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * zkClient客户端， 应该super这个类
 */
public abstract class AbstractZkClientMonitorAndLoader implements IZkConfMonitor {
	private static final Logger LOG = LoggerFactory.getLogger(AbstractZkClientMonitorAndLoader.class);
	
	//记录配置和监听类绑定关系
	private Map<IAmbUpListener, String> listenersRecord = new ConcurrentHashMap<IAmbUpListener, String>();
	
	/**
	 * Static, so every instance and every subclass shares one client, and each constructor call
	 * assigns it again.
	 */
	public static CuratorZkClient client;
	
	/**
	 * Credentials are passed only when both user and password are non-empty; otherwise the client
	 * is obtained with the address alone.
	 */
	AbstractZkClientMonitorAndLoader() {
		AmberLog.log(LOG, AmberLog.Level.INFO, "ZkClientMonitorAndLoader: 尝试创建注册中心连接, 连接串 = [{}]", SysConfig.ZK_ADDRESS);
		if (StringUtils.isNotEmpty(SysConfig.ZK_USER) && StringUtils.isNotEmpty(SysConfig.ZK_PWD)) {
			client = ZkClientHolder.getInstance(SysConfig.ZK_ADDRESS, new Passport(SysConfig.ZK_USER, SysConfig.ZK_PWD));
		} else {
			client = ZkClientHolder.getInstance(SysConfig.ZK_ADDRESS);
		}
	}
	
	/**
	 * Subclasses parse the stream for the given file; the three-argument reloadEntry below feeds
	 * it from a string.
	 */
	public abstract void reloadEntry(String fileName, InputStream is);
	
	/**
	 * 加载，触发，并注册数据节点事件
	 */
	@Override
	public String addListener(String zkConfigPath, IAmbUpListener  listener, final String fileName, boolean isDynamicConfig) throws AmberException {
		AmberLog.log(LOG, AmberLog.Level.INFO, "ZkClientMonitorAndLoader: 添加监控, 监听类 => {}", listener.getClass().getCanonicalName());
		try {
			// Returns null when the file maps to no node, so callers can tell this apart from the
			// empty string returned when the node is absent in ZooKeeper.
			String distPath = GetRelationNode.getZkNodeName(fileName);
			if(StringUtils.isEmpty(distPath)) {
				AmberLog.log(LOG, AmberLog.Level.INFO, "ZkClientMonitorAndLoader: 没有配置或者没有配置监听, =====> {}", fileName);
				return null;
			}
			
			if(!client.isPathExist(zkConfigPath + distPath)) {
				// Both branches log and return the empty string, so the required flag only changes
				// the log text; the listener is neither recorded nor registered.
				boolean required = listener.getClass().getAnnotation(AmberUpdate.class).required();
				if(!required) {
					AmberLog.log(LOG, AmberLog.Level.ERROR, "ZkClientMonitorAndLoader: 没有加载到可选动态配置 {} 的数据节点 {}，忽略该回调类", fileName, distPath);
					return "";
				}else{
					AmberLog.log(LOG, AmberLog.Level.ERROR, "ZkClientMonitorAndLoader: 没有加载到必选动态配置 {} 的数据节点 {}，忽略该回调类", fileName, distPath);
					return "";
				}
			}
			// The full node path is kept so removeListener and removeAllListener can detach the
			// data listener from the same path.
			listenersRecord.put(listener, zkConfigPath + distPath);

			AbstractZkDataListenerAdapter listenerAdapter = null;
			// Reusing the adapter when a listener registers again keeps one adapter per listener
			// in the shared mapping, so removal detaches the same object the client holds.
			if (getAdaptersMapping().containsKey(listener)) {
				listenerAdapter = getAdaptersMapping().get(listener);
			} else {
				listenerAdapter = createZkDataListenerAdapter(listener, fileName, distPath);
				getAdaptersMapping().put(listener, listenerAdapter);
			}
			
			AmberLog.log(LOG, AmberLog.Level.INFO, "ZkClientMonitorAndLoader: 从zk节点加载数据, 节点路径: {}", zkConfigPath + distPath);
			// Reading and registering happen in one call, so later changes to the node reach the
			// adapter's nodeChanged.
			byte[] data = client.getDataAndRegisterForeverListener(zkConfigPath + distPath, listenerAdapter);
			
			// The node holds a 14-character time stamp before its value; data shorter than 14
			// characters throws StringIndexOutOfBoundsException.
			String nodeValue = new String(data, "utf-8").substring(SysConfig.LEFT_TRIM_SIZE);
			String configVal = null;
			if(AmberConfigUtil.isSpecialNode(fileName)) {
				// Special nodes carry the value inline.
				configVal = nodeValue;
			} else {
				// A cached copy takes precedence; DFS is read only when the cache returns null or
				// empty, and then with no encryption type or key.
				String content = CacheMapManager.getRedisConfigForce(fileName, distPath);
				if(StringUtils.isEmpty(content)) {
					// Other nodes hold the DFS file path.
					byte[] contentByte = DfsFactory.getInstance().doDownload(nodeValue, null, null);
					configVal = new String(contentByte, SysConfig.DFS_ENCODING);
				} else {
					configVal = content;
				}
			}
			
			
			AmberLog.log(LOG, AmberLog.Level.INFO, "ZkClientMonitorAndLoader: 从zk节点加载数据完成{}节点路径 = [{}], 节点数据: {}", IOUtils.LINE_SEPARATOR, zkConfigPath + distPath, IOUtils.LINE_SEPARATOR + AmberConfigUtil.getString(configVal));
			
			// The MD5 of the node data after the time stamp becomes the adapter's baseline sign, as
			// nodeChanged signs it, and the machine info is written back through updateMacInfo.
			String newDataSign = EncryptionUtil.md5(nodeValue);
			listenerAdapter.updateMacInfo(newDataSign);
			
			return configVal;
		} catch(Exception ex) {
			// Every failure, including an AmberException from the DFS download, is wrapped with a
			// generic message; the cause keeps the detail.
			throw new AmberException("ZkClientMonitorAndLoader: 注册监听失败", ex);
		}
	}
	
	/**
	 * 添加配置项通知类
	 * @param key
	 * @param listener
	 */
	public void addNotifier(String key, IAmbNotifyListener listener) {
		LOG.info("添加回调, {} => {}", key, listener.getClass().getCanonicalName());
		// Stored in the shared AmberConfigData mapping, which the adapter's triggerNotifier
		// consults when node data changes.
		AmberConfigData.getInstance().getNotifyMapping().put(key, listener);
	}
	
	@Override
	public void removeListener(IAmbUpListener listener) {
		Map<IAmbUpListener, AbstractZkDataListenerAdapter> adaptersMapping = getAdaptersMapping();
		// A listener that was never registered through addListener, or was already removed, is
		// only logged as an error and nothing is detached.
		if(listenersRecord.containsKey(listener)){
			// The ZooKeeper listener is detached first, using the recorded path and the adapter,
			// before both records are dropped.
			client.removeDataListener(listenersRecord.get(listener), adaptersMapping.get(listener));//移除zookeeper事件监听
			listenersRecord.remove(listener);
			adaptersMapping.remove(listener);//移除自己事件监听的注册记录
		} else {
			LOG.error("在注册的监听中未找到该监听事件!");
		}
		listenersRecord.remove(listener);
	}
	
	@Override
	public void removeAllListener() {
		Iterator<Map.Entry<IAmbUpListener, AbstractZkDataListenerAdapter>> it = getAdaptersMapping().entrySet().iterator();
		while(it.hasNext()) {
			Map.Entry<IAmbUpListener, AbstractZkDataListenerAdapter> entry = it.next();
			AbstractZkDataListenerAdapter listenerAdapter = entry.getValue();
			
			String distPath = listenerAdapter.getDistPath();
			// Relation-info nodes and adapters without a node name are skipped; for the others,
			// this host's machine node under the config path is deleted.
			if(!StringUtils.isEmpty(distPath) && !"relationinfo".equals(distPath)) {
				try {
					String basePath = PathCreator.getConfigPath();
					// Example: base path "/cfg/", node "db" and APP_IP "10.0.0.1" give "/cfg/db/10.0.0.1".
					String machinePath = basePath + distPath + "/" + SysConfig.APP_IP;
					if(client.isPathExist(machinePath)) {
						client.delete(machinePath);
						AmberLog.log(LOG, AmberLog.Level.INFO, " ==> {} 注销注册监听成功，注销客户端成功", machinePath);
					}
				}catch(Exception e){
					LOG.error("删除注册机器节点失败",e);
				}
			}
			
			client.removeDataListener(listenersRecord.get(entry.getKey()), listenerAdapter);
		}
		// Both maps are cleared only after the loop, so no entries are removed while the iterator
		// walks them.
		getAdaptersMapping().clear();
		listenersRecord.clear();
	}
	
	@Override
	public String addMachineInfo(String nodePath, final String machineId, final String info) {
		// createMachineNodePath builds the path itself from nodePath and machineId, so the empty
		// value passed here does not decide the node's path.
		String fullPath = "";
		String result = "1";//1:success 0: failed
		// The reconnect listener is added only after a successful first creation, and each
		// successful call adds one more. Example: success gives "1"; failure gives "0" and adds no
		// listener.
		if (createMachineNodePath(fullPath, info, nodePath, machineId)) {
			//create again when reconnected
			createMachineNodePathWhenReconnect(fullPath, info, nodePath, machineId);
		} else {
			result = "0";	
		}
		return result;
	}
	
	private boolean createMachineNodePath(String fullPath, final String info, final String path, final String machineId){
		boolean created = false;
		try{
			fullPath = path+"/"+machineId;
			// An existing node is deleted first so creation does not fail on an existing path; a
			// failed delete is logged and creation is still tried.
			if(client.isPathExist(fullPath)){
				client.delete(fullPath);
			}
		}catch(Exception e){
			LOG.error(fullPath + info + ", 删除注册信息失败!",e);
		}
		try{
			AmberLog.log(LOG, AmberLog.Level.INFO, "ZkClientMonitorAndLoader: 添加客户端节点{}节点路径 = [{}], 节点数据: {}", IOUtils.LINE_SEPARATOR, fullPath, IOUtils.LINE_SEPARATOR + AmberConfigUtil.getString(info));
		    // The info is stored as UTF-8 bytes; any failure leaves created false and is logged,
		    // not thrown.
		    client.createEphemeral(fullPath, false, info.getBytes("utf-8"));
		    created = true;
		    LOG.error("Register to zk success, path: " + fullPath + ", info: " + info);
		}catch(Exception e){
			LOG.error(fullPath + info + ", 回写注册信息失败!",e);
			
		}
		return created;
	}
	
	private void createMachineNodePathWhenReconnect(final String fullPath, final String info, final String path, final String machineId) {
		 client.addStateListener(new ConnectionStateListener(){  
			 	@Override
			 	public void stateChanged(CuratorFramework curatorFramework, ConnectionState connectionState){  
			 		// Only RECONNECTED triggers re-creation, because an ephemeral node is removed
			 		// when its session ends and may be gone after reconnecting.
			 		if(ConnectionState.RECONNECTED == connectionState) {
			 			createMachineNodePath(fullPath, info, path, machineId);
			 		}
			 	}  
		 });  
	}
	
	/**
	 * Returns the empty string when the node is missing, holds no data, or reading fails.
	 */
	public String getMachineInfo(String nodePath, String machineId) {
		String fullPath = "";
		String data = "";
		
		try{
			fullPath = nodePath+"/"+machineId;
			if(client.isPathExist(fullPath)){
				byte[] machineData = client.getCachedData(fullPath);
				if(machineData != null && machineData.length > 0) {
					data = new String(machineData, "utf-8");
				}
			}
			AmberLog.log(LOG, AmberLog.Level.INFO, "ZkClientMonitorAndLoader: 获取客户端节点{}节点路径 = [{}], 节点数据: {}", IOUtils.LINE_SEPARATOR, fullPath, IOUtils.LINE_SEPARATOR + AmberConfigUtil.getString(data));
			return data;
		}catch(Exception e){
			LOG.error(fullPath+", 获取注册机器信息失败!",e);
		}
		return "";
	}

	public String registerAppNode(String ipAddress) {
		// The node data is a JSON object with APP_ID and ENV_ID from SysConfig and IP_ADDRESS from
		// the argument.
		Gson gson = new GsonBuilder().create();
		String appNodePath = PathCreator.getAppNodePath();
		
		Map<String, String> appNodeMap = new HashMap<String, String>();
		appNodeMap.put("APP_ID", SysConfig.APP_NAME);
		appNodeMap.put("ENV_ID", SysConfig.APP_ENV);
		appNodeMap.put("IP_ADDRESS", ipAddress);
		final String nodeJson = gson.toJson(appNodeMap);
		
		final String registerPath = appNodePath + "/" + ipAddress;
		
		// The result is "1" when the first creation succeeds, after which a reconnect listener
		// re-creates the node; otherwise it is "0" and no listener is added.
		String result = "1";
		// 如果创建失败result=0
		if (createAppNodePath(nodeJson, registerPath)) {
			//create again when reconnected, 监听zk链接事件，重连后重新创建节点
			createAppNodePathWhenReconnect(nodeJson, registerPath);
		} else {
			result = "0";
		}
		
		return result;
	}
	
	private void createAppNodePathWhenReconnect(final String nodeJson, final String registerPath) {
		 client.addStateListener(new ConnectionStateListener(){  
			 	@Override
			 	public void stateChanged(CuratorFramework curatorFramework, ConnectionState connectionState){  
			 		if(ConnectionState.RECONNECTED == connectionState) {
			 			createAppNodePath(nodeJson, registerPath);
			 		}
			 	}  
		 });  
	}
	
	private boolean createAppNodePath(final String nodeJson, final String registerPath)  {
		boolean created = false;
		try{
		    // Deleting an existing node first lets a new registration replace data left under the
		    // same address; any failure is logged and returns false.
		    if(client.isPathExist(registerPath)) {
		        client.delete(registerPath);
		    }
		    client.createEphemeral(registerPath, false, nodeJson.getBytes("utf-8"));
		    created = true;
		    LOG.error("Register to zk success, path: " + registerPath);
		}catch(Exception e){
		    LOG.error("注册应用节点信息失败, registerPath = " + registerPath, e);
		}
		return created;
	}
	
	//回写所有节点信息
	public void updateMacInfo4All() {
		AmberLog.log(LOG, AmberLog.Level.INFO, "回写所有客户端节点信息开始");
		// Calls the no-argument updateMacInfo on every adapter in the shared mapping, leaving each
		// stored data sign unchanged.
		Iterator<Map.Entry<IAmbUpListener, AbstractZkDataListenerAdapter>> it = getAdaptersMapping().entrySet().iterator();
		while(it.hasNext()) {
			Map.Entry<IAmbUpListener, AbstractZkDataListenerAdapter> entry = it.next();
			AbstractZkDataListenerAdapter listener = entry.getValue();
			AmberLog.log(LOG, AmberLog.Level.INFO, "回写所有客户端节点: {}", listener.getDistPath());
			listener.updateMacInfo();
		}
		AmberLog.log(LOG, AmberLog.Level.INFO, "回写所有客户端节点信息完成");
	}
	
	/**
	 * The AmberConfigData singleton holds this mapping, so every instance of this class shares it.
	 */
	private Map<IAmbUpListener, AbstractZkDataListenerAdapter> getAdaptersMapping() {
		return AmberConfigData.getInstance().getAdaptersMapping();
	}
	
	/**
	 * Subclasses build the adapter that addListener registers with the client and stores in the
	 * shared mapping.
	 */
	public abstract AbstractZkDataListenerAdapter createZkDataListenerAdapter(IAmbUpListener listener, String fileName, String distPath);
	
	/**
	 * 从zookeeper拉到数据后，解析配置项
	 * @param key 配置项键值
	 * @param configData 配置项数据
	 * @param encodingParam 配置项数据编码
	 */
	public void reloadEntry(String key, String configData, String encodingParam){
		InputStream inputStream = null;
 		try {
 			// The string is encoded with the given charset and then parsed; an unknown charset,
 			// null data or a parse failure is logged and swallowed, so callers see no error.
 			inputStream = new ByteArrayInputStream(configData.getBytes(encodingParam));
				reloadEntry(key, inputStream);
		} catch(Exception ex) {
			LOG.error("配置项解析失败", ex);
		} finally  {
			// Runs in every case; closeQuietly ignores the null stream left when encoding fails.
			IOUtils.closeQuietly(inputStream);
		}		
	}
}
