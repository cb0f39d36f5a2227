/*
 * Stand-in for the pen's runtime (not part of the penlet): the pen's registration state, kept in its
 * system configuration as pen.registered.
 */
package com.belravan.configuration;

public class RegistrationConfig {

    private SystemConfig systemConfig;

    public RegistrationConfig(SystemConfig systemConfig) {
        this.systemConfig = systemConfig;
    }

    public boolean isRegisteredPen() {
        return "1".equals(systemConfig.getStringValue("pen.registered"));
    }
}
