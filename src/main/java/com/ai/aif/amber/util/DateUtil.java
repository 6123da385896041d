/*
 * Converts date strings between the display pattern yyyy-MM-dd HH:mm:ss and the compact pattern
 * yyyyMMddHHmmss by parsing with one SimpleDateFormat and formatting with another, and formats the
 * current time. web2db and db2web are the two directions; toStringDate accepts any source pattern.
 * Each call builds fresh formatters, since SimpleDateFormat instances are not thread-safe, so the
 * static methods share no state.
 */
package com.ai.aif.amber.util;

import com.ai.aif.amber.exception.AmberException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.lang.StringUtils;

public final class DateUtil {

    /** 通用时间默认样式. */
    public static final String defaultTimeFormat       = "yyyy-MM-dd HH:mm:ss";

    /** 默认输出时间样式. */
    public static final String defaultOutputTimeFormat = "yyyyMMddHHmmss";


    private DateUtil() {

    }

    // 时间格式转换为默认输出样式
    public static String toStringDate(String date) {

        return toStringDate(date, defaultTimeFormat);
    }

    public static String toStringDate(String strDate, String format) {

        // Always targets the compact output pattern, whatever the source pattern.
        return transferDateFormat(strDate, format, defaultOutputTimeFormat);
    }

    // 获取当前系统时间
    public static String getSysDate() {

        SimpleDateFormat sdfOut = new SimpleDateFormat(defaultOutputTimeFormat);
        return sdfOut.format(new Date());
    }

    // 获取当前系统时间,Date类型
    public static Date getDbDate() {

        return new Date();
    }

    // 根据样式获取当前系统时间
    public static String getSysDate(String format) {

        SimpleDateFormat sdfOut = new SimpleDateFormat(format);
        return sdfOut.format(new Date());
    }

    // 时间格式转换 从web到数据库
    public static String web2db(String strDate) {

        // Parsing the display pattern and formatting it compactly drops the dashes, space and
        // colons, leaving fourteen digits.
        return transferDateFormat(strDate, defaultTimeFormat, defaultOutputTimeFormat);
    }

    // 时间格式转换 从数据库到web
    public static String db2web(String strDate) {

        return transferDateFormat(strDate, defaultOutputTimeFormat, defaultTimeFormat);
    }

    // 时间格式转换
    public static String transferDateFormat(String strDate, String srcFormat, String destFormat) {

        // null or empty input returns the empty string without parsing.
        if (StringUtils.isEmpty(strDate)) {
            return "";
        }

        try {
            SimpleDateFormat sdf = new SimpleDateFormat(srcFormat);
            Date date = sdf.parse(strDate);

            SimpleDateFormat sdfOut = new SimpleDateFormat(destFormat);

            return sdfOut.format(date);
        }
        catch (ParseException ex) {
            // Text that does not match srcFormat becomes an AmberException; there is no throws
            // clause, so it is unchecked here.
            throw new AmberException("解析时间错误", ex);
        }
    }
}
