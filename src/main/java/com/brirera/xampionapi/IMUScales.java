/*
 * Holds the 15 scale bytes a device reports and turns them into lists of supported accelerometer
 * and gyro scales. deserialize must fill the buffer first. The getters then read slots 0-4 or 5-9,
 * skip 0xFF entries and map each remaining byte through Config.
 */
package com.brirera.xampionapi;

/**
 * Daldebex IMU scales
 * <p>
 * It holds information about possible measurement scalings.
 * </p>
 */
public class IMUScales {
    private byte[]     scales = new byte[15];
    public String      deserializeError = ""; 
    
    /**
     * Collects the non-0xFF bytes from slots 0-4 in order, so [2,4,0xFF,8,0xFF] yields three
     * scales. Returns null, not an empty array, when every slot is 0xFF.
     */
    public Config.ACC_SCALE[] getSupportedAcceleratorScales() {
        byte[] scales_tmp = new byte[5];
        byte index = 0;
        for (int i=0; i<5; i++)
            if ((this.scales[i]&0xff) != 255)
                scales_tmp[index++] = (byte)(this.scales[i]&0xff);
        if (index==0) return null;
        Config.ACC_SCALE result[] = new Config.ACC_SCALE[index];
        for (int i=0;i<index;i++)
            result[i]=Config.byteToAccScale(scales_tmp[i]);
        return result;
    }
    
    /**
     * Same filtering as the accelerometer list, but over slots 5-9.
     */
    public Config.GYRO_SCALE[] getSupportedGyroScales() {
        byte[] scales_tmp = new byte[5];
        byte index = 0;
        for (int i=5; i<10; i++)
            if ((this.scales[i]&0xff) != 255)
                scales_tmp[index++] = (byte)(this.scales[i]&0xff);
        if (index==0) return null;
        Config.GYRO_SCALE result[] = new Config.GYRO_SCALE[index];
        for (int i=0;i<index;i++)
            result[i]=Config.byteToGyroScale(scales_tmp[i]);
        return result; 
    }
    
    /**
     * copies the scale bytes returned by the device
     * @param serialized   raw scale data, 15 bytes
     * @throws Exception 
     */
    public ERROR deserialize(byte[] serialized) throws Exception {
        
        // A null input or one shorter than 15 bytes makes arraycopy throw before it copies, so the
        // old scales stay and the exception message goes into deserializeError.
        try {
            System.arraycopy(serialized, 0, this.scales, 0, 15); 
        } catch (Exception e) {
            this.deserializeError=e.getMessage();
            return ERROR.INVALID_DATA;
        }
        
        return ERROR.NONE;
    }
}
