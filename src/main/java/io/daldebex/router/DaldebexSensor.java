/*
 * Per-sensor state record that pairs a Sensor handle with firmware-update progress, motion
 * counters and atomic task flags that other code reads and sets. Its own logic is a data-flow
 * watchdog. StartDataFlowCheck clears the counters and enables following, then each periodic
 * CheckSensorDataFlow call advances flow_check_cnt. Once that count passes maxFlowCnt, the sensor
 * is disconnected if cnt is still zero. The watchdog only resets cnt, and a non-zero cnt at check
 * time is what counts as data flowing.
 */
package io.daldebex.router;

import android.util.Log;

import com.brirera.xampionapi.Sensor;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.util.concurrent.atomic.AtomicBoolean;

public class DaldebexSensor {
        private static final String TAG = "XRP";
        public Sensor sr;
        public FootballPreFilter preFilter;
        public int sensorID;
        public volatile int mProgress;
        public volatile int mUpdateable;
        public volatile int mFwUpdateStatus;
        public String mFriendlyName;
        public double speed;
        public FileWriter mMotionFileWriter;
        public BufferedWriter mMotionBufWriter;
        public volatile int motionCnt;
        public int motionDroppedCnt;
        public volatile int cnt;    //Count data points between each flow check
        public volatile int flow_check_cnt;  //Count entries between data flow check
        public int maxFlowCnt;
        public volatile int sensor_last_disconnect = 0;
        public AtomicBoolean task_wait_first_motion = new AtomicBoolean(false);
        public AtomicBoolean task_sensor_change = new AtomicBoolean(false);
        public AtomicBoolean task_sensor_need_setup = new AtomicBoolean(true);
        public AtomicBoolean task_do_first_connection_setup = new AtomicBoolean(false);
        public AtomicBoolean task_fw_need_checked = new AtomicBoolean(false);
        public AtomicBoolean task_fw_asked = new AtomicBoolean(false);
        public AtomicBoolean task_fw_accepted = new AtomicBoolean(false);
        public AtomicBoolean task_follow_sensor_data_flow = new AtomicBoolean(false);


        public DaldebexSensor(String name){
            mFriendlyName = name;
            sr = null;
            preFilter = new FootballPreFilter();
            sensorID = Constants.INVALID_IDENT;
            mProgress = 0;
            mUpdateable = -1;
            mFwUpdateStatus = 0;
            speed = 0;
            motionCnt = 0;
            motionDroppedCnt = 0;
            cnt = 0;
            flow_check_cnt = 0;
            sensor_last_disconnect = 0;
            // Default window of 20 check calls, replaceable through setMaxFlowCount.
            maxFlowCnt = 20;
        }

        public void setMaxFlowCount(int flowCount){
            maxFlowCnt = flowCount;
        }


        /* Every now and then after counting 'flow_check_cnt', check if anything
         * is happening with 'cnt'.
         * If there is no data, disconnect the sensor.
         * Return false if the data flow is not being followed.
         */
        public boolean CheckSensorDataFlow(){
            if(!task_follow_sensor_data_flow.get()) return false;
            // The post-increment compares the old value, so with maxFlowCnt 20 the decision is
            // made on the 21st call, when flow_check_cnt is 20. After that, both counters restart
            // from 0.
            if(flow_check_cnt++ >= maxFlowCnt){
                if(cnt > 0){
                    //cnt ok == connection ok. Restart the count.
                    cnt = 0; flow_check_cnt = 0;
                } else {
                    //No reads, no data. Cancel connection.
                    if(!sr.isSensorConnection()){
                        // Following stops only when the sensor already reports no connection. A
                        // still-connected sensor keeps the flag set, so the watchdog keeps running
                        // after the disconnect below.
                        task_follow_sensor_data_flow.set(false);
                    }
                    Log.e(TAG, " DISCONNECT by dataFlowCheck:" + sr.getFriendlyName() + " IsConnected=" +
                    sr.isSensorConnection());
                    // Counters are cleared before disconnecting so the next window starts fresh
                    // whether or not following continues.
                    flow_check_cnt = 0; cnt = 0;
                    sr.disconnect();
                }
            }
            // Returns true whenever following was enabled on entry, including calls that just
            // disconnected the sensor.
            return true;
        }

        public void StartDataFlowCheck(){
            cnt = 0;
            flow_check_cnt = 0;
            // Counters are cleared before the flag is set so the first window after enabling
            // starts from zero.
            task_follow_sensor_data_flow.set(true);
            Log.w(TAG, " SET flow_check enabled=" + task_follow_sensor_data_flow.get());
        }
    }
