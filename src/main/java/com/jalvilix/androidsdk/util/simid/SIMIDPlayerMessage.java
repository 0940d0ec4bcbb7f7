/*
 * Outgoing SIMID player message: the base message fields plus an args object placed under "args"
 * in both its JSON object and string forms.
 */
package com.jalvilix.androidsdk.util.simid;

import com.jalvilix.androidsdk.util.simid.base.SIMIDBaseArgs;
import com.jalvilix.androidsdk.util.simid.base.SIMIDBaseMessage;

import org.json.JSONException;
import org.json.JSONObject;

public class SIMIDPlayerMessage extends SIMIDBaseMessage {
    final SIMIDBaseArgs args;

    public SIMIDPlayerMessage(String sessionId, long id, String type, SIMIDBaseArgs args) {
        super(sessionId, id, type);
        this.args = args;
    }

    public SIMIDPlayerMessage(String sessionId, long id, String type) {
        super(sessionId, id, type);
        this.args = new SIMIDBaseArgs();
    }

    @Override
    public String toJsonString(long messageId) {
        // Calls this class's toJson, so the string always matches the object form, args included.
        return this.toJson(messageId).toString();
    }

    /**
     * args are added here, unlike in SIMIDMedia, so callers of toJson get them too. Null args
     * leave the key out, and a JSONException is printed and the key is dropped.
     */
    @Override
    public JSONObject toJson(long messageId) {
        JSONObject jsonPlayer = super.toJson(messageId);
        try {
            if(this.args != null)
                jsonPlayer.put("args", this.args.toJson());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonPlayer;
    }
}
