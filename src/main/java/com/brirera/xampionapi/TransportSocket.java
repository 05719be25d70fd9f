/*
 * Holds one TCP connection to a sensor and exposes its data streams for byte reads and writes. The
 * connection is made either by dialling out with connect or by waiting for an inbound one with
 * accept. Both setup methods report failure by returning false and keeping the exception message
 * for getLastError, while reads and writes throw. close tears down the socket and streams and
 * clears the connected flag.
 */
package com.brirera.xampionapi;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 *
 * TCP socket class. Provides functionality for connecting, sending and receiving over TCP protocol
 */
class TransportSocket {

	private Socket client = null;
	private boolean mConnected = false;
	private String mLastError = "";

	protected DataInputStream in = null;
	protected DataOutputStream out = null;

	protected TransportSocket(){

	}

	//get last error	
	protected String getLastError() {
		return mLastError;
	}

	protected boolean connect(String server, int port)
	{
		try {
			client = new Socket();
			// Gives up after 2000 ms if the peer doesn't answer; that failure ends in the catch
			// below.
			client.connect(new InetSocketAddress(server, port), 2000);

			out = new DataOutputStream(client.getOutputStream());
			in = new DataInputStream(client.getInputStream());

		} catch (Exception e) {

			mLastError = e.getMessage();
			close();
			return false;
		}

		mConnected = true;
		return true;
	}

	// serves on the port until one sensor connects, as long as a client connect waits
	protected boolean accept(int port)
	{
		try (ServerSocket server = new ServerSocket(port)) {
			// accept waits at most 2000 ms before throwing. The listening socket then closes, but
			// an accepted client socket stays open.
			server.setSoTimeout(2000);
			client = server.accept();

			out = new DataOutputStream(client.getOutputStream());
			in = new DataInputStream(client.getInputStream());

		} catch (Exception e) {

			mLastError = e.getMessage();
			close();
			return false;
		}

		mConnected = true;
		return true;
	}

	protected boolean isConnected()
	{
		return mConnected;
	}

	protected byte readByte() throws Exception
	{
		// Blocks until a byte arrives; connect or accept must have succeeded first so that in is
		// set.
		return in.readByte();
	}

	protected void writeData(byte b) throws Exception
	{
		out.writeByte(b);
	}

	protected void writeData(byte[] d) throws Exception
	{
		out.write(d);
	}

	protected void close()
	{
		if(client == null)
			return;

		try {
			
			System.out.println("closing transport..");
			
			client.close();

			if(in != null)
				in.close();

			if(out != null)
				out.close();

			mConnected = false;

			client = null;		
			in = null;
			out = null;

		} catch (IOException e) {
			System.out.println("closing transport Ex:"+ e.getMessage() );
			e.printStackTrace();
			
		}
	}

	protected boolean isSocketAlive()
	{
		return client != null && client.isConnected();
	}
}
