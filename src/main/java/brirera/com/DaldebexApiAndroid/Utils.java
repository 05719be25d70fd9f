/*
 * Static helpers for the Android layer. They check for an enabled Bluetooth adapter, a granted
 * location permission and location switched on, and write a byte array to a file. doBleGpsFix uses
 * two of these checks to open the system screens for whichever of Bluetooth and location is off.
 */
package brirera.com.DaldebexApiAndroid;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileOutputStream;

public class Utils {

	/** Request code of the location settings screen opened by doBleGpsFix. */
	public static final int GPS_REQUEST_CODE = 0x0badcafe;

	public static boolean isBleEnabled() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// A device without Bluetooth has no default adapter, and that counts as off.
		return adapter != null && adapter.isEnabled();
	}

	public static boolean isLocationPermissionsGranted(Context ctx) {
		// Either fine or coarse location permission is enough.
		return ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
				|| ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
	}

	public static boolean isLocationEnabled(Context ctx) {
		LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
		if (lm == null)
			return false;
		// From Android 9 the manager answers for the location switch itself; before that, either
		// the GPS or the network provider being on counts as enabled.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
			return lm.isLocationEnabled();
		return lm.isProviderEnabled(LocationManager.GPS_PROVIDER) || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	}

	/**
	 * Writes data to folder/name, creating the folder when missing.
	 * @return the absolute path of the written file
	 */
	public static String SaveToFile(String name, byte[] data, String folder) throws Exception {
		File dir = new File(folder);
		// mkdirs also creates missing parents; an existing folder is reused, and an existing file
		// of the same name is overwritten.
		if (!dir.isDirectory() && !dir.mkdirs())
			throw new Exception("Cannot create folder " + folder);
		File file = new File(dir, name);
		FileOutputStream out = new FileOutputStream(file);
		try {
			out.write(data);
		} finally {
			out.close();
		}
		return file.getAbsolutePath();
	}

	/**
	 * Asks the user to switch on Bluetooth and location, whichever is off.
	 */
	public static void doBleGpsFix(Activity act) {
		if (!isBleEnabled())
			act.startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
		if (!isLocationEnabled(act))
			act.startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), GPS_REQUEST_CODE);
	}
}
