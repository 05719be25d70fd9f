/*
 * Bridges DaldebexApi to Android: the constructor builds a DaldebexScanner and registers a
 * listener through which the API starts and stops scanning and hands over sensors. Each sensor
 * handed over gets a new BLETransport in a shared list, which callers read by index and close
 * singly or all at once. Adding and closing are synchronized on this object. Location permission
 * must be granted before scanning, since the scanner refuses to start without it.
 */
package brirera.com.DaldebexApiAndroid;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.StrictMode;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.brirera.xampionapi.Sensor;
import com.brirera.xampionapi.DaldebexApi;
import com.brirera.xampionapi.DaldebexBleListener;

import java.util.ArrayList;

public class DaldebexApiAndroid extends DaldebexUI{

	public static final String TAG="XAM_BLE";

	private final int APP_PERMISSION_REQ_CODE = 41;
	DaldebexScanner mScanner;
	DaldebexApi mXApi;
	ArrayList<BLETransport> trList;
	Context mCtx;
	Activity mActivity;
	DaldebexUI xUI;
	
	public DaldebexApiAndroid(Context ctx, Activity act, DaldebexApi xapi) {
		mCtx = ctx;
		mActivity = act;
		mXApi = xapi;
		mScanner = new DaldebexScanner(mCtx,this);
		trList = new ArrayList<BLETransport>();

		ui_setDaldebexApi(xapi);

		// Lifts the strict-mode thread policy for the calling thread, so blocking disk or network
		// work on it is not flagged.
		if (Build.VERSION.SDK_INT > 9) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}
		// Registered after the scanner and list exist, so a callback arriving at once finds both
		// set.
		mXApi.setDaldebexBleListener(daldebexBleListener);
	}

	synchronized void addTransportToList(BLETransport tr){
		trList.add(tr);
	}

	public synchronized void closeTransport(int listIndex) throws Exception {
		// Valid values run from -1 to size-1: with three transports, 0 to 2 close one and -1
		// closes all. On an empty list only -1 passes, and then does nothing.
		if (listIndex >= trList.size() || listIndex<-1){
			throw new Exception("listIndex out of bounds");
		}
		// -1 closes and removes every transport
		if (listIndex == -1) {
			for (BLETransport tr : trList)
				tr.doDispose();
			trList.clear();
		} else {
			// Removal shifts later transports down by one, so indexes held by callers change after
			// each close.
			trList.remove(listIndex).doDispose();
		}
	}

	public int getTransportCount(){
		return trList.size();
	}

	public BLETransport getTransportByIndex(int index) throws Exception {
		if (index >= trList.size() || index<0){
			throw new Exception("listIndex out of bounds");
		}
		return trList.get(index);
	}

	private BLETransport setBleTransport(Sensor s)
	{
		BLETransport ret = new BLETransport(mCtx, s);
		addTransportToList(ret);
		return ret;
	}

	/**
	 * Requests all four permissions only when at least one is missing and none calls for a
	 * rationale; if any does, nothing is asked. The answer reaches the activity's permission
	 * result callback under request code 41.
	 */
	public void askPermissions(){
		if (ContextCompat.checkSelfPermission(mCtx,
				Manifest.permission.ACCESS_COARSE_LOCATION)   != PackageManager.PERMISSION_GRANTED ||
				ContextCompat.checkSelfPermission(mCtx,
						Manifest.permission.ACCESS_FINE_LOCATION)   != PackageManager.PERMISSION_GRANTED ||
				ContextCompat.checkSelfPermission(mCtx,
						Manifest.permission.READ_EXTERNAL_STORAGE)   != PackageManager.PERMISSION_GRANTED ||
				ContextCompat.checkSelfPermission(mCtx,
						Manifest.permission.WRITE_EXTERNAL_STORAGE)   != PackageManager.PERMISSION_GRANTED)
		{
			if (!ActivityCompat.shouldShowRequestPermissionRationale(mActivity,
					Manifest.permission.ACCESS_COARSE_LOCATION) &&
					!ActivityCompat.shouldShowRequestPermissionRationale(mActivity,
							Manifest.permission.ACCESS_FINE_LOCATION) &&
					!ActivityCompat.shouldShowRequestPermissionRationale(mActivity,
							Manifest.permission.READ_EXTERNAL_STORAGE) &&
					!ActivityCompat.shouldShowRequestPermissionRationale(mActivity,
							Manifest.permission.WRITE_EXTERNAL_STORAGE)
				)
			{
				ActivityCompat.requestPermissions(mActivity,
						new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,
								Manifest.permission.ACCESS_FINE_LOCATION,
								Manifest.permission.READ_EXTERNAL_STORAGE,
								Manifest.permission.WRITE_EXTERNAL_STORAGE
						},
						APP_PERMISSION_REQ_CODE);
			}
		}
	}

	public void startScan() throws Exception {
		// A timeout of 0 scans until stopScan, because the scanner only stops on time for a
		// nonzero timeout.
		mScanner.startScan(0);
	}

	public void stopScan(){
		mScanner.stopScan();
	}

	/**
	 * onScannerStart drops any start failure, such as Bluetooth being off, so the API sees it only
	 * through isScanning staying false.
	 */
	DaldebexBleListener daldebexBleListener = new DaldebexBleListener() {
		@Override
		public void onSetSensorTransport(Sensor s) {
			setBleTransport(s);
		}

		@Override
		public void onScannerStart(int timeout) {
			try {
				mScanner.startScan(timeout);
			}catch(Exception e){
			}
		}

		@Override
		public void onScannerStop() {
			mScanner.stopScan();
		}
		
		@Override
		public boolean isScanning() {
			return mScanner.isScanning();
		}
	};

	final public static String getVersion(){
		return "3.3.4";
	}
	final public static int getVersionCode(){
		return 21;
	}
}
