/*
 * Stand-in for the pen's runtime (not part of the penlet): the pen's system configuration, read from
 * systemconfig.properties in a pen folder.
 */
package com.belravan.configuration;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class SystemConfig {

    private static SystemConfig instance;

    private Properties values = new Properties();

    /**
     * Reads the pen folder's system configuration, which getInstance returns from then on.
     */
    public static SystemConfig load(File penFolder) throws IOException {
        SystemConfig config = new SystemConfig();
        InputStream in = new FileInputStream(new File(penFolder, "systemconfig.properties"));
        try {
            config.values.load(in);
        } finally {
            in.close();
        }
        instance = config;
        return config;
    }

    public static SystemConfig getInstance() {
        return instance;
    }

    /**
     * The pen clock in milliseconds.
     */
    public static long getInternalTime() {
        return System.currentTimeMillis();
    }

    public String getStringValue(String key) {
        return values.getProperty(key);
    }

    public String getPenSerial() {
        return getStringValue("pen.serial");
    }

    public String getFirmwareVersionNumber() {
        return getStringValue("fw.version");
    }

    public String getFirmwareRevision() {
        return getStringValue("fw.revision");
    }

    /**
     * @return TRACK_METRIC_TESTMODE, 0 when absent.
     */
    public int getMetricTestMode() {
        return Integer.parseInt(values.getProperty("TRACK_METRIC_TESTMODE", "0").trim());
    }
}
