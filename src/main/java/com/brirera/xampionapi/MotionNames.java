/*
 * Keeps a synchronized map from motion ID to name, which deserialize rebuilds from a device
 * packet. IdentifiedMotion reads names through getMotionName, which falls back to the ID as text,
 * so ID 17 gives "17". getMotionNameMap returns a copy so callers cannot change the shared map.
 */
package com.brirera.xampionapi;

import java.util.HashMap;
import java.util.Map;

/**
 * Motion Name Mapping
 * <p>
 * MotionName class holds information about motion names.  
 * </p>
 */

class MotionNames {
    HashMap<Integer,String> map = new HashMap<Integer, String>();

    public MotionNames() {
    }

    protected synchronized String getMotionName(int ID) {
        String s = map.get(ID);
        if (s != null)
            return s;
        else {
            return Integer.toString(ID);
        }
    }
    
    protected synchronized Map<Integer,String> getMotionNameMap() {
        Map<Integer, String> copy = new HashMap<Integer, String>();
        copy.putAll(this.map);
        return copy;
    }
    
    /**
     * Each entry is a 4-byte ID, a 1-byte length and that many name bytes. Parsing stops at a
     * truncated entry, or once pos passes 1000, in which case the entry that crossed the limit is
     * dropped. A repeated ID keeps the last name.
     */
    protected synchronized void deserialize(byte[] packet, int len) throws Exception {
        this.map.clear();
        String name;
        int ID;
        int nameLen;
        int pos = 0;
        int end = Math.min(len, packet.length);
        while (pos < end) {
            if (end - pos < 5) {
                break;
            }
            ID = BitConverter.toInt32(packet, pos);
            pos += 4;
            nameLen = packet[pos++] & 0xFF;
            if (nameLen > end - pos) {
                break;
            }
            name = new String(packet, pos, nameLen);
            pos += nameLen;
            
            if (pos > 1000) {
                break;
            }
            this.map.put(ID, name);
        }
    }
    
    
}
