/*
 * Decodes one measurement frame into a timestamp and accelerometer, gyroscope and magnetometer
 * triples. deserialize clears old values, builds the timestamp, then converts raw 16-bit readings
 * through the Config scaling methods. The event decides which sensors follow the accelerometer.
 * The getters return the live AxisData objects, which later calls overwrite in place.
 */
package com.brirera.xampionapi;

/**
 * DaldeBex measurement object
 */
public class SensorVal {

	private AxisData mAcc = new AxisData();
	private AxisData mGyro = new AxisData();
	private AxisData mMag = new AxisData();
	private long mMs;

	public long getTimeStamp(){
		return mMs;
	}

	public AxisData getAcc(){
		return mAcc;
	}

	public AxisData getGyro(){
		return mGyro;
	}

	public AxisData getMag(){
		return mMag;
	}

	protected void deserialize(byte[] data, EVENT e, Config c) throws Exception {
	
		byte[] t = new byte[8];
		
		// Clearing first leaves gyro and magnetometer at zero for events that don't carry them.
		clear();

		//get Timestamp: lower 5 bytes from data, byte 5 fixed to 0x01
		t[7] = 0x00;
		t[6] = 0x00;
		t[5] = 0x01;
		t[4] = data[4];
		t[3] = data[3];
		t[2] = data[2];
		t[1] = data[1];
		t[0] = data[0];
		mMs = BitConverter.toInt64(t, 0);
		
		//get acc.
		mAcc.x = c.convertToRealAcc(BitConverter.toInt16(data, 5));
		// Acceleration sits at offsets 5, 7 and 9, right after the five timestamp bytes.
		mAcc.y = c.convertToRealAcc(BitConverter.toInt16(data, 7));
		mAcc.z = c.convertToRealAcc(BitConverter.toInt16(data, 9));
		
		switch(e)
		{
			case MSR_ACC_GYRO:

				mGyro.x = c.convertToRealGyro(BitConverter.toInt16(data, 11));
				mGyro.y = c.convertToRealGyro(BitConverter.toInt16(data, 13));
				mGyro.z = c.convertToRealGyro(BitConverter.toInt16(data, 15));
				break;

			case MSR_ACC_MAG:

				mMag.x = c.convertToRealMag(BitConverter.toInt16(data, 11));
				mMag.y = c.convertToRealMag(BitConverter.toInt16(data, 13));
				mMag.z = c.convertToRealMag(BitConverter.toInt16(data, 15));
				break;

			// With both sensors the magnetometer moves to offsets 17 to 21, so data needs 23 bytes
			// here and 17 bytes for the single-sensor cases.
			case MSR_ACC_GYRO_MAG:
				mGyro.x = c.convertToRealGyro(BitConverter.toInt16(data, 11));
				mGyro.y = c.convertToRealGyro(BitConverter.toInt16(data, 13));
				mGyro.z = c.convertToRealGyro(BitConverter.toInt16(data, 15));
				mMag.x = c.convertToRealMag(BitConverter.toInt16(data, 17));
				mMag.y = c.convertToRealMag(BitConverter.toInt16(data, 19));
				mMag.z = c.convertToRealMag(BitConverter.toInt16(data, 21));
				break;

			default:
				break;
		}	
	}
	
	public void clear(){
		mMs = 0;
		mAcc.clear();
		mGyro.clear();
		mMag.clear();
	}
	
	public String getSensorValText(){
		String s = "";
		
		s += String.format("Timestamp\t%d (ms)\n", getTimeStamp());
		s += String.format("Acc (X,Y,Z)\t(%f,%f,%f)\n", mAcc.x, mAcc.y, mAcc.z);
		// Gyro values are cast and printed as truncated integers.
		s += String.format("Gyro (X,Y,Z)\t(%d,%d,%d)\n", (int)mGyro.x, (int)mGyro.y, (int)mGyro.z);
		s += String.format("Mag (X,Y,Z)\t(%f,%f,%f)\n", mMag.x, mMag.y, mMag.z);
		return s;
	}
}
