/*
 * Keeps one process-wide SysParam in a static field behind a single eagerly created holder, so
 * setSysParam replaces the parameters for every caller and isImmediatelyUpdate reads whatever was
 * installed last.
 */
package com.ai.aif.amber.bean;

/**
 * 

 * 系统参数值持有类

 */
public class SysParamHolder {
    /** SysParamHolder */
    private static SysParamHolder sysParamHolder = new SysParamHolder();
    /** sysParam */
    private static SysParam sysParam = new SysParam();

    private SysParamHolder() {}

    /**
     * getInstance
     * 
     * @return SysParamHolder
     */
    public static SysParamHolder getInstance() {
        return sysParamHolder;
    }

    /**
     * 获取系统参数
     * 
     * @return SysParam
     */
    public SysParam getSysParam() {
        return sysParam;
    }

    /**
     * 设置系统参数
     * 
     * @param sysParam sysParam
     */
    public static void setSysParam(SysParam sysParam) {
        SysParamHolder.sysParam = sysParam;
    }

    /**
     * 判断是否需要立即更新
     * 
     * @return boolean
     */
    public static boolean isImmediatelyUpdate() {
        // Only the exact string "false" turns immediate update off; null, "False" or any other
        // value counts as true.
        return !"false".equals(SysParamHolder.sysParam.getEffectImmediately());
    }

}
