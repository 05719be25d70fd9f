/*
 * Serves on a free local HTTP port an FWInfo JSON of the entries added so far and the added files
 * themselves, returning 404 for other paths; served counts requests per path.
 */
package daldebex.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * STAND-IN for the firmware server: a small HTTP server on this machine that serves an FWInfo JSON
 * ({"fwinfo": [...]}, the fields DaldebexApiUtils.ParseFWInfo reads) built from the files it is
 * given, and the files themselves.
 */
public class FirmwareServer {
	private final HttpServer mServer;
	private final JSONArray mEntries = new JSONArray();
	private String mInfo = "{\"fwinfo\":[]}";
	/** requests served, by path */
	public final Map<String, Integer> served = new HashMap<String, Integer>();
	private final Map<String, byte[]> mFiles = new HashMap<String, byte[]>();

	public FirmwareServer() throws Exception {
		mServer = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		mServer.createContext("/", this::handle);
		mServer.start();
	}

	public String url(String path) {
		return "http://localhost:" + mServer.getAddress().getPort() + path;
	}

	/** the FWInfo JSON's address */
	public String infoUrl() {
		return url("/FW/FWInfo.json");
	}

	public synchronized void add(String fileName, String type, String version, int versionCode, byte[] data) throws Exception {
		String path = "/FW/files/" + fileName;
		mFiles.put(path, data);
		JSONObject e = new JSONObject();
		e.put("name", fileName).put("type", type).put("descr", type + " " + version).put("notes", "")
				.put("version", version).put("versioncode", Integer.toString(versionCode))
				.put("releasedate", Long.toString(System.currentTimeMillis() / 1000)).put("url", url(path))
				.put("md5", String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data))))
				.put("deployment", "production").put("products", "sensor");
		mEntries.put(e);
		mInfo = new JSONObject().put("fwinfo", mEntries).toString();
	}

	private synchronized void handle(HttpExchange ex) throws java.io.IOException {
		String path = ex.getRequestURI().getPath();
		served.merge(path, 1, Integer::sum);
		byte[] body = path.equals("/FW/FWInfo.json") ? mInfo.getBytes() : mFiles.get(path);
		if (body == null) {
			ex.sendResponseHeaders(404, -1);
		} else {
			ex.sendResponseHeaders(200, body.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
		}
		ex.close();
	}

	public void close() {
		mServer.stop(0);
	}
}
