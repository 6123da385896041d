package com.ai.aif.amber.core.intf;

import java.io.InputStream;

/**
 * Amber 配置更新时，通知扫描接口
 */
public interface IAmbUpListener {
    /**
     * amber配置修改时，刷新类中的动态参数
     * @param in
     */
    public void reload(InputStream in);
}
