/*
 * Decodes a fixed-layout summary packet for a start-stop interval into totals and readings, and
 * derives per-sample averages from the count. deserialize needs a Config so that raw acceleration,
 * gyro and magnetometer totals are converted to real units before they are stored. The getters and
 * the text dump only read the stored values.
 */
package com.brirera.xampionapi;

/**
 * motion summary report
 * <p>
 *  <em>MotionReport</em> class holds a motion summary report.
 *  Motion summary report contains the totals of selected
 *  sensor values for a certain time period.
 * </p>
 */
public class MotionReport {
    private long mStartMs;
    private long mStopMs;
    private int mCount;
    private double mTotalAcc;
    private int mTotalGyro;
    private double mTotalMag;
    private float mTemperature;
    private float mHumidity;
    private double mSensor1;
    private double mSensor2;

    public long getStartMs() {
        return this.mStartMs;
    }
    
    public long getStopMs() {
        return this.mStopMs;
    }
    
    public int getCount() {
        return this.mCount;
    }
    
    public double getTotalAcc() {
        return this.mTotalAcc;
    }
    
    /**
     * Returns 0 when no samples were counted, instead of dividing by zero.
     */
    public double getAccAvg() { 
        return (this.mCount>0)?(this.mTotalAcc/this.mCount):0;
    }
    
    public int getTotalGyro() {
        return this.mTotalGyro;
    }
    
    /**
     * Integer division truncates, so a total of 10 over 3 samples gives 3.
     */
    public int getGyroAvg() { 
        return (this.mCount>0) ? this.mTotalGyro/this.mCount : 0; 
    }
    
    public double getTotalMag() {
        return this.mTotalMag;
    }
    
    public double getMagAvg() { 
        return (this.mCount>0)?(this.mTotalMag/this.mCount):0; 
    }
    
    public float getTemperature() {
        return this.mTemperature;
    }

    public float getHumidity() {
        return this.mHumidity;
    }

    public double getSensor1() {
        return this.mSensor1;
    }

    public double getSensor2() {
        return this.mSensor2;
    }
    
    protected void deserialize(byte[] serialized, Config config) throws Exception {
        // Offsets: start 0-7, stop 8-15, count 16-19, acceleration 20-23, gyro 24-27, magnetometer
        // 28-31, temperature 32-35, humidity 36-39, sensor1 40-47 and sensor2 48-55, so 56 bytes
        // are read.
        int pos = 0;
        this.mStartMs = BitConverter.toInt64(serialized, pos); pos +=8;
        this.mStopMs = BitConverter.toInt64(serialized, pos); pos +=8;
        this.mCount = BitConverter.toInt32(serialized, pos); pos +=4;
        
        this.mTotalAcc = config.convertToRealAcc(BitConverter.toInt32(serialized, pos)); pos +=4;
        // Unlike acceleration and magnetometer, the converted gyro total is held as an int, so
        // getGyroAvg works in whole numbers.
        this.mTotalGyro = config.convertToRealGyro(BitConverter.toInt32(serialized, pos)); pos +=4;
        this.mTotalMag = config.convertToRealMag(BitConverter.toInt32(serialized, pos)); pos +=4;
        
        this.mTemperature = BitConverter.toFloat(serialized, pos); pos +=4;
        this.mHumidity = BitConverter.toFloat(serialized, pos); pos +=4;
        this.mSensor1 = BitConverter.toDouble(serialized, pos); pos +=8;
        this.mSensor2 = BitConverter.toDouble(serialized, pos);
    }
    
    /**
     * Totals and averages print with %f, except the gyro values, which use %d to match their int
     * type.
     */
    public String getMotionReportText() {
        String text = "";
        
        text += String.format("Start time\t%d (ms)\n", getStartMs());
        text += String.format("Stop time\t%d (ms)\n", getStopMs());
        text += String.format("Count\t\t%d\n", getCount());
        text += String.format("TotalAcc\t%f\n", getTotalAcc());
        text += String.format("AccAvg\t\t%f\n", getAccAvg());
        text += String.format("TotalGyro\t%d\n", getTotalGyro());
        text += String.format("GyroAvg\t\t%d\n", getGyroAvg());
        text += String.format("TotalMag\t%f\n", getTotalMag());
        text += String.format("MagAvg\t\t%f\n", getMagAvg());
        text += String.format("Temperature\t%f\n", getTemperature());
        text += String.format("Humidity\t%f\n", getHumidity());
        text += String.format("Sensor1\t\t%f\n", getSensor1());
        text += String.format("Sensor2\t\t%f\n", getSensor2());
        return text;
    }
}
