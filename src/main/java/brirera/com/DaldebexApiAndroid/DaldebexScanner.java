/*
 * Runs the BLE scan for DaldebexApiAndroid: results are filtered to the UART service UUID and
 * arrive in one-second batches, whose manufacturer data goes to the parent's DaldebexApi with
 * signal strength. An atomic flag records whether a scan runs; starting while it is set only
 * resets the timeout window, and stopping while it is clear does nothing. Each batch can also end
 * the scan when Bluetooth or location permission is lost or the timeout has passed.
 */
package brirera.com.DaldebexApiAndroid;

import android.content.Context;
import android.os.Handler;
import android.os.ParcelUuid;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat;
import no.nordicsemi.android.support.v18.scanner.ScanCallback;
import no.nordicsemi.android.support.v18.scanner.ScanFilter;
import no.nordicsemi.android.support.v18.scanner.ScanResult;
import no.nordicsemi.android.support.v18.scanner.ScanSettings;

class DaldebexScanner extends ScanCallback {
    public static final String TAG = "XAM_SCANNER";
    Context ctx;
    BluetoothLeScannerCompat scanner;
    List<ScanFilter> filters;
    int mTimeout;
    long startTime=0;
    DaldebexApiAndroid mParent;
    private AtomicBoolean mScanning = new AtomicBoolean(false);
    Handler mHandler;

    public DaldebexScanner(Context context, DaldebexApiAndroid parent){
        ctx = context;
        mParent = parent;
        mScanning.set(false);
        mHandler = new Handler();

        //Create filter for scan only Daldebex Devices
        filters = new ArrayList<ScanFilter>();
        ScanFilter sensorScanFilter = new ScanFilter.Builder().
                setServiceUuid(new ParcelUuid(BLETransport.UART_SERVICE)).build();
        filters.add(sensorScanFilter);
    }

    private ScanCallback scanCallback = new ScanCallback() {

        @Override
        public void onScanResult(final int callbackType, ScanResult result) {
            Log.i(TAG,"ScanResult: "+ result.getDevice().getAddress());
        }
        @Override
        public void onBatchScanResults(List<ScanResult> results) {


            // Bluetooth turned off or permission withdrawn mid-scan ends the scan instead of
            // processing the batch.
            if(!Utils.isBleEnabled()||!Utils.isLocationPermissionsGranted(ctx)){
                super.onBatchScanResults(results);
                doStopScan();
                return;
            }

            for (int i = 0; i < results.size(); i++) {
                // Only results with manufacturer-specific data under id 0x0059 are forwarded; the
                // rest of the batch is skipped.
                byte[] manData = results.get(i).getScanRecord().getManufacturerSpecificData(0x0059);
                if (manData != null) {
                    mParent.mXApi.advertisingData(manData, results.get(i).getRssi());
                }
            }
            if(mTimeout!=0){
                // The timeout is in seconds and checked only when a batch arrives: started at
                // 10,000 ms with timeout 5, the scan stops at the first batch at or after 15,000
                // ms.
                if(System.currentTimeMillis() >= (startTime+ mTimeout*1000)){
                    Log.i(TAG, "It's time to stop scan");
                    doStopScan();
                }
            }
            super.onBatchScanResults(results);
        }

        @Override
        public void onScanFailed(int errorCode) {
            Log.e(TAG,"onScanFailed ErrorCode:"+errorCode);
            try {
                // the failed scan is stopped first, and the new one keeps its timeout
                doStopScan();
                // doScanStart resets startTime, so the timeout counts again from this restart.
                startScan(mTimeout);
            }catch(Exception e){
                Log.e(TAG,"onScanFailed Fail to start scan again:" +e.getMessage());
            }
        }
    };

    private void doScanStart(int timeout) throws Exception {
        // Set before the running check, so starting during a scan extends it: a 5 s scan restarted
        // after 3 s ends about 5 s after the restart.
        mTimeout =timeout;
        startTime = System.currentTimeMillis();
        if(mScanning.get()) return;
        if(!Utils.isBleEnabled()){
            throw  new Exception("Bluetooth not enabled!");
        }
        if(!Utils.isLocationPermissionsGranted(ctx)){
            throw  new Exception("Location permission not granted!");
        }
        // The 1000 ms report delay routes results to onBatchScanResults, where forwarding and
        // timeout checks live; with no delay they would go to onScanResult, which only logs.
        ScanSettings settings = new ScanSettings.Builder()
                .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .setReportDelay(1000)
                .setUseHardwareBatchingIfSupported(false)
                .build();
        try {
            mScanning.set(true);
            scanner = BluetoothLeScannerCompat.getScanner();
            scanner.startScan(filters,settings,scanCallback);
            Log.i(TAG,"Scanner start: Timeout="+ mTimeout+
                    " Ble="+Utils.isBleEnabled()+
                    " Location granted="+Utils.isLocationPermissionsGranted(ctx));
        }catch (Exception e) {
            // not scanning: a later start tries again
            mScanning.set(false);
            throw e;
        }

    }
    public void startScan(int timeout) throws Exception {
        doScanStart(timeout);
    }
    public void stopScan() {
        doStopScan();
    }
    private void doStopScan() {
        // Clearing the flag first means isScanning reports false even if the stop call throws, and
        // a repeated stop returns early.
        if(!mScanning.get()) return;
        mScanning.set(false);
        try {
            BluetoothLeScannerCompat.getScanner().stopScan(scanCallback);
        }catch (Exception e){

        }
        Log.i(TAG,"Scannig stopped");
    }

    public boolean isScanning() {
        return mScanning.get();
    }
}
