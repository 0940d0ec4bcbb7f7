package com.jalvilix.androidsdk.analytics.conviva;

import android.os.Bundle;

import com.jalvilix.androidsdk.analytics.plugin.AnalyticsPlugin;
import com.jalvilix.androidsdk.integration.JalvilixGlobals;
import com.jalvilix.androidsdk.integration.JalvilixSDK;

import java.util.HashMap;
import java.util.Iterator;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Expands the macros of the config's strings, {{NAME}} and [[NAME]], with values of the playing
 * video, and keeps the id of the current analytics session. AnalyticsManager adds it as its first
 * plugin, so its values are up to date when the reporting plugins read them.
 */
public class ComscoreMapper implements AnalyticsPlugin {

    /**
     * Group 1 is {{NAME}}, group 2 is [[NAME]]; names are \w+ only, so "{{A-B}}" stays as text.
     */
    private static final Pattern MACRO = Pattern.compile("\\{\\{(\\w+)\\}\\}|\\[\\[(\\w+)\\]\\]");
    private static ComscoreMapper instance = null;

    public String sessionId;
    final HashMap<String, String> values = new HashMap<>();

    public ComscoreMapper() {
        // The session is set up before the mapper is published, so getInstance never gives one
        // without an id.
        newSession();
        // Each new mapper replaces the one getInstance returns.
        instance = this;
    }

    /**
     * The mapper that the latest AnalyticsManager made, or null before any.
     */
    public static ComscoreMapper getInstance() {
        return instance;
    }

    /**
     * A {{NAME}} with no value becomes empty; a [[NAME]] with no value stays as written, for a
     * later step to fill. null gives null.
     */
    public String resolve(String str) {
        if (str == null) {
            return null;
        }
        Matcher m = MACRO.matcher(str);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String value = values.get(m.group(1) != null ? m.group(1) : m.group(2));
            if (value == null) {
                // m.group() is the whole match; with values {TITLE: "News"},
                // "{{TITLE}}-{{X}}-[[Y]]" becomes "News--[[Y]]".
                value = m.group(1) != null ? "" : m.group();
            }
            // Quoted so "$" and "\" in a value stay literal; unquoted, "$5" would be read as a
            // group reference and throw.
            m.appendReplacement(sb, Matcher.quoteReplacement(value));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /**
     * Resolves every value of the mapping, keeping its keys.
     */
    public HashMap<String, String> resolveAll(JSONObject mapping) {
        HashMap<String, String> m = new HashMap<>();
        if (mapping != null) {
            Iterator<String> keys = mapping.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // optString gives "" for a null value and the text form of numbers and booleans.
                m.put(key, resolve(mapping.optString(key)));
            }
        }
        return m;
    }

    private void newSession() {
        sessionId = UUID.randomUUID().toString();
        // Clearing drops the previous video's values, so a new load never reports the old title.
        values.clear();
        values.put("PLAYER_NAME", JalvilixSDK.getPlayerName());
    }

    private void put(String name, String value) {
        // Null and empty are ignored, so a missing field never blanks a value set earlier.
        if (value != null && !value.isEmpty()) {
            values.put(name, value);
        }
    }

    @Override
    public boolean onDataEvent(JalvilixGlobals.DataEvent event, String msg, Bundle b) {
        // Checked before the bundle, so a new load starts a new session even without one.
        if (event == JalvilixGlobals.DataEvent.VIDEO_LOAD_STARTED) {
            newSession();
        } else if (b == null) {
            return false;
        } else if (event == JalvilixGlobals.DataEvent.VIDEO_LOAD_SUCCESS && b.getString("videoJson") != null) {
            try {
                JSONObject video = new JSONObject(b.getString("videoJson"));
                put("TITLE", video.optString("def_title"));
                put("PROGRAM_NAME", video.optString("program_name"));
                put("VIDEO_LENGTH", video.optString("duration"));
                put("CHANNEL_ID", video.optString("mcp_id"));
                // video_type "2" is live, as the reporting plugins read it.
                put("STREAMTYPE", "2".equals(video.optString("video_type")) ? "live" : "vod");
            } catch (Exception ignored) {
            }
        } else if (event == JalvilixGlobals.DataEvent.NEW_PROGRAM_METADATA && b.getString("metaDataString") != null) {
            try {
                JSONObject program = new JSONObject(b.getString("metaDataString")).optJSONObject("event");
                if (program != null) {
                    // def_title is preferred, title is the fallback; with neither, put sees "" and
                    // keeps the earlier PROGRAM_NAME.
                    put("PROGRAM_NAME", program.optString("def_title", program.optString("title")));
                }
            } catch (Exception ignored) {
            }
        }
        return false;
    }
}
