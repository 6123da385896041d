/*
 * Chooses a distributed file store from configuration and forwards calls to it. getInstance checks
 * the FastDFS tracker setting first and the AIFS one second, so FastDFS wins when both are set,
 * and it returns null when neither is. The instance methods look up the backend again on every
 * call and delegate to it. When there is no backend, uploads give a null id and downloads give an
 * empty array. useDfs is true exactly when getInstance would return a non-null backend.
 */
package com.ai.aif.amber.dfs;

import com.ai.aif.amber.dfs.aifs.AifsDfsFactory;
import com.ai.aif.amber.dfs.fastdfs.FastDfsFactory;
import com.ai.aif.amber.dfs.iterf.IDfsFactory;
import com.ai.aif.amber.exception.AmberException;
import com.ai.aif.amber.util.SysConfig;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Amber存储帮助类
 */
public final class DfsFactory implements IDfsFactory {
    private static final Logger LOG = LoggerFactory.getLogger(DfsFactory.class);

    public static IDfsFactory getInstance(){
        String fastDfsConnectStr = SysConfig.FAST_DFS_TRACKER_SERVER;
        String aifsDfsConnectStr = SysConfig.AIFS_DFS_TRACKER_SERVER;

        if( StringUtils.isNotEmpty( fastDfsConnectStr ) ){
            if(LOG.isDebugEnabled()){
                LOG.debug("返回 fast dfs 分布式文件系统实例");
            }
            return FastDfsFactory.getInstance();
        }else if( StringUtils.isNotEmpty( aifsDfsConnectStr ) ){
            if(LOG.isDebugEnabled()){
                LOG.debug("返回 dfs dfs 分布式文件系统实例");
            }
            return AifsDfsFactory.getInstance();
        }else {
            // Callers must handle null here; useDfs gives the same answer beforehand.
            return null;
        }
    } 

    public static boolean useDfs(){
        String fastDfsConnectStr = SysConfig.FAST_DFS_TRACKER_SERVER;
        String aifsDfsConnectStr = SysConfig.AIFS_DFS_TRACKER_SERVER;

        return !(StringUtils.isEmpty(fastDfsConnectStr) && StringUtils.isEmpty(aifsDfsConnectStr));
    }

    @Override
    public String doUpload(String content, String fileName)
            throws AmberException {
        IDfsFactory inst = DfsFactory.getInstance();
        if(null!=inst){
            // getInstance never returns a DfsFactory, so this delegation cannot loop back into
            // itself.
            return inst.doUpload(content, fileName);
        }else {
            return null;
        }
    }

    @Override
    public String doUpload(String content, String fileName, String encryptType, String encryptKey) throws AmberException {
        IDfsFactory inst = DfsFactory.getInstance();
        if(null!=inst){
            return inst.doUpload(content, fileName, encryptType, encryptKey);
        }else {
            return null;
        }
    }

    @Override
    public byte[] doDownload(String dfsId, String encryptType, String encryptKey) throws AmberException {
        IDfsFactory inst = DfsFactory.getInstance();
        if(null!=inst){
            return inst.doDownload(dfsId, encryptType, encryptKey);
        }else {
            // Downloads give an empty array rather than null, unlike the two upload methods.
            return new byte[0];
        }
    }
}
