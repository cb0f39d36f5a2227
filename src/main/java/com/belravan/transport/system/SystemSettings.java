package com.belravan.transport.system;

import com.belravan.configuration.RegistrationConfig;
import com.belravan.configuration.SystemConfig;
import com.belravan.penlet.Penlet;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * SystemSettings reads the systemconfig file and stores settings
 * that are needed by the transportservice and its clients.  If any 
 * settings in the system config change and metricd needs the change
 * then this class should be checking those values. 
 * 
 * This needs to be called with SystemSettings.init(penlet)
 * Anyone can check any settings by just calling the class.
 * 
 * 
 */
public class SystemSettings {

    /**
     * Both stay null until init runs; every getter except the two feature flags needs init called
     * first.
     */
    private static RegistrationConfig regConfig;
    private static SystemConfig sysConfig;

    /**
     * This is where the system config is read and initialized.
     * 
     * @param penlet the penlet whose systemconfig we are reading.
     */
    public static void init(Penlet penlet) {
        sysConfig = penlet.getContext().getSystemConfiguration();
        regConfig = new RegistrationConfig(sysConfig);
    }

    /**
     * Return the pen's serial number
     */
    public static String getPenSerial() {
        return sysConfig.getPenSerial();
    }

    /**
     * Return true if TRACK_METRIC_TESTMODE = 1
     */
    public static boolean isTestMetric() {
        return (sysConfig.getMetricTestMode() == 1);
    }
    
    /**
     * @return true if tracking metrics.
     */
    public static boolean isEnableMetric() {
        // this feature is always on
        return true;
    }
    
    /**
     * @return true if the tracking of settings is enabled.
     */
    public static boolean isEnableSettingsSync() {
        // this is a feature that is always on
        return true;
    }
    

    public static boolean isPenRegistered() {
        return regConfig.isRegisteredPen();
    }

    /**
     * This will append 4 digits to the string buffer, even
     * if aNum is less than 1000 it will add 0's in front to preserve
     * the number of digits.
     * 
     * @param strBuf the string buffer to append digits to.
     * @param aNum the integer to append to the string buffer.
     */
    private static StringBuffer appendFourDigits(StringBuffer strBuf, int aNum) {
        // Pads 0 to 999 to four digits, so 7 gives 0007 and 123 gives 0123; negative numbers and
        // numbers above 9999 are appended as is.
        if (aNum >= 0 && aNum < 1000) {
            strBuf.append('0');
            if (aNum < 100) {
                strBuf.append('0');
            }
            if (aNum < 10) {
                strBuf.append('0');
            }
        }
        
        strBuf.append(aNum);
        
        return strBuf;
    }
    
    /**
     * This will append 2 digits to the string buffer, even
     * if aNum is less than 10 it will add 0' in front to preserve
     * the number of digits.
     * 
     * @param strBuf the string buffer to append digits to.
     * @param aNum the integer to append to the string buffer.
     */
    private static StringBuffer appendTwoDigits(StringBuffer strBuf, int aNum) {
        // Only values below 10 are padded, so 5 gives 05; values of 100 or more give three digits.
        if (aNum < 10) {
            strBuf.append('0');
        }
        
        strBuf.append(aNum);
        
        return strBuf;
    }

    /**
     * Returns the time in GMT in the format:
     * YYYY-MM-DDTHH-mm-ss-SSSZ
     *
     * @return the current date and time in GMT
     */
    public static String getTime() {
        // Using GMT keeps the stamp independent of the pen's time zone; hyphens instead of colons
        // keep it usable inside the metric file paths.
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        StringBuffer dateStr = new StringBuffer();
        appendFourDigits(dateStr, c.get(Calendar.YEAR)).append('-');
        // Calendar.MONTH starts at zero, so one is added and January gives 01.
        appendTwoDigits(dateStr, c.get(Calendar.MONTH) + 1).append('-');
        appendTwoDigits(dateStr, c.get(Calendar.DAY_OF_MONTH)).append('T');
        appendTwoDigits(dateStr, c.get(Calendar.HOUR_OF_DAY)).append('-');
        appendTwoDigits(dateStr, c.get(Calendar.MINUTE)).append('-');
        appendTwoDigits(dateStr, c.get(Calendar.SECOND)).append('-');
        // A leading zero below 100 keeps the milliseconds at three digits: 7 gives 007, 45 gives 045.
        if (c.get(Calendar.MILLISECOND) < 100) {
            dateStr.append('0');
        }
        appendTwoDigits(dateStr, c.get(Calendar.MILLISECOND)).append('Z');

        return dateStr.toString();
    }
}
