/*
 * Copies string settings from a Map or a Properties object into its own map when built, so later
 * changes to the source are not seen; the getters read only that copy.
 */
package com.torlavio.sdk;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * The SDK's string settings, such as TKDA_APPID.
 */
public class SDKParams {

    private final Map<String, String> configs = new HashMap<>();

    public SDKParams(Map<String, String> configs) {
        this.configs.putAll(configs);
    }

    public SDKParams(Properties properties) {
        for (String key : properties.stringPropertyNames()) {
            configs.put(key, properties.getProperty(key));
        }
    }

    public boolean contains(String key) {
        return configs.containsKey(key);
    }

    public String getString(String key) {
        return configs.get(key);
    }

    public boolean getBoolean(String key) {
        // A missing key gives false, since parseBoolean(null) is false; only "true", in any letter
        // case, gives true.
        return Boolean.parseBoolean(configs.get(key));
    }
}
