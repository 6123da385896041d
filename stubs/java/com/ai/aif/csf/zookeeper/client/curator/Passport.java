/*
 * Stand-in for the com.ai.aif.csf ZooKeeper client, which no registry serves: written from its
 * callers in com.ai.aif.amber.monitor, handing the work on to Apache Curator.
 */
package com.ai.aif.csf.zookeeper.client.curator;

/**
 * User and password for ZooKeeper digest authorisation.
 */
public class Passport {
    private final String user;
    private final String pwd;

    public Passport(String user, String pwd) {
        this.user = user;
        this.pwd = pwd;
    }

    public String getUser() {
        return user;
    }

    public String getPwd() {
        return pwd;
    }
}
