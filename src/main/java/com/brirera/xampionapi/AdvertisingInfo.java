/*
 * Decodes one advertising packet from a sensor into its fields and tracks how long ago that sensor
 * was last heard. deserialize reads fixed byte offsets, rebuilds the MAC from two XORed byte
 * ranges, derives the sensor ID and stamps the receive time, and the getters then read those
 * fields. getSeeingStatusChange compares the age of that stamp with a timeout to report moves
 * between an unseen state (1) and a seen state (2). clear puts the entry back into the unseen
 * state without touching MAC, owner or battery data.
 */
package com.brirera.xampionapi;

public class AdvertisingInfo {
	public static final int MINVER_FOR_EXTRA_DATA = 0x25;
	public static final int FWMAJOR_MULTIPLIER = 10;
	private int mFlags;
	private byte[] mMACBytes = new byte[6];
	private int mBatt;
	private int mMemUse;
	private int mFwVersion;
	private int mErrorFlags;
	
	private int mRssi;
	long mlastSeenStamp;
	private int mLastSeenTime;
	private int seeingStatus;
	private int mOwnerID;
	private int mSensorID; 
	/**
	 * Default timeout in milliseconds before a sensor counts as unseen; setLastSeenTime replaces
	 * it for one instance.
	 */
	private static final int ADV_NOT_SEEN_TIME = 10000;

	public AdvertisingInfo() {
		mMemUse = 0;
		mBatt = 0;
		mRssi = 0;
		mErrorFlags = 0;
		mFwVersion = 0;
		mOwnerID = 0;
		mLastSeenTime = ADV_NOT_SEEN_TIME;
		seeingStatus = 1;
		mlastSeenStamp = 0;
	}

	public void clear()
	{
		seeingStatus = 1;
		mlastSeenStamp = 0;
		mRssi = 0;
		mErrorFlags = 0;
	}

	public byte[] getMAC()
	{
		return mMACBytes;
	}
	
	public String getMACString()
	{
		return DaldebexApiUtils.getMACString(mMACBytes);
	}

	public int getOwnerID()
	{
		return mOwnerID;
	}

	/**
	 * Returns 0 when the state is unchanged, else the new state: with the default 10000 ms
	 * timeout, a packet 3 s ago after an unseen state gives 2, and the next call gives 0.
	 */
	public int getSeeingStatusChange()
	{
		long timeFromLast = System.currentTimeMillis() - mlastSeenStamp;
		if (timeFromLast > mLastSeenTime) 
		{
			if (seeingStatus == 1)
				return 0;
			else
			{  
				seeingStatus = 1;
				return seeingStatus;  
			}
		}
		else
		{
			if (seeingStatus == 2)
				return 0;
			else {
				seeingStatus = 2;
				return seeingStatus;
			}
		}
	}

	/**
	 * Needs at least 21 bytes. The owner ID is little-endian over bytes 12 to 14, so bytes 01 02
	 * 03 give 0x030201.
	 */
	protected void deserialize(byte[] data) throws Exception {
		mFlags = data[3];
		mFlags &= 0xFF;
		mBatt = data[4];
		mBatt &= 0x7F;
		mMemUse = data[5];
		mMemUse &= 0x7F;
		mOwnerID = data[14];
		mOwnerID &= 0xFF;
		mOwnerID <<= 8;

		mOwnerID |= (data[13] & 0xFF);
		mOwnerID <<= 8;
		mOwnerID |= (data[12] & 0xFF);

		// Bit 0 of the flags says whether firmware version and error flags are present; otherwise
		// their earlier values stay.
		if ((mFlags & 0x01) != 0) {
			mFwVersion = data[15];
			mErrorFlags = data[16];
		}

		mMACBytes[0] = (byte) ((data[6] & 0xFF) ^ (data[15] & 0xFF));
		mMACBytes[1] = (byte) ((data[7] & 0xFF) ^ (data[16] & 0xFF));
		mMACBytes[2] = (byte) ((data[8] & 0xFF) ^ (data[17] & 0xFF));
		mMACBytes[3] = (byte) ((data[9] & 0xFF) ^ (data[18] & 0xFF));
		mMACBytes[4] = (byte) ((data[10] & 0xFF) ^ (data[19] & 0xFF));
		mMACBytes[5] = (byte) ((data[11] & 0xFF) ^ (data[20] & 0xFF));

		// Taken before the byteReverse call, so it sees the MAC bytes in the order they were just
		// built.
		mSensorID = Util.getSensorId(mMACBytes);
		
		Util.byteReverse(mMACBytes);

		mlastSeenStamp = System.currentTimeMillis();
	}

	public int getFlags() {
		return mFlags;
	}

	public int getBatt() {
		int result = mBatt;
		// After masking the field holds 0 to 127, so higher values are clamped, e.g. 121 reads as
		// 100.
		if (result > 100) {
			result = 100;
		}
		return result;
	}

	public int getMemUse() {
		return mMemUse;
	}

	public int getFwVersion() {
		return mFwVersion;
	}
	
	public int getErrorFlags() {
		return mErrorFlags;
	}
	

	/**
	 * Uses the last decimal digit of the raw battery value: 81 gives Yes, 82 gives Complete, 80
	 * gives No.
	 */
	public ChargingStatus getChargingStatus() {
		String bat = Integer.toString(mBatt);
		if (bat.endsWith("1")) {
			return ChargingStatus.Yes;
		} else if (bat.endsWith("2")) {
			return ChargingStatus.Complete;
		}
		return ChargingStatus.No;
	}

	public int getRssi() {
		return mRssi;
	}

	protected void setRssi(int rssiIn) {
		mRssi = rssiIn;
	}

	public int getSensorID()
	{
		return mSensorID;
	}
	
	public int getLastSeen() {
		// never seen (stamp 0): the largest age, not an overflowed one
		return (int) Math.min(Integer.MAX_VALUE, System.currentTimeMillis() - mlastSeenStamp);
	}

	public void setLastSeenTime(int time)
	{
		mLastSeenTime = time;
	}
}
