/*
 * Tests reading table-shaped configuration published as JSON: as raw text, as Gson rows, and as
 * beans built by mapping column names to fields, in remote and local mode. The class-wide setup
 * publishes one valid two-row table and one array of plain numbers, then starts the client once.
 */
package com.ai.aif.amber.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ai.aif.amber.exception.AmberException;
import com.ai.aif.amber.support.ConfigCentre;
import com.ai.aif.amber.util.SysConfig;

import java.sql.Date;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

public class DbFilesTest {
    /**
     * Two rows with upper snake case column names, which getDBConfig maps to the camel-case fields
     * of User.
     */
    private static final String TABLE = "[{\"USER_NAME\":\"ann\",\"LOGIN_COUNT\":3,\"CREATE_DATE\":\"2020-01-02 03:04:05\"},"
            + "{\"USER_NAME\":\"bob\",\"LOGIN_COUNT\":5,\"CREATE_DATE\":\"2021-06-07 08:09:10\"}]";

    public static class User {
        private String userName;
        private String alias;
        private int loginCount;
        private Date createDate;

        public String getUserName() {
            return userName;
        }

        public void setUserName(String userName) {
            this.userName = userName;
        }

        public String getAlias() {
            return alias;
        }

        public void setAlias(String alias) {
            this.alias = alias;
        }

        public int getLoginCount() {
            return loginCount;
        }

        public void setLoginCount(int loginCount) {
            this.loginCount = loginCount;
        }

        public Date getCreateDate() {
            return createDate;
        }

        public void setCreateDate(Date createDate) {
            this.createDate = createDate;
        }
    }

    @BeforeClass
    public static void publishAndStart() throws Exception {
        ConfigCentre.reset();
        ConfigCentre.publish("T_USER", TABLE);
        ConfigCentre.publish("T_BAD", "[1, 2]");
        AmberInit.init();
    }

    @Test
    public void tableConfigsComeAsJsonRowsAndBeans() {
        // Each test sets the mode itself, because JUnit does not fix the test order and one test
        // switches to local mode.
        SysConfig.setRemote(true);
        assertEquals(TABLE, GetDbFilesValue.getInstance().getDBFileByJson("T_USER"));
        List<Map<String, Object>> rows = GetDbFilesValue.getInstance().getDBFileByList("T_USER");
        // Gson rows keep the JSON column names as keys; index 1 is the second row.
        assertEquals("bob", rows.get(1).get("USER_NAME"));

        User[] users = GetDbFilesValue.getInstance().getDBConfig("T_USER", User.class, null);
        assertEquals(2, users.length);
        assertEquals("ann", users[0].getUserName());
        assertEquals(3, users[0].getLoginCount());
        // java.sql.Date.toString prints only the date, so the time part of the column is not
        // compared.
        assertEquals(Date.valueOf("2020-01-02").toString(), users[0].getCreateDate().toString());
    }

    @Test
    public void theFieldMapWinsOverCamelCase() {
        SysConfig.setRemote(true);
        GetDbFilesValue dbFiles = GetDbFilesValue.getInstance();
        // A field-map entry sends USER_NAME to alias, and the camel-case target userName is then
        // left null.
        dbFiles.setFieldMap(Collections.singletonMap("USER_NAME", "alias"));
        User user = dbFiles.getDBConfig("T_USER", User.class, null)[1];
        assertEquals("bob", user.getAlias());
        assertNull(user.getUserName());
    }

    @Test(expected = AmberException.class)
    public void rowsThatAreNotObjectsFail() {
        SysConfig.setRemote(true);
        // The rows are numbers rather than objects, so no bean can be built and AmberException is
        // expected.
        GetDbFilesValue.getInstance().getDBConfig("T_BAD", User.class, null);
    }

    @Test
    public void localModeHandsTheWorkToTheCommander() {
        SysConfig.setRemote(false);
        User local = new User();
        // In local mode the array from the supplied lambda is returned as is, and the JSON and
        // list readers give null.
        assertArrayEquals(new User[] {local}, GetDbFilesValue.getInstance().getDBConfig("T_USER", User.class,
                () -> new User[] {local}));
        assertNull(GetDbFilesValue.getInstance().getDBFileByJson("T_USER"));
        assertNull(GetDbFilesValue.getInstance().getDBFileByList("T_USER"));
    }
}
