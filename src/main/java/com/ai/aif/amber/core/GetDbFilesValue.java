/*
 * Loads table-style configuration from the remote config store and returns it as raw JSON, as
 * lists of maps, or as arrays of beans. getDBConfig is the main path. In remote mode it fetches
 * the JSON through getDBFileByJson and maps each JSON object onto a new instance of the caller's
 * class, renaming keys through fieldMap or a snake-to-camel conversion. Outside remote mode it
 * hands the work to the caller's IDbCommander. fieldMap is per-instance state and getInstance
 * creates a fresh object on each call, so setFieldMap must be called on the same instance before
 * getDBConfig.
 */
package com.ai.aif.amber.core;

import com.ai.aif.amber.core.intf.IDbCommander;
import com.ai.aif.amber.core.intf.IGetDbFilesValue;
import com.ai.aif.amber.exception.AmberException;
import com.ai.aif.amber.util.AmberConfigUtil;
import com.ai.aif.amber.util.AmberLog;
import com.ai.aif.amber.util.JsonToList;
import com.ai.aif.amber.util.SysConfig;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Array;
import java.sql.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.beanutils.BeanUtilsBean;
import org.apache.commons.beanutils.ConvertUtilsBean;
import org.apache.commons.beanutils.converters.DateConverter;
import org.apache.commons.beanutils.converters.DateTimeConverter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 读取db配置文件
 */

public class GetDbFilesValue implements IGetDbFilesValue {
    private static final Logger LOG = LoggerFactory.getLogger(GetDbFilesValue.class);

    /**
     * Optional explicit key renames, from JSON key to bean property, checked before the camel-case
     * fallback; while it is null, every key is converted by getCamelCaseString.
     */
    private Map<String, String> fieldMap;

    /**
     * Package-private, so outside callers go through getInstance, which does not cache: each call
     * yields an object with its own unset fieldMap.
     */
    GetDbFilesValue() {
    }

    public static GetDbFilesValue getInstance() {
        return new GetDbFilesValue();
    }

    /**
     * 根据数据库配置表获取数据库配置表数据
     *
     * @param path 数据库配置表路径
     */
    @Override
    public String getDBFileByJson(String path) {
        AmberLog.log(LOG, AmberLog.Level.INFO,
                "GetDbFilesValue.getDBFileByJson called, path = [{}]", path);

        // Stays null outside remote mode and when the fetch throws, because the exception is only
        // logged; callers must handle a null result.
        String dbJson = null;
        try {
            if (SysConfig.isRemote()) {
                AmberLog.log(LOG, AmberLog.Level.INFO, "getDBFileByJson生产模式,连接ZK,获取数据库配置表信息开始");
                dbJson = AmberConfigUtil.getInstance().getStringConfig(path);
                AmberLog.log(LOG, AmberLog.Level.INFO, "getDBFileByJson生产模式,连接ZK,获取数据库配置表信息结束");
            }
        } catch (Exception e) {
            LOG.error("对外接口getDBFileByJson根据数据库配置表获取数据库配置表数据失败", e);
        }
        AmberLog.log(LOG, AmberLog.Level.INFO,
                "GetDbFilesValue.getDBFileByJson finished, json = [{}]", dbJson);
        return dbJson;
    }

    /**
     * 根据数据库表转换为配置文件对象集合
     *
     * @param path 数据库配置表路径
     */
    @Override
    public List<Map<String, Object>> getDBFileByList(String path) {
        AmberLog.log(LOG, AmberLog.Level.INFO,
                "GetDbFilesValue.getDBFileByList called, path = [{}]", path);
        List<Map<String, Object>> ls = null;
        try {
            if (SysConfig.isRemote()) {
                AmberLog.log(LOG, AmberLog.Level.INFO, "getDBFileByList生产模式,连接ZK,获取数据库配置表信息开始");
                String zkData = AmberConfigUtil.getInstance().getStringConfig(path);
                // JsonToList builds one key map per JSON element; like getDBFileByJson, this
                // returns null in local mode or on any failure.
                ls = JsonToList.jsonTolistKeyMaps(zkData);
                AmberLog.log(LOG, AmberLog.Level.INFO, "getDBFileByList生产模式,连接ZK,获取数据库配置表信息结束");
            }
        } catch (Exception e) {
            LOG.error("对外接口 getDBFileByList 根据数据库配置表获取数据库配置表数据失败", e);
        }
        return ls;
    }

    @Override
    public <T> T[] getDBConfig(String tableName, Class<T> clazz, IDbCommander<T> commander) throws AmberException {
        AmberLog.log(LOG, AmberLog.Level.INFO,
                "GetDbFilesValue.getDBFileByList called, tableName = [{}]", tableName);

        // Remote mode uses the table name as the config path; otherwise the commander supplies the
        // rows and its array is returned unchanged.
        if (SysConfig.isRemote()) {
            String jsonValue = getDBFileByJson(tableName);
            return getDBConfigByJson(jsonValue, clazz);
        } else {
            return commander.command();
        }
    }

    /**
     * 根据配置json文件转换为数据库配置对象集合
     *
     * @param jsonValue json格式字符串
     * @param clazz     类型
     * @return 配置类对象
     */
    private <T> T[] getDBConfigByJson(String jsonValue, Class<T> clazz) throws AmberException {
        try {
            AmberLog.log(LOG, AmberLog.Level.INFO,
                    "GetDbFilesValue.getDBConfigByJson called, jsonValue = [{}]", jsonValue);

            // The Gson date format is not used when parsing into a raw List: values arrive as
            // strings, numbers (as Double) and nested maps, and BeanUtils converts them to
            // property types.
            Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
            ConvertUtilsBean convertUtilsBean;
            DateTimeConverter dtConverter = new DateConverter();
            dtConverter.setPattern("yyyy-MM-dd HH:mm:ss");
            convertUtilsBean = new ConvertUtilsBean();
            // The default java.sql.Date converter is replaced by one using the same yyyy-MM-dd
            // HH:mm:ss pattern, so date strings in that form convert into java.sql.Date
            // properties.
            convertUtilsBean.deregister(Date.class);
            convertUtilsBean.register(dtConverter, Date.class);

            BeanUtilsBean beanUtilsBean = new BeanUtilsBean(convertUtilsBean);

            List objList = gson.fromJson(jsonValue, new TypeToken<List>() {
            }.getType());
            // A null or empty JSON string makes Gson return null, so the result is a zero-length
            // array rather than null.
            int size = (objList == null) ? 0 : objList.size();
            T[] result = (T[]) Array.newInstance(clazz, size);

            if (objList != null && !objList.isEmpty()) {
                int index = 0;
                for (Object item : objList) {
                    // Every element must be a JSON object. Any other element fails this cast and
                    // surfaces as the AmberException below, as does a clazz without an accessible
                    // no-arg constructor.
                    Map<String, Object> map = (Map<String, Object>) item;
                    Map<String, Object> valueMap = clonePopulateMap(map);
                    T bean = clazz.newInstance();
                    // populate sets each property whose renamed key matches a writable bean
                    // property; keys with no matching property are ignored.
                    beanUtilsBean.populate(bean, valueMap);
                    result[index] = bean;
                    index++;
                }
            }
            return result;
        } catch (Exception ex) {
            // Parse, cast and conversion errors are all wrapped with the original exception as the
            // cause, so getDBConfig throws rather than returning a partly filled array.
            throw new AmberException("", ex);
        }
    }

    /**
     * Copies one row with each key renamed by getMappedField; if two source keys map to the same
     * name, the one seen later in iteration overwrites the earlier one.
     */
    private Map<String, Object> clonePopulateMap(Map<String, Object> source) {
        Map<String, Object> dest = new HashMap<>();
        Iterator it = source.entrySet().iterator();
        while (it.hasNext()) {
            @SuppressWarnings("unchecked")
            Map.Entry<String, Object> entry = (Map.Entry<String, Object>) it.next();
            String key = entry.getKey();
            Object val = entry.getValue();
            String newKey = getMappedField(key);
            dest.put(newKey, val);
        }
        return dest;
    }

    /**
     * Upper-cases the whole name first, so the input's own casing is discarded. For example,
     * "user_NAME" with firstUpperCase false gives "userName", and "_id" gives "Id" because the
     * leading underscore sets the upper-case flag.
     */
    private static String getCamelCaseString(String nameParam, boolean firstUpperCase) {
        StringBuilder sb = new StringBuilder();
        String name = nameParam.toUpperCase();
        boolean nextUpperCase = firstUpperCase;
        for (int i = 0; i < name.length(); i++) {
            if (name.charAt(i) == '_') {
                nextUpperCase = true;
            } else {
                if (nextUpperCase) {
                    sb.append(String.valueOf(name.charAt(i)).toUpperCase());
                    nextUpperCase = false;
                } else {
                    sb.append(String.valueOf(name.charAt(i)).toLowerCase());
                }
            }
        }
        return sb.toString();
    }

    @Override
    public void setFieldMap(Map<String, String> fieldMap) {
        // Gson is used here only to serialize the map for the log line.
        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
        AmberLog.log(LOG, AmberLog.Level.INFO,
                "GetDbFilesValue.setFieldMap called, fieldMap = [{}]", gson.toJson(fieldMap));
        this.fieldMap = fieldMap;
    }

    /**
     * An explicit fieldMap entry wins even when it maps to the same name; otherwise a key such as
     * "CREATE_DATE" becomes "createDate".
     */
    private String getMappedField(String fieldName) {
        if (fieldMap != null && fieldMap.containsKey(fieldName)) {
            return fieldMap.get(fieldName);
        } else {
            return getCamelCaseString(fieldName, false);
        }
    }


}
