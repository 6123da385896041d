/*
 * Holds, in one eagerly created instance, the registries that link configuration changes to
 * callbacks: regex patterns mapped to notify listeners, and update listeners mapped to their
 * ZooKeeper data adapters. When a set of changed configuration keys arrives, getNotifierList tests
 * each key against every registered pattern through match and gathers the listeners whose patterns
 * hit, without duplicates. Both maps are concurrent and exposed through getters and setters, so
 * other code registers entries in them directly.
 */
package com.ai.aif.amber.monitor;

import com.ai.aif.amber.core.intf.IAmbNotifyListener;
import com.ai.aif.amber.core.intf.IAmbUpListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 配置中心启动时，生成的配置数据，配置随时动态更新或者被重置
 *
 */
public class AmberConfigData {

    private static final Logger LOG = LoggerFactory.getLogger(AmberConfigData.class);

    /**
     * 配置中心初始创建构造方法
     */
    private AmberConfigData() {
    }
    
    /**
     * Created when the class loads; with the constructor private, this is the only instance.
     */
    private static AmberConfigData instance = new AmberConfigData();

    /**
     * 获取配置中心实例
     *
     * @return
     */
    public static AmberConfigData getInstance() {
        return instance;
    }
    
    /**
     * key为正则表达式，value为过滤后的Notifier类型IAmbNotifyListener
     */
    private Map<String, IAmbNotifyListener> notifyMapping = new ConcurrentHashMap<String, IAmbNotifyListener>();

    /**
     * 根据IAmbUpListener，获取对应的AbstractZkDataListenerAdapter类实例
     */
    private Map<IAmbUpListener, AbstractZkDataListenerAdapter> adaptersMapping = new ConcurrentHashMap<IAmbUpListener, AbstractZkDataListenerAdapter>();

    public Map<String, IAmbNotifyListener> getNotifyMapping() {
        return notifyMapping;
    }

    public void setNotifyMapping(Map<String, IAmbNotifyListener> notifyMapping) {
        this.notifyMapping = notifyMapping;
    }

    public Map<IAmbUpListener, AbstractZkDataListenerAdapter> getAdaptersMapping() {
        return adaptersMapping;
    }

    public void setAdaptersMapping(Map<IAmbUpListener, AbstractZkDataListenerAdapter> adaptersMapping) {
        this.adaptersMapping = adaptersMapping;
    }

    /**
     * key：匹配的配置文件名
     * @param keys
     * @return
     */
    public List<IAmbNotifyListener> getNotifierList(Map keys) {
        // Only the keys of the argument are read and its values are ignored. Listeners keep the
        // order in which their patterns were first hit, and contains, which uses equals, keeps
        // each listener once even when several patterns or keys lead to it.
        List<IAmbNotifyListener> notifyList = new ArrayList<IAmbNotifyListener>();
        Iterator it = keys.keySet().iterator();
        // Reads the singleton's map, which is this object's own field since only one instance
        // exists.
        Map<String, IAmbNotifyListener> notifyMapping = AmberConfigData.getInstance().getNotifyMapping();
        while(it.hasNext()) {
            String key = (String) it.next();
            List<String> regKeyList = match(notifyMapping, key);
            if(regKeyList != null && !regKeyList.isEmpty()) {
                for(String regKey : regKeyList) {
                    IAmbNotifyListener notifyListener =  notifyMapping.get(regKey);
                    if(!notifyList.contains(notifyListener)) {
                        notifyList.add(notifyListener);
                    }
                }
            }
        }
        return notifyList;
    }

    /**
     * 返回notifyMapping中能在key里找到匹配的正则表达式
     */
    List<String> match(Map<String, IAmbNotifyListener> notifyMapping, String key) {
        // An empty registry returns an immutable empty list.
        if(notifyMapping.isEmpty()) {
            return Collections.emptyList();
        }
        List<String> notifyKeyList = new ArrayList<String>();
        Iterator<String> it = notifyMapping.keySet().iterator();
        while(it.hasNext()) {
            String regKey = it.next();
            // Each pattern is recompiled on every call, and a key that is not a valid regex makes
            // compile throw PatternSyntaxException out through getNotifierList.
            Pattern pattern = Pattern.compile(regKey);
            Matcher matcher = pattern.matcher(key);
            // find matches anywhere inside the key rather than the whole key, so the pattern
            // app\.properties hits the key conf/app.properties.
            if(matcher.find()) {
                notifyKeyList.add(regKey);
            }
        }
        return notifyKeyList;
    }


}
