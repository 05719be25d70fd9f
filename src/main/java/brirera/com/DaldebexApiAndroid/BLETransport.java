/*
 * Connects one Sensor to its device over a GATT link and blocks the calling thread until that link
 * is usable. The steps are connectGatt, service discovery, enabling TX notifications by writing
 * the CCCD, and only then STATE_READY. GATT callbacks move mState through setState, which wakes
 * the wait in doConnect. onDataToSensor writes to RX one write at a time under the mWriteDone
 * semaphore, which onCharacteristicWrite releases, and TX notifications go to
 * Sensor.dataFromSensor. Firmware updates run through the Nordic DFU library with DfuService, and
 * its progress listener turns each DFU event into Sensor.changeDFUStatus or changeDFUProgress.
 */
package brirera.com.DaldebexApiAndroid;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.brirera.xampionapi.DfuStatus;
import com.brirera.xampionapi.Sensor;
import com.brirera.xampionapi.TransportListener;

import java.util.UUID;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import no.nordicsemi.android.dfu.DfuProgressListenerAdapter;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

/**
 * BLE transport of one sensor: a GATT link to the sensor's Nordic UART service. Bytes written to
 * RX go to the sensor, TX notifications come back to Sensor.dataFromSensor.
 */
public class BLETransport implements TransportListener {

	public static final String TAG = "XAM_BLE_TR";

	/**
	 * RX is the characteristic written to and TX the one notified; CCCD is the standard descriptor
	 * that switches notifications on.
	 */
	public static final UUID UART_SERVICE = UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E");
	public static final UUID UART_RX = UUID.fromString("6E400002-B5A3-F393-E0A9-E50E24DCCA9E");
	public static final UUID UART_TX = UUID.fromString("6E400003-B5A3-F393-E0A9-E50E24DCCA9E");
	public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	// connection states read by Sensor and DaldebexApi
	public static final int STATE_DISCONNECTED = 0;
	public static final int STATE_CONNECTING = 1;
	/**
	 * CONNECTED means only that the link is up; writes are accepted only in READY, after the UART
	 * setup.
	 */
	public static final int STATE_CONNECTED = 2;
	public static final int STATE_READY = 3;

	/**
	 * doConnect waits at most 10 s for READY; onDataToSensor waits at most 1 s for the previous
	 * write's confirmation.
	 */
	public static final int CONNECT_TIMEOUT_MS = 10000;
	public static final int WRITE_TIMEOUT_MS = 1000;

	private final Context mCtx;
	private final Sensor mSensor;
	private BluetoothGatt mGatt;
	private BluetoothGattCharacteristic mRx;
	/**
	 * volatile because GATT callbacks write it on another thread while onDataToSensor and
	 * getConnectionState read it without the lock.
	 */
	private volatile int mState = STATE_DISCONNECTED;
	private final Object mStateLock = new Object();
	// one GATT write at a time: released by onCharacteristicWrite
	private final Semaphore mWriteDone = new Semaphore(1);

	public BLETransport(Context ctx, Sensor sensor) {
		mCtx = ctx;
		mSensor = sensor;
		// Registers this object so the Sensor calls doConnect, onDataToSensor and the rest on it.
		mSensor.setTransportListener(this);
	}

	private void setState(int state) {
		synchronized (mStateLock) {
			mState = state;
			// notifyAll wakes the wait in doConnect, so each change is seen at once rather than at
			// the timeout.
			mStateLock.notifyAll();
		}
	}

	@Override
	public int getConnectionState() {
		return mState;
	}

	/**
	 * Connects synchronously: GATT link, UART service and TX notifications.
	 * @return 0 when ready, 1 when Bluetooth is off, 2 on failure or timeout
	 */
	@Override
	public synchronized int doConnect() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter == null || !adapter.isEnabled())
			return 1;
		// A GATT left from an earlier attempt is closed first, so only one link feeds the
		// callbacks.
		closeGatt();
		setState(STATE_CONNECTING);
		// Resets the semaphore to exactly one permit: a write left unconfirmed by an earlier link
		// would otherwise keep it taken, and extra permits would allow writes in parallel.
		mWriteDone.drainPermits();
		mWriteDone.release();
		BluetoothDevice device = adapter.getRemoteDevice(mSensor.getMacString());
		// autoConnect false makes this a direct connect attempt; the callback drives the rest of
		// the setup.
		mGatt = device.connectGatt(mCtx, false, mGattCallback);

		long end = System.currentTimeMillis() + CONNECT_TIMEOUT_MS;
		synchronized (mStateLock) {
			long left;
			// Waits only while the state is on its way to READY, so READY or DISCONNECTED from a
			// callback ends the wait early. Example: a failed discovery 300 ms after the start
			// returns 2 after 300 ms rather than after 10 s.
			while ((mState == STATE_CONNECTING || mState == STATE_CONNECTED) && (left = end - System.currentTimeMillis()) > 0) {
				try {
					mStateLock.wait(left);
				} catch (InterruptedException e) {
					// An interrupt stops the wait, and the state check below decides the result.
					break;
				}
			}
		}
		// Anything but READY, including a timeout in CONNECTING or CONNECTED, tears the GATT down
		// before 2 is returned.
		if (mState != STATE_READY) {
			Log.e(TAG, "Connect failed: " + mSensor.getMacString() + " state=" + mState);
			doDisconnect();
			return 2;
		}
		return 0;
	}

	private void closeGatt() {
		if (mGatt != null) {
			mGatt.disconnect();
			mGatt.close();
			// With mGatt and mRx null, onDataToSensor refuses writes until the next connect.
			mGatt = null;
		}
		mRx = null;
	}

	@Override
	public void doDisconnect() {
		setState(STATE_DISCONNECTED);
		closeGatt();
	}

	@Override
	public void doDispose() {
		// a connected sensor's link ends as Sensor.disconnect() ends it
		if (mSensor.isSensorConnection())
			mSensor.disconnect();
		// The GATT is then closed and the DFU listener unregistered, whether or not an update was
		// started.
		doDisconnect();
		DfuServiceListenerHelper.unregisterProgressListener(mCtx, mDfuListener);
	}

	@Override
	public int onDataToSensor(byte[] data) {
		// the caller reuses its array
		byte[] chunk = data.clone();
		try {
			// On timeout the write goes ahead after a warning, so a lost confirmation delays a
			// write by at most 1 s instead of blocking it.
			if (!mWriteDone.tryAcquire(WRITE_TIMEOUT_MS, TimeUnit.MILLISECONDS))
				Log.w(TAG, "Previous write not confirmed");
		} catch (InterruptedException e) {
			return -1;
		}
		// mGatt and mRx are read once into locals because doDisconnect on another thread may set
		// them to null during the write.
		BluetoothGatt gatt = mGatt;
		BluetoothGattCharacteristic rx = mRx;
		if (mState != STATE_READY || gatt == null || rx == null) {
			// Each path that starts no write gives the permit back, since no onCharacteristicWrite
			// will come for it.
			mWriteDone.release();
			return -1;
		}
		rx.setValue(chunk);
		if (!gatt.writeCharacteristic(rx)) {
			mWriteDone.release();
			return -1;
		}
		// 0 means the write was queued, not delivered; the permit stays taken until
		// onCharacteristicWrite.
		return 0;
	}

	@Override
	public int doDFU(String fwFullPath) {
		try {
			String mac = mSensor.getMacString();
			// From Android O a notification needs a channel, and the DFU library creates it here.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
				DfuServiceInitiator.createDfuNotificationChannel(mCtx);
			// The listener is registered for this MAC before start, so no early event is missed.
			DfuServiceListenerHelper.registerProgressListener(mCtx, mDfuListener, mac);
			new DfuServiceInitiator(mac)
					.setDeviceName(mSensor.getFriendlyName())
					.setKeepBond(false)
					.setZip(fwFullPath)
					.start(mCtx, DfuService.class);
		} catch (Exception e) {
			Log.e(TAG, "DFU start failed: " + e.getMessage());
			// 1 only when starting fails; progress and the outcome arrive later through
			// mDfuListener.
			return 1;
		}
		return 0;
	}

	/**
	 * Used for each end of an update, whether completed, aborted or failed: it unregisters the
	 * listener and reports the final status followed by Idle.
	 */
	private void dfuEnded(DfuStatus status) {
		DfuServiceListenerHelper.unregisterProgressListener(mCtx, mDfuListener);
		mSensor.changeDFUStatus(status);
		// a new DFU or auto-connection may start again
		mSensor.changeDFUStatus(DfuStatus.Idle);
	}

	/**
	 * Maps each library event onto the sensor's DFU status or progress; only the three ending
	 * events go through dfuEnded.
	 */
	private final DfuProgressListenerAdapter mDfuListener = new DfuProgressListenerAdapter() {
		@Override
		public void onDeviceConnecting(String deviceAddress) {
			mSensor.changeDFUStatus(DfuStatus.Connecting);
		}

		@Override
		public void onDeviceConnected(String deviceAddress) {
			mSensor.changeDFUStatus(DfuStatus.Connected);
		}

		@Override
		public void onDfuProcessStarted(String deviceAddress) {
			mSensor.changeDFUStatus(DfuStatus.Started);
		}

		@Override
		public void onProgressChanged(String deviceAddress, int percent, float speed, float avgSpeed, int currentPart, int partsTotal) {
			mSensor.changeDFUProgress(percent);
		}

		@Override
		public void onDeviceDisconnecting(String deviceAddress) {
			mSensor.changeDFUStatus(DfuStatus.Disconnecting);
		}

		@Override
		public void onDeviceDisconnected(String deviceAddress) {
			mSensor.changeDFUStatus(DfuStatus.Disconnected);
		}

		@Override
		public void onDfuCompleted(String deviceAddress) {
			dfuEnded(DfuStatus.Completed);
		}

		@Override
		public void onDfuAborted(String deviceAddress) {
			dfuEnded(DfuStatus.Aborted);
		}

		@Override
		public void onError(String deviceAddress, int error, int errorType, String message) {
			// The message is stored before the Error status is reported.
			mSensor.setLastError("DFU error " + error + ": " + message);
			dfuEnded(DfuStatus.Error);
		}
	};

	private void dataFromSensor(byte[] value) {
		// Null or empty values are dropped, so the sensor's parser never gets a zero-length chunk.
		if (value != null && value.length > 0)
			mSensor.dataFromSensor(value);
	}

	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			// Only a successful connect goes on to discovery, and a failed discoverServices ends
			// the wait at once.
			if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
				setState(STATE_CONNECTED);
				if (!gatt.discoverServices())
					setState(STATE_DISCONNECTED);
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				// Sensor.disconnect is called only for a link that was READY, so a failed connect
				// reports no disconnect.
				boolean wasReady = mState == STATE_READY;
				setState(STATE_DISCONNECTED);
				// link lost from the sensor's side
				if (wasReady)
					mSensor.disconnect();
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			BluetoothGattService service = gatt.getService(UART_SERVICE);
			if (status != BluetoothGatt.GATT_SUCCESS || service == null) {
				Log.e(TAG, "UART service not found");
				setState(STATE_DISCONNECTED);
				return;
			}
			BluetoothGattCharacteristic tx = service.getCharacteristic(UART_TX);
			mRx = service.getCharacteristic(UART_RX);
			// Enabling notification here affects only the phone's side; the device sends once the
			// CCCD write below succeeds.
			if (tx == null || mRx == null || !gatt.setCharacteristicNotification(tx, true)) {
				Log.e(TAG, "UART characteristics not usable");
				setState(STATE_DISCONNECTED);
				return;
			}
			BluetoothGattDescriptor cccd = tx.getDescriptor(CCCD);
			// Without a CCCD the link counts as ready at once.
			if (cccd == null) {
				setState(STATE_READY);
				return;
			}
			cccd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
			// When the write is accepted, READY or DISCONNECTED comes later from
			// onDescriptorWrite.
			if (!gatt.writeDescriptor(cccd))
				setState(STATE_DISCONNECTED);
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			setState(status == BluetoothGatt.GATT_SUCCESS ? STATE_READY : STATE_DISCONNECTED);
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			// Returns the permit taken in onDataToSensor, whatever the write's status.
			mWriteDone.release();
		}

		// Android 13 and later pass the value in the callback.
		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
			dataFromSensor(value);
		}

		// before Android 13
		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			dataFromSensor(characteristic.getValue());
		}
	};
}
