/*
 * Starts the configuration client once per process. When a ZooKeeper address is set, it switches
 * to remote mode, installs a ZkClientMonitorAndLoader as the shared loader, and scans each
 * callback package for notifier and update classes. It registers those classes on the monitor,
 * then registers this machine's node. Update callbacks get the current file content at once
 * whenever the monitor returns some. With no address it only logs local mode. The initialised flag
 * in SysConfig is set last, so a failed start (rethrown as AmberException) leaves it unset and a
 * later call runs the whole start again.
 */
package com.ai.aif.amber.core;

import com.ai.aif.amber.anno.AmberNotifier;
import com.ai.aif.amber.anno.AmberUpdate;
import com.ai.aif.amber.core.intf.IAmbNotifyListener;
import com.ai.aif.amber.core.intf.IAmbUpListener;
import com.ai.aif.amber.core.scan.AnnotationScan;
import com.ai.aif.amber.core.scan.IScan;
import com.ai.aif.amber.exception.AmberException;
import com.ai.aif.amber.monitor.AbstractZkClientMonitorAndLoader;
import com.ai.aif.amber.monitor.ZkClientMonitorAndLoader;
import com.ai.aif.amber.util.AmberConfigUtil;
import com.ai.aif.amber.util.AmberLog;
import com.ai.aif.amber.util.Constant;
import com.ai.aif.amber.util.SysConfig;

import java.io.ByteArrayInputStream;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 配置中心客户端启动: 有app.zk_address时为远程模式, 否则为本地模式
 */
public final class AmberInit {
    private static final Logger LOG = LoggerFactory.getLogger(AmberInit.class);

    private AmberInit() {
    }

    /**
     * 启动客户端, 每个进程只执行一次
     */
    public static synchronized void init() throws AmberException {
        // This check runs inside the synchronized method, so concurrent callers wait and later
        // calls return without scanning or registering again.
        if (SysConfig.isModeInitialized()) {
            return;
        }
        try {
            if (StringUtils.isNotEmpty(SysConfig.ZK_ADDRESS)) {
                AmberLog.log(LOG, AmberLog.Level.INFO, "AmberInit: 远程模式, 回调包 = [{}]", SysConfig.APP_CALLBACK_PATH);
                SysConfig.setRemote(true);
                AbstractZkClientMonitorAndLoader monitor = new ZkClientMonitorAndLoader();
                AmberConfigUtil.setMonitorAndLoader(monitor);
                IScan scan = new AnnotationScan();
                // APP_CALLBACK_PATH is a comma list and each entry is trimmed, so "a.b, c.d" scans
                // a.b and then c.d.
                for (String basePackage : StringUtils.stripAll(StringUtils.split(SysConfig.APP_CALLBACK_PATH, ","))) {
                    for (Class<?> type : scan.scan(basePackage, AmberNotifier.class, IAmbNotifyListener.class)) {
                        // newInstance needs an accessible no-arg constructor; the one instance is
                        // shared by every key listed in the annotation.
                        IAmbNotifyListener notifier = (IAmbNotifyListener) type.newInstance();
                        for (String key : type.getAnnotation(AmberNotifier.class).value()) {
                            monitor.addNotifier(key, notifier);
                        }
                    }
                    for (Class<?> type : scan.scan(basePackage, AmberUpdate.class, IAmbUpListener.class)) {
                        AmberUpdate update = type.getAnnotation(AmberUpdate.class);
                        // 花括号中的文件名为动态配置, 如 {entry.properties}
                        boolean dynamic = update.value().startsWith("{") && update.value().endsWith("}");
                        String fileName = dynamic ? update.value().substring(1, update.value().length() - 1)
                                : update.value();
                        IAmbUpListener listener = (IAmbUpListener) type.newInstance();
                        // addListener returns the file's current text; when it is empty or null
                        // there is nothing to hand over, so reload is skipped.
                        String content = monitor.addListener(PathCreator.getConfigPath(), listener, fileName, dynamic);
                        if (StringUtils.isNotEmpty(content)) {
                            listener.reload(new ByteArrayInputStream(content.getBytes(update.encoding())));
                        }
                    }
                }
                monitor.registerAppNode(SysConfig.APP_IP);
            } else {
                AmberLog.log(LOG, AmberLog.Level.INFO, "AmberInit: 本地模式");
            }
            SysConfig.setIsModeInitialized(true);
        } catch (Exception e) {
            throw new AmberException(Constant.AMBER_INIT_ERROR, e);
        }
    }
}
