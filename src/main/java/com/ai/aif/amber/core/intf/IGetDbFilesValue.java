package com.ai.aif.amber.core.intf;

import com.ai.aif.amber.exception.AmberException;

import java.util.List;
import java.util.Map;

/**
 * 文件外部处理接口
 */
public interface IGetDbFilesValue {
    /**
     * Takes a String-to-String field map; how the getDB methods use it is up to each
     * implementation.
     */
    void setFieldMap(Map<String, String> fieldMap);

    /**
     * 文件内部处理（json格式）
     * @param dfsId
     * @return
     */
    public String getDBFileByJson(String dfsId);

    /**
     * 文件内部处理（json格式）
     * @param dfsId
     * @return
     */
    public List<Map<String, Object>> getDBFileByList(String dfsId);

    /**
     * 文件内部处理（json格式）
     * @param dfsId
     * @return
     * @throws AmberException
     */
    public <T> T[] getDBConfig(String dfsId, Class<T> configClass, IDbCommander<T> commander) throws AmberException;

}
