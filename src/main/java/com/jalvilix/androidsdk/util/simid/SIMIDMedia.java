/*
 * Outgoing SIMID media message: the base message fields plus an args object serialized under the
 * key "args".
 */
package com.jalvilix.androidsdk.util.simid;

import com.jalvilix.androidsdk.util.simid.base.SIMIDBaseArgs;
import com.jalvilix.androidsdk.util.simid.base.SIMIDBaseMessage;

import org.json.JSONException;
import org.json.JSONObject;

public class SIMIDMedia extends SIMIDBaseMessage {
    final SIMIDBaseArgs args;

    public SIMIDMedia(String sessionId, long id, String type, SIMIDBaseArgs args) {
        super(sessionId, id, type);
        this.args = args;
    }

    /**
     * Without explicit args, an empty base args object is sent.
     */
    public SIMIDMedia(String sessionId, long id, String type) {
        super(sessionId, id, type);
        this.args = new SIMIDBaseArgs();
    }

    @Override
    public String toJsonString(long messageId) {
        // Extends the base JSON with args. If serializing them throws JSONException, the error is
        // printed and the message goes out without args.
        JSONObject jsonMedia = this.toJson(messageId);
        try {
            if(this.args != null)
                jsonMedia.put("args", this.args.toJson());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonMedia.toString();
    }
}
