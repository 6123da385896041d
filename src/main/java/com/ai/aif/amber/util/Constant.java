package com.ai.aif.amber.util;

/**
 * 配置中心常量类
 */
public class Constant {
    
    //----------------常见错误信息---------------
    public static final String AMBER_INIT_ERROR = "配置中心初始化失败";
}
