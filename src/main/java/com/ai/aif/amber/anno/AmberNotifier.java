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
public @interface AmberNotifier {
    /**
     * 获取所支持的配置文件名称集合
     * 
     * @return the value
     */
    String[] value();
}
