package com.brirera.xampionapi;

/**
 * Daldebex available transport methods
 *
 */
public enum TRANSPORT
{
	NONE,
	EXTERNAL,			//External, custom transport
	SOCKET_CLIENT,		//TCP IP survice
	SOCKET_SERVER,		//TCP IP survice
	BLE;					//Bluetoot Low Energy
	
}
