/*
 * Computes the MD5 of a text's UTF-8 bytes with Guava; the result is always 32 hex characters, and
 * the deprecation warning on Hashing.md5 is silenced.
 */
package com.ai.aif.amber.util.encrypt;

import com.google.common.hash.Hashing;

import java.nio.charset.StandardCharsets;

/**
 * 摘要工具类
 */
public final class EncryptionUtil {

    private EncryptionUtil() {
    }

    /**
     * 计算文本(UTF-8)的MD5, 返回十六进制小写串
     *
     * @param text 文本
     * @return MD5
     */
    @SuppressWarnings("deprecation")
    public static String md5(String text) {
        return Hashing.md5().hashString(text, StandardCharsets.UTF_8).toString();
    }
}
