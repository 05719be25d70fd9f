/*
 * Reassembles framed messages from a byte stream fed in through bytes_in. Each frame is 0xbe, an
 * event byte, a two-byte length (high byte first), a CRC8 over those four bytes, then the body.
 * byte_in is a state machine driven by soh_found, hdr_found and ptr. Complete frames go to the
 * listener as SensorMessage objects, while skipped bytes, bad lengths and CRC failures go to
 * onError. Byte counters run alongside for throughput figures.
 */
package com.brirera.xampionapi;

/**
 *
 * DaldeBex serial protocol parser
 */
class Parser {

	Sensor mSensor;
	private int length;
	private byte[] msg;
	private byte[] crc;
	/**
	 * Index of the header byte being read after 0xbe: 0 expects the event, 1 and 2 the length
	 * bytes, 3 the CRC.
	 */
	private byte ptr;


	/**
	 * Bytes skipped while hunting for 0xbe; they are reported and added to mDiscardedBytes only
	 * when the next 0xbe arrives.
	 */
	private short invalidByteCount;
	private int byte_in_counter;
	private int bytes_per_sec_counter;
	private byte hdr_found;
	private byte soh_found;
	private int cnt;

	private ParserListener mParserListener = null;
	private long snapTime;

	private EVENT mEvent;
	private int mDiscardedBytes;


	public Parser(Sensor s, int messagesize, ParserListener listener) {
		mSensor = s;
		crc = new byte[4];
		msg = new byte[messagesize];
		mParserListener = listener;

		byte_in_counter = 0;
		mDiscardedBytes = 0;
		bytes_per_sec_counter = 0;

		snapTime = System.currentTimeMillis();

		reset();
	}

	protected void reset(){
		soh_found = 0;		
		hdr_found = 0;
	}

	protected void bytes_in(byte[] data){
		for(int i=0; i<data.length; i++)
			byte_in(data[i]);
	}

	public double getDownloadSpeed() {

		long time = System.currentTimeMillis() - snapTime;
		// Bytes since the last call divided by elapsed milliseconds, times 8, gives bits per
		// millisecond, which equals kilobits per second: 5000 bytes over 1000 ms gives 40.
		double res = ((double)bytes_per_sec_counter / (double)(time))*8;

		bytes_per_sec_counter = 0;
		snapTime = System.currentTimeMillis();

		return res;
	}

	public int getBytesReceived(boolean reset) {
		int res = byte_in_counter;

		if(reset)
			byte_in_counter = 0;

		return res;
	}

	public int getBytesDiscarded() {
		return mDiscardedBytes;
	}

	protected void byte_in(byte b) {

		byte_in_counter++;
		bytes_per_sec_counter++;

		if(hdr_found <= 0) {
			if(soh_found <= 0){
				if(b == (byte)0xbe){
					soh_found = 1;

					ptr = 0;
					crc[ptr] = (byte)0xbe;

					if(invalidByteCount > 0){
						mDiscardedBytes += invalidByteCount;
						mParserListener.onError("Invalid bytes "+Integer.toString(invalidByteCount), invalidByteCount);
					}


					invalidByteCount = 0;
				}
				else{
					
					invalidByteCount++;
					return;
				}
			}
			else{
				//3 byte header decoding
				
				if(ptr == 0) 
				{
					//save EVENT id
					crc[ptr+1] = b;
					
					mEvent = EVENT.valueOf(b);
				}
				else if(ptr == 1) 
				{
					crc[ptr+1] = b;
					length = 0xff & b;
					length <<= 8;
				}
				else if(ptr == 2) 
				{
					crc[ptr+1] = b;
					// Example: length bytes 0x01 then 0x02 give 258. The length must be below
					// msg.length so that the body fits the buffer.
					length |= 0xff & b;

					//sanity check
					if(length >= msg.length){
						mParserListener.onError("Invalid length "+Integer.toString(length), length);
						reset();
					}
				}
				else if(ptr == 3) 
				{
					//check crc8
					int rxCrc = 0xff & b;
					// The header bytes were copied into crc as they arrived, so the CRC covers the
					// start byte, the event and both length bytes.
					int calcCrc = Util.CRC8(crc, crc.length);

					if(calcCrc != rxCrc){
						reset();
						mParserListener.onError("CRC error: "+Integer.toString(rxCrc)+"-"+Integer.toString(calcCrc), 0);
						return;
					}
					
					cnt = 0;
					hdr_found = 1;

					// an empty body: the message is complete with its header
					if(length == 0) {
						mParserListener.onSensorMessageData(new SensorMessage(mSensor, mEvent, length, msg));
						reset();
						return;
					}
				}

				ptr++;
				return;
			}			
		}else {
			//get body

			msg[cnt++] = b;

			//received entire msg (header CRC8 already checked)
			if(cnt >= length){

				// msg is reused for the next frame; SensorMessage copies out only the first length
				// bytes.
				SensorMessage sm = new SensorMessage(mSensor, mEvent, length, msg);
				mParserListener.onSensorMessageData(sm);

				reset();
			}
		}
	}
}
