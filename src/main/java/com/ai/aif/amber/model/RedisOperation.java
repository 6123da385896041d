/*
 * Value object for one recorded Redis operation: an action code, the key path, the new data and
 * the previous data, compared on all four fields.
 */
package com.ai.aif.amber.model;

import java.util.Objects;

/**
 * 批量模式下记录的一次redis操作
 */
public class RedisOperation {
    private int action;
    private String path;
    private String data;
    private String oldData;

    public int getAction() {
        return action;
    }

    public void setAction(int action) {
        this.action = action;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getOldData() {
        return oldData;
    }

    public void setOldData(String oldData) {
        this.oldData = oldData;
    }

    @Override
    public boolean equals(Object o) {
        // instanceof also rejects null, so equals(null) is false.
        if (!(o instanceof RedisOperation)) {
            return false;
        }
        RedisOperation other = (RedisOperation) o;
        // Objects.equals compares nullable strings, so two operations with the same action and
        // all-null fields are equal; hashCode uses the same four fields, so equal objects share a
        // hash.
        return action == other.action && Objects.equals(path, other.path) && Objects.equals(data, other.data)
                && Objects.equals(oldData, other.oldData);
    }

    @Override
    public int hashCode() {
        return Objects.hash(action, path, data, oldData);
    }
}
