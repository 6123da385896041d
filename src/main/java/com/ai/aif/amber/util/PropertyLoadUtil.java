package com.ai.aif.amber.util;

import java.io.IOException;
import java.io.Reader;
import java.util.Properties;

/**
 * 属性文件加载
 */
public final class PropertyLoadUtil {

    private PropertyLoadUtil() {
    }

    /**
     * 从字符流读取属性
     *
     * @param reader 字符流
     * @return Properties
     * @throws IOException 读取失败
     */
    public static Properties getPropertiesByPro(Reader reader) throws IOException {
        Properties properties = new Properties();
        // The reader is not closed here; the caller owns it. A repeated key keeps its last value.
        properties.load(reader);
        return properties;
    }
}
