package com.obvofen.util;

/**
 * java.util.Properties with typed getters. A missing or unparsable value gives the default.
 */
public class Properties extends java.util.Properties {
    public Properties() {
        super();
    }

    public Properties(java.util.Properties defaults) {
        super(defaults);
    }

    public int getIntProperty(String name) {
        return getIntProperty(name, 0);
    }

    public int getIntProperty(String name, int def) {
        String value = getProperty(name);

        if (value == null) {
            return def;
        }

        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /**
     * True only for "true", in any case.
     */
    public boolean getBooleanProperty(String name) {
        return Boolean.valueOf(getProperty(name)).booleanValue();
    }
}
