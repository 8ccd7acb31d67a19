/*
 * Lazily creates one process-wide holder of a single on/off flag that starts false; getInstance is
 * synchronized, so concurrent first calls share one instance.
 */
package com.aldevex.commute;

/** Whether the map shows commute times (the commute overlay is switched on). */
public class CommuteTimeManager {
    private static CommuteTimeManager instance;

    private boolean enabled;

    public static synchronized CommuteTimeManager getInstance() {
        if (instance == null) {
            instance = new CommuteTimeManager();
        }
        return instance;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
