/*
 * Holds app configuration: backup and backend-upload switches, a step count, whether to ask before
 * firmware updates, and a choice between test and production endpoints for firmware info and the
 * backend. deserialize reads every field from a JSON object using the same keys that serialize
 * writes, so a round trip restores the same values. Any missing key or malformed input resets all
 * fields to defaults rather than keeping a partial mix.
 */
package io.daldebex.router;

import android.util.Log;

import org.json.JSONObject;

public class Settings {
    private boolean mDoBackup;
    private boolean mSendToBackend;
    private int     mStepsToGenerate;
    private boolean mFWUpdateAsk;
    private boolean mFwUseProductionRepo;
    private String  mFWTestRepoUrl;
    private String  mFWProductionRepoUrl;

    private boolean mBackendUseProduction;
    private String  mBackendTestUrl;
    private String  mBackendProductionUrl;

    public Settings(){
        setDefaults();
    }

    /**
     * Used by the constructor and again whenever deserialize fails, so both paths end in the same
     * baseline.
     */
    public void setDefaults(){
        mDoBackup        = true;
        mSendToBackend   = true;
        mStepsToGenerate = -1;
        mFWUpdateAsk = true;
        mFwUseProductionRepo = true;
        mFWTestRepoUrl = "https://firmware.example/FW/Production2/FWInfo.json";
        mFWProductionRepoUrl = "https://firmware.example/FW/Production2/FWInfo.json";
        mBackendUseProduction = true;

        mBackendTestUrl = "https://auth.example:3000/user/authenticate";
        mBackendProductionUrl = "https://auth.example:3000/user/authenticate";
    }
    public boolean get_DoBackup(){ return mDoBackup; }
    public boolean get_SendToBackend(){ return mSendToBackend; }
    public int     get_StepsToGenerate(){ return mStepsToGenerate; }
    public boolean get_FWUpdateAsk(){ return mFWUpdateAsk; }
    public boolean get_FwUseProductionRepo(){ return mFwUseProductionRepo; }
    public String get_FWTestRepoUrl() { return mFWTestRepoUrl; }
    public String get_FWProductionRepoUrl() { return mFWProductionRepoUrl; }

    public boolean get_BackendUseProduction(){ return mBackendUseProduction; }
    public String get_BackendTestUrl(){ return mBackendTestUrl; }
    public String get_BackendProductionUrl(){ return mBackendProductionUrl; }

    /**
     * Fields are assigned one at a time, so when an exception occurs the earlier fields are
     * already overwritten, and setDefaults in the catch then replaces all of them. Example: input
     * lacking "FWUpdateAsk" throws after three fields and ends with every field at its default.
     */
    public void deserialize(String in){
        try{
            JSONObject jo = new JSONObject(in);
            // getBoolean also accepts the strings "true" and "false"; any other value type, or a
            // missing key, throws into the catch below.
            mDoBackup           = jo.getBoolean("DoBackup");
            mSendToBackend      = jo.getBoolean("SendToBackend");
            mStepsToGenerate    = jo.getInt("StepsToGenerate");
            mFWUpdateAsk        = jo.getBoolean("FWUpdateAsk");
            mFwUseProductionRepo= jo.getBoolean("FwUseProductionRepo");
            mFWTestRepoUrl      = jo.getString("FWTestRepoUrl");
            mFWProductionRepoUrl= jo.getString("FWProductionRepoUrl");
            mBackendUseProduction = jo.getBoolean("BackendUseProduction");
            mBackendTestUrl     = jo.getString("BackendTestUrl");
            mBackendProductionUrl = jo.getString("BackendProductionUrl");
        } catch(Exception e){
            Log.e("XRP", "Settings:" + e.getMessage());
            setDefaults();
        }
    }

    /**
     * Returns null only if a put throws, after printing the stack trace.
     */
    public String serialize(){
        JSONObject jo = new JSONObject();
        try {
            // Key names must match those read in deserialize, or a later load falls back to
            // defaults.
            jo.put("DoBackup", mDoBackup);
            jo.put("SendToBackend", mSendToBackend);
            jo.put("StepsToGenerate", mStepsToGenerate);
            jo.put("FWUpdateAsk", mFWUpdateAsk);
            jo.put("FwUseProductionRepo", mFwUseProductionRepo);
            jo.put("FWTestRepoUrl", mFWTestRepoUrl);
            jo.put("FWProductionRepoUrl", mFWProductionRepoUrl);
            jo.put("BackendUseProduction", mBackendUseProduction);
            jo.put("BackendTestUrl", mBackendTestUrl);
            jo.put("BackendProductionUrl", mBackendProductionUrl);
            return jo.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
