/*
 * Package-level helpers for parsing hex MAC strings, deriving sensor IDs from a CRC-16 of the MAC,
 * computing CRC-8 and CRC-16 checksums, framing messages with a checksummed header, and reversing
 * or comparing byte arrays.
 */
package com.brirera.xampionapi;

class Util {
    /**
     * Parses one base-16 byte, e.g. "A7" gives 167. Null, empty or non-hex input, or a value
     * outside 0 to 255 such as "1FF", gives -1.
     */
    public static final int getByteValue(String str) {
        int res;

        if ((str != null) && (str.isEmpty() != true)) {
            try {
                res = Integer.parseInt(str, 16);
                if ((res < 0) || (res > 255))
                    res = -1;
            } catch (Exception e) {
                res = -1;
            }
        } else {
            res = -1;
        }

        return res;
    }

    public static byte[] makeCopyForName(byte[] data, int start) {
        int k;

        // Counts bytes up to the first zero, at most 32. The data must hold a zero or 32 bytes
        // after start, or indexing runs past the array.
        for (k = 0; ((start + k) < (start + 32)) && (data[start + k] != 0) && (k != 32); k++);

        byte[] res = new byte[k];

        System.arraycopy(data, start, res, 0, k);

        return res;
    }

    /**
     * A null or empty MAC makes calcCRC16 return -1, which maps to Constant.INVALID_IDENT.
     * Otherwise the ID is the 16-bit CRC plus Constant.SENSOR_ID_ADDITION.
     */
    public static int getSensorId(byte[] mac) {
        int res;

        res = calcCRC16(mac);

        if (res > -1)
            res += Constant.SENSOR_ID_ADDITION;
        else
            res = Constant.INVALID_IDENT;

        return res;
    }

    public static int getSensorId(String mac) {
        return getSensorId(macToBytes(mac));
    }

    /**
     * Needs exactly six colon-separated hex parts, e.g. "01:A2:03:04:05:FF". Any bad part makes
     * the whole result null.
     */
    public static final byte[] macToBytes(String macStr) {
        byte[] res;

        if (macStr != null) {
            String parts[] = macStr.split(":");

            if (parts.length == 6) {
                res = new byte[6];

                int k = 0;
                int value;

                for (String str: parts) {
                    value = getByteValue(str);

                    if (value >= 0) {
                        res[k++] = (byte)value;
                    } else {
                        res = null;
                        break;
                    }
                }
            } else {
                res = null;
            }
        } else {
            res = null;
        }

        return res;
    }

    /**
     * Reverses in place by swapping from both ends inward; the middle byte of an odd-length array
     * stays put.
     */
    public static void byteReverse(byte[] data) {
        int j, b;

        if ((data != null) && (data.length > 1)) {
            for (j = 0, b = data.length - 1; j < (data.length / 2); j++, b--) {
                byte tmp = data[j];
                data[j] = data[b];
                data[b] = tmp;
            } // for
        } // if
    } // byteReverse

    /**
     * Works bitwise, least significant bit first, with 0x8C (the reflected form of polynomial
     * 0x31) and initial value 0. Only the first length bytes are checked.
     */
    public static final int CRC8(byte[] data, int length) {
        int crc = 0;
        int dat, k, mix;
        int idx = 0;

        while (length-- > 0) {
            dat = data[idx++] & 0xFF;

            for (k = 8; k > 0; k--) {
                mix = ((crc ^ dat) & 0x01) & 0xFF;
                crc >>= 1;
                if (mix > 0) {
                    crc = (crc ^ 0x8C) & 0xFF;
                }
                dat >>= 1;
            }
        }

        return crc & 0xFF;
    }

    public static final int calcCRC16(byte[] data) { return calcCRC16(data, 0xFFFF); }

    /**
     * Works bitwise, most significant bit first, with polynomial 0x1021; the default seed 0xFFFF
     * matches CRC-16/CCITT-FALSE. Returns -1 for null or empty data, a value no 16-bit CRC can
     * equal.
     */
    public static final int calcCRC16(byte[] data, int seed) {
        int crc16 = -1;

        if ((data != null) && (data.length > 0)) {
            crc16 = seed & 0xFFFF;

            for (int i = 0; i < data.length; i++) {
                crc16 = (crc16 ^ ((data[i] << 8) & 0xFF00)) & 0xFFFF;

                for (int k = 0; k < 8; k++) {
                    crc16 = (((crc16 & 0x8000) > 0) ?
                            ((crc16 << 1) ^ 0x1021) : (crc16 << 1)) & 0xFFFF;
                }
            } // for i
        } // if

        return crc16;
    }

    /**
     * Prefixes a 5-byte header: the marker, the event number, the payload length as high byte then
     * low byte (e.g. 300 gives 0x01, 0x2C), and a CRC8 over those four bytes so the header can be
     * checked on its own.
     */
    public static byte[] addMessageHeader(EVENT event, byte[] data) {
		byte[] res = new byte[5 + data.length];

		// start-of-message marker
		res[0] = (byte)0xBE;
		res[1] = (byte)(event.getNumVal() & 0xFF);
		res[2] = (byte)((data.length >> 8) & 0xFF);
		res[3] = (byte)(data.length & 0xFF);
		res[4] = (byte)(CRC8(res, 4) & 0xFF);

		System.arraycopy(data, 0, res, 5, data.length);

		return res;
	}

	/**
	 * Both arrays must be non-null. Any array not exactly six bytes long compares unequal.
	 */
	public static boolean compareMAC(byte[] mac1, byte[] mac2) {
        boolean res;

        if ((mac1.length == 6) && (mac2.length == 6)) {
            if (mac1[0] != mac2[0]) {
                res = false;
            } else if (mac1[1] != mac2[1]) {
                res = false;
            } else if (mac1[2] != mac2[2]) {
                res = false;
            } else if (mac1[3] != mac2[3]) {
                res = false;
            } else if (mac1[4] != mac2[4]) {
                res = false;
            } else if (mac1[5] != mac2[5]) {
                res = false;
            } else {
                res = true;
            }
        } else {
            res = false;
        }

        return res;
    }

    /**
     * Reverses in place, e.g. {1,2,3} becomes {3,2,1}. Null or single-byte arrays are left
     * unchanged.
     */
    public static void reverseBytes(byte[] data) {
	    int j, b;

	    if ((data != null) && (data.length > 1)) {
            for (j = 0, b = data.length - 1; j < (data.length / 2); j++, b--) {
                byte tmp = data[j];
                data[j] = data[b];
                data[b] = tmp;
            } // for j
        } // if != null
    } // reverseBytes
}
