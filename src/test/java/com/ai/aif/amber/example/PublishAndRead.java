package com.ai.aif.amber.example;

import com.ai.aif.amber.core.AmberInit;
import com.ai.aif.amber.core.GetFilesPathValue;
import com.ai.aif.amber.support.ConfigCentre;

import java.io.File;

import org.apache.commons.io.FileUtils;

/**
 * Example: publishes the given files as the configuration centre does (content to DFS, node = time
 * stamp + DFS id), starts the client and prints what it reads for each file.
 */
public final class PublishAndRead {

    private PublishAndRead() {
    }

    public static void main(String[] args) throws Exception {
        // Everything is published before init so the start finds each node.
        for (String path : args) {
            File file = new File(path);
            // Each file is published under its bare name, so paths ending in the same name share
            // one name.
            ConfigCentre.publish(file.getName(), FileUtils.readFileToString(file, "utf-8"));
        }
        AmberInit.init();
        for (String path : args) {
            String name = new File(path).getName();
            System.out.println(name + " => " + GetFilesPathValue.getInstance().getPropertiesConfig(name));
        }
        System.exit(0);
    }
}
