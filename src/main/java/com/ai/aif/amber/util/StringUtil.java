/*
 * Joins lists and checks membership in delimited strings through commons-lang.
 */
package com.ai.aif.amber.util;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * 字符串工具类
 */
public final class StringUtil {

    private StringUtil() {
    }

    /**
     * 用分隔符连接集合
     */
    public static String join(List<String> list, String separator) {
        return StringUtils.join(list, separator);
    }

    /**
     * 以分隔符分隔的串中是否有该项
     */
    public static boolean contains(String list, String item, String separator) {
        // split treats each separator character as a delimiter and drops empty tokens, and tokens
        // are trimmed, so contains("a, b", "b", ",") is true.
        return Arrays.asList(StringUtils.stripAll(StringUtils.split(list, separator))).contains(item);
    }
}
