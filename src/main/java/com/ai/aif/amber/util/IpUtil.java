/*
 * Returns this host's resolved address, or the loopback address when the host name cannot be
 * resolved.
 */
package com.ai.aif.amber.util;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * 本机地址
 */
public final class IpUtil {

    private IpUtil() {
    }

    /**
     * 获取本机IP, 无法解析主机名时返回回环地址
     */
    public static String getLocalIp() {
        try {
            return InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException e) {
            return InetAddress.getLoopbackAddress().getHostAddress();
        }
    }
}
