/*
 * Holds one identified motion decoded from a device packet in either of two layouts, and formats
 * it as text. deserialize_short reads a 2-byte ID and looks up its name in MotionNames.
 * deserialize_long instead reads a 4-byte ID and a 32-byte name from the packet itself. Both then
 * fill the same time, parameter and color fields. The three per-parameter arrays are created in
 * the constructor, so they exist before either deserialize call writes into them.
 */
package com.brirera.xampionapi;

/**
 * identified motions
 * <p>
 *  <em>IdentifiedMotion</em> class is used as info object
 *  for identified motions.
 * </p>
 */
public class IdentifiedMotion {
	/**
	 * Number of parameter slots. It fixes the size of the type, position and time arrays and how
	 * many type bytes each layout reads.
	 */
	final static private int MAX_PARAMETERS = 2;
   
	private int     mMotionID;
    private String  mName;
    private long		mPublishTime;
	private int		mTimeLen;
	private int		mParamLength = 0;
	private int		mColorcode;
	private byte[]  mParam;
	private PARAMTYPE[] mParamtype;
	private int[]       mParamPos;
	private int[]       mParamTime;
	
	public enum PARAMTYPE {
        NONE, 
        ACCGYRO_AVG, 
        ACCGYRO_MIN, 
        ACCGYRO_MAX, 
        STEP_LENGTH, 
        SINGLE_SHOT
	}
    
    /**
     * Maps a wire code to a type: 0x00-0x04 and 0x08 are known, and any other code becomes NONE.
     * An unknown code therefore cannot be told apart from NONE.
     */
    private static PARAMTYPE byteToParamType(byte pt) {
        switch(pt){
        case 0x00:
            return PARAMTYPE.NONE;
        case 0x01:
            return PARAMTYPE.ACCGYRO_AVG;
        case 0x02:
            return PARAMTYPE.ACCGYRO_MIN;
        case 0x03:
            return PARAMTYPE.ACCGYRO_MAX;
        case 0x04:
            return PARAMTYPE.STEP_LENGTH;
        case 0x08:
            return PARAMTYPE.SINGLE_SHOT;
        default: return PARAMTYPE.NONE;
        }
    }
    
    private static final int TIMESTAMP_LENGTH = 8;
    private static final int NR_PARAM_POS_TIME = 2;
    private static final int MAX_NAME_LEN = 32;
    private static final int MAX_PARAM_LENGTH = 128;
    
	public IdentifiedMotion() {
    	this.mParamtype = new PARAMTYPE[MAX_PARAMETERS];
    	this.mParamPos = new int[MAX_PARAMETERS];
    	this.mParamTime = new int[MAX_PARAMETERS];
    }
	
    public int getMotionID() {
        return this.mMotionID;
    }
	
    public String getName() {
        return this.mName;
    }

    public long getPublishTimeEpocMs() {
        return this.mPublishTime;
    }
    
    public String getPublishTime() {
       return DaldebexApiUtils.timeEpocMsToString(this.mPublishTime);
    }
    
    public int getTimeLength() {
        return this.mTimeLen;
    }
    
    public byte[] getParam() {
        return this.mParam;	
    }
    
    public int getParamLength() {
    	return this.mParamLength;
    }
    
    /**
     * An index of 2 or above returns NONE instead of throwing; getParamPos and getParamTime
     * likewise return 0.
     */
    public PARAMTYPE getParamType(int index) {
    	if (index >= this.mParamtype.length) return PARAMTYPE.NONE;
    	return this.mParamtype[index];
    }
    
    public int getParamPos(int index) {
    	if (index >= this.mParamPos.length) return 0;
    	return this.mParamPos[index];
    }
    
    public int getParamTime(int index) {
    	if (index >= this.mParamTime.length) return 0;
    	return this.mParamTime[index];
    }
    
    public int getColorCode() {
    	return this.mColorcode;
    }
    
    //deserialize short
    protected void deserialize_short(byte data[], MotionNames motionNames) throws Exception {
        //ID, time, length, parameters, color
        byte[] buf8b = new byte[8];
        // Short layout byte offsets: ID 0-1, time 2-6, and time length at 7, after which pos moves
        // on to 10. Then types 10-11, positions 12-15, times 16-19, parameter length 20-21, color
        // 22 and parameter data from 23.
        int pos = 0, i;
        
        this.mMotionID = BitConverter.toInt16(data,  pos); 
        this.mName = motionNames.getMotionName(this.mMotionID);
        pos += 2;
        //now process time: 5 bytes, upper bytes fixed
        buf8b[7] = 0; buf8b[6] = 0; buf8b[5] = 1;
        // The five time bytes at offsets 2-6 fill buf8b[0..4]. With buf8b[5] set to 1 and the top
        // two bytes set to 0, the 8 bytes are read as one 64-bit value.
        for (i=4; i >= 0; i--, pos++) {
            buf8b[i] = data[2+i];
        }
        this.mPublishTime = BitConverter.toInt64(buf8b, 0);
        this.mTimeLen = BitConverter.toInt16(data, pos);
        pos +=3 ; 
        //then get the parameter types, parameter positions and parameter time
        for (i=0; i<MAX_PARAMETERS; i++,pos ++) {
    		this.mParamtype[i] = byteToParamType(data[pos]);
    	}
        for (i=0; i<NR_PARAM_POS_TIME; i++, pos+=2) {
        	this.mParamPos[i] = BitConverter.toInt16(data, pos);
        }
    	for (i=0; i<NR_PARAM_POS_TIME; i++, pos+=2) {
    		this.mParamTime[i] = BitConverter.toUInt16(data, pos);
        }
        this.mParamLength = BitConverter.toInt16(data, pos);
        pos += 2;
        // The color byte is sign-extended, so a byte above 0x7F gives a negative color code.
        this.mColorcode = data[pos++];
        // Parameter bytes are kept only when the length is 1-128 and the packet holds that many
        // bytes after the color. Otherwise the length becomes 0 and mParam keeps whatever it held
        // before.
        if ((this.mParamLength > 0) && (this.mParamLength <= MAX_PARAM_LENGTH)) {
        	if (data.length >= (this.mParamLength + pos)){
        		this.mParam = new byte[this.mParamLength];
        		System.arraycopy(data, pos, this.mParam, 0, this.mParamLength); 
        	}else{
        		this.mParamLength = 0;
        	}
        } else {
        	this.mParamLength = 0;
        }
       
    }
    
    //deserialize long
    protected void deserialize_long(byte data[]) {
        //ID, name, time, length, parameters, color
    	int pos = 0;
        // Long layout offsets: ID 0-3, name 4-35, time 36-43, and time length at 44, after which
        // pos moves on to 47. Then types 47-48, positions 49-52, times 53-56, a 4-byte parameter
        // length at 57-60, color 61 and parameter data from 62.
        this.mMotionID = BitConverter.toInt32(data, pos); pos += 4;
        this.mName = new String(Util.makeCopyForName(data, pos)); pos += MAX_NAME_LEN;
        this.mPublishTime = BitConverter.toInt64(data, pos); pos += TIMESTAMP_LENGTH;
        this.mTimeLen = BitConverter.toInt16(data, pos); pos += 3; 
        for (int i=0;i<MAX_PARAMETERS;i++) {
    		this.mParamtype[i] = byteToParamType(data[pos++]);
    	}
        for (int i=0;i<NR_PARAM_POS_TIME;i++) {
        	this.mParamPos[i] = BitConverter.toInt16(data, pos); pos += 2;
        }
    	for (int i=0;i<NR_PARAM_POS_TIME;i++) {
    		this.mParamTime[i] = BitConverter.toUInt16(data, pos); pos += 2;
        }
        this.mParamLength = BitConverter.toInt32(data, pos); pos +=4;
        this.mColorcode = data[pos++];
        // Same rule as the short layout: the length must be 1-128 and must fit in the packet.
        if ((this.mParamLength > 0) && (this.mParamLength <= MAX_PARAM_LENGTH)) {
        	if (data.length >= (this.mParamLength + pos)){
        		this.mParam = new byte[this.mParamLength];
        		System.arraycopy(data, pos, this.mParam, 0, this.mParamLength); 
        	}else{
        		this.mParamLength = 0;
        	}
        } else {
        	this.mParamLength = 0;
        }
       
    }
   
    /**
     * Builds a multi-line, tab-aligned report. Parameter bytes print unsigned, so 0xFF shows as
     * [255], and the Params line is left out while mParam is null.
     */
    public String getIdentifiedMotionText() {
        String text = "";
        text += String.format("Name \t\t%s\n", getName());
        text += String.format("Motion ID\t%d\n", getMotionID());
        text += String.format("Publish time\t%d (ms)\n", getPublishTimeEpocMs());
        text += String.format("Publish time\t%s\n", getPublishTime());
        text += String.format("Time length\t%d\n", getTimeLength());
        text += String.format("Color code\t%d\n", getColorCode());
        text += String.format("Param length\t%d\n", mParamLength);
        text += String.format("ParamType\t%s, %s\n", getParamType(0).toString(), getParamType(1).toString());
        text += String.format("ParamPos\t%d, %d\n", getParamPos(0), getParamPos(1));
        text += String.format("ParamTime\t%d, %d\n", getParamTime(0), getParamTime(1));

        byte[] param = getParam();
        if (param != null) {
            text += String.format("Params:\t");
            for (int i=0; i<param.length; i++)
                text += String.format("[%d]", param[i]&0xff);
        }
        return text;
    }
}
