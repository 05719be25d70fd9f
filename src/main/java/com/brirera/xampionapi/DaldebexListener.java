/*
 * Callbacks through which the library reports sensor events to the application: discovery, info
 * and config replies, measurement values, errors, firmware update status and progress, motion and
 * energy reports, connection and advertising changes, and log lines.
 */
package com.brirera.xampionapi;

public interface DaldebexListener {
    public void onSensorAdded(Sensor sensor);
    public void onInfo(Sensor sensor, Info info);
    public void onConfig(Sensor sensor, Config config);

    public void onSensorValues(Sensor sensor, SensorVal sensorVal);

    public void onError(Sensor sensor, String cmd, String err, int code);

    /**
     * Reports a message that failed to parse, together with the exception raised; it carries no
     * Sensor argument.
     */
    public void onParseError(SensorMessage message, Exception e);

    /**
     * Gives memory usage both as a byte count and as a percentage.
     */
    public void onMemUsageChange(Sensor sensor, int bytesUsed, double bytesUsagePercent);

    public void onDFUStatusChange(Sensor sensor, DfuStatus status);

    public void onDFUProgressChange(Sensor sensor, int progress);

    public void onMotionReport(Sensor sensor, MotionReport motionReport);

    public void onEnergyHarvesting(Sensor sensor, EHBatt ehbatt);

    // Identified motion activated
    public void onIdentifiedMotion(Sensor sensor, IdentifiedMotion motion);

    public void onConnected(Sensor sensor);

    // Disconnected from the sensor
    public void onDisconnect(Sensor sensor);

    public void onRouterConnected(Sensor sensor);

    public void onRouterDisconnect(Sensor sensor);

    public void onAdvertisingSeen(Sensor sensor, AdvertisingInfo advertisingInfo);

    public void onAdvertisingLost(Sensor sensor);

    // Misc log
    public void onLog(String tag, String message);
}
