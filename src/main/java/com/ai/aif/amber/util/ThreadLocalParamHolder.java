/*
 * Gives each thread its own string map for passing extra parameters along without changing method
 * signatures. getInstance lazily creates and caches one holder per thread in a ThreadLocal, and
 * setThreadParam and getThreadParam read and write that holder's HashMap, logging each access at
 * debug level.
 */
package com.ai.aif.amber.util;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ThreadLocalParamHolder {
	private static final Logger LOG = LoggerFactory.getLogger(ThreadLocalParamHolder.class);

	//线程变量, 每个线程独立一份
	private static ThreadLocal<ThreadLocalParamHolder> threadLocal = new ThreadLocal<>();

	//存储需要额外传入的参数
	private Map<String, String> threadLocalMap = new HashMap<>();

	//私有化构造器
	private ThreadLocalParamHolder() {
	}
	//获取实例对象
	public static ThreadLocalParamHolder getInstance() {
		// The holder is created on the thread's first call and reused afterwards, so values set
		// earlier on the same thread are still visible.
		ThreadLocalParamHolder inst = threadLocal.get();
		if (inst == null) {
			synchronized(Thread.currentThread()) {
				inst = threadLocal.get();
				if (inst == null) {
					inst = new ThreadLocalParamHolder();
					threadLocal.set(inst);
				}
			}
		}

		return inst;
	}

	//添加参数
	public void setThreadParam(String key, String val) {
		if (LOG.isDebugEnabled()) {
			LOG.debug("设置线程参数: 参数key = [{}], 参数值 = [{}]", key, val);
		}

		// A second put with the same key replaces the earlier value.
		threadLocalMap.put(key, val);
	}

	//获取参数
	public String getThreadParam(String key) {
		// An unknown key gives null.
		String val = threadLocalMap.get(key);

		if (LOG.isDebugEnabled()) {
			LOG.debug("获取线程参数: 参数key = [{}], 参数值 = [{}]", key, val);
		}

		return val;
	}

}
