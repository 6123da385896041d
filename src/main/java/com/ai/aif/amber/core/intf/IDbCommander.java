/*
 * Generic contract for a query that returns its rows as a typed array.
 */
package com.ai.aif.amber.core.intf;

/**
 * O/R Mapping查询接口
 */
public interface IDbCommander<T> {
    public T[] command();
}
