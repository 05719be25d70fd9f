/*
 * Decodes one fixed-size motion sample from a byte buffer through BitConverter. The sample is an
 * 8-byte timestamp followed by nine 16-bit values, read as three axes each of accelerometer,
 * gyroscope and magnetometer data.
 */
package io.daldebex.router;

import android.util.Log;

import com.brirera.xampionapi.BitConverter;

import java.util.Locale;

public class SensorValue {
        public long ms;
        public short ax, ay, az;
        public short gx, gy, gz;
        public short mx, my, mz;

        public static final String TAG = "S_Value";
        private void eLog(String s){ Log.e(TAG, s); }

        //Number of bytes consumed by the last parse
        private int mLastParseSize = 0;

        public SensorValue(){}

        /**
         * Reads 8 + 9×2 = 26 bytes starting at offset, so a buffer holding several samples can be
         * walked by adding getParsedSize() to the offset after each one.
         */
        public SensorValue(byte[] in, int offset){
            int start = offset;
            ms = BitConverter.toInt64(in, offset);
            offset+=8;
            ax = BitConverter.toInt16(in, offset);
            offset+=2;  //Assume INT16_t == short
            ay = BitConverter.toInt16(in, offset);
            offset+=2;
            az = BitConverter.toInt16(in, offset);
            offset+=2;
            gx = BitConverter.toInt16(in, offset);
            offset+=2;
            gy = BitConverter.toInt16(in, offset);
            offset+=2;
            gz = BitConverter.toInt16(in, offset);
            offset+=2;
            mx = BitConverter.toInt16(in, offset);
            offset+=2;
            my = BitConverter.toInt16(in, offset);
            offset+=2;
            mz = BitConverter.toInt16(in, offset);
            offset+=2;

            // This is 26 after a parse, while the no-argument constructor leaves it at 0.
            mLastParseSize = offset - start;
        }

        public int getParsedSize(){
            return mLastParseSize;
        }

        //Debug purposes
        private String dbgString(String name, int x, int y, int z){
            // Each axis is shown in hex and decimal, e.g. x = 258 prints "0102 / 258.00". Because
            // the value is an int, a negative short widens and prints eight hex digits.
            String s = name + " = " + "X:(" + String.format(Locale.US, "%04X / %.2f", x, (double)x) + ")," +
                    " Y:(" + String.format(Locale.US, "%04X / %.2f", y, (double)y) + ")," +
                    " Y:(" + String.format(Locale.US, "%04X / %.2f", z, (double)z) + ")";
            return s;
        }
    };
