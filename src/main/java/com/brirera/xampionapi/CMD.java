/*
 * Builds the text commands sent to a device, each a plain string of keyword and arguments. Most
 * methods return fixed text; the rest append numbers, pick an on or off form, or map enum settings
 * to numeric codes through accScaleToint and gyroScaleToint.
 */
package com.brirera.xampionapi;

import com.brirera.xampionapi.Config.ACC_SCALE;
import com.brirera.xampionapi.Config.GYRO_SCALE;
import com.brirera.xampionapi.Config.MSR_MODE;

public class CMD {
	public static final String getMotionNames() {
		return "mot names";
	}

	public static final String getInfo() {
		return "info";
	}

	public static final String getConfig() {
		return "cfg";
	}

	public static final String clearMemory() {
		return "mem clr";
	}

	public static final String setDefaults() {
		return "cfg default";
	}

	public static final String saveConfig() {
		return "cfg save";
	}

	public static final String getSupportedMotionScales() {
		return "mot scales";
	}

	public static final String reset() {
		return "reset";
	}

	/**
	 * Divides the millisecond stamp down to whole seconds, truncating: 1234567 gives "clk 1234".
	 */
	public static final String setClock(long stamp) {
		return "clk " + Long.toString(stamp / 1000);
	}

	public static final String enableGyro(boolean enable) {
		if (enable) {
			return "use gyro 1";
		}
		return "use gyro 0";
	}

	public static final String enableHR(boolean enable) {
		if (enable) {
			return "use hr 1";
		}
		return "use hr 0";
	}
	
	public static final String enableHRScan(boolean enable) {
		if (enable) {
			return "use hrscan 1";
		}
		return "use hrscan 0";
	}
	
	public static final String enableMag(boolean enable) {
		if (enable) {
			return "use mag 1";
		}
		return "use mag 0";
	}

	public static final String onlineOn() {
		return "online on";
	}

	public static final String onlineOff() {
		return "online off";
	}

	public static final String onlineMem() {
		return "online mem";
	}

	/**
	 * Unlike setClock, startTime is sent unscaled: 'w', 1000, 30 gives "online test w 1000 30".
	 */
	public static final String generateSteps(char exerciseCode, long startTime, int durationMin) {
		String args = " " + Long.toString(startTime) + " " + Integer.toString(durationMin);
		return "online test " + exerciseCode + args;
	}

	/**
	 * SCALE_30G maps to 4, not 3; any other constant falls to the default 3, and a null scale
	 * throws NullPointerException at the switch.
	 */
	public static int accScaleToint(ACC_SCALE scale) {
		switch (scale) {
		case SCALE_4G:
			return 0;
		case SCALE_8G:
			return 1;
		case SCALE_16G:
			return 2;
		case SCALE_30G:
			return 4;
		default:
			return 3;
		}
	}

	/**
	 * Codes 4 and 5 go to the two lowest ranges, and any other constant gets 3.
	 */
	public static int gyroScaleToint(GYRO_SCALE scale) {
		switch (scale) {
		case SCALE_500DPS:
			return 0;
		case SCALE_1000DPS:
			return 1;
		case SCALE_2000DPS:
			return 2;
		case SCALE_250DPS:
			return 4;
		case SCALE_125DPS:
			return 5;
		default:
			return 3;
		}
	}

	/**
	 * The text holds two spaces after the keyword, e.g. SCALE_2000DPS gives "gscale  2".
	 */
	public static final String setGyroScale(GYRO_SCALE scale) {
		return "gscale  " + Integer.toString(gyroScaleToint(scale));
	}

	public static final String setAccScale(ACC_SCALE scale) {
		return "ascale  " + Integer.toString(accScaleToint(scale));
	}

	/**
	 * Passes the dBm value through unchecked, so -4 gives "cfg txpwr_conn -4".
	 */
	public static final String setTxPowerConnect(int txPowerDbm) {
		return "cfg txpwr_conn " + Integer.toString(txPowerDbm);
	}

	public static final String setTxPowerAdvertising(int txPowerDbm) {
		return "cfg txpwr_adv " + Integer.toString(txPowerDbm);
	}

	/**
	 * A null or unmatched mode falls back to "msr motion", the same text as MSR_MOTION.
	 */
	public static final String setMsrMode(MSR_MODE mode) {
		if (mode == MSR_MODE.MSR_OFF) {
			return "msr off";
		} else if (mode == MSR_MODE.MSR_MOTION) {
			return "msr motion";
		} else if (mode == MSR_MODE.MSR_RAW) {
			return "msr raw";
		} else if (mode == MSR_MODE.MSR_RAWMOTION) {
			return "msr rawmotion";
		}
		return "msr motion";
	}

	/**
	 * Sends the time in seconds as given, e.g. 30 gives "cfg bleontime 30".
	 */
	public static final String setBleOnTime(int timeSec) {
		return "cfg bleontime " + Integer.toString(timeSec);
	}
}
