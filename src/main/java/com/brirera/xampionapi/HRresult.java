/*
 * Plain holder for seconds, a count and a fixed 60-byte bpm array.
 */
package com.brirera.xampionapi;

public class HRresult {
    public int sec;
    public byte cnt;
    public byte[] bpm = new byte[60];
}
