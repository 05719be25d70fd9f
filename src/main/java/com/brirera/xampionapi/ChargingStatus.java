/*
 * Charging states that AdvertisingInfo.getChargingStatus derives from the battery value's last
 * decimal digit.
 */
package com.brirera.xampionapi;

public enum ChargingStatus {
	No,
	Yes,
	Complete
}
