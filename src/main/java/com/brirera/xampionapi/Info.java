/*
 * Decodes a device status packet into version, battery, memory, sensor, reference and hardware
 * fields, and exposes them through getters and a text dump. deserialize reads fixed offsets,
 * derives the sensor ID from a CRC16 of the MAC address and records the clock offset against the
 * host. The protected setters let other package code overwrite memory usage, sensor ID and
 * firmware version afterwards. Until deserialize runs, fields keep their initial defaults, such as
 * -273.0 for temperature and 4 MiB for capacity.
 */
package com.brirera.xampionapi;

/**
 * daldebex info object
 * <p>
 * Information about a connected device.
 * Not all parts need to be supported by the device.
 * </p>
 */
public class Info {
	private int mVerMajor;
    private int mVerMinor;
    private int mBattLevel;
    private float mBattVoltF = 0.0f;
    private float mTemperatureF = -273.0f; // invalid
    private int mSec;
    private int mSpiMemCap = 4*1024*1024; // default capacity
    private int mSpiMemUsed;
    private boolean mIsOnline;
    private boolean mCharging;
    private boolean mChargeComplete;
    private int mActualHw = 0;
    private int mHwVersion = 1;
    private int mVerBootloader = 0;
    private int mMTU = 0;
    private int mSensorID = 0;
    private int mADC = 0;
    private String mRefName = "";
    private int mRefCount = 0;
    private int mRefCrc = 0;
    private int mFlags = 0;
    private int timeDiff = 0 ;
    private byte[] mMacAddress = new byte[6];
    
    /**
     * Packet offsets: major 0, minor 1, online 2, battery 3, charge flags 4, MAC 5-10, device
     * seconds 11-14, capacity 15-18, used 19-22, temperature 23-26, voltage 27-30, ADC 31-32,
     * reference name 33-64, reference count 65-66, reference CRC 67-68, flags 69-72, hardware 73,
     * MTU 74 and bootloader 75. At least 76 bytes are read.
     */
    protected void deserialize(byte[] serialized) throws Exception{
    	this.mVerMajor = serialized[0];
        this.mVerMinor = serialized[1];
        this.mIsOnline = serialized[2] != 0;
        this.mBattLevel = serialized[3];
        this.mCharging = serialized[4]!=0;
        // Charging is true for any nonzero flag byte, while charge complete tests only bit 0x4.
        this.mChargeComplete = (serialized[4] & 0x4)!=0;
        System.arraycopy(serialized, 5, mMacAddress, 0, 6);
        this.mSec = BitConverter.toInt32(serialized, 11);
        //calculate current timestamp
        long currentTime = System.currentTimeMillis()/1000;
        // Host seconds minus device seconds, so a positive value means the device clock is behind
        // the host.
        this.timeDiff = (int) currentTime - this.mSec;
        int pos = 15;
        this.mSpiMemCap = BitConverter.toInt32(serialized, pos); 
        pos += 4;
        this.mSpiMemUsed = BitConverter.toInt32(serialized, pos); 
        pos += 4;
        int temp = BitConverter.toInt32(serialized, pos); 
        // Temperature and voltage arrive as raw IEEE 754 bit patterns and are rebuilt with
        // Float.intBitsToFloat.
        this.mTemperatureF = Float.intBitsToFloat(temp);
        pos += 4;
        temp = BitConverter.toInt32(serialized, pos);
        this.mBattVoltF = Float.intBitsToFloat(temp);
        pos += 4;
        this.mADC = BitConverter.toUInt16(serialized, pos);
        pos += 2;
        this.mRefName = new String(Util.makeCopyForName(serialized, pos)); 
        pos += 32;
        this.mRefCount = BitConverter.toUInt16(serialized, pos); 
        pos += 2;
        this.mRefCrc = BitConverter.toUInt16(serialized, pos); 
        pos += 2;
        this.mFlags = BitConverter.toInt32(serialized, pos); 
        pos += 4;
        this.mActualHw = serialized[pos];
        // Any raw hardware value below 2, including 0 and negative bytes, reports as version 1;
        // mActualHw keeps the raw value.
        if (this.mActualHw < 2)
        	this.mHwVersion = 1;
        else
        	this.mHwVersion = this.mActualHw;
        pos++;
        // MTU and bootloader version are masked to 0-255, unlike the signed version and battery
        // bytes above.
        this.mMTU = serialized[pos] & 0xFF;
        pos++;
        this.mVerBootloader = serialized[pos] & 0xFF;
        // This replaces any sensor ID set earlier through setSensorID.
        this.mSensorID = Util.calcCRC16(this.mMacAddress);
        this.mSensorID += Constant.SENSOR_ID_ADDITION;
    }
    
    public int getTimeDiff(){
    	return this.timeDiff;
    }
    
    public int getMTU(){
    	return this.mMTU;
    }
    
    public int getVersionBootloader() {
        return this.mVerBootloader;
    }
    
    public int getVersionMajor() {
        return this.mVerMajor;
    }
    
    public int getVersionMinor() {
        return this.mVerMinor;
    }
    
    public String getVersion() {
        return this.mVerMajor+"."+this.mVerMinor;
    }
    
    public int getBattLevel() {
        return this.mBattLevel;
    }
    
    public int getSec() {
        return this.mSec;
    }
    
    public int getSensorID() {
        return this.mSensorID;
    }
    
    /**
     * Formats the device seconds captured at deserialize time, not a live clock.
     */
    public String getTime(String format) throws Exception {
        return DaldebexApiUtils.timeFromSeconds(format, this.mSec);
    }
    
    public int getMemUsage() {
        return this.mSpiMemUsed;
    }
    
    protected void setSpiMem(int memUsage) {
        this.mSpiMemUsed = memUsage;
    }
    
    protected void setSensorID(int sensorID) {
        this.mSensorID = sensorID;
    }
    
    /**
     * Splits the code by tens: 23 gives major 2 and minor 3, and 105 gives 10 and 5.
     */
    protected void setFWInfo(int fw) {
        this.mVerMajor = fw/10;
        this.mVerMinor = fw-10*this.mVerMajor;
    }
    
    public int getMemCapacity() {
        return this.mSpiMemCap;
    }
    
    public int getMemUse() {
        // A whole-number percentage of capacity, truncated. More than 100 bytes used never shows
        // as 0: 500 of 4194304 bytes computes to 0 and is raised to 1.
        int memUse = getMemUsage()*100/getMemCapacity();
        if (memUse == 0 && getMemUsage() > 100)
            memUse = 1;
        return memUse;
    }
    
    public boolean isOnline() {
        return this.mIsOnline;
    }

    public boolean isCharging() {
        return this.mCharging;
    }

    public boolean isChargeComplete() {
        return this.mChargeComplete;
    }

    /**
     * The MAC address is used for the sensor ID.
     * @param macAddress target array, at least 6 bytes
     * @return true if copy was successful.
     */
    public boolean getMAC(byte[] macAddress) {
        // Copies only when the target holds at least 6 bytes. The bytes keep their stored order,
        // unlike the reversed string from getMAC().
        if (macAddress != null && this.mMacAddress != null) {
            if ((this.mMacAddress.length == 6) && (macAddress.length >= 6)) {
                System.arraycopy(this.mMacAddress, 0, macAddress, 0, this.mMacAddress.length);
                return true;
            }
        }
        return false;
    }


    /**
     * Returns the MAC address as a formatted string. Bytes are shown in opposite order,
     * e.g. mMacAddress[0] appears as the last byte.
     * @return the formatted MAC address, or null if none is available
     */
    public String getMAC() {
        String mac = null;
        if (this.mMacAddress != null) {
            if (this.mMacAddress.length == 6) {
                mac = String.format("%02X:%02X:%02X:%02X:%02X:%02X",
                                        this.mMacAddress[5], this.mMacAddress[4],
                                        this.mMacAddress[3], this.mMacAddress[2],
                                        this.mMacAddress[1], this.mMacAddress[0]);
            }
        }
        return mac;
    }
    
    /**
     * @return the battery voltage
     */
    public float getBattVoltage() {
        return mBattVoltF;
    }
    
    /**
     * 
     * @return -273.0 if not set
     */
    public float getTemperature() {
        return mTemperatureF;
    }
    
    /**
     * 
     * @return hardware version, at least 1
     */
    public int getHwVersion() {
        return mHwVersion;
    }
    
    public int getAdc() {
        return this.mADC;
    }
    
    public String getReferenceName() {
        return mRefName;
    }
    
    public int getReferenceCount() {
        return mRefCount;
    }
    
    public int getRefCrc() {
        return mRefCrc;
    }
    
    /**
     * @return the flags bit-field
     */
    public int getFlags() {
        return this.mFlags;
    }
    
    /**
     * If getTime throws, the stack trace is printed and both the time and TimeDiff lines are left
     * out, while the rest of the report is still built.
     */
    public String getInfoText() {
        String infoText = "";
        infoText += String.format("Version \t%s\n", getVersion());
        infoText += String.format("Version bldr\t%s\n", getVersionBootloader());
        
        infoText += String.format("HWVersion \t%d\n", getHwVersion());
        infoText += String.format("MAC\t\t%s\n", getMAC());
        infoText += String.format("SensorID\t%d\n", getSensorID());
        try {
        	infoText += String.format("CurrentTime\t%s\n", getTime("dd.MM.yyyy HH:mm:ss"));
        	infoText += String.format("TimeDiff\t%s\n", getTimeDiff());
        } catch (Exception e) {
            e.printStackTrace();
        }
        infoText += String.format("Bytes in memory\t%s\n", getMemUsage());
        infoText += String.format("Temperature\t%f\n", getTemperature());
        
        infoText += String.format("Battery\t\t%d\n", getBattLevel());
        infoText += String.format("Battery voltage\t%f\n", getBattVoltage());
        infoText += String.format("Battery ADC\t%d\n", getAdc());
        infoText += String.format("Reference name\t%s\n", getReferenceName());
        infoText += String.format("Reference count\t%d\n", getReferenceCount());
        infoText += String.format("Reference CRC\t%X\n", getRefCrc());
        infoText += String.format("Flags\t\t%X\n", getFlags());
        infoText += String.format("MTU\t\t%d\n", getMTU());
        infoText += String.format("Charging\t%s\n", isCharging());
        infoText += String.format("Charge complete\t%s\n", isChargeComplete());
        
        return infoText;
    }
}
