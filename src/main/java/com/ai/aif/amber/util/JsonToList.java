/*
 * Parses a JSON array of objects into a list of Gson maps.
 */
package com.ai.aif.amber.util;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;
import java.util.Map;

/**
 * JSON数组转换为Map集合
 */
public final class JsonToList {

    private JsonToList() {
    }

    /**
     * 把JSON数组转换为List, 每个元素为一个Map; 空串返回null
     *
     * @param json JSON数组
     * @return List
     */
    public static List<Map<String, Object>> jsonTolistKeyMaps(String json) {
        // The anonymous TypeToken subclass keeps the generic list type; Gson turns JSON numbers
        // into Double, so a count of 3 arrives as 3.0.
        return new Gson().fromJson(json, new TypeToken<List<Map<String, Object>>>() {
        }.getType());
    }
}
