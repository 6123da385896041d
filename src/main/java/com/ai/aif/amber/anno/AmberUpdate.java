package com.ai.aif.amber.anno;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 

 * 获取配置信息回调接口类注解

 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Inherited
public @interface AmberUpdate {
    /**
     * 获取所要感知的配置项
     * 
     * @return the value
     */
    String value();

    /**
     * 获取配置文件编码格式
     * 
     * @return the encoding
     */
    String encoding() default "UTF-8";

    /**
     * 配置项是否必要
     * 
     * @return the required
     */
    boolean required() default true;
}
