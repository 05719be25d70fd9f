/*
 * Requests an access token over HTTP. getBrireraToken posts the user name and password as a JSON
 * body to the configured URL, reads the whole reply, and builds a BrireraToken from its
 * access_token and token_type fields. Each stage that can fail returns null, and most of them
 * store a description in mLastError that is prefixed with that stage's errorMessage text. The
 * constructor already passes its URL to setUrl, and setUrl or useDefaultUrl can change the target
 * before a call. The result is also kept in mResult, which is reset at the start of each call.
 */
package io.daldebex.router;

import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

public class TokenGetter {
    private String mUrl = "https://auth.example:3000/user/authenticate";
    private String mUsedUrl;
    private BrireraToken mResult;
    /**
     * True once a non-empty URL has been accepted. For a null or empty constructor argument it
     * stays false, and mUrl keeps its initial value.
     */
    private boolean mHasUrl;
    private String mLastError;
    public static String TAG = "TokenGetter";

    public static final String PROP_USER = "username";
    public static final String PROP_PWD  = "password";
    public static final String PROP_CLIENT_ID = "client_id";
    public static final String PROP_CLIENT_SECRET = "client_secret";
    public static final String PROP_GRANT_TYPE = "grant_type";
    public static final String PROP_SCOPE = "scope";

    public static final String CLIENT_ID_VALUE = "YOUR_CLIENT_ID";
    public static final String CLIENT_SECRET_VALUE = "YOUR_CLIENT_SECRET";
    public static final String GRANT_TYPE_VALUE = "password";
    public static final String SCOPE_VALUE = "brirera_player_api openid profile";

    public static final String TOKEN_REQUEST_METHOD = "GET";
    public static final String CURRENT_TOKEN_METHOD = "POST";

    public static final String ACCESS_TOKEN_KEY = "access_token";
    public static final String TYPE_KEY         = "token_type";
    public static final String EXPIRATION_KEY   = "expires_in";
    public static final String ERROR_KEY        = "error";
    public static final String ID_KEY           = "id";



    public static final String DEFAULT_TOKEN_URL = "https://auth.example:3000/user/authenticate";


    /**
     * Stage codes mapped to text by errorMessage. TOKEN_OK has no case there and falls through to
     * the default text.
     */
    public static final int TOKEN_OK = 0;
    public static final int URL_ERROR = 1;
    public static final int CONNECT_ERROR = 2;
    public static final int REQUEST_ERROR = 3;
    public static final int SEND_ERROR = 4;
    public static final int REPLY_ERROR = 5;

    public TokenGetter(String url){
        mLastError = "";
        setUrl(url);
    }

    public boolean setUrl(String url){
        if(url == null || url.isEmpty()) return false;
        mUrl = url;
        mHasUrl = true;
        return true;
    }

    public void useDefaultUrl(){
        mUrl = TokenGetter.DEFAULT_TOKEN_URL;
        mHasUrl = true;
    }

    public String getLastError(){ return mLastError; }

    /**
     * Produces one form-style name=value pair with both halves URL-encoded as UTF-8, e.g.
     * ("grant_type", "password") gives "grant_type=password". A space in either half becomes "+".
     */
    public String encode(String name, String value) throws Exception{
        return URLEncoder.encode(name, "UTF-8") + "=" +
               URLEncoder.encode(value, "UTF-8");
    }

    public static String errorMessage(int n){
        switch(n){
            case URL_ERROR: return "encoding error";
            case CONNECT_ERROR: return "connect error";
            case REQUEST_ERROR: return "request error";
            case SEND_ERROR: return "send error";
            case REPLY_ERROR: return "reply error";
            default:;
        }
        // Reached for any code without a case, e.g. 0 gives "unknown error 0".
        return "unknown error " + n;
    }

    /**
     * A missing or non-convertible key yields "" instead of throwing. A reply lacking token_type
     * therefore still produces a token, while a missing access_token produces an empty token whose
     * getToken throws.
     */
    private String tryGetJSONString(JSONObject jo, String name){
        try {
            return jo.getString(name);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * A missing or non-numeric key yields -1 instead of throwing.
     */
    private int tryGetJSONInt(JSONObject jo, String name){
        try {
            return jo.getInt(name);
        } catch (Exception e) {
            return -1;
        }
    }

    public BrireraToken getBrireraToken(String user, String pwd){
        mResult = null;
        URL url;

        try { url = new URL(mUrl);}
        catch(Exception e){ mLastError = TokenGetter.errorMessage(TokenGetter.URL_ERROR) + " " + e.getMessage(); return null; }

        HttpURLConnection conn;
        try { conn = (HttpURLConnection)url.openConnection(); }
        catch(Exception e){ mLastError = TokenGetter.errorMessage(TokenGetter.CONNECT_ERROR) + " " + e.getMessage(); return null; }

        // Output must be enabled before connecting, or the getOutputStream call used for the body
        // would fail.
        conn.setDoOutput(true);
        conn.setDoInput(true);
        try { conn.setRequestMethod(TokenGetter.CURRENT_TOKEN_METHOD); }
        catch(Exception e){ mLastError = TokenGetter.errorMessage(TokenGetter.REQUEST_ERROR) + " " + e.getMessage(); return null; }
        // Request properties are set before connect because HttpURLConnection rejects changes once
        // it is connected.
        conn.setRequestProperty("Content-Type", "application/json");

        try {
            JSONObject jo = new JSONObject();
            jo.put(TokenGetter.PROP_USER, user);
            jo.put(TokenGetter.PROP_PWD, pwd);
            conn.connect();
            DataOutputStream writer = new DataOutputStream(conn.getOutputStream());
            writer.write(jo.toString().getBytes("UTF-8"));
            writer.flush();
            writer.close();
        }catch (Exception e){
            mLastError = TokenGetter.errorMessage(TokenGetter.SEND_ERROR) + " " + e.getMessage();
            return null;
        }

        int response = 0;
        // If reading the status fails, response stays 0, so the range check below returns null
        // while keeping the REPLY_ERROR message.
        try {response = conn.getResponseCode();}catch(Exception e){ mLastError = TokenGetter.errorMessage(TokenGetter.REPLY_ERROR) + " " + e.getMessage(); }

        Log.w(TokenGetter.TAG, "HTTP response: " + response);

        // Only statuses 200 through 204 continue. Any other status returns null without updating
        // mLastError, so an earlier error text may remain.
        if(response < 200 || response > 204) return null;   //Any code 200 range should do.

        //HTTP connection ok. Should contain the token:
        BufferedReader reader = null;
        try {reader = new BufferedReader(new InputStreamReader(conn.getInputStream())); }
        catch(Exception e){
            mLastError = "HTTP data output stream error " + e.getMessage();
            return null;
        }
        // Lines are joined without separators, which keeps the JSON valid because line breaks
        // between JSON tokens are only whitespace.
        StringBuffer buffer = new StringBuffer();
        try {
            String line;
            while ((line = reader.readLine()) != null) buffer.append(line);
            String all = buffer.toString();
            JSONObject jo = new JSONObject(all);
            String token = tryGetJSONString(jo, TokenGetter.ACCESS_TOKEN_KEY);
            String type = tryGetJSONString(jo, TokenGetter.TYPE_KEY);
            tryGetJSONInt(jo, TokenGetter.ID_KEY);

            // The lifetime is fixed at 3600 seconds rather than read from expires_in. Since 3600 ≥
            // MIN_EXPIRATION_SEC, the token's expiration is set to the current time plus 3600.
            mResult = new BrireraToken(token, 3600, type);
            Log.w(TokenGetter.TAG, "New token received");
        }catch (Exception e){
            // A read or parse failure leaves mResult null, so the method returns null after
            // closing the reader.
            mLastError = "Reply handling error " + e.getMessage();
        }
        try {reader.close(); }catch(Exception e){}
        return mResult;
    }

}
