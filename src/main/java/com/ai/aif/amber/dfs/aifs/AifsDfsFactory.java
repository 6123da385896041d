/*
 * Placeholder backend for the AIFS store, held as one instance built in the static initializer.
 * Uploads always return an empty id, with or without encryption arguments. Downloads always return
 * an empty array, and init does nothing, so choosing this backend stores and reads no data.
 */
package com.ai.aif.amber.dfs.aifs;

import com.ai.aif.amber.dfs.iterf.IDfsFactory;
import com.ai.aif.amber.exception.AmberException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class AifsDfsFactory implements IDfsFactory {
    private static final Logger LOG = LoggerFactory.getLogger(AifsDfsFactory.class);

    private static AifsDfsFactory instance = null;

    static {
        if(LOG.isDebugEnabled()){
            LOG.debug("初始化 AifsDfsFactory ");
        }
        instance = new AifsDfsFactory();
    }

    private AifsDfsFactory() {
        init();
    }

    public static AifsDfsFactory getInstance(){
        // Only reached if the static initializer left instance null.
        if (null == instance){
            instance = new AifsDfsFactory();
        }

        return instance;
    }

    @Override
    public String doUpload(String content, String fileName) throws AmberException {
        return doUpload(content,fileName, null, null);
    }

    @Override
    public String doUpload(String content, String fileName, String encryptType, String encryptKey) throws AmberException {
        return "";
    }

    @Override
    public byte[] doDownload(String dfsId, String encryptType, String encryptKey) throws AmberException {
        return new byte[0];
    }

    private synchronized void init() {

    }
}
