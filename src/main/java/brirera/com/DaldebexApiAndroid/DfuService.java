package brirera.com.DaldebexApiAndroid;

import android.app.Activity;
import android.content.Intent;

import no.nordicsemi.android.dfu.DfuBaseService;

/**
 * The Nordic DFU library runs each firmware update in a service of the app; BLETransport.doDFU starts this one.
 */
public class DfuService extends DfuBaseService {

	@Override
	@SuppressWarnings("unchecked")
	protected Class<? extends Activity> getNotificationTarget() {
		// the notification opens the app's launcher activity
		Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
		try {
			return (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
		} catch (Exception e) {
			return null;
		}
	}
}
