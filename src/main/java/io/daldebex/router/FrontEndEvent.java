package io.daldebex.router;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;

public class FrontEndEvent {
    private int mSensorId = 0;
    private int mEventId = -1;
    private int mExtra = 0;  //Event specific parameter.

    public static final int EVT_CONNECTED    = 1; //Event-ID to indicate Sensor is connected
    public static final int EVT_DISCONNECTED = 2; //Event-ID to indicate Sensor has disconnected
    public static final int EVT_BATTLEVEL    = 3; //Event ID to indicate Sensor has transmitted battery level parameter
    public static final int EVT_CHARGING     = 4; //Event ID to indicate Sensor is charging battery
    public static final int EVT_TRANSMITTING = 5; //Event ID to indicate Sensor is transmitting data
    public static final int CB_BLE_COMPLAINT = 9;

    //Callbacks
    public static final int CB_SENSOR_CONNECTED    = 0;
    public static final int CB_SENSOR_DISCONNECTED = 1;
    public static final int CB_SENSOR_TRANSMITTING = 2;   //Extra = # data points
    public static final int CB_SENSOR_BATTERY      = 3;   //Extra = batt %
    public static final int CB_SENSOR_FW_START     = 4;   //Start firmware update
    public static final int CB_SENSOR_FW_PROGRESS  = 5;   //Firmware update progress (extra = percent [0..100])
    public static final int CB_SENSOR_FW_COMPLETE  = 6;   //FW update ready
    public static final int CB_SENSOR_FW_FAILURE   = 7;   //FW update failed (extra = error code)
    public static final int CB_SENSOR_FW_AVAILABLE = 8;   //Firmware updates are available.
    /*Constructor.
     */
    public FrontEndEvent(int sensorId, int eventId){
        mSensorId = sensorId;
        mEventId = eventId;
    }

    public FrontEndEvent(int sensorId, int eventId, int extra) {
        mSensorId = sensorId;
        mEventId  = eventId;
        mExtra    = extra;
    }

    /*Sensor ID is used to identify the event for front end.
     */
    public int getSensorID(){ return mSensorId; }

    /*Identifies the nature of the sensor event (connected, disconnected, data transmitted etc.
     */
    public int getEventId() { return mEventId; }

    public boolean doEvent(CallbackContext cb){

        if(cb != null) {
            try {
                cb.sendPluginResult(makePluginResult());
                return mEventId == CB_SENSOR_CONNECTED || mEventId == CB_SENSOR_DISCONNECTED;
            } catch (Exception e) {
            }
        }
        return false;
    }

    private PluginResult makePluginResult(){
        JSONArray message = new JSONArray();
        message.put(mSensorId);
        message.put(mEventId);
        message.put(mExtra);
        PluginResult plr = new PluginResult(PluginResult.Status.OK, message);
        plr.setKeepCallback(true);
        return plr;
    }

    public static FrontEndEvent getConnectedEvent(int sensor){
        return new FrontEndEvent(sensor, CB_SENSOR_CONNECTED);
    }

    public static FrontEndEvent getDisconnectedEvent(int sensor){
        return new FrontEndEvent(sensor, CB_SENSOR_DISCONNECTED);
    }

    public static FrontEndEvent getTransmitEvent(int sensor, int n){
        return new FrontEndEvent(sensor, CB_SENSOR_TRANSMITTING, n);
    }

    public static FrontEndEvent getBattLevelEvent(int sensor, int level){
        return new FrontEndEvent(sensor, CB_SENSOR_BATTERY, level);
    }

    public static FrontEndEvent getFwStartEvent(int sensor){
        return new FrontEndEvent(sensor, CB_SENSOR_FW_START);
    }

    public static FrontEndEvent getFwProgressEvent(int sensor, int p){
        return new FrontEndEvent(sensor, CB_SENSOR_FW_PROGRESS, p);
    }

    public static FrontEndEvent getFwCompleteEvent(int sensor){
        return new FrontEndEvent(sensor, CB_SENSOR_FW_COMPLETE);
    }

    public static FrontEndEvent getFwFailureEvent(int sensor, int errcode){
        return new FrontEndEvent(sensor, CB_SENSOR_FW_FAILURE, errcode);
    }

    public static FrontEndEvent getBleComplaintEvent(){
        return new FrontEndEvent(0, CB_BLE_COMPLAINT);
    }
}
