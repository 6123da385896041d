/*
 * Reads an input stream fully into a string, UTF-8 unless another encoding is given, then removes
 * CRLF and LF line breaks so the text becomes one line. A null stream yields the empty string.
 */
package com.ai.aif.amber.test.callback;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

public class CallBackCommon {

    public String getString(InputStream ins) throws IOException {

        return getString(ins, "utf-8");
    }

    public String getString(InputStream ins, String encoding) throws IOException {

        if (ins == null) {
            return "";
        }

        String data = IOUtils.toString(ins, encoding);

        data = data.replaceAll("\r\n", "");
        data = data.replaceAll("\n", "");

        return data;
    }
}
