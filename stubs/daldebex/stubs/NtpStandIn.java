package daldebex.stubs;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.apache.commons.net.ntp.NtpV3Impl;
import org.apache.commons.net.ntp.NtpV3Packet;
import org.apache.commons.net.ntp.TimeStamp;

/**
 * STAND-IN for the NTP pool: answers NTP requests on UDP port 123 of this machine with its own clock,
 * the system clock plus offsetMs. commons-net builds the packets. The pool's host names reach it
 * through the JVM's hosts file (src/test/hosts).
 */
public class NtpStandIn {
	private final DatagramSocket mSocket;
	public volatile long offsetMs;

	public NtpStandIn(long offsetMs) throws Exception {
		this.offsetMs = offsetMs;
		mSocket = new DatagramSocket(123, InetAddress.getLoopbackAddress());
		Thread t = new Thread(this::serve);
		t.setDaemon(true);
		t.start();
	}

	private void serve() {
		byte[] buf = new byte[48];
		while (!mSocket.isClosed()) {
			try {
				DatagramPacket in = new DatagramPacket(buf, buf.length);
				mSocket.receive(in);
				NtpV3Impl request = new NtpV3Impl();
				request.setDatagramPacket(in);
				TimeStamp now = TimeStamp.getNtpTime(System.currentTimeMillis() + offsetMs);
				NtpV3Impl reply = new NtpV3Impl();
				reply.setMode(NtpV3Packet.MODE_SERVER);
				reply.setVersion(NtpV3Packet.VERSION_3);
				reply.setStratum(1);
				reply.setReferenceTime(now);
				reply.setOriginateTimeStamp(request.getTransmitTimeStamp());
				reply.setReceiveTimeStamp(now);
				reply.setTransmitTime(TimeStamp.getNtpTime(System.currentTimeMillis() + offsetMs));
				DatagramPacket out = reply.getDatagramPacket();
				out.setAddress(in.getAddress());
				out.setPort(in.getPort());
				mSocket.send(out);
			} catch (Exception e) {
				// closed, or a malformed request
			}
		}
	}

	public void close() {
		mSocket.close();
	}
}
