/*
 * Stores text in FastDFS and reads it back, optionally encrypting with DES or AES on upload and
 * decrypting on download. The constructor runs during static initialization and calls init. init
 * writes the client settings from SysConfig to a temporary file and passes that file to
 * ClientGlobal.init before any upload or download can run. Each call opens its own tracker
 * connection and closes what it opened in finally. Uploads return an id of the form group/path,
 * and downloads split that id back into group and path, so both methods depend on that format.
 */
package com.ai.aif.amber.dfs.fastdfs;

import com.ai.aif.amber.dfs.iterf.IDfsFactory;
import com.ai.aif.amber.exception.AmberException;
import com.ai.aif.amber.util.AmberLog;
import com.ai.aif.amber.util.StringUtil;
import com.ai.aif.amber.util.SysConfig;
import com.google.common.io.Files;

import java.io.File;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.csource.fastdfs.ClientGlobal;
import org.csource.fastdfs.StorageClient;
import org.csource.fastdfs.StorageServer;
import org.csource.fastdfs.TrackerClient;
import org.csource.fastdfs.TrackerServer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Amber存储帮助类
 */
public final class FastDfsFactory implements IDfsFactory {
    private static final Logger LOG = LoggerFactory.getLogger(FastDfsFactory.class);

    private static FastDfsFactory instance = null;
    /**
     * Guards init so the client configuration is loaded at most once per instance; it stays false
     * when init fails.
     */
    private boolean initialized=false;

    static {
        //创建实例
        instance = new FastDfsFactory();
    }

    private FastDfsFactory() {
        init();
    }

    public static FastDfsFactory getInstance() {
        if (null == instance) {
            instance = new FastDfsFactory();
        }

        return instance;
    }

    @Override
    public String doUpload(String content, String fileName)
        throws AmberException {
        // Delegates with no encryption type, so the content is stored as plain UTF-8 bytes.
        return doUpload(content, fileName, null, null);
    }

    /**
     * 支持两种加密方式DES和AES，未指定加密方式时不加密
     * @param content
     * @param fileName
     * @param encryptType 选用哪种加密方式DES||AES,未指定时不加密
     * @param encryptKey 加密密钥
     * @return
     * @throws AmberException
     */
    @Override
    public String doUpload(String content, String fileName, String encryptType, String encryptKey)
            throws AmberException {
        // 客户机，服务端
        TrackerServer trackerServer = null;
        StorageServer storageServer = null;
        String dfsId = "";
        try {
            // 客户机
            TrackerClient tracker = new TrackerClient();
            trackerServer = tracker.getConnection();
            // Asks the tracker which storage server should take the new file.
            storageServer = tracker.getStoreStorage(trackerServer);
            StorageClient client = new StorageClient(trackerServer, storageServer);
            //content转为二进制
            byte[] data = content.getBytes("utf-8");
            // Any encryptType other than the DES or AES value, including null, leaves the bytes
            // unencrypted; the reader must pass the same type and key to get the plaintext back.
            if(EncryptMethod.DES.getValue().equals(encryptType)){
                data = new DES(encryptKey).encrypt(data);
            }else if(EncryptMethod.AES.getValue().equals(encryptType)){
                data = new AES(encryptKey).encrypt(data);
            }
            // 上传文件，返回数组0为文件组名，1为存储id
            String[] results = client.upload_file(null, data, Files.getFileExtension(fileName),null);
            // A missing or wrong-length result is turned into an exception so the catch below
            // reports it the same way as a network failure.
            if (null == results || results.length != 2) {
                LOG.error("Upload file [{}] fail.", fileName);
                throw new Exception("Upload file [{" + fileName + "}] fail.");
            }
            // Example: group "group1" and path "M00/00/00/abc.json" give
            // "group1/M00/00/00/abc.json".
            dfsId = results[0] + "/" + results[1];
        } catch (Exception e) {
            LOG.error("上传失败：", e);
            throw new AmberException("上传失败", e);
        } finally {
            // Close errors are only logged, so they never replace the upload result or the
            // original exception.
            if (storageServer != null) {
                try {
                    storageServer.close();
                } catch (Exception e) {
                    LOG.error(" storage server close error:", e);
                }
            }
            if(trackerServer != null){
                try {
                    trackerServer.close();
                } catch (Exception e) {
                    LOG.error(" tracker server close error:", e);
                }
            }
        }
        return dfsId;
    }
	
	/**
	 * Plain download with no decryption.
	 */
	public byte[] doDownload(String dfsId) throws AmberException{
		return doDownload(dfsId, null, null);
	}

    /**
     * 下载文件，指定了加密方式和密钥时解密
     * @param dfsId
     * @param encryptType
     * @param encryptKey
     * @return
     * @throws AmberException
     */
	@Override
    public byte[] doDownload(String dfsId, String encryptType, String encryptKey)
            throws AmberException {
        TrackerServer trackerServer = null;
        StorageServer storageServer = null;

        // 客户机
        TrackerClient tracker = new TrackerClient();

        try {
            AmberLog.log(LOG,AmberLog.Level.INFO,"开始下载分布式文件: [{}]", dfsId);
            // storageServer is never assigned in this method, so the finally block closes only the
            // tracker connection.
            trackerServer = tracker.getConnection();

            // 存储端
            StorageClient client = new StorageClient(trackerServer, storageServer);

            // 文件组名为dfsId中第一个"/"之前的部分
            String groupName = dfsId.substring(0, dfsId.indexOf("/"));

            // 返回文件二进制
            byte[] data = client.download_file(groupName, dfsId.substring(groupName.length() + 1));

            // A null or empty result gets exactly one more attempt; if that is also empty, the
            // data is passed on as it is.
            if(data == null || data.length == 0){
                if(LOG.isInfoEnabled()){
                    LOG.info("----dfsId:" + dfsId + "------第一次data数组长度为空");
                }
                //下载第二次
                data = client.download_file(groupName, dfsId.substring(groupName.length() + 1));
            }
            AmberLog.log(LOG,AmberLog.Level.INFO,"----dfsId:" + dfsId + "------解密前data数组长度：" + (data == null? "数据为空" : data.length));
            // 解密
            if(EncryptMethod.DES.getValue().equals(encryptType) && StringUtils.isNotBlank(encryptKey)){
                data = new DES(encryptKey).decrypt(data);
            }else if(EncryptMethod.AES.getValue().equals(encryptType) && StringUtils.isNotBlank(encryptKey)){
                data = new AES(encryptKey).decrypt(data);
            }

            return data;
        } catch (Exception e) {
            LOG.error("下载失败" , e);
            throw new AmberException("下载失败", e);
        } finally {
            if (storageServer != null) {
                try {
                    storageServer.close();
                } catch (Exception e) {
                    LOG.error(" storage server close error: ", e);
                }
            }
            if (trackerServer != null) {
                try {
                    trackerServer.close();
                } catch (Exception e) {
                    LOG.error(" tracker server close error:", e);
                }
            }
        }

    }

    /**
     * 获取便于阅读的文件大小
     */
    public static String readableFileSize(long size) {
        // Zero or negative sizes return early, which also keeps log10 from seeing a non-positive
        // value.
        if(size <= 0) return "0";
        final String[] units = new String[] { "B", "KB", "MB", "GB", "TB" };
        // digitGroups is the power of 1024 at or below size: 1536 gives 1 and prints "1.5 KB",
        // while 1000 gives 0 and prints "1,000 B". units covers groups 0 to 4.
        int digitGroups = (int) (Math.log10(size)/Math.log10(1024));
        return new DecimalFormat("#,##0.#").format(size/Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }

    private synchronized void init() {
        if ( !initialized) {
            InputStream ins = null;
            try {
                List<String> configList = getConfigList();
                String configParams = StringUtil.join( configList , IOUtils.LINE_SEPARATOR);
                ins = IOUtils.toInputStream(configParams);
                // 客户端只从配置文件初始化, 把配置写入临时文件
                File conf = File.createTempFile("fdfs_client", ".conf");
                // deleteOnExit removes the temp file when the JVM exits; ClientGlobal.init
                // receives its absolute path.
                conf.deleteOnExit();
                FileUtils.copyInputStreamToFile(ins, conf);
                ClientGlobal.init(conf.getAbsolutePath());
                initialized = true;
            } catch (Exception e) {
                // Failures are logged rather than thrown, so class loading still completes and
                // initialized stays false.
                LOG.error("init fast dfs client config file error.", e);
            } finally {
                IOUtils.closeQuietly(ins);
            }
        }
    }

    /**
     * Turns SysConfig values into key=value lines; for example, a connect timeout of "5" becomes
     * "connect_timeout=5". Empty settings are left out, except charset, which falls back to UTF-8.
     */
    private static List<String> getConfigList() {
        List<String> configList = new ArrayList<String>();
        
        String connectTimeout = SysConfig.FAST_DFS_CONNECT_TIMEOUT;
        if(StringUtils.isNotEmpty( connectTimeout )) {
            configList.add("connect_timeout=" + connectTimeout);
        }

        String networkTimeout = SysConfig.FAST_DFS_NETWORK_TIMEOUT;
        if(StringUtils.isNotEmpty( networkTimeout )) {
            configList.add("network_timeout=" + networkTimeout);
        }
        
        String charset = SysConfig.FAST_DFS_CHARSET;
        if(StringUtils.isNotEmpty( charset )) {
            configList.add("charset=" + charset);
        }else {
            configList.add("charset=" + "UTF-8");
        }
        
        String trackerServer = SysConfig.FAST_DFS_TRACKER_SERVER;
        if(StringUtils.isNotEmpty( trackerServer )) {
            configList.add("tracker_server=" + trackerServer);
        }
        
        String trackerHttpPort = SysConfig.FAST_DFS_TRACKER_HTTP_PORT;
        if(StringUtils.isNotEmpty( trackerHttpPort )) {
            configList.add("http.tracker_http_port=" + trackerHttpPort);
        }
        
        String antiStealToken = SysConfig.FAST_DFS_ANTI_STEAL_TOKEN;
        if(StringUtils.isNotEmpty( antiStealToken )) {
            configList.add("http.anti_steal_token=" + antiStealToken);
        }
        
        String secretKey = SysConfig.FAST_DFS_SECRET_KEY;
        if(StringUtils.isNotEmpty( secretKey )) {
            configList.add("http.secret_key=" + secretKey);
        }
        
        
        return configList;
    }
    
}
