package com.ai.aif.amber.bean;

/**
 * 

 * 系统参数

 */
public class SysParam {
    /** effectImmediately 配置变更时是否马上回调 */
    private String effectImmediately = "true";

    /**
     * 获取effectImmediately
     * 
     * @return effectImmediately
     */
    public String getEffectImmediately() {
        return effectImmediately;
    }

    /**
     * 设置effectImmediately
     * 
     * @param effectImmediately 变更
     */
    public void setEffectImmediately(String effectImmediately) {
        // A null or any value other than the exact string "false" still counts as immediate
        // callback.
        this.effectImmediately = effectImmediately;
    }

}
