/*
 * Converts bytes to and from Guava's uppercase base16 text, so the bytes 0x0F, 0xA0 become 0FA0
 * and decode back.
 */
package com.ai.aif.amber.dfs.fastdfs;

import com.google.common.io.BaseEncoding;

/**
 * 十六进制编码
 */
public final class SecurityUtils {

    private SecurityUtils() {
    }

    public static String byte2Hex(byte[] bytes) {
        return BaseEncoding.base16().encode(bytes);
    }

    public static byte[] hex2Byte(String hex) {
        return BaseEncoding.base16().decode(hex);
    }
}
