package com.ai.aif.amber.core.intf;

import java.io.InputStream;
import java.util.Properties;

/**
 * 文件外部处理接口
 */
public interface IGetFilesPathValue extends IGetConfigValue{
    /**
     * 文件外部处理（Properties）
     * @param path
     * @return
     */
    public Properties getPropertiesConfig(String path);

    /**
     * 文件外部处理（InputStream）
     * @param path
     * @return
     */
    public InputStream getInputStreamConfig(String path);
}
