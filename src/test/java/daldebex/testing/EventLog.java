/*
 * Turns each API listener callback into a "name:detail" line appended to events, and lets test
 * threads block until a line with a given prefix exists. add, await and all all synchronize on the
 * log. The notifyAll in add wakes waiting awaits so they re-scan the list.
 */
package daldebex.testing;

import com.brirera.xampionapi.AdvertisingInfo;
import com.brirera.xampionapi.Config;
import com.brirera.xampionapi.DaldebexListener;
import com.brirera.xampionapi.DfuStatus;
import com.brirera.xampionapi.EHBatt;
import com.brirera.xampionapi.IdentifiedMotion;
import com.brirera.xampionapi.Info;
import com.brirera.xampionapi.MotionReport;
import com.brirera.xampionapi.Sensor;
import com.brirera.xampionapi.SensorMessage;
import com.brirera.xampionapi.SensorVal;

import java.util.ArrayList;
import java.util.List;

/** Records the API's events as "name:detail" lines and waits for them. */
public class EventLog implements DaldebexListener {
	/**
	 * Lines stay in arrival order and are never removed, so an await can return an event recorded
	 * before it was called, and a prefix once matched keeps matching.
	 */
	public final List<String> events = new ArrayList<String>();

	public synchronized void add(String e) {
		events.add(e);
		notifyAll();
	}

	/** the first event starting with prefix, waiting up to ms; null when none came */
	public synchronized String await(String prefix, long ms) throws InterruptedException {
		// With ms 2000 the deadline is fixed here. Each wake-up, from add or spuriously, re-scans
		// the list and waits only for the time still left.
		long end = System.currentTimeMillis() + ms;
		while (true) {
			for (String e : events)
				if (e.startsWith(prefix))
					return e;
			long left = end - System.currentTimeMillis();
			// With ms of 0 or less the list is scanned once and null comes back without waiting.
			if (left <= 0)
				return null;
			wait(left);
		}
	}

	public synchronized List<String> all(String prefix) {
		// The result is a new list, so callers can iterate it without holding the lock.
		List<String> out = new ArrayList<String>();
		for (String e : events)
			if (e.startsWith(prefix))
				out.add(e);
		return out;
	}

	public void onSensorAdded(Sensor s) { add("added:" + s.getMacString()); }
	public void onInfo(Sensor s, Info i) { add("info:" + i.getVersion()); }
	public void onConfig(Sensor s, Config c) { add("config:" + c.getMsrMode()); }
	public void onSensorValues(Sensor s, SensorVal v) { add("values:" + v.getAcc().x); }
	public void onError(Sensor s, String cmd, String err, int code) { add("error:" + cmd); }
	public void onParseError(SensorMessage m, Exception e) { add("parseError:" + m.mEvent); }
	public void onMemUsageChange(Sensor s, int used, double speed) { add("mem:" + used); }
	public void onDFUStatusChange(Sensor s, DfuStatus st) { add("dfu:" + st); }
	public void onDFUProgressChange(Sensor s, int p) { add("dfuProgress:" + p); }
	public void onMotionReport(Sensor s, MotionReport r) { add("report:" + r.getCount()); }
	public void onEnergyHarvesting(Sensor s, EHBatt b) { add("battery:" + b.batt); }
	/**
	 * Motion ID 17 named stepR is recorded as "motion:17:stepR".
	 */
	public void onIdentifiedMotion(Sensor s, IdentifiedMotion m) { add("motion:" + m.getMotionID() + ":" + m.getName()); }
	public void onConnected(Sensor s) { add("connected:" + s.getFriendlyName()); }
	public void onDisconnect(Sensor s) { add("disconnected:" + s.getFriendlyName()); }
	public void onRouterConnected(Sensor s) { add("routerConnected:" + s.getFriendlyName()); }
	public void onRouterDisconnect(Sensor s) { add("routerDisconnected:" + s.getFriendlyName()); }
	public void onAdvertisingSeen(Sensor s, AdvertisingInfo a) { add("seen:" + a.getBatt() + ":" + a.getMemUse() + ":" + a.getChargingStatus() + ":" + a.getFwVersion()); }
	public void onAdvertisingLost(Sensor s) { add("lost:" + s.getFriendlyName()); }
	public void onLog(String tag, String msg) { add("log:" + tag + ":" + msg); }
}
