/*
 * Cordova plugin that pairs a left and a right Bluetooth sensor through the Daldebex SDK,
 * downloads their stored motions into JSON files on external storage, uploads those files to a
 * backend with a login token and drives firmware (DFU) updates. Front-end calls arrive in execute,
 * which registers callbacks and stores sensor IDs and credentials, mostly by setting flags. A
 * background task-runner thread, started once by InitDaldebex from onResume, acts on those flags
 * about once a second in runTasks. SDK events arrive through mDaldebexSensorListener and are
 * routed to the left or right DaldebexSensor, where they write motion files, change firmware state
 * and push indicator JSON to the kept front-end callback. Shared AtomicBoolean flags coordinate
 * the threads: cond_stopped blocks work until permissions are present, and task_fw_pending halts
 * normal rounds while a firmware update runs.
 */
package io.daldebex.router;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.core.content.ContextCompat;

import com.brirera.xampionapi.AdvertisingInfo;
import com.brirera.xampionapi.AvailableUpdate;
import com.brirera.xampionapi.CMD;
import com.brirera.xampionapi.ChargingStatus;
import com.brirera.xampionapi.Config;
import com.brirera.xampionapi.DfuStatus;
import com.brirera.xampionapi.EHBatt;
import com.brirera.xampionapi.IdentifiedMotion;
import com.brirera.xampionapi.Info;
import com.brirera.xampionapi.MotionReport;
import com.brirera.xampionapi.Sensor;
import com.brirera.xampionapi.SensorMessage;
import com.brirera.xampionapi.SensorVal;
import com.brirera.xampionapi.DaldebexApi;
import com.brirera.xampionapi.DaldebexApiUtils;
import com.brirera.xampionapi.DaldebexListener;

import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PermissionHelper;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import brirera.com.DaldebexApiAndroid.Utils;
import brirera.com.DaldebexApiAndroid.DaldebexApiAndroid;

public class DaldebexRouterPlugin extends CordovaPlugin {

  private static final String TAG = "XRP";
  /**
   * onActivityResult compares incoming request codes with this value to tell the GPS request apart
   * from any other request code, which it logs in hex.
   */
  public static final int BAD_CAFE = 0x0badcafe;
  /**
   * Request code passed with the bulk permission request; onRequestPermissionResult handles the
   * result without checking which code it carries.
   */
  private static final int GENERAL_PERMISSION_REQUEST = 1;

  // sensor indication codes sent to the front end
  public static final int IND_GENERAL = 0;
  /**
   * Each code is placed in the indicator JSON under the key "remaining", beside the sensor's
   * status fields, so the front end can tell which event caused the message.
   */
  public static final int IND_ADV_SEEN = 1;
  public static final int IND_ADV_LOST = 2;
  public static final int IND_CONNECTED = 3;
  public static final int IND_DISCONNECT = 4;
  public static final int IND_DOWNLOADING_START = 5;
  public static final int IND_DOWNLOADING_END = 6;
  public static final int IND_UPLOADING_START = 7;
  public static final int IND_UPLOADING_END = 8;
  public static final int IND_DFU_START = 9;
  public static final int IND_DATA_PROGRESS = 10;
  public static final int IND_DFU_END = 11;

  // firmware update states
  public static final int mFwStatusNotStarted = 0;
  /**
   * These values are written to a sensor's mFwUpdateStatus by checkFWUpdateNeed and
   * handleDfuStatusChange, and the front end receives them as "updateState".
   */
  public static final int mFwStatusInProgress = 1;
  public static final int mFwStatusCompleted = 2;
  public static final int mFwStatusFailed = 3;
  
  /**
   * Requested together on API 23 and later by verifyPermissions; in onRequestPermissionResult a
   * single denial among them leaves the plugin stopped.
   */
  private static String[] PERMISSIONS_STORAGE = {
    Manifest.permission.READ_EXTERNAL_STORAGE,
    Manifest.permission.WRITE_EXTERNAL_STORAGE,
    Manifest.permission.ACCESS_COARSE_LOCATION,
    Manifest.permission.ACCESS_FINE_LOCATION,
    Manifest.permission.BLUETOOTH_ADMIN,
    Manifest.permission.INTERNET,
    Manifest.permission.ACCESS_WIFI_STATE,
    Manifest.permission.CHANGE_WIFI_STATE,
    };

  /**
   * Lock object; setSensorStatusCallback and asyncCallbackSendResult both hold it, so the status
   * callback can't be replaced while a result is being sent through it.
   */
  private final Object mAsyncCbGuard = new Object();

  /**
   * Status callback kept open on the JS side; each new setSensorStatusCallback call replaces it,
   * and doTaskBLEGPSCheck passes it to the BLE complaint event.
   */
  private CallbackContext mAsyncCallback;
  /**
   * Set only by the first setSensorStateCallback call; indicator messages are dropped silently
   * while it is null.
   */
  private CallbackContext mSensorIndicatorCallback = null;

  /**
   * Credentials held in memory for doTaskLogin; setAuthenticationData resets both to empty when it
   * gets invalid input.
   */
  private String mUsername = "";
  private String mPassword = "";
  /**
   * Filled by onResume when a permission is missing; while the plugin is stopped, execute shows it
   * as a toast and returns it as the error message.
   */
  private String mNotpermissionTxt = "";
  
  BluetoothAdapter btAdapter;
  BroadcastReceiver mBTStatusChangeReceiver;
  IntentFilter mBTIntentFilter;
  /**
   * Created and loaded in InitDaldebex; it stays null until then, and the task runner, upload and
   * setup code all read it.
   */
  Settings setup;

  // should we do login or get over credential exception
  private AtomicBoolean task_check_blegps = new AtomicBoolean(false);
  /**
   * Set by setAuthenticationData and by a 401 upload response; only a successful doTaskLogin
   * clears it, and while it is set doMotionUpload does nothing.
   */
  private AtomicBoolean task_do_login = new AtomicBoolean(false);
  /**
   * Tracks whether Bluetooth is on; doTaskSensorChange won't recreate a sensor while it is false.
   */
  private AtomicBoolean cond_ble_active;
  /**
   * Starts true in the constructor; cleared only when onResume finds the required permissions or
   * when every requested permission is granted, and set again by onStop or by a denial.
   */
  private AtomicBoolean cond_stopped;
  /**
   * Remembers that handleConnect switched Wi-Fi off, so upload failures, waitUntilInternet and
   * onStop can switch it back on.
   */
  private AtomicBoolean cond_wifi_was_on;
  /**
   * True while one sensor is in a firmware update; runTasks skips whole rounds and
   * onAdvertisingSeen ignores events until a DFU status of Completed, Idle or Error clears it.
   */
  public AtomicBoolean task_fw_pending;
  
  ToneGenerator toneG = new ToneGenerator(AudioManager.STREAM_ALARM, 70);


  // daldebex stuff
  private static DaldebexApiAndroid xAndroid;
  /**
   * Static, so it outlives this instance; onResume runs InitDaldebex only while it is null, which
   * makes the SDK setup a one-time step per process.
   */
  private static DaldebexApi xApi;
  /**
   * Incremented once per task round (about once a second) and used as a coarse clock:
   * handleDisconnect stores it, and doSensorConnectionTask waits ten rounds after a disconnect.
   */
  public volatile int task_round_counter = 0;
  
  /**
   * Left and right sensor wrappers; every listener callback treats any sensor that isn't xamL.sr
   * as the right one.
   */
  private static DaldebexSensor xamL;
  private static DaldebexSensor xamR;

  private static WifiManager mWifiManager;

  private static final String TEXT_NONE = "(none)";

  /**
   * Level tags for RouterLog; callers must pass LOGERR itself, because RouterLog compares the
   * level by reference to pick error logging.
   */
  public static final String LOGMSG = "MSG";
  public static final String LOGERR = "ERR";

  public static final int PLUGIN_VERSION_CODE = 2;

  public static final String PLUGIN_VERSION_NAME = "2.0.0";

  /**
   * Firmware list fetched once by the task-runner thread before its loop; it stays null when there
   * was no internet or the fetch failed.
   */
  private static List<AvailableUpdate> auList;

  Handler mHandler;
  private Activity mParentActivity;
  /**
   * Null until doTaskLogin succeeds; doMotionUpload returns at once while it is null, and
   * uploadMotionData puts its token in the Authorization header.
   */
  private BrireraToken mBrireraToken;

  /**
   * Background thread that runs the task loop; it is started once from InitDaldebex.
   */
  private Thread taskRunnerThread;
  /**
   * Set true when the runner starts; the loop keeps going for as long as it stays true.
   */
  private boolean mDoTaskRunner;

  /**
   * Opened in pluginInitialize under the name "daldebex.router".
   */
  SharedPreferences prefs = null;

  /**
   * cond_stopped starts true, so execute rejects calls and the runner does nothing until the
   * permission checks have passed.
   */
  public DaldebexRouterPlugin() {
    super();
    cond_ble_active = new AtomicBoolean(false);
    cond_stopped = new AtomicBoolean(true);
    cond_wifi_was_on = new AtomicBoolean(false);
    task_fw_pending = new AtomicBoolean(false);
  }

  /**
   * Only logs; the real setup happens in pluginInitialize and onResume.
   */
  @Override
  public void initialize(CordovaInterface cordova, CordovaWebView webView) {
    final String methodName = "initialize";

    Log.i(TAG, "Router plugin: " + methodName + "(cordova = " + (cordova != null) + ", webView = " + (webView != null));

    return;
  }

  
  /*
  Checks permissions
  */
  @RequiresApi(api = Build.VERSION_CODES.M)
  private void verifyPermissions() {
    
    // The grant or denial arrives later in onRequestPermissionResult, which sets cond_stopped
    // accordingly.
    PermissionHelper.requestPermissions(this, GENERAL_PERMISSION_REQUEST, PERMISSIONS_STORAGE);
  }

  
  /*
  This needs to be called in the task runner thread
  */
  private void checkFWUpdateNeed(DaldebexSensor sensor) {
    // The update starts only when it was asked, the user accepted it, no other update is pending
    // and the sensor is connected. If startFWUpdate fails, the flags stay as they are, so the next
    // round tries again.
    if(sensor.task_fw_asked.get()) {
      Log.i(TAG, "asked.." + sensor.mFriendlyName);
      if(sensor.task_fw_accepted.get()) {
        Log.i(TAG, "accepted.." + sensor.mFriendlyName);
        if(!task_fw_pending.get()) {
          
          if(!sensor.sr.isSensorConnection()) {
            return;
          }

          Log.i(TAG, "==== Starting DFU Update for:" + sensor.sr.getInfo().getSensorID() + " Connected=" + sensor.sr.isSensorConnection());
          // stop the other sensor
          if(sensor.sr.equals(xamL.sr)) {
            stopSensorActivities(xamR.sr);
          } else {
            stopSensorActivities(xamL.sr);
          }
          
          // On success, asked is cleared so this sensor won't restart, and pending is set so the
          // following rounds and the other sensor stay idle.
          if(startFWUpdate(sensor)) {
            sensor.task_fw_asked.set(false);
            task_fw_pending.set(true);
            sensor.mFwUpdateStatus = mFwStatusInProgress;
            sendSensorIndicatorData(sensor, DaldebexRouterPlugin.IND_GENERAL);
          } else {
            Log.i(TAG, "Error starting FW update");
          }
        }
      }
    }
  }

  
  /*
  Task runner. All xApi function calls are handled here.
  Function is run in the task runner thread, so network waits and transfers keep off the UI thread
  */
  private void runTasks() {
    // run() is called directly and no new thread is started, so the round runs on the caller's
    // thread, which is the task runner.
    new Runnable() {
      public void run() {

        task_round_counter++;
        
        // A firmware update in progress suspends every other task.
        if(task_fw_pending.get()) {
          return;
        }
        
        if(cond_stopped.get()) {
          // do not do anything
          return;
        }

        // A BLE/GPS check is queued by setSensorStateCallback or when Bluetooth turns off.
        if(task_check_blegps.get()) {
          doTaskBLEGPSCheck();
        }

        if(task_do_login.get()) {
          doTaskLogin();
        }

        // Per-sensor steps in a fixed order: setup after connecting, recreating a sensor whose ID
        // changed, starting an update, then connecting a sensor that has data to offer.
        checkSensorSetup(xamL);
        checkSensorSetup(xamR);

        // recreate sensor if new address is set
        doTaskSensorChange(xamL);
        doTaskSensorChange(xamR);

        checkFWUpdateNeed(xamL);
        checkFWUpdateNeed(xamR);

        // connect sensor if there is memory content
        doSensorConnectionTask(xamL);
        doSensorConnectionTask(xamR);
        
        // checkFWUpdateNeed may have set pending during this same round, so scanning and upload
        // are skipped from here on.
        if(task_fw_pending.get()) {
          Log.i(TAG, "FW update starting..");
          return;
        }
        
        // Scanning goes on until both sensors pass CheckSensorDataFlow; only then is the scanner
        // stopped.
        if(!xamL.CheckSensorDataFlow() || !xamR.CheckSensorDataFlow()) {
          // keep scanning
          xApi.scannerStart(0);
        } else {
          xApi.scannerStop();
        }
        
        // upload stored motion files
        doMotionUpload();
       
      }
    }.run();
  }

  /**
   * Polls xApi.isNet once a second, up to the given number of times; seconds=10 gives at most ten
   * checks over about ten seconds. Wi-Fi is first switched back on if handleConnect had turned it
   * off. Returns false when every check fails.
   */
  private boolean waitUntilInternet(int seconds) {
    int cnt = 0;

    if(cond_wifi_was_on.get()) {
      if(!mWifiManager.isWifiEnabled()) {
        mWifiManager.setWifiEnabled(true);
        Log.i(TAG, "Enable Wifi.. Check internet..");
      }
    }
    
    while(cnt++ < seconds) {
      // The sleep comes before the first check, so even an online phone waits one second.
      try{Thread.sleep(1000);}catch(Exception e){}
      if(xApi.isNet()) {
        Log.w(TAG, "INTERNET OK!");
        return true;
      }
    }

    if(cnt >= seconds) {
      Log.e(TAG, "Cannot get internet");
      return false;
    }

    return true;
  }

  private void doMotionUpload() {

    String oldfile;
    int uploadReturnCode;
    boolean rotationMode;
    
    // Uploads are put off while either sensor is downloading, while a login is pending and while
    // there is no token.
    if(xamL.task_follow_sensor_data_flow.get()) {
      return;
    }
    
    if(xamR.task_follow_sensor_data_flow.get()) {
      return;
    }

    if(task_do_login.get()) {
      return;
    }

    if(mBrireraToken == null) {
      return;
    }


    // loop while files exists
    rotationMode = false;
    // The body runs again only through continue after a file has been deleted; every other path
    // ends in the return below, so one call uploads oldest-first until a file stays behind or none
    // are left.
    while(true) {

        if(cond_stopped.get()) {
          // do not do anything
          return;
        }

        // get OLDEST first
        oldfile = DaldebexApiUtils.getOldestFile(Environment.getExternalStorageDirectory().getAbsolutePath()+"//DaldebexRouter//Motions");

        // f.length() is cast to int, and the whole file is read with a single read call into a
        // buffer of that size.
        if (oldfile != null){
          byte[] bytes;
          File f = new File(oldfile);

          bytes = new byte[(int)f.length()];

          try {

            FileInputStream in = new FileInputStream(f);            
            in.read(bytes);
  
            in.close();
    
            // mock success when sending to backend is disabled
            String jsonstr = new String(bytes);
            // When sending to the backend is turned off, 200 is assumed, so files are backed up
            // and deleted as if uploaded. uploadMotionData returns 0 when the request threw.
            uploadReturnCode = (setup.get_SendToBackend() == false) ? 200 : uploadMotionData(jsonstr);

            // 401 means the token was rejected: login is queued and the file stays for a later
            // round.
            if(uploadReturnCode == 401) {
              // token is invalid..
              // set login task to login and quit
              task_do_login.set(true);
              return;
            }

            // If deleting the broken file fails, execution goes on to the checks below, and 400
            // falls into the failure branch.
            if(uploadReturnCode == 400) {
              // delete broken file
              RouterLog(LOGERR, "Broken motion file:" + f.getName());
              if(f.delete()) {
                continue;
              }
            }

            if(uploadReturnCode == 200) {

              // UPLOADING_START is sent once, before the first successful file of this call, and
              // UPLOADING_END is sent only when at least one file succeeded; both use the left
              // sensor's data.
              if(!rotationMode) {
                sendSensorIndicatorData(xamL, DaldebexRouterPlugin.IND_UPLOADING_START);
                rotationMode = true;
              }
              
              RouterLog(LOGMSG, "Upload Success!" + f.getName());

              // cond if save
              if(setup.get_DoBackup()) {
                // A failed backup only gets logged; the uploaded file is still deleted.
                try{
                  // save to backup
                  String savePath = Environment.getExternalStorageDirectory().getAbsolutePath()+"//DaldebexRouter//Motions//backup";
                  Utils.SaveToFile(f.getName(), bytes, savePath);
                }
                catch(Exception e) {
                  RouterLog(LOGERR,"FAIL SaveToFile:" + e.getMessage());
                }
              }
              
              // If the delete fails, the loop ends through the scanner restart below, and the same
              // file is tried again in a later round.
              if(f.delete()) {
                continue;
              }
            } else {

              // Reached for any other code, for example 500 or 0 from an exception; the file is
              // kept.
              RouterLog(LOGMSG,"TRANSFERS FAIL:" + uploadReturnCode + " file:" + f.getName());

              // re-enable wifi if it was switched off by the router
              if(cond_wifi_was_on.get()) {
                if(!mWifiManager.isWifiEnabled()) {
                  RouterLog(LOGMSG,"ACTIVATE WIFI:" + uploadReturnCode + " file:" + f.getName());
                  mWifiManager.setWifiEnabled(true);
                }
              }
              
            }
          }
          catch(Exception ex) {
            // A read or other exception ends the call without restarting the scanner.
            RouterLog(LOGERR, "Upload error" + ex.getMessage() + " file:" + f.getName());
            return;
          }
        } else{
          // no files found...
          if(rotationMode) {
            sendSensorIndicatorData(xamL, DaldebexRouterPlugin.IND_UPLOADING_END);
          }
        }
        // restart scanner
        xApi.scannerStart(0);

        return;
    }
  }

  /**
   * Settings are loaded first because the sensor setup and the task thread read them. The listener
   * is set before scanning starts, so no SDK event is missed.
   */
  private void InitDaldebex() {

    // load plugin settings
    setup = new Settings();
    
    LoadSettings();

    // init Daldebex SDK
    xApi = new DaldebexApi();
    xApi.setListener(mDaldebexSensorListener);
    xAndroid = new DaldebexApiAndroid(mParentActivity.getApplicationContext(), mParentActivity, xApi);

    // ask from user permission to BLE and LOC 
    xAndroid.askPermissions();

    xamL = new DaldebexSensor("Left");
    xamR = new DaldebexSensor("Right");

    // In step-generation mode both sensors get a maximum flow count of 200.
    if(setup.get_StepsToGenerate() > 0) {
      xamL.setMaxFlowCount(200);
      xamR.setMaxFlowCount(200);
    }
    
    createBleStatusReceiver();

    xApi.scannerStart(0);

    // The SDK's time is logged beside the formatted date for comparison with the phone clock.
    long ms = xApi.getTimeEpochMilliseconds(false);
    Date date = new Date(ms);
    SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
    String strDate = sdf.format(date);

    Log.w(TAG, "=========== INIT DALDEBEX =========");
    Log.i(TAG, "=========== DaldebexApi version: " + xApi.getVersionString() + " ==");
    Log.i(TAG, "=========== DaldebexApiAndroid version: " + DaldebexApiAndroid.getVersion() + " VersionCode: " +  DaldebexApiAndroid.getVersionCode() + " ==");
    Log.w(TAG, "ms=" + ms + " DateTime=" + strDate);

    loadPreferences();

    // this does not need to be processed in UIThread
    taskRunnerThread = new Thread(new Runnable() {
      // The firmware list is fetched once, before the loop. Without internet within ten seconds a
      // toast is shown and auList stays null, so isUpdateable never reports an update.
      public void run(){
          mDoTaskRunner = true;
          // the wait for the network and the firmware list are done here, off the UI thread
          if(!waitUntilInternet(10)) {
            Log.i(TAG, "NO INTERNET AVAILABLE!!!");
            mParentActivity.runOnUiThread(new Runnable() {
              public void run() {
                Toast.makeText(mParentActivity.getApplicationContext(), "NO INTERNET AVAILABLE!!!",Toast.LENGTH_LONG).show();
              }
            });
          } else {
            try {
              
              auList = DaldebexApiUtils.getAvailableUpdates(setup.get_FwUseProductionRepo() ? setup.get_FWProductionRepoUrl() : setup.get_FWTestRepoUrl());
              Log.i(TAG, "Found:" + auList.size() + " items");
            } catch(Exception e){
              Log.i(TAG, "ERROR getting FW info:" + e.getMessage());
            }
          }
          Log.w(TAG, "=== TASK RUNNER START ===");
          // Rounds run only while the plugin isn't stopped; the one-second sleep sets the pace of
          // task_round_counter.
          while(mDoTaskRunner) {
            if(!cond_stopped.get()) {
              runTasks();
            }
            try {
              Thread.sleep(1000);
            } catch (Exception e) {

            }
          }
          Log.w(TAG, "=== TASK RUNNER EXIT ===");
      }
    });
    taskRunnerThread.start();
  }

  // Send indicator data for one sensor to the front end
  private void sendSensorIndicatorData(DaldebexSensor xs, int indication) {

    // The indicator is wrapped in a one-element array and sent as a kept result, so the JS
    // callback stays open for later messages.
    JSONArray result_arr = new JSONArray();
    JSONObject jo;

    try{
      jo = getSensorIndicator(xs, indication);

      // Null when the sensor has no SDK object yet or building the JSON threw; in both cases
      // nothing is sent.
      if(jo == null) {
        return;
      }
      
      result_arr.put(jo);

      if(mSensorIndicatorCallback != null) {
        mSensorIndicatorCallback.sendPluginResult(createKeptResult(PluginResult.Status.OK, result_arr));
      }
    }catch(Exception e){
      Log.e(TAG, "sendSensorIndicatorData:" + e.getMessage());
    }
  }
  
  // get sensor indicator from daldebexSensor object
  private JSONObject getSensorIndicator(DaldebexSensor xs, int indication) {
    // Builds the front-end status record straight from the SDK's advertising and info data for the
    // sensor.
    JSONObject jo = null;
    
    if(xs.sr == null) {
      return jo;
    }
    
    try{
      jo = new JSONObject();
      jo.put("id", xs.sensorID);
      jo.put("connected", xs.sr.isSensorConnection());
      jo.put("battery", xs.sr.getAdvertisingInfo().getBatt());
      jo.put("charging", xs.sr.getAdvertisingInfo().getChargingStatus() == ChargingStatus.Yes);
      jo.put("error", xs.sr.getAdvertisingInfo().getErrorFlags());
      jo.put("totalBytes",  xs.sr.getInfo().getMemUsage());
      jo.put("memoryUsage",  xs.sr.getAdvertisingInfo().getMemUse());
      // if this is updating, send 100 - mem value
      jo.put("progress", xs.task_follow_sensor_data_flow.get() ? (100 -xs.sr.getInfo().getMemUse()) : -1);
      // Progress above is 100 minus the info memory use while data flow is being followed (memory
      // use 30 gives 70), otherwise -1. The indication code goes under "remaining".
      jo.put("remaining", indication);
      // mUpdateable is reset to -1 after being read, so an update prompt of 1 reaches the front
      // end in only one message.
      jo.put("updateable", xs.mUpdateable);
      jo.put("updateState", xs.mFwUpdateStatus);
      jo.put("updateProgress", xs.mProgress);
      // update is reported only once
      xs.mUpdateable = -1;
    }catch(Exception e){
      // Any exception from the SDK getters drops this message.
      jo = null;
    }
    return jo;
  }

  /*
  This callback is used to get battery indicator, progress etc
  */
  private void setSensorStateCallback(CordovaArgs args, CallbackContext callbackContext){
    // the callback is set only once
    if (mSensorIndicatorCallback == null) {
      // Only the first registration is stored; later calls get no reply at all.
      mSensorIndicatorCallback = callbackContext;
      // prepare result
      PluginResult result = new PluginResult(PluginResult.Status.NO_RESULT);
      // NO_RESULT with keep-callback acknowledges the call but leaves the JS callback open for
      // indicator messages.
      result.setKeepCallback(true);
      Log.i(TAG, "setSensorStateCallback: result OK, no content result.");
      mSensorIndicatorCallback.sendPluginResult(result);
      // progress bar needs to be shown..
      task_check_blegps.set(true);
    } 
  }

  /*
  This callback is used for asynchronous status events
  */
  private void setSensorStatusCallback(CordovaArgs args, CallbackContext callbackContext) {
    // Each call replaces the earlier status callback, under the same lock that
    // asyncCallbackSendResult uses.
    synchronized (mAsyncCbGuard) {
      mAsyncCallback = callbackContext;
      PluginResult result = new PluginResult(PluginResult.Status.NO_RESULT);
      result.setKeepCallback(true);
      Log.i(TAG, "setSensorStatusCallback: result OK, no content result.");
      mAsyncCallback.sendPluginResult(result);
    }
  }

  /*
  Set left and right sensor IDs
  */
  private void setSensors(CordovaArgs args, CallbackContext callbackContext) {
    
    try {
      // The two IDs must differ. Only an ID that changed flags its sensor for recreation; for
      // example, left staying 12 and right going from 7 to 9 flags only the right one.
      // doTaskSensorChange does the actual work in a later round.
      int leftsensorid = args.getInt(0);
      int rightsensorid = args.getInt(1);

      Log.i(TAG, "SetSensors:" + leftsensorid + " and " + rightsensorid);

      if(leftsensorid == rightsensorid) {
        String msg = "Sensors left and right are same ID: " + leftsensorid;
        Log.e(TAG, msg);
        callbackContext.error(msg);
        return;
      }

      // check left
      if(leftsensorid != xamL.sensorID) {
        xamL.sensorID = leftsensorid;
        xamL.task_sensor_change.set(true);
      }

      if(rightsensorid != xamR.sensorID) {
        xamR.sensorID = rightsensorid;
        xamR.task_sensor_change.set(true);
      }

      callbackContext.success();
    } catch(Exception ex) {
      Log.e(TAG, ex.getMessage());
      callbackContext.error("setSensors:" + ex.getMessage());
    }
    return;
  }

  /*
  Authenticate user
  */
  private void setAuthenticationData(CordovaArgs args, CallbackContext callbackContext) {
    // Both values must be non-empty strings. Otherwise the stored credentials are cleared and an
    // error is returned; on success login is queued for the task runner.
    String empty = "";
    boolean error = false;
    String username = empty;
    String password = empty;
    final String methodName = "GET USERNAME";

    try	{
      username = args.getString(0);
      password = args.getString(1);

      if(username.isEmpty() || password.isEmpty()) {
        error = true;
      }
    } catch (Exception e) {
      Log.e(TAG, "Auth data error at \"" + methodName + "\"");
      error = true;
    }

    if (error) {
      // On failure the log names the user that was stored before.
      if (!mUsername.isEmpty()) {
        Log.d(TAG, "User: " + mUsername + ": FAIL");
      } else {
        Log.e(TAG, "Auth: invalid parameter(s)!");
      }
      mUsername = empty;
      mPassword = empty;
      callbackContext.error("Auth: invalid parameter(s)!");
    } else {
      mUsername = username;
      mPassword = password;
      task_do_login.set(true);
      callbackContext.success();
    }
    return;
  }

  /**
   * 	send result to JS
   * @param result
   * @return true on success
   */
  private boolean asyncCallbackSendResult (PluginResult result) {
    // Forces keep-callback so the JS side can receive more results; returns false and sends
    // nothing when no status callback is registered.
    boolean ret = false;

    synchronized (mAsyncCbGuard) {
      if (mAsyncCallback != null) {
        result.setKeepCallback(true);
        mAsyncCallback.sendPluginResult(result);
        ret = true;
      } else {
        Log.e(TAG, "::syncCallbackSendResult: no callback!");
      }
    }

    return ret;
  }

  /**
   * Tracks the Bluetooth adapter state so tasks that need BLE can wait and the front end can be
   * warned.
   */
  public void createBleStatusReceiver() {
    btAdapter = BluetoothAdapter.getDefaultAdapter();

    mBTStatusChangeReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        if(intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
          // TURNING_OFF is treated as off already: all sensors are disconnected at once.
          if(btAdapter.getState() == BluetoothAdapter.STATE_TURNING_OFF ) {
            // react as action off already
            Log.i(TAG, "BLE STATE TURNING OFF\n");
            xApi.disconnectAll();
          } else {
            // When fully off, BLE is marked inactive and a BLE/GPS check is queued, so the front
            // end gets a complaint on the next round.
            if(btAdapter.getState() == BluetoothAdapter.STATE_OFF ) {

              Log.i(TAG, "BLE STATE OFF");
              task_check_blegps.set(true);
              cond_ble_active.set(false);

            } else {

              // In other adapter states the intent's extra is read, and only STATE_ON marks BLE as
              // active again.
              int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
              if(state == BluetoothAdapter.STATE_OFF) {
                Log.i(TAG, "BLE-OFF");
              }

              if(state == BluetoothAdapter.STATE_ON) {
                Log.i(TAG, "BLE-ACTIVE");
                cond_ble_active.set(true);

              }
            }
          }
        }
      }
    };
    mBTIntentFilter = new IntentFilter();
    mBTIntentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
    // Registered on the application context, so it receives events independent of the activity.
    mParentActivity.getApplicationContext().registerReceiver(mBTStatusChangeReceiver, mBTIntentFilter);
  }

  @Override
  protected void pluginInitialize()
  {
    final String methodName = "pluginInitialize";

    Log.w(TAG, "++" + methodName);

    // Permissions are requested first; cond_stopped stays true until the result comes back.
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        verifyPermissions();
    }

    mParentActivity = cordova.getActivity();
    prefs = mParentActivity.getApplicationContext().getSharedPreferences("daldebex.router", Context.MODE_PRIVATE);

    mWifiManager = (WifiManager)mParentActivity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

    return;
  }

  /**
   * Send result with keep callback on JS to webView.
   * @param status Used status
   * @param arr as JSON ARRAY
   * @return a non-null result object
   */
  private PluginResult createKeptResult(PluginResult.Status status, JSONArray arr) {
    // The array is sent as its JSON string, and keep-callback leaves the JS callback open.
    PluginResult result = new PluginResult(status, arr.toString());
    result.setKeepCallback(true);
    return result;
  }
  
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    final String methodName = "::onActivityResult";

    super.onActivityResult(requestCode, resultCode, data);
    if (requestCode == BAD_CAFE) {
      Log.w(TAG, methodName + ": identified GPS request code.");
    } else {
      Log.w(TAG, methodName + ": got request code 0x" + String.format(Locale.US, "%08X", requestCode));
    }
    return;
  }
  
  @Override
  public void onDestroy() {
    super.onDestroy();
    
    return;
  }

  // stop sensor activity and disconnect
  private void stopSensorActivities(Sensor s) {
    // Does nothing for a null or disconnected sensor. It sends onlineOff and waits 500 ms before
    // disconnecting, which blocks the calling thread; any exception is swallowed.
    try{
      if(s != null) {
        if(s.isSensorConnection()) {
          s.sendCommandToSensor(CMD.onlineOff(), 0);
          Thread.sleep(500);
          s.disconnect();
        }
      }
    } catch(Exception e) {
      
    }
  }
  
  @Override
  public void onStop()
  {
    Log.i(TAG, "onStop");

    // disable everything when we are stopping
    cond_stopped.set(true);
    
    // nothing to stop when the start stopped at a missing permission
    if(xApi != null) {
      // xApi is only set after permissions were present, so the sensor fields exist at this point.
      stopSensorActivities(xamL.sr);
      stopSensorActivities(xamR.sr);
      // Wi-Fi that was switched off for a download is switched back on when the app stops.
      if(cond_wifi_was_on.get()) {
        mWifiManager.setWifiEnabled(true);
      }
      xApi.scannerStop();
    }
    super.onStop();
  }

  @Override
  public void onStart()
  {
    Log.w(TAG, "onStart");
    super.onStart();
  }

  @Override
  public boolean execute(String action, CordovaArgs args,final CallbackContext callbackContext) throws JSONException {

    // Every action is rejected with an error while the plugin is stopped.
    Log.w(TAG, "** EXEC: " + action + " ** Stopped=" + cond_stopped.get());

    if(cond_stopped.get()) {
      if(!mNotpermissionTxt.isEmpty()) {
        Toast.makeText(mParentActivity, mNotpermissionTxt, Toast.LENGTH_LONG).show();
      }
      callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, mNotpermissionTxt));
      return false;
    }

    if (action.equals("setSensorStatusCallback")) {
      setSensorStatusCallback(args, callbackContext);
      
    } else if (action.equals("setSensorStateCallback")) {
      setSensorStateCallback(args, callbackContext);

    } else if (action.equals("clearSensors")) {

      Log.i(TAG, "CLEAR SENSORS!");

    } else if (action.equals("updateFirmware")) {
      /*
      This is more like starting fw update process. 
      */
      int fwSensorId = args.getInt(0);
      // Acceptance counts only for a sensor with this ID that was asked about an update; the call
      // succeeds either way, and checkFWUpdateNeed starts the update in a later round.
      Log.w(TAG, "** For :" + fwSensorId);

      if(xamL.sensorID == fwSensorId && xamL.task_fw_asked.get()) {
        xamL.task_fw_accepted.set(true);
      }
      if(xamR.sensorID == fwSensorId && xamR.task_fw_asked.get()) {
        xamR.task_fw_accepted.set(true);
      }
      callbackContext.success();

    } else if (action.equals("dbgText")) {
      // nothing to do
    } else if (action.equals("fixBleGps")) {
      // Delegated to Utils with the activity.
      Utils.doBleGpsFix(mParentActivity);
    } else if (action.equals("killNow")) {
      // nothing to do
    } else if (action.equals("fixStoragePermissions")) {
      // Only logs; returns false on API levels below 23.
      if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        Log.d(TAG, "Got permission verification from front end.");
      } else
      {
        Log.e(TAG, "FATAL: version check does not allow for permission check!");
        return false;
      }
    } else if (action.equals("setSensors")) {
      setSensors(args, callbackContext);
    } else if (action.equals("setAuthenticationData")) {
      setAuthenticationData(args, callbackContext);
    }  else if ((action.equals("getBackendInfo")) ||
               (action.equals("getUploadedFiles")) ||
               (action.equals("getBinaryFiles")) ||
               (action.equals("getUploadedFileContents")) ||
               (action.equals("deleteUploadedFiles")) ||
               (action.equals("getMonitoredSensors")) ||
               (action.equals("getSensorInfo")) ||
               (action.equals("getDebugLog"))) {
      // accepted actions without handling
    }
    else {
      // Unknown actions return false to Cordova.
      Log.e(TAG, "Got invalid action " + action);
      return false;
    }
    return true;
  }

  /**
   * Connects only when it is useful: the sensor isn't already connected, it was seen recently, at
   * least ten rounds have passed since its last disconnect and advertising reports memory in use,
   * or else an update is asked for.
   */
  private void doSensorConnectionTask(DaldebexSensor xs) {

    if(xs.sr != null) {
        if(xs.sr.isSensorConnection()) {
          return;
        }
    }

    int mem = -1;
    
    // get mem var from advertising
    if(xs.sr != null) {
      // The last-seen value must be below 1000 before the advertised memory use is trusted.
      if(xs.sr.getAdvertisingInfo().getLastSeen() < 1000) {

        // Example: disconnected at round 50, memory is read again from round 61 onward.
        if(xs.sensor_last_disconnect + 10 < task_round_counter) {
          mem = xs.sr.getAdvertisingInfo().getMemUse();
        }
      }
    }

    // mem stays -1 unless all checks passed; a pending update request connects anyway.
    if(mem < 1 && xs.task_fw_asked.get() == false) {
      // do not try to connect if nothing to read
      return; 
    }

    try{
      // The last argument of setAutoConnection differs between an update connection and a data
      // connection.
      if (xs.task_fw_asked.get()) {
        Log.i(TAG, "CONNECTING " + xs.mFriendlyName + " mem=" + mem + " task_fw_asked.get()=" + Boolean.toString(xs.task_fw_asked.get()));
        xs.sr.setAutoConnection(true, 0, 0);
      } else {
        xs.sr.setAutoConnection(true, 0, 1);
      }
      Log.i(TAG, "CONNECTING " + xs.mFriendlyName + " mem=" + mem);
    }catch(Exception e){
      Log.e(TAG, "ERR connecting " + xs.sr.getFriendlyName() + " :" + e.getMessage());
    }
  }

  /**
   * Recreation waits for BLE to be on and for any data flow to finish. If addSensor returns null,
   * the flag stays set and the next round tries again.
   */
  private void doTaskSensorChange(DaldebexSensor xs) {

    if(!xs.task_sensor_change.get()) {
      return;
    }

    if(!cond_ble_active.get()) {
      return;
    }

    // do not do change if we are checking data flow
    if(xs.task_follow_sensor_data_flow.get()) {
      return;
    }

    if(xs.task_sensor_change.get()) {
      if (xs.sr != null) {
        // The old sensor is taken offline and disconnected before being replaced.
        stopSensorActivities(xs.sr);
      }
      xs.sr = xApi.addSensor(xs.sensorID, xs.mFriendlyName);

      if(xs.sr != null) {
        xs.task_sensor_change.set(false);
        Log.i(TAG, "doTaskSensorChange Success for:" + xs.mFriendlyName + " (" + xs.sensorID +")");
      }
    }
  }

  private void doTaskBLEGPSCheck() {
    // The flag is cleared first, so each request leads to exactly one check.
    task_check_blegps.set(false);
    boolean ble, gps;
    ble = Utils.isBleEnabled();
    gps = Utils.isLocationEnabled(mParentActivity.getApplicationContext());
    // Either BLE or location being off triggers the complaint event on the status callback.
    if(!ble || !gps) {
      // show warning one or more chosen
      FrontEndEvent.getBleComplaintEvent().doEvent(mAsyncCallback);
    }
  }

  /**
   * Runs every round while login is flagged. On failure the flag stays, so it retries about once a
   * second; on success scanning restarts.
   */
  private void doTaskLogin() {

    Log.w(TAG, "doTaskLogin user=" + mUsername);

    // The backend URL is chosen by the production setting.
    TokenGetter tg = new TokenGetter(setup.get_BackendUseProduction() ? setup.get_BackendProductionUrl() : setup.get_BackendTestUrl());
    mBrireraToken = tg.getBrireraToken(mUsername, mPassword);
      
    if (mBrireraToken == null) {
      Log.e(TAG, "Token getter Error:" + tg.getLastError());
    } else {
      task_do_login.set(false);
      try{
        Log.w(TAG, "LOGIN SUCCESS! Expriration=" + DaldebexApiUtils.timeEpocMsToString(mBrireraToken.getExpiration()));
        xApi.scannerStart(0);
      }catch(Exception e){

      }
    }
  }

  /**
   * Returns the HTTP status code, or 0 when anything threw before a response arrived, which
   * doMotionUpload treats as a failed transfer.
   */
  private int uploadMotionData(String jsonStr){

    int returnCode = 0;

    try {
      URL url;
      HttpURLConnection conn;
      url = new URL("https://upload-server.example:3000/movement");
      conn =(HttpURLConnection) url.openConnection();
      conn.setRequestProperty("Authorization", Constants.AUTH_PREFIX + mBrireraToken.getToken());
      conn.setRequestProperty("Content-Type", Constants.JSON_REQ_PROPERTY);
      conn.setDoOutput(true);
      conn.setDoInput(true);
      conn.setRequestMethod(Constants.UPLOAD_METHOD);
      conn.connect();

      DataOutputStream dataOut = new DataOutputStream(conn.getOutputStream());
      dataOut.writeBytes(jsonStr);
      dataOut.flush();
      dataOut.close();
      returnCode = conn.getResponseCode();
    } catch (Exception e) {
      Log.e(TAG, "Upload exception: " + e.getMessage());
    }
    return returnCode;
  }

  /*
  This is run from the task runner thread!
  */
  private boolean startFWUpdate(DaldebexSensor xs) {

    // Picks the applicable firmware entry with the highest version code, downloads it and starts
    // DFU. Returns false on missing internet, a bad file name or any exception, including a null
    // auList.
    int fileIndex = -1;
    int version = -1;

    try{
      for(int cnt = 0; cnt < auList.size(); cnt++) {
        Log.i(TAG, "File=" + auList.get(cnt).getFileName() + " VerCode=" + auList.get(cnt).getVersionCode());
        // Example: entries with version codes 5 and 7 that both pass checkApplicationUpdate give
        // version 7.
        if ((xs.sr.checkApplicationUpdate(auList.get(cnt)) > 0) && (auList.get(cnt).getVersionCode() > version)) {
          version = auList.get(cnt).getVersionCode();
          fileIndex = cnt;
        }
      }
      if(fileIndex > -1) {
        Log.i(TAG, "DOWNLOADING...\n");
        // do waitin loop here as this operation is safe to wait some seconds
        if(!waitUntilInternet(20)) {
          Log.i(TAG, "No Internet available...\n");
          return false;
        }

        Log.i(TAG, auList.get(fileIndex).getUrl().toString());

        byte[] bytes = DaldebexApiUtils.DownLoadFromURL(auList.get(fileIndex).getUrl());
        String savePath = Environment.getExternalStorageDirectory().getAbsolutePath()+"/DaldebexRouter/";

        String fwFileName = auList.get(fileIndex).getFileName();
        // The canonical path has to stay inside the save directory; a name such as "../x.bin"
        // resolves outside it and is rejected before anything is written.
        String baseDir = new File(savePath).getCanonicalPath();
        String targetPath = new File(baseDir, fwFileName).getCanonicalPath();
        if(!targetPath.startsWith(baseDir + File.separator)) {
          Log.e(TAG, "Invalid firmware file name:" + fwFileName);
          return false;
        }

        String fileTo = Utils.SaveToFile(fwFileName, bytes, savePath);
        Log.i(TAG, "SAVING TO:" + fileTo + "\n");

        // From here on, progress and the outcome are reported through onDFUProgressChange and
        // onDFUStatusChange.
        xs.sr.startDFU(fileTo);
        mParentActivity.runOnUiThread(new Runnable() {
          public void run() {
            Toast.makeText(mParentActivity.getApplicationContext(), "DFU process started!",Toast.LENGTH_LONG).show();
          }
        });
        RouterLog(LOGMSG, "DFU started:" + fileTo);
      }
    } catch(Exception e){
      Log.e(TAG, "doFWDownloadTask Error:" + e.getMessage());
      return false;
    }
    return true;
  }

  /**
   * task_wait_first_motion is true whenever no file is open, so the JSON is closed only once, even
   * when the end-of-data motion is followed by a disconnect. The end indicator is sent every time.
   */
  private void finalizeFileWrite(DaldebexSensor xs) {
    if(!xs.task_wait_first_motion.get()) {
      // close is possible
      xs.task_wait_first_motion.set(true);
      RouterLog(LOGMSG, xs.sr.getFriendlyName() +  " MOTIONS DOWNLOADED = " + xs.motionCnt + " Speed=" + xs.speed + " Dropped by filter = " + xs.motionDroppedCnt);
      try {
        xs.mMotionBufWriter.newLine();
        // Closes the movements array and the top-level object opened in handleIdentifiedMotion.
        xs.mMotionBufWriter.write("]}");
        xs.mMotionBufWriter.close();
        xs.mMotionFileWriter.close();
        RouterLog(LOGMSG, xs.sr.getFriendlyName() + " finalizeFileWrite CLOSED");
      } catch(Exception ee) {
        Log.e(TAG, "Close file error:" + ee.getMessage());
      }
    }
    sendSensorIndicatorData(xs, DaldebexRouterPlugin.IND_DOWNLOADING_END);
  }

  private void GenerateSteps(DaldebexSensor xs, int count) {
    try{
      // Start time in seconds, 100000 s before the SDK's current time; for example, 2000000 gives
      // 1900000.
      long tm = xApi.getTimeEpochMilliseconds(false) / 1000 - 100000;
      if (xs.sr.equals(xamL.sr)) {
        xs.sr.sendCommandToSensor(CMD.generateSteps('L', tm, count), 0);
      } else {
        xs.sr.sendCommandToSensor(CMD.generateSteps('R', tm, count), 0);
      }
      // onlineMem follows, so the generated steps are downloaded like real data.
      xs.sr.sendCommandToSensor(CMD.onlineMem(), 0);
    }
    catch(Exception e){
      Log.e(TAG, "ERROR Generating steps:" + e.getMessage());
      Log.e(TAG, "Sensor=" + xs.sr.getFriendlyName() + " Connected=" + String.valueOf(xs.sr.isSensorConnection()));
    }
    return;
  }
  
  @Override
  public void onPause(boolean multitasking) {
    final String methodName = "onPause";

    Log.w(TAG, methodName + "=" + multitasking);

    super.onPause(multitasking);
    return;
  }

  /**
   * The file name is the current time in seconds plus the friendly name, for example
   * "5000_<name>.txt"; an existing file with that name is overwritten.
   */
  private void CreateMotionFile(DaldebexSensor xs) throws Exception {

    // Handle file
    long moFNLong = System.currentTimeMillis() / 1000;
    xs.mMotionFileWriter = new FileWriter(Environment.getExternalStorageDirectory().getAbsolutePath()+"//DaldebexRouter//Motions//"
          + Long.toString(moFNLong) +"_" + xs.sr.getFriendlyName() + ".txt", false);
    xs.mMotionBufWriter = new BufferedWriter(xs.mMotionFileWriter);
    sendSensorIndicatorData(xs, DaldebexRouterPlugin.IND_DOWNLOADING_START);
  }

  /**
   * A missing settings file is created from the current Settings object. Any exception, while
   * reading or parsing, falls back to setDefaults.
   */
  private void LoadSettings() {
    try{
      String backpath = Environment.getExternalStorageDirectory().getAbsolutePath()+"//DaldebexRouter";
      File sn = new File(backpath + File.separator + "routerSettings.txt");
      
      if (!sn.exists()) {
        BufferedWriter bw = new BufferedWriter(new FileWriter(sn));
        bw.write(setup.serialize());
        bw.close();
        RouterLog(LOGERR,"Create settings file");
      } else {
        Log.w(TAG, "Settings found Open");
        // open file
        FileInputStream fis = new FileInputStream(sn);
        StringBuffer fileContent = new StringBuffer("");
        byte[] buffer = new byte[2048];
        int n;

        Log.w(TAG, "StartReading..");
        while ((n = fis.read(buffer)) != -1) {
          fileContent.append(new String(buffer, 0, n));
        }
        fis.close();

        setup.deserialize(fileContent.toString());

        RouterLog(LOGMSG, fileContent.toString());
      }

    } catch(Exception e) {
      e.printStackTrace();
      RouterLog(LOGERR,"ERROR LoadSettings:" +e.getMessage());
      // just use defaults
      setup.setDefaults();
    }
  }

  /**
   * Static, so it can be called without an instance; it appends one "date,level,message" line to
   * routerlog.txt and mirrors it to logcat.
   */
  public static void RouterLog(String logLevel, String msg) {
    try (FileWriter fw = new FileWriter(Environment.getExternalStorageDirectory().getAbsolutePath()+"//DaldebexRouter//routerlog.txt", true);
      BufferedWriter bw = new BufferedWriter(fw);
      PrintWriter out = new PrintWriter(bw)) {
        
      long ms = System.currentTimeMillis();
      Date date = new Date(ms);
      SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yy HH:mm:ss");
      String strDate = sdf.format(date);
      String fullmsg = strDate + "," + logLevel + "," + msg;
      // Compares by reference: only the LOGERR constant itself logs at error level.
      if(logLevel == LOGERR)
        Log.e(TAG, fullmsg);
      else
        Log.i(TAG, fullmsg);
      out.println(fullmsg);
    } catch (IOException ex) { 
      Log.e(TAG, "RouterLog:" + ex.getMessage());
    }
  }

  @Override
  public void onRequestPermissionResult(int requestCode, String[] permissions,
                                          int[] grantResults) throws JSONException {


      // A single denied permission stops the plugin. For example, with the third of eight denied
      // the loop stops there and cond_stopped becomes true.
      Log.w(TAG, "onRequestPermissionResult: requestCode=" + requestCode);

      boolean fail = false;

      for(int cnt = 0; cnt < permissions.length; cnt++) {
        Log.i(TAG, permissions[cnt] + " Granted=" + grantResults[cnt]);
        if(grantResults[cnt] == PackageManager.PERMISSION_DENIED) {
          fail = true;
          break;
        }
      }

      if(fail) {
        cond_stopped.set(true);
      } else {
        cond_stopped.set(false);
        Log.w(TAG, "============= ALL PERMISSIONS OK =========");
      }

      super.onRequestPermissionResult(requestCode, permissions, grantResults);
  }
  
  @Override
  public void onResume(boolean multitasking)
  {
    String path;
    File direct;

    super.onResume(multitasking);

    // Location and then storage permissions are checked; a missing one leaves the plugin stopped
    // and records the message for execute.
    if(!Utils.isLocationPermissionsGranted(mParentActivity.getApplicationContext())) {
      mNotpermissionTxt = "Location permission needed! ";
      Log.i(TAG, "Location permission needed! ");
      return;
    }

    if (ContextCompat.checkSelfPermission(mParentActivity.getApplicationContext(),
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {
      mNotpermissionTxt = "File write permission needed! ";
        Log.i(TAG, "File write permission needed! ");
      return;
    }

    Log.i(TAG, "==== onResume ALL permissions Granted!! ====");
    
    // Work is allowed from here on, before the directories and the SDK are set up below.
    cond_stopped.set(false);

    // check is dir Existing else create
    path = Environment.getExternalStorageDirectory().getAbsolutePath()+"//DaldebexRouter";
    direct = new File(path);
    // Creates DaldebexRouter, Motions and Motions/backup, each level only where it is missing.
    if(direct.exists() && direct.isDirectory()){
      path = Environment.getExternalStorageDirectory().getAbsolutePath()+"//DaldebexRouter//Motions";
      direct = new File(path);
      if(direct.exists() && direct.isDirectory()) {
        path = Environment.getExternalStorageDirectory().getAbsolutePath()+"//DaldebexRouter//Motions//backup";
        direct = new File(path);
        if(!direct.exists() || !direct.isDirectory()) {
          // create backup
          Log.e(TAG, "############## CREATE BACKUP DIR");
          direct.mkdir();
        }
      } else
      {
        // create Motions
        Log.e(TAG, "############## CREATE MOTION and BACKUP DIR");
        direct.mkdir();
        // create BACKUP TOO
        new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"//DaldebexRouter//Motions//backup").mkdirs();
                 
      }
    } else {
      // create DaldebexRouter
      Log.e(TAG, "############## CREATE DaldebexRouter DIR");
      direct.mkdirs();
      // create Motions hierarchy
      new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"//DaldebexRouter//Motions").mkdirs();
      // create BACKUP TOO
      new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"//DaldebexRouter//Motions//backup").mkdirs();
    }

    // init daldebex sdk
    if(xApi == null) {
      // The SDK is set up only on the first resume in the process; later resumes just log.
      RouterLog(LOGMSG, "==== STARTED ====");
      InitDaldebex();
    } else {
      RouterLog(LOGMSG, "onResume");
    }
    // Any data flow being followed before the pause is considered over.
    xamL.task_follow_sensor_data_flow.set(false);
    xamR.task_follow_sensor_data_flow.set(false);

    // BLE state is re-read on every resume, since the receiver may have missed changes.
    if(!Utils.isBleEnabled()) {
        cond_ble_active.set(false);
    } else {
        cond_ble_active.set(true);
        xApi.scannerStart(0);
    }
   
  }

  /**
   * Runs once after a connection that requested setup: sets the sensor clock, rereads its
   * configuration, then either raises an update request or starts the memory download.
   */
  private void checkSensorSetup(DaldebexSensor xs) {

    // setup is queued for sensor
    if(!xs.task_do_first_connection_setup.get()) {
      return;
    }

    // sensor must be connected
    if(!xs.sr.isSensorConnection()) {
      return;
    }

    // Cleared before the thread starts, so the next round can't start a second setup.
    xs.task_do_first_connection_setup.set(false);
    
    Log.i(TAG, "checkSensorSetup:" + xs.sr.getFriendlyName());

    // Runs on its own thread so the task round isn't held up by these commands.
    Thread sensorSetupTask = new Thread() {
      public void run() {
        try {
          xs.sr.sendCommandToSensor(CMD.setClock(xApi.getTimeEpochMilliseconds(true)), 2000); // set time always

          // reread config
          xs.sr.sendCommandToSensor(CMD.getConfig(), 2000); // read config
          Log.i(TAG, "CONFIG READ:" + xs.sr.getFriendlyName());

          // no memory content and an update is pending: ask or update right away
          if (xs.sr.getInfo().getMemUse() == 0 && xs.task_fw_asked.get())
          {
            // With an empty memory and an update pending, the user is asked (mUpdateable=1) or,
            // when asking is off, the update is accepted immediately.
            if(setup.get_FWUpdateAsk()) {
              xs.mUpdateable = 1;
              Log.i(TAG, "UPDATE asked :" + xs.sr.getFriendlyName());
            } else {
              // update immediately
              Log.w(TAG, "JUST UPDATE:" + xs.sr.getFriendlyName());
              xs.task_fw_accepted.set(true);
            }
            sendSensorIndicatorData(xs, DaldebexRouterPlugin.IND_GENERAL);
            Log.i(TAG, "checkSensorSetup Done" + xs.sr.getFriendlyName());
            return;
          }

          // Generate steps if debugging mode..
          if(setup.get_StepsToGenerate() > 0) {
            // In step-generation mode the sensor generates steps instead of its normal memory
            // download.
            GenerateSteps(xs, setup.get_StepsToGenerate());
          } else {
            xs.sr.sendCommandToSensor(CMD.onlineMem(), 0); // this starts the memory download
            Log.i(TAG, "ONLINE MEM:" + xs.sr.getFriendlyName());
          }

        } catch (Exception e) {
          Log.e(TAG, e.getMessage());
        }
      }
    };
    sensorSetupTask.start();
  }

  /**
   * Returns false when the battery is under 50 and not charging (40 and charging passes) or when
   * there's no update list; otherwise true if any entry applies.
   */
  private boolean isUpdateable(Sensor s) {
    boolean ret = false;

    if(s.getAdvertisingInfo().getBatt() < 50 && s.getAdvertisingInfo().getChargingStatus() != ChargingStatus.Yes) {
      // can not be updated is too little battery
      return false;
    }

    // no update list available
    if (auList == null) {
      return false;
    }

    for (int cnt = 0; cnt < auList.size(); cnt++) {
      if (s.checkApplicationUpdate(auList.get(cnt)) > 0) {
        ret = true;
        break;
      }
    }
    return ret;
  }

  /*
  Handle connection event
  */
  private void handleConnect(DaldebexSensor xs) {
    // Resets the per-connection counters and starts the memory download, unless a first-connection
    // setup is pending; in that case checkSensorSetup starts it.
    Log.w(TAG, "onConnected:" + xs.sr.getFriendlyName());

    xs.mUpdateable = -1; // reset status field
    xs.StartDataFlowCheck();

    try {
      // sensor needs setup: do it after connection
      if (xs.task_sensor_need_setup.get()) {
        // The setup need is turned into a first-connection setup that checkSensorSetup runs on the
        // next round.
        xs.task_sensor_need_setup.set(false);
        xs.task_do_first_connection_setup.set(true);
      }

      // In step-generation mode the sensor's BLE on-time is set to 2000.
      if(setup.get_StepsToGenerate() > 0) {
        xs.sr.sendCommandToSensor(CMD.setBleOnTime(2000), 0);
      }
      
      sendSensorIndicatorData(xs, DaldebexRouterPlugin.IND_CONNECTED);
        

      // sensor is connected, reset counters

      xs.speed = 0;
      xs.motionCnt = 0;
      xs.motionDroppedCnt = 0;
      // true means no motion file is open yet; the first motion opens one.
      xs.task_wait_first_motion.set(true);
      xs.preFilter.Reset();

      xs.flow_check_cnt = 0;
      xs.cnt = 0;

      // stop wifi is there is data
      if (xs.sr.getInfo().getMemUse() > 1) {
        // With more than 1 unit of memory in use, Wi-Fi is switched off and the fact is remembered
        // so it can be restored later.
        if(mWifiManager.isWifiEnabled()) {
          cond_wifi_was_on.set(true);
          mWifiManager.setWifiEnabled(false);
        }
      }

      Log.w(TAG, "WIFI is=" + mWifiManager.isWifiEnabled() + " Mem=" + xs.sr.getInfo().getMemUse());

      // memory is requested later by the setup task if setup is pending
      if(!xs.task_do_first_connection_setup.get()) {
        // Without pending setup, the download starts right away here.
        if(setup.get_StepsToGenerate() > 0) {
          GenerateSteps(xs, setup.get_StepsToGenerate());
        } else {
          xs.sr.sendCommandToSensor(CMD.onlineMem(), 0); // this starts the memory download
        }
      }

    } catch (Exception e) {
      Log.e(TAG, "onConnected EXCEPTION=" + e.getMessage());
    }
  }

  private void handleDisconnect(DaldebexSensor xs) {

    Log.e(TAG, "onDisconnect:" + xs.sr.getFriendlyName());
        
    // The round number stored here makes doSensorConnectionTask wait ten rounds before
    // reconnecting.
    xs.sensor_last_disconnect = task_round_counter;
    
    // this will stop data flow
    xs.task_follow_sensor_data_flow.set(false);

    sendSensorIndicatorData(xs, DaldebexRouterPlugin.IND_DISCONNECT);

    // Closes any open motion file so its JSON is complete before upload.
    finalizeFileWrite(xs);

    // re start scanning
    if(!task_fw_pending.get()) {
      // Scanning restarts unless a firmware update is running.
      xApi.scannerStart(0);
    }
      
  }

  /**
   * Motion ID 0 marks the end of the download. The first motion that passes the filter opens the
   * file and writes the header; later ones are appended after a comma, and filtered-out motions
   * are only counted.
   */
  private void handleIdentifiedMotion(DaldebexSensor xs, IdentifiedMotion md) {

    xs.cnt++;
    if (md.getMotionID() == 0) { // when ending
      finalizeFileWrite(xs);

      // go to default state
      if(xs.task_fw_asked.get()) {
        // An asked update keeps the sensor connected and prompts the user; otherwise the sensor is
        // disconnected.
        xs.mUpdateable = 1;
        Log.i(TAG, "UPDATE asked :" + xs.sr.getFriendlyName());
      } else {
        xs.sr.disconnect();
      }
      sendSensorIndicatorData(xs, DaldebexRouterPlugin.IND_GENERAL);
      return;
    }

    // if this is first motion
    if (xs.task_wait_first_motion.get()) {
      // A filtered-out first motion leaves the sensor waiting, so the file is created by the first
      // motion that is kept.
      JSONObject jo = xs.preFilter.motionToJSON(md, true);
      if (jo == null) {
          xs.motionDroppedCnt++;
          return;
      }
      // start file
      try {
        Log.i(TAG, xs.mFriendlyName + ": Create file and write header and first motion. CNT=" + xs.cnt);
        // create and open file
        CreateMotionFile(xs);
        // The base time is set from the first kept motion and written into the header.
        xs.preFilter.mBaseTime = md.getPublishTimeEpocMs();
        xs.mMotionBufWriter.write("{");
        xs.mMotionBufWriter.newLine();
        xs.mMotionBufWriter.write("\"library\": \"urn:brirera:soccer:3\",");
        xs.mMotionBufWriter.newLine();
        xs.mMotionBufWriter.write("\"phone\": \"android\",");
        xs.mMotionBufWriter.newLine();
        xs.mMotionBufWriter.write("\"sensor\": \"" + Integer.toString(xs.sr.getInfo().getSensorID())
            + "_FW" + xs.sr.getAdvertisingInfo().getFwVersion() + "_BATT_" + xs.sr.getAdvertisingInfo().getBatt() +"\",");
        xs.mMotionBufWriter.newLine();
        xs.mMotionBufWriter.write("\"basetime\":" + Long.toString(xs.preFilter.mBaseTime) + ",");
        xs.mMotionBufWriter.newLine();
        xs.mMotionBufWriter.write("\"movements\": [");
        xs.mMotionBufWriter.newLine();
        xs.mMotionBufWriter.write(jo.toString());
        xs.motionCnt = 1;
        xs.task_wait_first_motion.set(false);
      } catch (Exception ee) {
        Log.e(TAG, ee.getMessage());
      }
      return;
    }

    // false marks this as a follow-up motion for the filter, unlike the true passed with the first
    // one.
    JSONObject motionJson = xs.preFilter.motionToJSON(md, false);
    if (motionJson != null) { // If motion ok
      try {
        xs.mMotionBufWriter.write(",");
        xs.mMotionBufWriter.newLine();
        xs.mMotionBufWriter.write(motionJson.toString());
        xs.motionCnt++;
      } catch (Exception e) {
        Log.e(TAG, "FileWrite:" + e.getMessage());
      }
    } else {
      xs.motionDroppedCnt++;
    }

    return;
  }

  /**
   * Completed, Idle and Error each clear the pending update so normal rounds resume. Completed
   * also clears the asked and checked flags, reconnects and forces a fresh setup.
   */
  private void handleDfuStatusChange(DaldebexSensor xs, DfuStatus status) {
    if(status == DfuStatus.Completed) {
      // indicate fw needed false
      xs.mFwUpdateStatus = mFwStatusCompleted;
      task_fw_pending.set(false);
      xs.task_fw_asked.set(false);
      xs.task_fw_accepted.set(false);
      xs.task_fw_need_checked.set(false);
      // try reconnect
      xs.sr.setAutoConnection(true, 0, 1);
      // but set sensor to force setup and check
      xs.task_do_first_connection_setup.set(true);
      RouterLog(LOGERR,xs.sr.getLastError());
      sendSensorIndicatorData(xs, DaldebexRouterPlugin.IND_DFU_END);
    } else if(status == DfuStatus.Starting) {
      xs.mFwUpdateStatus = mFwStatusInProgress;
      // reset progress for new DFU process
      xs.mProgress = 0;
      // DFU_START is sent only when updates run without asking; otherwise a general indicator is
      // sent.
      if(!setup.get_FWUpdateAsk()) {
        sendSensorIndicatorData(xs, IND_DFU_START);
      } else {
        sendSensorIndicatorData(xs, IND_GENERAL);
      }
    } else if(status == DfuStatus.Idle) {
      // indicate fw needed false
      xs.mFwUpdateStatus = mFwStatusNotStarted;
      task_fw_pending.set(false);
      xs.task_fw_accepted.set(false);
      sendSensorIndicatorData(xs, DaldebexRouterPlugin.IND_DFU_END);
    } else if(status == DfuStatus.Error) {
      // indicate fw needed false
      xs.mFwUpdateStatus = mFwStatusFailed;
      task_fw_pending.set(false);
      xs.task_fw_accepted.set(false);
      RouterLog(LOGERR,xs.sr.getLastError());
      sendSensorIndicatorData(xs, DaldebexRouterPlugin.IND_DFU_END);
    }
    Log.i(TAG, "DFU status= " + status);
  }

  private void handleAdvSeen(DaldebexSensor xs) {
    // The update check runs once per sensor until a completed DFU clears task_fw_need_checked.
    if (!xs.task_fw_need_checked.get()) {
      // check update needed...
      xs.task_fw_need_checked.set(true);
      Log.i(TAG,
          "Check FW needed :" + xs.sr.getFriendlyName() + " Ver=" + xs.sr.getInfo().getVersionMajor() + "." + xs.sr.getInfo().getVersionMinor());
      Log.i(TAG, "ADV FW Ver=" + xs.sr.getAdvertisingInfo().getFwVersion());
      
      if (isUpdateable(xs.sr)) {
        Log.i(TAG, "YES FW needed :" + xs.sr.getFriendlyName());
        xs.task_fw_asked.set(true);// this starts FW update process
      }
    }
    
    sendSensorIndicatorData(xs, DaldebexRouterPlugin.IND_ADV_SEEN);
  }
  
  /**
   * Each callback routes by comparing the sensor with xamL.sr; anything else goes to the right
   * sensor.
   */
  DaldebexListener mDaldebexSensorListener = new DaldebexListener() {

    @Override
    public void onAdvertisingSeen(Sensor sensor, AdvertisingInfo info) {

      // Advertising is ignored during an update.
      if(task_fw_pending.get()) {
        return;
      }
      if(sensor.equals(xamL.sr)) { 
        handleAdvSeen(xamL);
      } else {
        handleAdvSeen(xamR);
      }
    }

    @Override
    public void onAdvertisingLost(Sensor sensor) {

      Log.w(TAG, "onAdvertisingLost:" + sensor.getFriendlyName());

      if(sensor.equals(xamL.sr)) {
        sendSensorIndicatorData(xamL, DaldebexRouterPlugin.IND_ADV_LOST);
      } else {
        sendSensorIndicatorData(xamR, DaldebexRouterPlugin.IND_ADV_LOST);
      }
    }
    @Override
    public void onRouterConnected(Sensor sensor) {
    }

    @Override
    public void onRouterDisconnect(Sensor sensor) {
    }
    @Override
    public void onConnected(Sensor sensor) {
      if(sensor.equals(xamL.sr)) {
        handleConnect(xamL);
      } else {
        handleConnect(xamR);
      }
    }

    @Override
    public void onDisconnect(Sensor sensor) {
      // make sure that if this is broken it WILL not reconnect!
      sensor.setAutoConnection(false, 0, 0);
      
      // Routed the same way as the other callbacks.
      if(sensor.equals(xamL.sr)) {
        handleDisconnect(xamL);
      } else {
        handleDisconnect(xamR);
      }
      
    }

    @Override
    public void onConfig(Sensor sensor, Config config) {
    }

    @Override
    public void onInfo(Sensor sensor, Info info) {
    }

    @Override
    public void onSensorValues(Sensor sensor, SensorVal sensorvals) {
    }

    @Override
    public void onEnergyHarvesting(Sensor sensor, EHBatt ehbatt) {
    }

    @Override
    public void onIdentifiedMotion(Sensor sensor, IdentifiedMotion idmotion) {
      if(sensor.equals(xamL.sr)) {
        handleIdentifiedMotion(xamL, idmotion);
      } else {
        handleIdentifiedMotion(xamR, idmotion);
      }
    }

    @Override
    public void onMotionReport(Sensor sensor, MotionReport motionreport) {
    }

    @Override
    public void onError(Sensor sensor, String desc, String info, int errorcode) {
      Log.e(TAG,"ERROR:" + desc + " " + info);
    }

    @Override
    public void onSensorAdded(Sensor sensor) {
      Log.i(TAG, "onSensorAdded:" + sensor.getFriendlyName());
    }

    @Override
    public void onLog(String source, String msg) {
      Log.i(TAG, source + " " + msg);
    }

    @Override
    public void onParseError(SensorMessage message, Exception error) {
      Log.e(TAG, "PARSE ERROR:" + message.mEvent + " " + error.getMessage());
    }

    @Override
    public void onDFUStatusChange(Sensor sensor, DfuStatus status) {
      if(sensor.equals(xamL.sr)) {
        handleDfuStatusChange(xamL, status);
      } else {
        handleDfuStatusChange(xamR, status);
      }
    }

    @Override
    public void onDFUProgressChange(Sensor sensor, int progress) {
      // DFU progress is stored on the sensor and sent with the progress indication.
      if(sensor.equals(xamL.sr)) {
        xamL.mProgress = progress;
        sendSensorIndicatorData(xamL, IND_DATA_PROGRESS);
      } else {
        xamR.mProgress = progress;
        sendSensorIndicatorData(xamR, IND_DATA_PROGRESS);
      }
      Log.i(TAG, "DFU progress " + progress +"%\n");
    }

    @Override
    public void onMemUsageChange(Sensor sensor, int progress, double speed) {
      onMemUsageChanged(sensor, progress, speed);
    }

    // Keeps the highest transfer speed seen, which finalizeFileWrite logs. The progress argument
    // isn't stored; the indicator reads memory use from the sensor itself.
    private void onMemUsageChanged(Sensor sensor, int progress, double speed) {
      if(sensor.equals(xamL.sr)) {
        if(speed > xamL.speed) {
          xamL.speed = speed;
        }
        sendSensorIndicatorData(xamL, IND_DATA_PROGRESS);
      } else {
        if(speed > xamR.speed) {
          xamR.speed = speed;
        }
        sendSensorIndicatorData(xamR, IND_DATA_PROGRESS);
      }
    }
  };

  /**
   * Called from InitDaldebex after the settings load; its body is empty.
   */
  private void loadPreferences () {
  }
  
  private void savePreferences () {
  }

 
}
