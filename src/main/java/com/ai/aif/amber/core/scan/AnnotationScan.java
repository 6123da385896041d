/*
 * Finds the concrete classes under a package that carry an annotation and are assignable to a
 * given type, so callers can instantiate them.
 */
package com.ai.aif.amber.core.scan;

import java.lang.annotation.Annotation;
import java.lang.reflect.Modifier;
import java.util.HashSet;
import java.util.Set;

import org.reflections.Reflections;

/**
 * 扫描包及其子包中带指定注解、可赋值给指定类型的具体类
 */
public class AnnotationScan implements IScan {

    @Override
    public Set<Class<?>> scan(String basePackage, Class<? extends Annotation> annotation, Class<?> clazz) {
        Set<Class<?>> classes = new HashSet<Class<?>>();
        for (Class<?> type : new Reflections(basePackage).getTypesAnnotatedWith(annotation)) {
            // The dot after basePackage stops a package such as com.ab from matching com.a;
            // interfaces and abstract classes are dropped because they cannot be instantiated.
            if (type.getName().startsWith(basePackage + ".") && type.isAnnotationPresent(annotation)
                    && clazz.isAssignableFrom(type) && !type.isInterface()
                    && !Modifier.isAbstract(type.getModifiers())) {
                classes.add(type);
            }
        }
        return classes;
    }
}
