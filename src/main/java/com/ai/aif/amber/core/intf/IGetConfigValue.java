package com.ai.aif.amber.core.intf;

/**
 * Amber获取配置接口
 */
public interface IGetConfigValue {

}
