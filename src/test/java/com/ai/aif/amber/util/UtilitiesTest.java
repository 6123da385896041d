/*
 * Unit checks for DateUtil, EnvBindToMap, ThreadLocalParamHolder and CallBackCommon.
 */
package com.ai.aif.amber.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ai.aif.amber.exception.AmberException;
import com.ai.aif.amber.test.callback.CallBackCommon;

import java.io.ByteArrayInputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

public class UtilitiesTest {

    @Test
    public void dateUtilConvertsBetweenTheWebAndDbFormats() {
        // The db format is the 14 digits yyyyMMddHHmmss and the web format is yyyy-MM-dd HH:mm:ss.
        // A date given without a time gets 000000, and null gives an empty string.
        assertEquals("20200102030405", DateUtil.web2db("2020-01-02 03:04:05"));
        assertEquals("2020-01-02 03:04:05", DateUtil.db2web("20200102030405"));
        assertEquals("20200102000000", DateUtil.toStringDate("2020/01/02", "yyyy/MM/dd"));
        assertEquals("", DateUtil.toStringDate(null));
        assertEquals(14, DateUtil.getSysDate().length());
    }

    @Test(expected = AmberException.class)
    public void dateUtilRefusesTextItCannotParse() {
        DateUtil.web2db("not a date");
    }

    @Test
    public void envBindRulesMapPatternsToValuesUntilABadRule() {
        Map<String, String> expected = new LinkedHashMap<>();
        // Each rule splits at '-' into a pattern and a value, with * turned into .*, so 10.1.1.*
        // becomes 10.1.1..*.
        expected.put("10.1.1..*", "local");
        expected.put("10.2.0.5", "test");
        assertEquals(expected, EnvBindToMap.getBindMap("10.1.1.*-local,10.2.0.5-test"));
        // Parsing stops at a rule without '-', so only the first rule is kept even though the
        // third is valid.
        assertEquals(1, EnvBindToMap.getBindMap("10.1.1.*-local,broken,10.2.0.5-test").size());
        assertEquals(0, EnvBindToMap.getBindMap(" ").size());
    }

    @Test
    public void threadParamsStayWithTheirThread() throws Exception {
        ThreadLocalParamHolder.getInstance().setThreadParam("tenant", "a");
        // A one-element array lets the lambda hand its result back, since a lambda may only
        // capture effectively final locals.
        String[] seen = new String[1];
        Thread other = new Thread(() -> seen[0] = ThreadLocalParamHolder.getInstance().getThreadParam("tenant"));
        other.start();
        other.join();
        assertNull(seen[0]);
        assertEquals("a", ThreadLocalParamHolder.getInstance().getThreadParam("tenant"));
    }

    @Test
    public void callBackCommonReadsOneLine() throws Exception {
        CallBackCommon common = new CallBackCommon();
        // Both CRLF and LF breaks are dropped and the lines joined into a=1b=2; a null stream
        // gives an empty string.
        assertEquals("a=1b=2", common.getString(new ByteArrayInputStream("a=1\r\nb=2\n".getBytes("utf-8"))));
        assertEquals("", common.getString(null));
    }
}
