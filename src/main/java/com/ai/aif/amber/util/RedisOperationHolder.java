/*
 * Keeps, for each thread, a batch flag and a list of pending Redis changes so that several
 * JedisUtil writes can be committed or undone together. While the flag is on, JedisUtil.set and
 * del call addRedisOperation, storing the key, the new data and the old value instead of writing.
 * commit replays the new values and rollback restores the old ones; both first switch batch mode
 * off, then clear the list.
 */
package com.ai.aif.amber.util;

import com.ai.aif.amber.model.RedisOperation;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RedisOperationHolder {
	private static final Logger LOG = LoggerFactory.getLogger(RedisOperationHolder.class);

	//线程隔离的redis缓存的多个操作
	private static ThreadLocal<RedisOperationHolder> threadLocal = new ThreadLocal<>();
	//判断当前操作是否是多操作
	private boolean isBatch;

	//用于存储多操作的List, 回滚时需要
	private List<RedisOperation> redisOperationList = new ArrayList<>();

	//每个线程一个实例
	private RedisOperationHolder() {}
	/**
	 * Each thread lazily gets its own instance through the ThreadLocal, so the list needs no
	 * locking.
	 */
	public static RedisOperationHolder getInstance() {
		RedisOperationHolder inst = threadLocal.get();
		if (inst == null) {
			synchronized (Thread.currentThread()) {
				inst = threadLocal.get();
				if (inst == null) {
					inst = new RedisOperationHolder();
					threadLocal.set(inst);
				}
			}
		}

		return inst;
	}

	//是否启用批量操作
	public boolean isBatch() {
		return isBatch;
	}
	/**
	 * Turning this on is what makes JedisUtil queue writes instead of sending them.
	 */
	public void setBatch(boolean batch) {
		isBatch = batch;
	}

	//获取批量操作的list
	public List<RedisOperation> getRedisOperationList() {
		// The live list is returned, so changes made by a caller affect what commit and rollback
		// replay.
		return redisOperationList;
	}

	public void addRedisOperation(int action, String path, String data, String oldData) {
		RedisOperation operation = new RedisOperation();
		operation.setAction(action);
		operation.setPath(path);
		operation.setData(data);
		operation.setOldData(oldData);

		//不存在则添加这个元素
		if (!redisOperationList.contains(operation)) {
			// An operation is skipped if the list already contains one equal to it, as
			// RedisOperation.equals decides.
			redisOperationList.add(operation);
		}
	}

	//事务提交
	public void commit() {
		//将批量操作关掉
		setBatch(false);

		//执行事务的提交
		if (redisOperationList == null || redisOperationList.isEmpty()) {
			if (LOG.isDebugEnabled()) {
				LOG.debug("没有需要批量进行的redis操作");
			}

			return;
		}

		//遍历执行每一步逻辑的处理
		for (RedisOperation operation : redisOperationList) {
			// Batch mode was switched off above, so these JedisUtil calls write straight to Redis
			// instead of queueing back into the list being iterated.
			String path = operation.getPath();
			String data = operation.getData();

			switch (operation.getAction()) {
				// ADD and EDIT both commit as a plain set of the new data.
				case RedisAction.ADD:
				case RedisAction.EDIT:
					JedisUtil.set(path, data);
					break;

				case RedisAction.DEL:
					JedisUtil.del(path);
					break;
			}
		}

		//清空数据
		redisOperationList.clear();
	}

	//事务回滚
	public void rollback() {
		//将批量操作关掉
		setBatch(false);

		//执行事务的回滚
		if (redisOperationList == null || redisOperationList.isEmpty()) {
			if (LOG.isDebugEnabled()) {
				LOG.debug("没有需要批量进行的redis操作");
			}

			return;
		}

		//遍历执行每一步逻辑的回滚
		for (RedisOperation operation : redisOperationList) {
			String path = operation.getPath();
			// Rollback works from the value recorded before each change.
			String data = operation.getOldData();

			switch (operation.getAction()) {
				// A delete is undone by setting the key back to its old value.
				case RedisAction.DEL:
					JedisUtil.set(path, data);
					break;

				case RedisAction.ADD:
				case RedisAction.EDIT:
					// An empty old value means the key had no value before the change, so it is
					// removed rather than set.
					if (StringUtils.isEmpty(data)) {
						JedisUtil.del(path);
					} else {
						JedisUtil.set(path, data);
					}
					break;
			}
		}

		//清空数据
		redisOperationList.clear();
	}

	/**
	 * Codes stored in RedisOperation.action: ADD 1, EDIT 0, DEL -1.
	 */
	static class RedisAction {
		static final int ADD = 1;
		static final int EDIT = 0;
		static final int DEL = -1;
	}
}
