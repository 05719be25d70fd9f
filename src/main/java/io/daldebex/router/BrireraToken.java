/*
 * Holds an access token string with its type and an absolute expiry time in epoch seconds. The
 * expiry is recorded only when the requested lifetime is at least MIN_EXPIRATION_SEC. Otherwise
 * getExpiration and hasExpired throw InvalidParameterException instead of returning a value.
 */
package io.daldebex.router;

import android.util.Log;

import java.security.InvalidKeyException;
import java.security.InvalidParameterException;

public class BrireraToken {
    public static String TAG = "BrireRaToken";
    /**
     * Lifetimes shorter than this many seconds leave mExpirationOk false and mExpiration at 0.
     */
    public static final long MIN_EXPIRATION_SEC = 600;
    private String mToken = "";
    private boolean mExpirationOk = false;
    private long mExpiration = 0;
    private String mType = "";

    public BrireraToken(BrireraToken t){
        mToken = t.mToken;
        mExpirationOk = t.mExpirationOk;
        mExpiration = t.mExpiration;
        mType = t.mType;
    }

    public BrireraToken(String token, long expires_in_sec, String type){
        mToken = token;
        // Example: expires_in_sec 3600 with the clock at 1000 gives mExpiration 4600 and sets the
        // flag, while 599 leaves both unset.
        if(expires_in_sec >= MIN_EXPIRATION_SEC){
            mExpiration = seconds() + expires_in_sec;
            mExpirationOk = true;
        }
        mType = type;
    }

    private void eLog(String s){ Log.e(TAG, s); }
    private void dLog(String s){ Log.d(TAG, s); }

    /**
     * A null or empty token is reported by throwing InvalidKeyException rather than being
     * returned.
     */
    public String getToken() throws InvalidKeyException{
        if(mToken == null || mToken.isEmpty()) {
            eLog("Get token: token is invalid!");
            throw new InvalidKeyException();
        }
        dLog("Returning token");
        return mToken;
    }

    public String getType(){
        if(mType == null || mType.isEmpty()) return "(empty)";
        return mType;
    }

    public long getExpiration() throws InvalidParameterException{
        if(!mExpirationOk) throw new InvalidParameterException("The expiration time is not set or is too short.");
        return mExpiration;
    }

    public long seconds(){
        return (System.currentTimeMillis() / 1000);
    }

    public boolean hasExpired() throws InvalidParameterException{
        if(!mExpirationOk) throw new InvalidParameterException("The expiration time is not set or is too short.");
        return (mExpiration >= seconds());
    }
}
