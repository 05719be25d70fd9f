package daldebex.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * STAND-IN for the upload server at https://upload-server.example:3000/movement (the hosts file makes
 * that this machine): it answers 401 unless the Bearer token is one AuthServer issued, 400 unless the
 * body is a motion JSON with a "movements" array, and otherwise stores the body and answers 200.
 */
public class UploadServer {
	public static final int PORT = 3000;
	private final HttpsServer mServer;
	public final Set<String> tokens = ConcurrentHashMap.newKeySet();
	public final List<JSONObject> stored = Collections.synchronizedList(new ArrayList<JSONObject>());

	public UploadServer() throws Exception {
		mServer = TlsHttp.create(PORT);
		mServer.createContext("/movement", this::handle);
	}

	private void handle(HttpExchange ex) throws java.io.IOException {
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		if (auth == null || !auth.startsWith("Bearer ") || !tokens.contains(auth.substring(7))) {
			TlsHttp.reply(ex, 401, "{\"error\":\"invalid_token\"}");
			return;
		}
		try {
			JSONObject motion = new JSONObject(TlsHttp.body(ex));
			motion.getJSONArray("movements");
			stored.add(motion);
			TlsHttp.reply(ex, 200, "{\"ok\":true}");
		} catch (org.json.JSONException e) {
			TlsHttp.reply(ex, 400, "{\"error\":\"not a motion file\"}");
		}
	}

	public void close() {
		mServer.stop(0);
	}
}
