/*
 * Holds one device configuration decoded from a raw byte buffer by deserialize, which reads fixed
 * offsets (name from 4, settings from 36 to 71, one more field at 96), turns coded bytes into
 * enums and clamps transmit-power indexes. Until deserialize runs, the field initialisers supply
 * the values. The getters expose these fields. The conversion methods turn raw sensor counts into
 * scaled readings by dividing by a divisor picked from the current accelerometer, gyro or
 * magnetometer scale, so their results depend on what was last decoded. getConfigText renders
 * every setting as tab-separated text lines.
 */
package com.brirera.xampionapi;

public class Config {
	/**
	 * Index 8, the default and the clamp fallback, gives 4; index 0 gives -40.
	 */
	public static final int[] tx_power_levels = {-40, -20, -16, -12, -8, -4, 0, 3, 4};

	/**
	 * Each enum's declaration order equals the byte code its byteTo... decoder maps to it, so
	 * ordinal() matches the code in the buffer.
	 */
	public enum	ACC_SCALE 	{SCALE_4G, SCALE_8G, SCALE_16G, SCALE_32G, SCALE_30G};
	public enum 	GYRO_SCALE	{SCALE_500DPS, SCALE_1000DPS, SCALE_2000DPS, SCALE_4000DPS, SCALE_250DPS, SCALE_125DPS};
	public enum	MAG_OPMODE 	{LOW_POWER, MEDIUM_PERFOMANCE, HIGH_PERFOMANCE, ULTRA_PERFOMANCE};
	public enum	MSR_MODE 	{MSR_OFF, MSR_RAW, MSR_MOTION, MSR_RAWMOTION};
	public enum	MAG_ODR 		{HZ_0_626, HZ_1_25, HZ_2_5, HZ_5, HZ_10, HZ_20, HZ_40, HZ_80, HZ_155, HZ_300, HZ_560, HZ_1000};
	public enum	MAG_SCALE 	{SCALE_4GAUSS, SCALE_8GAUSS, SCALE_12GAUSS, SCALE_16GAUSS};	
		
	/**
	 * Each enum default equals the fallback its decoder returns for an unlisted code, so an
	 * unknown byte leaves the same setting as a fresh object.
	 */
	private		String			mName 			= "";
	private 	MSR_MODE 		mMsrMode 		= MSR_MODE.MSR_MOTION;
	private 	ACC_SCALE 		mAScale 		= ACC_SCALE.SCALE_32G;
	private 	GYRO_SCALE 		mGScale 		= GYRO_SCALE.SCALE_4000DPS;
	private 	MAG_SCALE 		mMScale 		= MAG_SCALE.SCALE_12GAUSS;
	/**
	 * Both transmit-power fields hold indexes into tx_power_levels, not dBm values.
	 */
	private		int				mTxpwrAdv		= 8;
	private		int				mTxpwrConn		= 8;
	private 	int 				mWomThresh 		= 0;
	private 	int 				mSampleRate 	= 0;
	private 	MAG_ODR 		mMagOutRate 	= MAG_ODR.HZ_80;
	private 	int 				mWomMax 		= 0;
	private 	int 				mBattMsrIntvl 	= 0;
	private	int				mPwrOffADC 		= 0;
	private	boolean 			mEnableGyro 	= false;
	private	boolean 			mEnableMag 	= false;
	private 	int				mRefPage 		= 0;
	private 	int 				mNoMotionTimeout = 0;
	private 	int 				mMotionRepInterval = 0;
	private	int				mNoMotionThresh	= 0;
	private	MAG_OPMODE 	mMagOpMode 	= MAG_OPMODE.HIGH_PERFOMANCE;
	private 	boolean 			mEnableHR		= false;
	private 	int				mConnInterval 	= 0;
	private	int				mOwnerID 		= 0;
	private 	int 				mOpFlags 		= 0;
	private	int				mBleOffInterval= 0;
	private 	byte[] mHRMac = new byte[6];


	public Config(){
		
	}

	public String getName() {
		return mName;
	}
	public int getOwnerID() {
		return mOwnerID;
	}

	public int getTxPowerLevelAdvertisingIndex() {
		return mTxpwrAdv;
	}

	public int getTxPowerLevelAdvertisingDbm() {
		// The index is always in range, because deserialize stores only values passed through
		// checkTxPowerLevel.
		return tx_power_levels[mTxpwrAdv];
	}

	public int getTxPowerLevelConnectionIndex() {
		return mTxpwrConn;
	}

	public int getTxPowerLevelConnectionDbm() {
		return tx_power_levels[mTxpwrConn];
	}
	public int getOpFlags() {
		return mOpFlags;
	}
	public int getConnectionInterval() {
		return mConnInterval;
	}
	public int getBLEOffInterval() {
		return mBleOffInterval;
	}
	public MSR_MODE getMsrMode() {
		return mMsrMode;
	}

	public ACC_SCALE getAccScale() {
		return mAScale;
	}
	public GYRO_SCALE getGyroScale() {
		return mGScale;
	}
	public MAG_SCALE getMagScale() {
		return mMScale;
	}
	
	public MAG_OPMODE getMagOperationMode() {
		return mMagOpMode;
	}
	public int getWOMThreshold() {
		return mWomThresh;
	}
	public int getSampleRate() {
		return mSampleRate;
	}
	public int getWOMmax() {
		return mWomMax;
	}
	public MAG_ODR getMagOutRate() {
		return mMagOutRate;
	}
	public int getBattMsgInterval() {
		return mBattMsrIntvl;
	}
	public int getPowerOffADCThreshold() {
		return mPwrOffADC;
	}
	
	public int getRefPage() {
		return mRefPage;
	}
	public int getNoMotionTimeout() {
		return mNoMotionTimeout;
	}
	public int getMotionRepInterval() {
		return mMotionRepInterval;
	}
	public int getNoMotionThreshold() {
		return mNoMotionThresh;
	}
	public boolean isGyroEnabled() {
		return mEnableGyro;
	}
	public boolean isMagEnabled() {
		return mEnableMag;
	}
	public boolean isHREnabled() {
		return mEnableHR;
	}
	public String getHRMac() {
		// %02X treats a Byte argument as unsigned, so a stored -85 prints as "AB", not as a
		// sign-extended value.
		return String.format("%02X:%02X:%02X:%02X:%02X:%02X",
				mHRMac[0], mHRMac[1], mHRMac[2], mHRMac[3], mHRMac[4], mHRMac[5]);
	}

	public float getRealAcc(int value)
	{
		// Float division by the counts-per-unit divisor; at SCALE_32G a raw 2048 gives 2048 / 1024
		// = 2.0.
		return value/getAccScaleValue();
	}

	public int getRealGyro(int value)
	{
		// The quotient is truncated toward zero; at SCALE_4000DPS a raw 100 gives 100 / 8.192 =
		// 12.2, returned as 12.
		return (int)((double)value/getGyroScaleValue());
	}

	public float getRealMag(int value)
	{
		// At SCALE_12GAUSS a raw 4563 gives about 4563 / 2281.66 = 2.0.
		return value/getMagScaleValue();
	}

	// copies a zero-terminated name of at most 32 bytes starting at srcPos
	private byte[] makeCopyForName(byte [] source, int srcPos)
	{
		int i = srcPos;
		int count = 0;
		// Stops at the first zero byte, so 'A','B',0 yields a two-byte name; a 32-byte name with
		// no terminator is copied whole; a buffer that ends first throws
		// ArrayIndexOutOfBoundsException.
		while (i < srcPos+32 && source[i] != 0 && count != 32)
		{
			i++;
			count++;
		}
		byte[] dst = new byte[count];
		System.arraycopy(source, srcPos, dst, 0, count);
		return dst;
	}

	private float getAccScaleValue()
	{
		switch (mAScale)
		{
		case SCALE_4G:
			return 8192.0f;
		case SCALE_8G:
			return (4096.0f);
		case SCALE_16G:
			return (2048.0f);
		case SCALE_32G:
			return	(1024.0f);
		case SCALE_30G:
			return (1092.266f);
		}
		return 1024;
	}

	private float getGyroScaleValue()
	{
		switch (mGScale)
		{
		case SCALE_500DPS:
			return 65.536f;
		case SCALE_1000DPS:
			return 32.768f;
		case SCALE_2000DPS:
			return 16.384f;
		case SCALE_4000DPS:
			return 8.192f;
		case SCALE_250DPS:
			return 131.072f;
		case SCALE_125DPS:
			return 262.144f;
		}
		return 8.192f;
	}

	private float getMagScaleValue()
	{
		switch (mMScale)
		{
		case SCALE_4GAUSS:
			return 6842.0f;
		case SCALE_8GAUSS:
			return 3421.0f;
		case SCALE_12GAUSS:
			return 2281.66f;
		case SCALE_16GAUSS:
			return 1711.0f;
		}
		return 2281.66f;
	}
	
	
	private static MAG_OPMODE byteToMagOpMode(byte val)
	{
		// Like the other decoders, this returns the field's initial default for any unlisted code
		// instead of failing, so no decoder ever returns null.
		switch (val)
		{
		case 0:
			return MAG_OPMODE.LOW_POWER;
		case 1:
			return MAG_OPMODE.MEDIUM_PERFOMANCE;
		case 2:
			return MAG_OPMODE.HIGH_PERFOMANCE;
		case 3:
			return MAG_OPMODE.ULTRA_PERFOMANCE;
		}
		return MAG_OPMODE.HIGH_PERFOMANCE;
	}
	private static MSR_MODE byteToMsrMode(byte val)
	{
		switch (val)
		{
		case 0:
			return MSR_MODE.MSR_OFF;
		case 1:
			return MSR_MODE.MSR_RAW;
		case 2:
			return MSR_MODE.MSR_MOTION;
		case 3:
			return MSR_MODE.MSR_RAWMOTION;
		}
		return MSR_MODE.MSR_MOTION;
	}
	private static	MAG_ODR	byteToMagODR(byte val)
	{
		// Codes 0 to 11 follow declaration order, e.g. 7 gives HZ_80, which is also the fallback.
		switch (val)
		{
		case 0:
			return MAG_ODR.HZ_0_626;
		case 1:
			return MAG_ODR.HZ_1_25;
		case 2:
			return MAG_ODR.HZ_2_5;
		case 3:
			return MAG_ODR.HZ_5;
		case 4:
			return MAG_ODR.HZ_10; 
		case 5:
			return MAG_ODR.HZ_20; 
		case 6:
			return MAG_ODR.HZ_40; 
		case 7:
			return MAG_ODR.HZ_80; 
		case 8:
			return MAG_ODR.HZ_155; 
		case 9:
			return MAG_ODR.HZ_300; 
		case 10:
			return MAG_ODR.HZ_560; 
		case 11:
			return MAG_ODR.HZ_1000;
		}
		return MAG_ODR.HZ_80;
	}
	private static  MAG_SCALE byteToMagScale(byte val)
	{
		switch (val)
		{
		case 0:
			return MAG_SCALE.SCALE_4GAUSS;
		case 1:
			return MAG_SCALE.SCALE_8GAUSS;
		case 2:
			return MAG_SCALE.SCALE_12GAUSS;
		case 3:
			return MAG_SCALE.SCALE_16GAUSS;
		}
		return MAG_SCALE.SCALE_12GAUSS;
	}
	public static ACC_SCALE byteToAccScale(byte val)
	{
		// Code 4 is SCALE_30G, added after SCALE_32G, so the order is not by size; code 5 falls
		// back to SCALE_32G.
		switch(val)
		{ 
			case 0:
				return ACC_SCALE.SCALE_4G;
			case 1:
				return ACC_SCALE.SCALE_8G;
			case 2:
				return ACC_SCALE.SCALE_16G;
			case 3:
				return ACC_SCALE.SCALE_32G;
			case 4:
				return ACC_SCALE.SCALE_30G;
		}
		return ACC_SCALE.SCALE_32G;
	}
	public static GYRO_SCALE byteToGyroScale(byte val)
	{
		// Codes 4 and 5 are the smaller ranges 250 and 125, so the codes do not rise with range.
		switch(val)
		{ 
			case 0:
				return GYRO_SCALE.SCALE_500DPS;
			case 1:
				return GYRO_SCALE.SCALE_1000DPS;
			case 2:
				return GYRO_SCALE.SCALE_2000DPS;
			case 3:
				return GYRO_SCALE.SCALE_4000DPS;
				
			case 4:
				return GYRO_SCALE.SCALE_250DPS;
				
			case 5:
				return GYRO_SCALE.SCALE_125DPS;
		}
		return GYRO_SCALE.SCALE_4000DPS;
	}
	
	protected void deserialize(byte[] buff, Info info) throws Exception {

			// Name bytes 4 to 35 are decoded with the platform default charset.
			mName = new String(makeCopyForName(buff, 4)); //source, start_index

			mMsrMode = byteToMsrMode(buff[36]);
			mAScale = byteToAccScale(buff[37]);
			mGScale = byteToGyroScale(buff[38]);

			// Single-byte fields are read as signed Java bytes, so raw values 128 to 255 arrive
			// negative, e.g. 0xC8 becomes -56.
			mWomThresh = buff[39];
			mSampleRate = buff[40];
			mMagOutRate = byteToMagODR(buff[41]);
			mWomMax = buff[42];
			// The two-byte fields span offsets 43-44, 45-46, 50-51 and 52-53.
			mBattMsrIntvl = BitConverter.toUInt16(buff, 43);
			mPwrOffADC = BitConverter.toUInt16(buff, 45);
			mEnableGyro = buff[47] != 0;
			mEnableMag = buff[48] != 0;
			mRefPage = buff[49];
			
			mNoMotionTimeout = BitConverter.toUInt16(buff, 50);
			mMotionRepInterval = BitConverter.toUInt16(buff, 52);
			mNoMotionThresh = buff[54];

			mMScale = byteToMagScale(buff[55]);
			mMagOpMode = byteToMagOpMode(buff[56]);

			mEnableHR = (buff[57] != 0);
            // Bytes 58 to 63 are copied into the existing array that getHRMac formats.
            System.arraycopy(buff, 58, mHRMac, 0, 6);
			
			mConnInterval = buff[64];
			
			// Four bytes from offset 65 to 68.
			mOwnerID = BitConverter.toInt32(buff, 65);
			
			mOpFlags = buff[69];
			
			// Offsets 70 and 71 are clamped, so a stray byte such as -1 becomes index 8.
			mTxpwrAdv = checkTxPowerLevel(buff[70]);
			mTxpwrConn = checkTxPowerLevel(buff[71]);
			
			
			// Offsets 72 to 95 are not read; the buffer must reach offset 97, or the index
			// exception propagates to the caller.
			mBleOffInterval = BitConverter.toUInt16(buff, 96);
	}

	private int checkTxPowerLevel(int level)
	{
		// Anything outside 0 to 8 maps to index 8 (4 dBm), e.g. 9 → 8 and -3 → 8.
		if (level <0 || level >= tx_power_levels.length)
		{
			return 8;
		}
		return level;
	}

	
	//conversion stuff

	public float convertToRealAcc(int val)
	{
		// Same computation and result as getRealAcc.
		return val/getAccScaleValue();
	}
	
	public int convertToRealGyro(int val)
	{
		return (int)((double)val/getGyroScaleValue());
	}
	
	public float convertToRealMag(int val)
	{
		return val/getMagScaleValue();
	}

	public String getConfigText()
	{
        // Writes a trace line to standard output on every call before building the text.
        System.out.println("getConfigText cfg");
        String out = "";
		out +=  String.format("Name \t\t%s\n", getName());
		out +=  String.format("TxPower Adv (dBm)\t%d\n", getTxPowerLevelAdvertisingDbm());
		out +=  String.format("TxPower Conn (dBm)\t%d\n", getTxPowerLevelConnectionDbm());
		// The enum fields are never null, because they start with defaults and the decoders never
		// return null, so these toString calls cannot throw.
		out +=  String.format("Msr mode\t%s\n", getMsrMode().toString());
		out +=  String.format("Acc scale \t%s\n", getAccScale().toString());
		out +=  String.format("Gyro scale\t%s\n", getGyroScale().toString());
		out +=  String.format("Sample rate\t%d\n", getSampleRate());
		out +=  String.format("WOM threshold\t%d\n", getWOMThreshold());
		out +=  String.format("WOM max\t\t%d\n", getWOMmax());
		out +=  String.format("No motion threshold\t%d\n", getNoMotionThreshold());
		out +=  String.format("No motion timeout\t%d\n", getNoMotionTimeout());
		out +=  String.format("Motion report interval\t%d\n", getMotionRepInterval());
		out +=  String.format("Mag scale\t%s\n", getMagScale().toString());
		out +=  String.format("Mag op mode\t%s\n", getMagOperationMode().toString());
		out +=  String.format("Mag ODR\t\t%s\n", getMagOutRate().toString());
		out +=  String.format("OwnerID\t\t%d\n", getOwnerID());
		// OpFlags came from a signed byte, so a raw 0xFF prints as FFFFFFFF.
		out +=  String.format("OpFlags\t\t%X\n", getOpFlags());
		out +=  String.format("BLE off interval\t\t%s\n", getBLEOffInterval());
		out +=  String.format("isGyroEnable\t%s\n", isGyroEnabled());
		out +=  String.format("isMagEnable\t%s\n", isMagEnabled());
		out +=  String.format("isHREnable\t%s\n", isHREnabled());
		out +=  String.format("HR MAC\t\t%s\n", getHRMac());
        
        return out;
	}
}
