package daldebex.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * STAND-IN for a sensor device (a device is not rebuilt here). It keeps its own state (MAC,
 * battery, firmware, stored motions), advertises as the firmware does, and answers the text
 * commands of CMD with frames of the sensor's byte protocol (0xBE, event, 16-bit length, CRC-8,
 * payload): "info" gives INFO, "cfg" gives CFG, "online mem" sends the stored motions as MOTION
 * frames and then one with motion ID 0; any other command gets RESPONSE Ok with the memory use.
 * Faces: BLE through Robolectric's Bluetooth shadows (attachBle) and TCP on a port of this
 * machine (listen).
 */
public class SensorStandIn {
	public static final UUID UART_SERVICE = UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E");
	public static final UUID UART_RX = UUID.fromString("6E400002-B5A3-F393-E0A9-E50E24DCCA9E");
	public static final UUID UART_TX = UUID.fromString("6E400003-B5A3-F393-E0A9-E50E24DCCA9E");
	public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	static final int EV_INFO = 1, EV_CFG = 2, EV_MOTION = 4, EV_RESPONSE = 7;
	static final int MOTION_HEADER = 62;

	public final String mac;
	/** raw battery byte: a last decimal digit 1 means charging, 2 charge complete */
	public volatile int battery = 80;
	public volatile int fwMajor = 4, fwMinor = 2, bootloader = 3;
	public volatile int memCapacity = 64 * 1024;
	public volatile int errorFlags = 0;
	/** motions still in the sensor's memory */
	public final List<Motion> motions = Collections.synchronizedList(new ArrayList<Motion>());
	/** every command line received, in order */
	public final List<String> commands = Collections.synchronizedList(new ArrayList<String>());

	private final ExecutorService mOut = Executors.newSingleThreadExecutor();
	private final ByteArrayOutputStream mLine = new ByteArrayOutputStream();
	private ServerSocket mServer;

	public static class Motion {
		public final int id;
		public final String name;
		public final long time;
		public final int timeLen;
		public final int paramType;
		public final byte[] param;

		public Motion(int id, String name, long time, int timeLen, int paramType, byte[] param) {
			this.id = id;
			this.name = name;
			this.time = time;
			this.timeLen = timeLen;
			this.paramType = paramType;
			this.param = param;
		}

		int memBytes() {
			return 5 + MOTION_HEADER + param.length;
		}
	}

	public SensorStandIn(String mac) {
		this.mac = mac;
	}

	/** MAC bytes in the sensor's own (reversed) order */
	byte[] macLE() {
		String[] parts = mac.split(":");
		byte[] b = new byte[6];
		for (int i = 0; i < 6; i++)
			b[i] = (byte) Integer.parseInt(parts[5 - i], 16);
		return b;
	}

	public int memUsed() {
		int used = 0;
		synchronized (motions) {
			for (Motion m : motions)
				used += m.memBytes();
		}
		return used;
	}

	public int memPercent() {
		int used = memUsed();
		int pct = (int) ((long) used * 100 / memCapacity);
		return (pct == 0 && used > 100) ? 1 : pct;
	}

	/** 21 bytes of manufacturer data 0x0059 */
	public byte[] advertisement() {
		byte[] a = new byte[21];
		a[0] = 'P';
		a[1] = 'G';
		a[2] = 'D';
		a[3] = 0x01; // firmware version and error flags present
		a[4] = (byte) (battery & 0x7F);
		a[5] = (byte) (memPercent() & 0x7F);
		a[15] = (byte) (fwMajor * 10 + fwMinor);
		a[16] = (byte) errorFlags;
		for (int i = 17; i < 21; i++)
			a[i] = (byte) (System.nanoTime() >> (8 * (i - 17)));
		byte[] m = macLE();
		for (int i = 0; i < 6; i++)
			a[6 + i] = (byte) (m[i] ^ a[15 + i]);
		return a;
	}

	/** a scan result as the radio would report it: UART service UUID and manufacturer data */
	public ScanResult scanResult(int rssi) {
		ByteBuffer uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
		uuid.putLong(UART_SERVICE.getLeastSignificantBits()).putLong(UART_SERVICE.getMostSignificantBits());
		byte[] adv = advertisement();
		ByteBuffer rec = ByteBuffer.allocate(3 + 18 + 4 + adv.length);
		rec.put(new byte[] {2, 0x01, 0x06});
		rec.put((byte) 17).put((byte) 0x07).put(uuid.array());
		rec.put((byte) (3 + adv.length)).put((byte) 0xFF).put((byte) 0x59).put((byte) 0x00).put(adv);
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
		return new ScanResult(device, ScanRecord.parseFromBytes(rec.array()), rssi, SystemClock.elapsedRealtimeNanos());
	}

	static int crc8(byte[] data, int len) {
		int crc = 0;
		for (int i = 0; i < len; i++) {
			int b = data[i] & 0xFF;
			for (int k = 0; k < 8; k++) {
				boolean mix = ((crc ^ b) & 1) != 0;
				crc >>= 1;
				if (mix)
					crc ^= 0x8C;
				b >>= 1;
			}
		}
		return crc;
	}

	public static byte[] frame(int event, byte[] payload) {
		byte[] f = new byte[5 + payload.length];
		f[0] = (byte) 0xBE;
		f[1] = (byte) event;
		f[2] = (byte) (payload.length >> 8);
		f[3] = (byte) payload.length;
		f[4] = (byte) crc8(f, 4);
		System.arraycopy(payload, 0, f, 5, payload.length);
		return f;
	}

	static ByteBuffer le(int size) {
		return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
	}

	byte[] info() {
		ByteBuffer b = le(76);
		b.put((byte) fwMajor).put((byte) fwMinor).put((byte) 0).put((byte) Math.min(battery, 100));
		String bat = Integer.toString(battery);
		b.put((byte) (bat.endsWith("1") ? 1 : bat.endsWith("2") ? 5 : 0));
		b.put(macLE());
		b.putInt((int) (System.currentTimeMillis() / 1000));
		b.putInt(memCapacity).putInt(memUsed());
		b.putFloat(24.5f).putFloat(3.9f).putShort((short) 3000);
		b.position(73);
		b.put((byte) 2).put((byte) 23).put((byte) bootloader);
		return b.array();
	}

	byte[] config() {
		ByteBuffer b = le(98);
		b.put((byte) 0).putInt(memUsed());
		b.position(36);
		b.put((byte) 2).put((byte) 3).put((byte) 3); // motion mode, 32 G, 4000 dps
		b.position(70);
		b.put((byte) 8).put((byte) 8);
		return b.array();
	}

	public static byte[] motion(int id, String name, long time, int timeLen, int paramType, byte[] param) {
		ByteBuffer b = le(MOTION_HEADER + param.length);
		b.putInt(id);
		byte[] n = name.getBytes();
		b.put(n, 0, Math.min(n.length, 31));
		b.position(36);
		b.putLong(time).putShort((short) timeLen).put((byte) 0);
		b.put((byte) paramType).put((byte) 0);
		b.position(57);
		b.putInt(param.length).put((byte) 0).put(param);
		return b.array();
	}

	/** frames answering one command line */
	public List<byte[]> answer(String cmd) {
		commands.add(cmd);
		List<byte[]> out = new ArrayList<byte[]>();
		if (cmd.equals("info")) {
			out.add(frame(EV_INFO, info()));
		} else if (cmd.equals("cfg")) {
			out.add(frame(EV_CFG, config()));
		} else if (cmd.equals("online mem")) {
			while (!motions.isEmpty()) {
				Motion m = motions.remove(0);
				out.add(frame(EV_MOTION, motion(m.id, m.name, m.time, m.timeLen, m.paramType, m.param)));
			}
			out.add(frame(EV_MOTION, motion(0, "", 0, 0, 0, new byte[0])));
		} else {
			out.add(frame(EV_RESPONSE, le(5).put((byte) 0).putInt(memUsed()).array()));
		}
		return out;
	}

	/** bytes written to the sensor; each full line is answered through sink */
	public synchronized void received(byte[] data, final Consumer<byte[]> sink) {
		for (byte b : data) {
			if (b != '\n') {
				mLine.write(b);
				continue;
			}
			final String cmd = mLine.toString().trim();
			mLine.reset();
			mOut.execute(new Runnable() {
				public void run() {
					for (byte[] f : answer(cmd))
						sink.accept(f);
				}
			});
		}
	}

	/** BLE face: answers GATT connections to this MAC with the Nordic UART service */
	public void attachBle() {
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
		shadowOf(device).setGattConnectionInterceptor(gatt -> onGatt(gatt));
	}

	private void onGatt(final BluetoothGatt gatt) {
		final ShadowBluetoothGatt sg = shadowOf(gatt);
		BluetoothGattService svc = new BluetoothGattService(UART_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		final BluetoothGattCharacteristic rx = new BluetoothGattCharacteristic(UART_RX,
				BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
		final BluetoothGattCharacteristic tx = new BluetoothGattCharacteristic(UART_TX,
				BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
		tx.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
		svc.addCharacteristic(rx);
		svc.addCharacteristic(tx);
		sg.addDiscoverableService(svc);
		sg.allowCharacteristicNotification(tx);
		final BluetoothGattCallback app = sg.getGattCallback();
		final Consumer<byte[]> notify = f -> {
			for (int i = 0; i < f.length; i += 20) {
				byte[] chunk = new byte[Math.min(20, f.length - i)];
				System.arraycopy(f, i, chunk, 0, chunk.length);
				app.onCharacteristicChanged(gatt, tx, chunk);
			}
		};
		// sees the app's writes on RX, then hands every callback on to the app
		sg.setGattCallback(new BluetoothGattCallback() {
			@Override
			public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
				app.onConnectionStateChange(g, status, newState);
			}

			@Override
			public void onServicesDiscovered(BluetoothGatt g, int status) {
				app.onServicesDiscovered(g, status);
			}

			@Override
			public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
				app.onDescriptorWrite(g, d, status);
			}

			@Override
			public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
				if (c.getUuid().equals(UART_RX))
					received(c.getValue().clone(), notify);
				app.onCharacteristicWrite(g, c, status);
			}
		});
		sg.notifyConnection(mac);
	}

	/** TCP face: a sensor server on this machine; returns the port */
	public int listen(int port) throws Exception {
		mServer = new ServerSocket(port);
		Thread t = new Thread(() -> {
			while (!mServer.isClosed()) {
				try (Socket s = mServer.accept()) {
					serve(s);
				} catch (Exception e) {
					// server closed or link dropped
				}
			}
		});
		t.setDaemon(true);
		t.start();
		return mServer.getLocalPort();
	}

	/** TCP face the other way: the sensor connects to an app serving on this machine's port */
	public void dial(final int port) {
		Thread t = new Thread(() -> {
			Socket s = null;
			for (int i = 0; s == null && i < 40; i++) {
				try {
					s = new Socket("localhost", port);
				} catch (Exception e) {
					try {
						Thread.sleep(50); // not served yet
					} catch (InterruptedException ie) {
						return;
					}
				}
			}
			try (Socket link = s) {
				serve(link);
			} catch (Exception e) {
				// never served, or link dropped
			}
		});
		t.setDaemon(true);
		t.start();
	}

	private void serve(Socket s) throws Exception {
		InputStream in = s.getInputStream();
		final OutputStream out = s.getOutputStream();
		byte[] buf = new byte[256];
		int n;
		while ((n = in.read(buf)) > 0) {
			byte[] data = new byte[n];
			System.arraycopy(buf, 0, data, 0, n);
			received(data, f -> {
				try {
					out.write(f);
					out.flush();
				} catch (Exception e) {
					// link closed by the app
				}
			});
		}
	}

	public void close() throws Exception {
		if (mServer != null)
			mServer.close();
		mOut.shutdownNow();
	}
}
