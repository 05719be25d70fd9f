package com.brirera.xampionapi;

import java.util.HashMap;
import java.util.Map;

/**
 * Events reported by the API
 */
public enum EVENT {

    /**
     * The numeric codes have gaps, such as 18 to 19 and 22 to 49, so they cannot be derived from
     * ordinal().
     */
    UNKNOWN(0),
    /**
     * Sensor info available
     */
    INFO(1),
    /**
     * Sensor config available
     */
    CFG(2),
    /**
     * Sensor update available
     */
    SENSOR(3),
    /**
     * Motion update available
     */
    MOTION(4),
    /**
     * Sensor CSL available
     */
    CSL(5),
    /**
     * Motion report available
     */
    MOTION_REPORT(6),
    /**
     * Response to an action
     */
    RESPONSE(7),
    /**
     * HR scan results available
     */
    HR_SCAN(8),
    /**
     * HR result available
     */
    HR_RESULT(9),
    /**
     * Motion short name available
     */
    MOTION_SHORT(10),
    /**
     * Raw accelerometer data available
     */
    MSR_ACC(11),
    /**
     * Raw accelerometer and gyro data available
     */
    MSR_ACC_GYRO(12),
    /**
     * Raw accelerometer and magnetometer data available
     */
    MSR_ACC_MAG(13),
    /**
     * Raw accelerometer, gyro and magnetometer data available
     */
    MSR_ACC_GYRO_MAG(14),
    
    MSR_BATT_VOLTAGE(15),
    
    MOTION_NAMES(16),
    SUPPORTED_IMUSCALES(17),
    
    
    ADVERTISING_SEEN(20),
    ADVERTISING_LOST(21),
    
    TRANSPORT_CONNECTED(50),
    TRANSPORT_DISCONNECTED(51),
    ROUTER_CONNECTED(53),
    ROUTER_DISCONNECTED(54),
    DFU_STATUS_CHANGE(57),
    DFU_PROGRESS_CHANGE(58),
    /**
     * Daldebex generated log available
     */
    SYSTEM_LOG(60),
    /**
     * Daldebex generated error available
     */
    SYSTEM_ERROR(61)
    ;

    /*
     * Mapping to convert from int to enum
     */
    private static Map<Integer, EVENT> map = new HashMap<Integer, EVENT>();
    private int value;

    static {
        // The map is filled here rather than in the constructor, because enum constants are built
        // before static fields such as map are initialized.
        for (EVENT eventType : EVENT.values()) {
            map.put(eventType.value, eventType);
        }
    }

    /**
     * Returns null, not UNKNOWN, for a code with no constant. If two constants shared a code, only
     * the last one would be kept.
     */
    public static EVENT valueOf(int eventType) {
        return map.get(eventType);
    }

    private EVENT(int val) {
        value = val;
    }

    public int getNumVal() {
        return value;
    }
}
