/*
 * Reacts to ZooKeeper configuration changes for one watched file by turning the new data into
 * configuration text, handing it to the update listener, and for properties files rebuilding the
 * property entries and firing the business notifiers. An MD5 signature of the data, kept in
 * oldDataSign, stops unchanged data from being applied again. After handling a change it records
 * the load time and writes a machine record with the last update time and signature back under the
 * watched path.
 */
package com.ai.aif.amber.monitor;

import com.ai.aif.amber.bean.MachineBean;
import com.ai.aif.amber.bean.SysParamHolder;
import com.ai.aif.amber.core.PathCreator;
import com.ai.aif.amber.core.intf.IAmbUpListener;
import com.ai.aif.amber.dfs.DfsFactory;
import com.ai.aif.amber.exception.AmberException;
import com.ai.aif.amber.util.AmberConfigUtil;
import com.ai.aif.amber.util.AmberLog;
import com.ai.aif.amber.util.CacheMapManager;
import com.ai.aif.amber.util.JedisUtil;
import com.ai.aif.amber.util.SysConfig;
import com.ai.aif.amber.util.encrypt.EncryptionUtil;
import com.ai.aif.csf.zookeeper.client.cache.DataCache;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 动态监听配置数据变化,并将变化的数据返回业务
 * 
 *
 */
public class ZkDataListenerAdapter extends AbstractZkDataListenerAdapter {

   
    private static final Logger LOG = LoggerFactory.getLogger(ZkDataListenerAdapter.class);
    
    public ZkDataListenerAdapter(IAmbUpListener listener, String filePath,
    		String distPath) {
		super(listener, filePath, distPath);
	}

    @Override
	public void nodeChanged(String dataPath, DataCache.NodeData nodeData)
			throws AmberException {
    	// A null node means the node was deleted; nothing is reloaded and the machine record is
    	// left as it is.
    	if (nodeData == null) {
			AmberLog.log(LOG, AmberLog.Level.INFO, "节点被删除, 节点路径 = [{}]",
					dataPath);
			return;
		}
		String data = null;
		try {
			data = new String(nodeData.getData(), "utf-8");// 字节码转字符串
		} catch (Exception ex) {
			throw new AmberException("读取数据失败", ex);
		}
		Long startTime = System.currentTimeMillis();

		AmberLog.log(
				LOG,
				AmberLog.Level.INFO,
				"配置数据变更触发{}路径 = [{}], 数据: {}",
				IOUtils.LINE_SEPARATOR,
				nodeData.getPath(),
				IOUtils.LINE_SEPARATOR + AmberConfigUtil.getString(data));
		
		// The first LEFT_TRIM_SIZE characters are skipped before hashing, so the signature covers
		// only the payload after that prefix; data shorter than the prefix makes substring throw.
		String newDataSign = EncryptionUtil.md5(data.substring(SysConfig.LEFT_TRIM_SIZE));
	
		// With no distribution path this host is not watching the file, so it returns before any
		// caching, timing or machine-record write.
		if (StringUtils.isEmpty(distPath)) {
			AmberLog.log(LOG, AmberLog.Level.INFO,
					"当前服务器没有监听配置{} 监听路径 = [{}]",
					IOUtils.LINE_SEPARATOR, distPath);
			return;
		}
		String localConfig = (String) CacheMapManager.getCache(filePath);
		
		// The change is applied now when immediate update is on, when nothing is cached for this
		// file yet, or for a special node; otherwise it is queued in the key cache to take effect
		// later.
		if (SysParamHolder.isImmediatelyUpdate()
				|| StringUtils.isEmpty(localConfig)
				|| isSpecialNode(filePath)) {

			if (oldDataSign == null || ! oldDataSign.equals(newDataSign)) {

				AmberLog.log(LOG, AmberLog.Level.INFO,
						"数据发生变化, 监听路径 = [{}]", nodeData.getPath());			

				InputStream ins = null;
				String oldVal = CacheMapManager.getCachedConfig(filePath,
						distPath);
		
				try {

					String configData;
					
					// A special node carries the configuration itself after the prefix; any other
					// node carries a DFS file id there, which is downloaded only when Redis holds
					// no copy.
					if (isSpecialNode(dataPath)) {
						configData = data.substring(SysConfig.LEFT_TRIM_SIZE);
					} else {
						// 如果redis里面有，就直接取redis的，否则从DFS下载
						configData = CacheMapManager.getRedisConfig(filePath,distPath);
						
						if (StringUtils.isEmpty(configData)) {
							String dfsId = data.substring(SysConfig.LEFT_TRIM_SIZE);
							byte[] configDataArr = DfsFactory.getInstance()
									.doDownload(dfsId, null, null);
							configData = new String(configDataArr,
									SysConfig.DFS_ENCODING);
						}
					}
					
					// oldVal was read before this cache update, so triggerNotifier receives both
					// the previous and the new text.
					CacheMapManager.addCache(filePath, configData);					
					
					ins = new ByteArrayInputStream(configData. getBytes(encoding));
					// 通知监听器重新加载
					listener.reload(ins);
					
					ins.close();
					if (AmberConfigUtil.isProp(filePath)) {
						ins = new ByteArrayInputStream(configData.getBytes(encoding));
						// 调用属性配置构建方法
						AmberConfigUtil.getMonitorAndLoader().reloadEntry(filePath, ins);						
						// 业务回调
						triggerNotifier(oldVal, configData);
					}
					
				} catch (Exception ex) {
					LOG.error("调用业务回调类失败", ex);
				} finally {
					IOUtils.closeQuietly(ins);
				}				
				// The signature and time are stored after the try block, so a change whose reload
				// threw is still marked as applied and is not retried until the data changes
				// again.
				oldDataSign = newDataSign;
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				updateTime = dateFormat.format(new Date());
			}	
			
		} else {
			AmberLog.log(LOG, AmberLog.Level.INFO,
					"数据发生变化, 延迟生效 = [{}]", filePath);
			// Locking on the CacheMapManager class serializes additions to the deferred-update
			// queue across adapters.
			synchronized (CacheMapManager.class) {
				CacheMapManager.addKeyCache(filePath, this);
			}
		}
		
		Long endTime = System.currentTimeMillis();
		Long duration = endTime - startTime;
		// The key has the form load_<filePath>_<APP_IP>, and the value stored under it in Redis is
		// the load duration in milliseconds.
		String load="load_" +filePath + "_" + SysConfig.APP_IP;
		AmberLog.log(LOG, AmberLog.Level.INFO, "{} 配置数据变更完毕, 注册路径 = [{}], 耗时 = [{} 毫秒]",load, 
		        nodeData.getPath(), duration);
		AmberLog.log(LOG, AmberLog.Level.INFO, "{} = {}",load,String.valueOf(duration));
		JedisUtil.set(load, String.valueOf(duration));
		updateMacInfo();
	}

    @Override
	public void nodeChanged(String data) throws AmberException {
    	
		// This variant receives the configuration text itself, so an empty string counts as
		// deletion and the whole text is hashed with no prefix removed.
		if (StringUtils.isEmpty(data)) {
			AmberLog.log(LOG, AmberLog.Level.INFO, "节点被删除, 节点路径 = [{}]",
					filePath);
			return;
		}
		Long startTime = System.currentTimeMillis();
		AmberLog.log(
				LOG,
				AmberLog.Level.INFO,
				"配置数据变更触发{}注册路径 = [{}], 数据: {}",
				IOUtils.LINE_SEPARATOR,
				filePath,
				IOUtils.LINE_SEPARATOR + AmberConfigUtil.getString(data));
		
		// 获取MD5
		String newDataSign = EncryptionUtil.md5(data);
		
		if (StringUtils.isEmpty(distPath)) {
			AmberLog.log(LOG, AmberLog.Level.INFO,
					"当前服务器没有监听配置, 监听路径 = [{}]", distPath);
			return;
		}
		
		/*** 只有当数据发生变化的时候才会回调，这里比较md5是为了避免重复触发 */
		if (oldDataSign != null && oldDataSign.equals(newDataSign)) {
			// 如果md5值相等，本次回调不执行，等待下次回调
		} else { // 不相等则回调业务
			AmberLog.log(LOG, AmberLog.Level.INFO,
					"数据发生变化, 监听路径 = [{}]", filePath);
			InputStream ins = null;

			try {
				// 转换InputStream流			
				ins = new ByteArrayInputStream(data.getBytes(encoding));

				// 通知监听器重新加载
				listener.reload(ins);
				
				ins.close();
				if (AmberConfigUtil.isProp(filePath)) {
					String oldVal = CacheMapManager.getCachedConfig(filePath,
							distPath);
					
					ins = new ByteArrayInputStream(data.getBytes(encoding));
					// 调用属性配置构建方法
					AmberConfigUtil.getMonitorAndLoader().reloadEntry(filePath, ins);
					
					// 业务回调
					triggerNotifier(oldVal, data);
				}
			} catch (Exception ex) {
				LOG.error("调用业务回调类失败", ex);
			} finally {
				IOUtils.closeQuietly(ins);
			}

			oldDataSign = newDataSign;

		}
		Long endTime = System.currentTimeMillis();
        
		AmberLog.log(LOG, AmberLog.Level.INFO, "配置数据变更完毕, 注册路径 = [{}], 耗时 = [{} 毫秒]",
                filePath, endTime - startTime);
		// updateTime is refreshed on every call that reaches here, even when the signature matched
		// and nothing was reloaded.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		updateTime = dateFormat.format(new Date());
		updateMacInfo();
	}
    
    @Override
	public void updateMacInfo()
    {
    	// A call made before any change sets the update time to now, so the record never carries
    	// an empty time.
    	if (StringUtils.isEmpty(updateTime))
		{
			SimpleDateFormat dateFormat = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss");
			updateTime = dateFormat.format(new Date());
		}
		MachineBean bean = new MachineBean();
		bean.setOk(true);
		bean.setData(updateTime);
		bean.setMd5(oldDataSign);
		bean.setClusterName(SysConfig.APP_MID);
		bean.setDesc(SysConfig.APP_IP);
		if (StringUtils.isEmpty(distPath))
		{
			AmberLog.log(LOG, AmberLog.Level.INFO,
					"注册监听，回写客户端, ==> {}", filePath);
			return;
		}
		String basePath = PathCreator.getConfigPath();
		try {
			// No machine record is written for the relationinfo file.
			if (!"relationinfo".equals(filePath)) {
				Gson gson = new GsonBuilder().create();			
				
				String machineData = AmberConfigUtil.getMonitorAndLoader()
						.getMachineInfo(
								basePath + distPath, SysConfig.APP_IP);
				if (StringUtils.isNotEmpty(machineData)) {
					MachineBean old = gson.fromJson(machineData,
							MachineBean.class);
					// When the stored record already has the current signature, its older time is
					// kept, so the record shows when this content was first applied rather than
					// the latest repeat.
					if (null != old
							&& StringUtils.isNotEmpty(old.getMd5())
							&& old.getMd5().equals(oldDataSign)) {
						bean.setData(old.getData());
					}
				}
				String addResult = AmberConfigUtil.getMonitorAndLoader()
						.addMachineInfo(
								basePath + distPath, SysConfig.APP_IP, gson.toJson(bean));
				// The loader reports success as the string 1; any other result is only logged as a
				// failed write.
				if ("1".equals(addResult)) {
					AmberLog.log(LOG, AmberLog.Level.INFO,
							"注册监听成功，回写客户端成功, ==> {}", filePath);
				} else {
					AmberLog.log(LOG, AmberLog.Level.INFO,
							"注册监听失败，回写客户端失败, ==> {}", filePath);
				}
			}
		} catch (Exception e) {
			// Failures here are only logged, so a failed write-back never interrupts the reload
			// that called it.
			LOG.error("回写ZK，告知注册更新失败", e);
		}
    }
}
