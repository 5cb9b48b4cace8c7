// Stand-in for the config-service client, which no registry serves. It serves the properties of the folder named by
// the system property cfgsvc.dir: each regular file is one property, the file's name its key, its trimmed text its
// content.
package com.flipkart.cfgsvc.client;

import com.flipkart.cfgsvc.blogic.DProperty;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public class CConfiguration {

    private final IUpdateListener listener;
    private volatile Map<String, DProperty> properties = new HashMap<>();

    public CConfiguration(IUpdateListener listener) {
        this.listener = listener;
    }

    /**
     * Reads the folder. A missing or unset folder throws, as a client that cannot reach its server would.
     */
    public void initialize(String appName, String appVersion, String hostName, Object options) throws IOException {
        properties = read();
    }

    public Map<String, DProperty> getProperties(Object options) {
        return new HashMap<>(properties);
    }

    public DProperty getProperty(String key) {
        return properties.get(key);
    }

    /**
     * Reads the folder again and, when a key was added, removed or changed, hands copies of the old and the new
     * properties to the listener.
     */
    void refresh() throws IOException {
        Map<String, DProperty> old = properties;
        Map<String, DProperty> fresh = read();
        if (!contents(old).equals(contents(fresh))) {
            properties = fresh;
            listener.onUpdate(new IUpdateListener.Metadata(new HashMap<>(old), new HashMap<>(fresh)));
        }
    }

    private static Map<String, String> contents(Map<String, DProperty> properties) {
        Map<String, String> contents = new HashMap<>();
        for (Map.Entry<String, DProperty> entry : properties.entrySet()) {
            contents.put(entry.getKey(), entry.getValue().content);
        }
        return contents;
    }

    private static Map<String, DProperty> read() throws IOException {
        String dir = System.getProperty("cfgsvc.dir");
        File[] files = dir == null ? null : new File(dir).listFiles();
        if (files == null) {
            throw new IOException("config folder not readable, set -Dcfgsvc.dir: " + dir);
        }
        Map<String, DProperty> read = new HashMap<>();
        for (File file : files) {
            if (file.isFile()) {
                String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
                read.put(file.getName(), new DProperty(text.trim()));
            }
        }
        return read;
    }
}
