package com.ai.aif.amber.core.scan;

import java.lang.annotation.Annotation;
import java.util.Set;

/**
 * Amber 扫描接口
 */
public interface IScan {
    /**
     * 扫描带指定注解的类
     * @param basePackage 需要扫描的包
     * @return
     */
    public Set<Class<?>> scan(String basePackage, Class<? extends Annotation> annotation,Class<?> clazz);
}
