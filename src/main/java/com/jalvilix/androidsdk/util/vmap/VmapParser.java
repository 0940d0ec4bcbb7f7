/*
 * Parses a VMAP document into VmapModels, one AdBreak for each direct AdBreak child of the root.
 * Each break's ads come from readSource, which prefers inline VASTAdData and otherwise downloads
 * the AdTagURI. Either way it hands the VAST to VastParser, whose DOM helpers also do all the
 * element matching here.
 */
package com.jalvilix.androidsdk.util.vmap;

import com.jalvilix.androidsdk.util.AnvtLog;
import com.jalvilix.androidsdk.util.JalvilixAsyncUtil;
import com.jalvilix.androidsdk.util.vast.VastModels;
import com.jalvilix.androidsdk.util.vast.VastParser;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

/**
 * Reads a VMAP 1.0 document. A break's VAST comes inline (VASTAdData) or from its AdTagURI.
 */
public class VmapParser {
    private static final String TAG = "VmapParser";
    /**
     * Each VAST read here may follow wrappers through up to three fetched documents.
     */
    private static final int MAX_WRAPPER_DEPTH = 3;

    /**
     * Returns null when the stream is not a VMAP document.
     */
    public static VmapModels.Vmap getVmap(InputStream in) {
        // Any exception, including a JSONException from reading one break's VAST, is logged and
        // discards the whole VMAP, not just that break.
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Namespace awareness lets VastParser.name match prefixed tags such as "vmap:AdBreak"
            // by their local names.
            factory.setNamespaceAware(true);
            Element root = factory.newDocumentBuilder().parse(in).getDocumentElement();
            if (!"VMAP".equals(VastParser.name(root))) return null;

            VmapModels.Vmap vmap = new VmapModels.Vmap();
            for (Element breakElement : VastParser.children(root, "AdBreak")) {
                VmapModels.AdBreak adBreak = new VmapModels.AdBreak();
                adBreak.timeOffset = breakElement.getAttribute("timeOffset");
                adBreak.breakType = breakElement.getAttribute("breakType");
                adBreak.breakId = breakElement.getAttribute("breakId");

                // Only the first AdSource is read; a break without one keeps a null vast.
                Element source = VastParser.child(breakElement, "AdSource");
                if (source != null) {
                    adBreak.vast = readSource(source);
                }

                Element events = VastParser.child(breakElement, "TrackingEvents");
                if (events != null) {
                    // Only direct Tracking children of the first TrackingEvents are taken, each
                    // with a null offset.
                    for (Element t : VastParser.children(events, "Tracking")) {
                        adBreak.tracking.add(new VastModels.TrackingEvent(t.getAttribute("event"), VastParser.text(t), null));
                    }
                }
                vmap.adBreaks.add(adBreak);
            }
            return vmap;
        } catch (Exception e) {
            AnvtLog.e(TAG, "Unable to parse VMAP: " + e.getMessage());
            return null;
        }
    }

    private static VastModels.Vast readSource(Element source) throws Exception {
        Element data = VastParser.child(source, "VASTAdData");
        // Inline data takes precedence over AdTagURI; when it holds no VAST child, getVast
        // receives null and returns null.
        if (data != null) {
            return VastParser.getVast(VastParser.child(data, "VAST"), MAX_WRAPPER_DEPTH, true);
        }

        Element tag = VastParser.child(source, "AdTagURI");
        String uri = VastParser.text(tag);
        // A missing or empty AdTagURI leaves the break without ads.
        if (uri.isEmpty()) return null;
        String vastText = JalvilixAsyncUtil.asyncWget(uri, 5000);
        if (vastText == null) {
            AnvtLog.e(TAG, "Unable to fetch VAST from: " + uri);
            return null;
        }
        return VastParser.getVast(new ByteArrayInputStream(vastText.getBytes(StandardCharsets.UTF_8)), MAX_WRAPPER_DEPTH, true);
    }
}
