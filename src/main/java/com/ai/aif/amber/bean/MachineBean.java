/*
 * Machine registration record carried as JSON, with a load-success flag, a digest, a cluster name
 * and a description. AmberInitTest reads it back with Gson and expects clusterName to hold the
 * application name, desc the machine's IP, and md5 the MD5 of the file's DFS id.
 */
package com.ai.aif.amber.bean;

/**
 * 客户端机器注册信息, 以JSON写在配置节点下
 */
public class MachineBean {
    /** 是否加载成功 */
    private boolean ok;
    /** 配置生效时间 */
    private String data;
    /** 配置内容MD5 */
    private String md5;
    /** 应用mid */
    private String clusterName;
    /** 应用地址 */
    private String desc;

    public boolean isOk() {
        return ok;
    }

    public void setOk(boolean ok) {
        this.ok = ok;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public String getClusterName() {
        return clusterName;
    }

    public void setClusterName(String clusterName) {
        this.clusterName = clusterName;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }
}
