/*
 * Lists the two file encryption methods, each carrying its algorithm name through getValue.
 */
package com.ai.aif.amber.dfs.fastdfs;

/**
 * 文件加密方式
 */
public enum EncryptMethod {
    DES("DES"),
    AES("AES");

    private final String value;

    EncryptMethod(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
