/*
 * Starts HTTPS servers on the loopback address only, each with the one self-signed key that
 * keytool generates on the first call and later calls reuse, plus helpers that read a request body
 * and send a reply as UTF-8.
 */
package daldebex.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/** HTTPS for the server stand-ins: a self-signed key for their host names, made once with the JDK's keytool. */
class TlsHttp {
	private static final char[] PASS = "stand-in".toCharArray();
	private static File sKeyStore;

	static synchronized HttpsServer create(int port) throws Exception {
		if (sKeyStore == null) {
			File ks = File.createTempFile("stand-in", ".p12");
			ks.delete();
			Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", ks.getPath(),
					"-storetype", "PKCS12", "-storepass", new String(PASS), "-alias", "stand-in", "-keyalg", "RSA", "-validity", "30",
					"-dname", "CN=localhost", "-ext", "SAN=dns:localhost,dns:auth.example,dns:upload-server.example").inheritIO().start();
			if (p.waitFor() != 0)
				throw new Exception("keytool failed");
			sKeyStore = ks;
		}
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(sKeyStore)) {
			ks.load(in, PASS);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, PASS);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		// this machine trusts the stand-ins' key, as a device trusts a certificate installed on it
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(ks);
		SSLContext trust = SSLContext.getInstance("TLS");
		trust.init(null, tmf.getTrustManagers(), null);
		HttpsURLConnection.setDefaultSSLSocketFactory(trust.getSocketFactory());
		HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.start();
		return server;
	}

	static String body(HttpExchange ex) throws java.io.IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ex.getRequestBody().transferTo(out);
		return out.toString("UTF-8");
	}

	static void reply(HttpExchange ex, int code, String body) throws java.io.IOException {
		byte[] b = body.getBytes("UTF-8");
		ex.sendResponseHeaders(code, b.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(b);
		}
	}
}
