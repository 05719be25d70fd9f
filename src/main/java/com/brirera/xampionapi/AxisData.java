/*
 * Mutable x, y, z float triple, zeroed when built and by clear.
 */
package com.brirera.xampionapi;

public class AxisData {
	public float x;
	public float y;
	public float z;
	
	public AxisData() {
		clear();
	}
	
	public void clear() {
		x = 0;
		y = 0;
		z = 0;
	}
}
