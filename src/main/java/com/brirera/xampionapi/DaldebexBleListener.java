/*
 * Callbacks for BLE scanning state and for assigning a sensor's transport.
 */
package com.brirera.xampionapi;

public interface DaldebexBleListener {
    public void onSetSensorTransport(Sensor sensor);
    public void onScannerStart(int status);
    public void onScannerStop();
    public boolean isScanning();
}
