/*
 * Gives the rest of the program static set, get and delete access to one Redis cluster built from
 * the comma-separated host:port list in SysConfig.JEDIS_URL. The cluster is created when the class
 * loads and is kept in CLUSTER_MAP under a single key; getRedisCluster hands it out and, if it is
 * missing or knows no nodes, rebuilds it through init no sooner than the refreshTime that init
 * sets. When the current thread's RedisOperationHolder is in batch mode, set and del only record
 * the change together with the key's present value, and the holder's commit or rollback replays it
 * later. Failures are logged and swallowed unless jedis.error.throw is "true".
 */
package com.ai.aif.amber.util;

import com.ai.aif.amber.exception.AmberException;

import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.JedisCluster;
import redis.clients.jedis.JedisPoolConfig;

public final class JedisUtil {
    private static final Logger LOG = LoggerFactory.getLogger(JedisUtil.class);

    //key名称
    private static final String redisKey = "amber";
    /**
     * Holds at most one cluster, always under redisKey; being a ConcurrentHashMap, it can be read
     * outside the lock in getRedisCluster while init replaces the entry.
     */
    private static final Map<String, JedisCluster> CLUSTER_MAP = new ConcurrentHashMap<String, JedisCluster>();
    /**
     * Earliest moment getRedisCluster may rebuild the cluster; it stays null until init has run
     * with a non-empty server list, and until then every lookup of an unusable cluster tries a
     * rebuild.
     */
    private static Date refreshTime = null;

    private static final boolean throwError;
    static {
        // Boolean.valueOf gives true only for "true" in any letter case, so any other value keeps
        // the swallow-and-log behaviour.
        String strThrowError = SysConfig.getConfig("jedis.error.throw", false);
        if (StringUtils.isEmpty(strThrowError)) {
            strThrowError = "false";
        }
        throwError = Boolean.valueOf(strThrowError);

        try {
            // A failure here is only logged so the class still loads; getRedisCluster tries init
            // again on a later call.
            init();
        } catch (Exception e) {
            LOG.error("初始化缓存路由失败", e);
        }
    }

    /**
     * 设置缓存值
     * @param key key
     * @param val value
     */
    public static void set(String key, String val) throws AmberException {
        try {
            // In batch mode nothing is written yet: the current value is read first so rollback
            // can put it back.
            if (isBatchOpt()) {
                addOperation(RedisOperationHolder.RedisAction.ADD, key, val, get(key));
            } else {
                JedisCluster jedisCluster = getRedisCluster();
                // A null cluster (no servers configured, or a rebuild not yet due) makes set a
                // silent no-op.
                if (jedisCluster != null) {
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("设置redis缓存： key = {}, value = {}", key, val);
                    }

                    jedisCluster.set(key, val);
                }
            }
        } catch (Exception e) {
            if (throwError) throw new AmberException("访问 redis 集群失败", e);
            else LOG.warn("!!!连接redis服务器失败, 原因: " + e.getLocalizedMessage());
        }
    }

    /**
     * 获取值
     * @param key key
     * @return value
     */
    public static String get(String key) throws AmberException {
        try {
            final JedisCluster jedisCluster = getRedisCluster();
            // Null here means no usable cluster, which callers cannot tell apart from a key that
            // does not exist.
            if (jedisCluster == null) return null;

            return jedisCluster.get(key);
        } catch (Exception e) {
            if (throwError) throw new AmberException("访问 redis 集群失败", e);
            else LOG.warn("!!!连接redis服务器失败, 原因: " + e.getLocalizedMessage());
            return null;
        }
    }

    /**
     * 删除key
     * @param key key值
     */
    public static void del(String key) throws AmberException {
        try {
            if (isBatchOpt()) {
                // Deletes are recorded with empty data; only the old value matters, for rollback.
                addOperation(RedisOperationHolder.RedisAction.DEL, key, "", get(key));
            } else {
                JedisCluster jedisCluster = getRedisCluster();
                if (jedisCluster != null) {
                    jedisCluster.del(key);
                }
            }
        } catch (Exception e) {
            if (throwError)throw new AmberException("访问 redis 集群失败", e);
            else LOG.warn("!!!连接redis服务器失败, 原因: " + e.getLocalizedMessage());
        }
    }

    /**
     * 检查是否可以提供服务
     */
    public static boolean isReachable(int count) {
        try {
            // Starting from 0, checks run at counts 0 to 3, each failure sleeping 2 s before
            // recursing, so an unreachable cluster returns false after about 8 s.
            if (count > 3) return false;

            final JedisCluster jedisCluster = getRedisCluster();
            if (jedisCluster != null) return true;

            Thread.sleep(2000);
            return isReachable(count+1);
        } catch (Exception e) {
            LOG.error("校验 redis 状态失败", e);
            return false;
        }
    }

    private static void init() throws AmberException {
        final String redisServers = SysConfig.JEDIS_URL;

        // With no jedis.server value nothing is created and the map stays empty.
        if (StringUtils.isNotEmpty(redisServers)) {
            final String[] instances = redisServers.split(",");
            JedisCluster jedisCluster = createRedisCluster(instances);

            //将初始化的jedisCluster实例放入集合中
            CLUSTER_MAP.put(redisKey, jedisCluster);

            //设置下一次刷新的时间
            Calendar calendar = Calendar.getInstance();
            // Any rebuild by getRedisCluster waits until 60 s after this construction.
            calendar.add(Calendar.SECOND, 60);
            refreshTime = calendar.getTime();

            //检测初始化是否成功
            try {
                // The echo only probes the cluster; if it fails, the cluster still stays in the
                // map and is used.
                jedisCluster.echo(redisKey);
                AmberLog.log(LOG, AmberLog.Level.INFO, "{} 对应 redis 缓存初始化成功", redisKey);
            } catch (Exception ignored) {
                LOG.warn("{} 对应 redis 缓存初始化异常", redisKey);
            }
        }
    }

    private static JedisCluster createRedisCluster(String[] instances) {
        Set<HostAndPort> hostAndPorts = new HashSet<HostAndPort>();
        //遍历host数组, 解析
        for (String node : instances) {
            // Each entry must read host:port; a missing port throws ArrayIndexOutOfBoundsException
            // and a non-numeric one NumberFormatException, both leaving init.
            String[] split = node.split(":");
            hostAndPorts.add(new HostAndPort(split[0], Integer.parseInt(split[1])));
        }

        //获取redis连接池配置, 设置各个属性
        JedisPoolConfig poolConfig = new JedisPoolConfig();
        poolConfig.setMaxIdle(1);
        // Each node pool holds at most 2 connections, and a max wait of -1 makes a borrower block
        // without limit while both are in use.
        poolConfig.setMaxTotal(2);
        poolConfig.setMaxWaitMillis(-1);
        poolConfig.setMinIdle(1);

        poolConfig.setSoftMinEvictableIdleTimeMillis(3000);
        poolConfig.setMinEvictableIdleTimeMillis(29000);
        // This later call sets the value the pool keeps: 60000 ms rather than the 3000 above.
        poolConfig.setSoftMinEvictableIdleTimeMillis(60 * 1000);
        poolConfig.setTimeBetweenEvictionRunsMillis(29 * 1000);
        poolConfig.setNumTestsPerEvictionRun(20);

        return new JedisCluster(hostAndPorts, poolConfig);
    }

    private static JedisCluster getRedisCluster() throws AmberException {
        JedisCluster jedisCluster = CLUSTER_MAP.get(redisKey);

        //连接不可用时, 到刷新时间后尝试重建连接池
        if (isEmpty(jedisCluster)) {
            synchronized (JedisUtil.class) {
                Date now = new Date();

                // Before the refresh time, the unusable (possibly null) cluster is returned as is
                // and no rebuild is tried.
                if (refreshTime != null && now.compareTo(refreshTime) < 0) {
                    AmberLog.log(LOG, AmberLog.Level.DEBUG, "没有到刷新时间, 忽略重建 redis 连接池");
                    return jedisCluster;
                }

                //加锁后再次检查, 避免重复重建
                jedisCluster = CLUSTER_MAP.get(redisKey);

                // Checked again under the lock so that threads which queued on it do not each
                // rebuild after one has already succeeded.
                if (isEmpty(jedisCluster)) {
                    //等到重建时间开始重建
                    AmberLog.log(LOG, AmberLog.Level.DEBUG, "到刷新时间, 尝试重建 redis 连接池");
                    // init overwrites the map entry; any exception it throws reaches the caller's
                    // catch block.
                    init();

                    //检查redis重建是否成功
                    jedisCluster = CLUSTER_MAP.get(redisKey);
                }
            }

        }

        return jedisCluster;
    }

    private static boolean isEmpty(JedisCluster jedisCluster) {
        // A cluster counts as unusable when it is null or reports no nodes.
        if (jedisCluster == null || jedisCluster.getClusterNodes().size() < 1) return true;

        return false;
    }

    private static boolean isBatchOpt() {
        // The flag belongs to the calling thread, so batch mode in one thread never affects writes
        // from another.
        return RedisOperationHolder.getInstance().isBatch();
    }

    private static void addOperation(int action, String path, String data, String oldData) {
        RedisOperationHolder.getInstance().addRedisOperation(action, path, data, oldData);
    }
}
