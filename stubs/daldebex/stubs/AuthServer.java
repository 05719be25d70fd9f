package daldebex.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * STAND-IN for the sign-in service (not rebuilt): an HTTPS server on this machine answering
 * TokenGetter's POST {"username", "password"} with a token JSON for a user the run registers, and
 * 401 for anyone else. The upload server stand-in accepts the tokens it issues.
 */
public class AuthServer {
	private final HttpsServer mServer;
	private final Map<String, String> mUsers = new ConcurrentHashMap<String, String>();
	private final UploadServer mUpload;
	public volatile int logins = 0;

	public AuthServer(UploadServer upload) throws Exception {
		mUpload = upload;
		mServer = TlsHttp.create(0);
		mServer.createContext("/user/authenticate", this::handle);
	}

	/** the address a user writes into the settings; auth.example is this machine in the hosts file */
	public String url() {
		return "https://auth.example:" + mServer.getAddress().getPort() + "/user/authenticate";
	}

	public void register(String user, String password) {
		mUsers.put(user, password);
	}

	private void handle(HttpExchange ex) throws java.io.IOException {
		try {
			JSONObject req = new JSONObject(TlsHttp.body(ex));
			String user = req.getString("username");
			if (!"POST".equals(ex.getRequestMethod()) || !req.getString("password").equals(mUsers.get(user))) {
				TlsHttp.reply(ex, 401, "{\"error\":\"invalid_grant\"}");
				return;
			}
			String token = UUID.randomUUID().toString();
			mUpload.tokens.add(token);
			logins++;
			TlsHttp.reply(ex, 200, new JSONObject().put("access_token", token).put("token_type", "Bearer").put("id", 1).toString());
		} catch (org.json.JSONException e) {
			TlsHttp.reply(ex, 400, "{\"error\":\"invalid_request\"}");
		}
	}

	public void close() {
		mServer.stop(0);
	}
}
