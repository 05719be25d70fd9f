/*
 * Static helpers that decode little-endian integers and floating-point values from byte arrays,
 * format bytes as hex text, parse colon-separated MAC strings and compute a 16-bit CRC.
 * getSensorId chains macToBytes, getByteValue and calcCRC16 to turn a MAC string into an ID, with
 * -1 passed through when the MAC cannot be parsed. Each reader expects pos plus the value's width
 * to lie inside the array.
 */
package com.brirera.xampionapi;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class BitConverter {

	/**
	 * Copies four bytes from pos into a little-endian buffer; flip rewinds it so getFloat reads
	 * from the start.
	 */
	public static float toFloat(byte[] bytes, int pos) {

		// ByteBuffer.order(ByteOrder) method indicates to use Little Endian
		byte[] tmp = new byte[4];
		tmp[0] = bytes[pos++];
		tmp[1] = bytes[pos++];
		tmp[2] = bytes[pos++];
		tmp[3] = bytes[pos++];
		ByteBuffer buffer = ByteBuffer.allocate(4);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.put(tmp);
        buffer.flip();
		return buffer.getFloat();
	}

	public static double toDouble(byte[] bytes, int pos) {
		// ByteBuffer.order(ByteOrder) method indicates to use Little Endian
		byte[] tmp = new byte[8];
		tmp[0] = bytes[pos++];
		tmp[1] = bytes[pos++];
		tmp[2] = bytes[pos++];
		tmp[3] = bytes[pos++];
		tmp[4] = bytes[pos++];
		tmp[5] = bytes[pos++];
		tmp[6] = bytes[pos++];
		tmp[7] = bytes[pos++];
		ByteBuffer buffer = ByteBuffer.allocate(8);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.put(tmp);
        buffer.flip();
		return buffer.getDouble();
	}

	public static int toUInt16(byte[] bytes, int pos) {
		// The shift sign-extends the high byte, but the final mask keeps only 16 bits: bytes 34 12
		// give 0x1234.
		int result = (bytes[pos + 1] << 8) | (bytes[pos] & 0xFF);
		return result & 0xFFFF; 
	}
	
	/**
	 * The short cast keeps the sign, so bytes FF FF give -1 where toUInt16 gives 65535.
	 */
	public static short toInt16(byte[] bytes, int pos) {
		return (short) ((((bytes[pos + 1] & 0xFF) << 8)) | (bytes[pos] & 0xFF));
	}
	
	public static long toUInt32(byte[] bytes, int pos) {
		// The int expression turns negative when the top byte is 0x80 or more; masking the widened
		// long restores the unsigned value, so FF FF FF FF gives 4294967295.
		return (((bytes[pos + 3] & 0xFF) << 24) |
			    ((bytes[pos + 2] & 0xFF) << 16) |
			    ((bytes[pos + 1] & 0xFF) << 8)  |
			    (bytes[pos] & 0xFF)) & 0xFFFFFFFFL;
	}

	public static int toInt32(byte[] bytes, int pos) {
		return (((bytes[pos+3] & 0xFF) << 24) |
			    ((bytes[pos+2] & 0xFF) << 16) |
			    ((bytes[pos+1] & 0xFF) << 8)  |
			    (bytes[pos] & 0xFF));
	}

	public static long toInt64(byte[] bytes, int pos) {
		// ByteBuffer.order(ByteOrder) method indicates to use Little Endian
		byte[] tmp = new byte[8];
		tmp[0] = bytes[pos++];
		tmp[1] = bytes[pos++];
		tmp[2] = bytes[pos++];
		tmp[3] = bytes[pos++];
		tmp[4] = bytes[pos++];
		tmp[5] = bytes[pos++];
		tmp[6] = bytes[pos++];
		tmp[7] = bytes[pos++];
		ByteBuffer buffer = ByteBuffer.allocate(8);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.put(tmp);
        buffer.flip();
		return buffer.getLong();
	}
	
	public static final String TAG = "BitConverter";

	/**
	 * The first byte is always written, so maxLength 0 or 1 still yields one byte; bytes 0A FF
	 * with spaces give "0A FF".
	 */
	public static String bytesToHexString(byte[] value, int maxLength, boolean insSpace) {
		if (value == null) {
			return "(null)";
		} else if (value.length < 1) {
			return "(empty)";
		}
		String result = "" + String.format("%02X", value[0]);
		int len = value.length;
		for (int i = 1; i < len && i < maxLength; i++) {
			result += (insSpace ? " " : "") + String.format("%02X", value[i]);
		}
		return result;
	}

	public static String bytesToHexString(byte[] value, int off, int maxLength, boolean insSpace) {
		if (value == null) {
			return "(null)";
		} else if (value.length < 1) {
			return "(empty)";
		}
		String result = "" + String.format("%02X", value[off]);
		// Counts bytes from off to the end, so output stops at the array end or after maxLength
		// bytes.
		int len = value.length - off;
		for (int i = 1; i < len && i < maxLength; i++) {
			result += (insSpace ? " " : "") + String.format("%02X", value[off + i]);
		}
		return result;
	}

	/**
	 * Parses hex text, returning -1 for null, empty, unparsable or out-of-range input: "ff" gives
	 * 255, "100" gives -1.
	 */
	public static int getByteValue(String numStr) {
		int value = -1;
		if (numStr != null && !numStr.isEmpty()) {
			try {
				value = Integer.parseInt(numStr,16);
				if (value < 0 || value > 255) {
					value = -1;
				}				
			} catch (Exception e) {
			}
		}
		return value;
	}

	/**
	 * Stores the groups in reverse, so "01:02:03:04:05:06" becomes bytes 06 05 04 03 02 01; a
	 * group count other than six or any bad group gives null.
	 */
	public static byte[] macToBytes(String mac) {
		if (mac != null) {
		String[] tmp = mac.split(":");
		if (tmp.length == 6) {
			
			byte MACBytes[] = new byte[6];
			
			int i = 5;
			for (String num: tmp) {
				int b = getByteValue(num);
				if (b < 0) {
					return null;
				}
				MACBytes[i] = (byte)b;
				--i;
			}			
			return MACBytes;			
			}
		}
		return null;
	}

	public static int calcCRC16(byte[] array) {
		return calcCRC16(array, 0xFFFF);
	}
	
	/**
	 * Returns -1 for a null or empty array, which callers can tell apart because a real CRC lies
	 * between 0 and 65535.
	 */
	public static int calcCRC16(byte[] array,int init) {
		if (array != null && array.length > 0) {

			int result = init & 0xFFFF;
			int val = 0;

			int arrLen = array.length;
			for (int i = 0; i < arrLen; ++i) {

				// Each byte is XORed into the high half of the register before its eight shift
				// steps.
				val = (array[i] << 8) & 0xFF00;
				result ^= val;

				// CRC-16 with polynomial 0x1021, processed MSB first
				val = 0x8000;
				for (int k = 0; k < 8; ++k) {
					// Tests the register's top bit; the mask after each shift keeps the register
					// to 16 bits.
					if ((val & result) > 0) {
						result <<= 1;
						result ^= 0x1021;
					} else {
						result <<= 1;
					}
					result &= 0xFFFF;
				}
			}
			return result;
		}
		return -1;
	}

	public static int getSensorId(String mac) {
		byte[] arr = macToBytes(mac);
		int result = calcCRC16(arr);
		// Only a valid CRC gets the offset, so an unparsable MAC still yields -1.
		if (result > -1) {
			result += Constant.SENSOR_ID_ADDITION;
		}
		return result;
 	}
	
	
}
