/*
 * Loads a properties file from the classpath once, at construction, reading it as UTF-8, and
 * serves key lookups from it. Read failures surface as AmberException, and the reader and stream
 * are closed either way.
 */
package com.ai.aif.amber.util;

import com.ai.aif.amber.exception.AmberException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Properties;

import org.apache.commons.io.IOUtils;

class Configuration {

    private final Properties properties = new Properties();

    Configuration(String filePath) throws AmberException {

        InputStream inputFile = null;
        Reader reader = null;

        try {
            inputFile = Configuration.class.getClassLoader().getResourceAsStream(filePath);
            reader = new InputStreamReader(inputFile, "utf-8");
            properties.load(reader);
        }
        catch (IOException e) {
            throw new AmberException("初始化Configuration类异常", e);
        }
        finally {
            IOUtils.closeQuietly(reader);
            IOUtils.closeQuietly(inputFile);
        }
    }

    String getValue(String key) {

        // Missing keys yield the empty string instead of null.
        String value = "";
        if (properties.containsKey(key)) {
            value = properties.getProperty(key);
        }

        return value;
    }

}
