/*
 * Parses a binding string of comma-separated "pattern-name" rules into an insertion-ordered map
 * from regex pattern to name, turning each "*" into ".*". For example, "a*-x,b-y" gives
 * {"a.*"="x", "b"="y"}.
 */
package com.ai.aif.amber.util;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class EnvBindToMap {

    private final static Logger LOG = LoggerFactory.getLogger(EnvBindToMap.class);

    private static final String SEP_DEFAULT = ",";

    private static final String CON_DEFAULT = "-";

    private EnvBindToMap() {

    }

    public static Map<String, String> getBindMap(final String str) {

        Map<String, String> binds = new LinkedHashMap<>();

        try {
            if (StringUtils.isNotBlank(str)) {

                String[] rules = str.split(SEP_DEFAULT);

                for (String rule : rules) {
                    String[] mapping = rule.split(CON_DEFAULT);

                    // A rule without "-" throws here; the catch logs it and returns the entries
                    // parsed so far. A repeated pattern keeps the last name, and any text after a
                    // second "-" is ignored.
                    binds.put(mapping[0].replace("*", ".*"), mapping[1]);
                }
            }
        }
        catch (Exception e) {
            LOG.error("无法解析ip绑定字符串，请验证规则？例如：192.168.100.*-local,...", e);
        }

        return binds;
    }
}
