package com.norvevan.bijunityplugin;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The advertising id and whether ad tracking is enabled; toString is the JSON object that Unity
 * receives as OnAcquireAdvertisingInfo.
 */
public class AdInfo {
    private String mId;
    private boolean mEnabled;

    public AdInfo(String id, boolean enabled) {
        mId = id;
        mEnabled = enabled;
    }

    public void setId(String id) {
        mId = id;
    }

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    @Override
    public String toString() {
        JSONObject json = new JSONObject();
        try {
            json.put("id", mId);
            json.put("enabled", mEnabled);
        } catch (JSONException e) {
        }
        return json.toString();
    }
}
