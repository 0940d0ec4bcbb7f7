/*
 * Parses VAST XML into a VastModels.Vast whose ads are split into a sorted, sequenced pod and an
 * unsequenced buffet. For each Ad, either getVast entry point reads an InLine through readAd,
 * readLinear and readTracking into one VastModels.Ad, or hands a Wrapper to resolveWrapper.
 * resolveWrapper downloads the tag, parses it by calling getVast again with one less depth, and
 * appends the wrapper's tracking to the ads it got back. The DOM helpers match on local names and
 * are also used by VmapParser. Every method is static and no state is kept between calls.
 */
package com.jalvilix.androidsdk.util.vast;

import com.jalvilix.androidsdk.util.AnvtLog;
import com.jalvilix.androidsdk.util.JalvilixAsyncUtil;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads a VAST document (2.0 to 4.x) into VastModels. Wrapper ads are resolved by fetching their
 * VASTAdTagURI, at most maxWrapperDepth levels deep; the wrapper's impressions and tracking are
 * added to the ads it leads to.
 */
public class VastParser {
    private static final String TAG = "VastParser";

    /**
     * Returns null when the stream is not a VAST document.
     */
    public static VastModels.Vast getVast(InputStream in, int maxWrapperDepth, boolean followWrappers) {
        // Any exception from parsing or from reading the ads, including a JSONException, is logged
        // and becomes null, the same result as a root that is not VAST.
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Namespace awareness gives each node a local name, which name() prefers, so prefixed
            // elements still match the plain tag names used throughout.
            factory.setNamespaceAware(true);
            Element root = factory.newDocumentBuilder().parse(in).getDocumentElement();
            return getVast(root, maxWrapperDepth, followWrappers);
        } catch (Exception e) {
            AnvtLog.e(TAG, "Unable to parse VAST: " + e.getMessage());
            return null;
        }
    }

    /**
     * Reads a VAST element, for example one that a VMAP document holds inline.
     */
    public static VastModels.Vast getVast(Element vast, int maxWrapperDepth, boolean followWrappers) throws JSONException {
        // A null element gives null rather than an empty result; VmapParser passes null when
        // VASTAdData holds no VAST child.
        if (vast == null || !"VAST".equals(name(vast))) return null;

        VastModels.Vast result = new VastModels.Vast();
        List<VastModels.Ad> pod = new ArrayList<>();
        for (Element adElement : children(vast, "Ad")) {
            // A missing or non-numeric sequence becomes -1, which sends the ad to the buffet
            // below.
            int sequence = parseInt(adElement.getAttribute("sequence"), -1);
            List<VastModels.Ad> ads = new ArrayList<>();
            Element inline = child(adElement, "InLine");
            Element wrapper = child(adElement, "Wrapper");
            // InLine wins when an Ad has both; an Ad with neither, or with a Wrapper that is not
            // followed, adds nothing.
            if (inline != null) {
                VastModels.Ad ad = new VastModels.Ad();
                ad.id = adElement.getAttribute("id");
                readAd(inline, ad);
                ads.add(ad);
            } else if (wrapper != null && followWrappers && maxWrapperDepth > 0) {
                // Depth is spent before the fetch: with maxWrapperDepth 3, wrappers are followed
                // through three fetched documents, and a wrapper inside the third one is dropped
                // because its depth has reached 0.
                ads.addAll(resolveWrapper(wrapper, maxWrapperDepth - 1));
            }

            // Every ad that a wrapper resolved to takes the outer Ad's sequence, replacing the
            // sequence it had in the fetched document.
            for (VastModels.Ad ad : ads) {
                ad.sequence = sequence;
                // Only positive sequences go into the pod; 0 and -1 both go to the buffet, in
                // document order.
                if (sequence > 0) pod.add(ad); else result.adBuffet.add(ad);
            }
        }

        // ArrayList sorting is stable, so ads that share a sequence keep document order; sequences
        // 2, 1, 2 come out as 1, 2, 2 with the two 2s in their original order.
        pod.sort((a, b) -> Integer.compare(a.sequence, b.sequence));
        result.adPod.addAll(pod);
        return result;
    }

    private static List<VastModels.Ad> resolveWrapper(Element wrapper, int depth) throws JSONException {
        List<VastModels.Ad> ads = new ArrayList<>();
        String uri = text(child(wrapper, "VASTAdTagURI"));
        // An empty VASTAdTagURI skips the fetch and is treated like a failed fetch, giving an
        // empty list.
        String vastText = uri.isEmpty() ? null : JalvilixAsyncUtil.asyncWget(uri, 5000);
        if (vastText == null) {
            AnvtLog.e(TAG, "Unable to fetch wrapped VAST from: " + uri);
            return ads;
        }

        // followWrappers is passed as true, so deeper wrappers are followed while depth allows; a
        // fetched document that fails to parse yields no ads.
        VastModels.Vast wrapped = getVast(new ByteArrayInputStream(vastText.getBytes(StandardCharsets.UTF_8)), depth, true);
        if (wrapped == null) return ads;

        // Pod ads come before buffet ads, each group in the order getVast gave it.
        ads.addAll(wrapped.adPod);
        ads.addAll(wrapped.adBuffet);
        // A scratch Ad collects the wrapper's impressions, errors and linear tracking; only its
        // tracking list is used.
        VastModels.Ad extra = new VastModels.Ad();
        readTracking(wrapper, extra);
        for (VastModels.Ad ad : ads) {
            // The same TrackingEvent objects are appended after each ad's own events; in a nested
            // chain, the inner wrapper's events come before the outer one's because each level
            // appends as it returns.
            ad.tracking.addAll(extra.tracking);
        }
        return ads;
    }

    private static void readAd(Element inline, VastModels.Ad ad) throws JSONException {
        // AdSystem falls back to the adSystem the Ad already holds, while a missing title or
        // description becomes an empty string.
        ad.adSystem = text(child(inline, "AdSystem"), ad.adSystem);
        ad.adTitle = text(child(inline, "AdTitle"));
        ad.description = text(child(inline, "Description"));
        readTracking(inline, ad);

        // Creatives are found at any depth, so one ad can read several Linear elements; duration
        // and clickThrough end with the last linear creative's values, while media, icons and
        // tracking accumulate.
        for (Element creative : descendants(inline, "Creative")) {
            Element linear = child(creative, "Linear");
            if (linear != null) {
                // Only a linear creative with a non-empty id sets creativeId, and the last such
                // creative wins.
                if (!creative.getAttribute("id").isEmpty()) ad.creativeId = creative.getAttribute("id");
                readLinear(linear, ad);
            }
            // Companions are collected from every creative, linear or not; width and height are 0
            // when absent or non-numeric.
            for (Element companion : descendants(creative, "Companion")) {
                ad.companions.put(new JSONObject()
                        .put("width", parseInt(companion.getAttribute("width"), 0))
                        .put("height", parseInt(companion.getAttribute("height"), 0))
                        .put("resource", text(child(companion, "StaticResource")))
                        .put("clickThrough", text(child(companion, "CompanionClickThrough"))));
            }
        }

        // Verification elements are found at any depth under InLine; JavaScriptResource is read
        // from direct children only, while Tracking is read at any depth.
        for (Element verification : descendants(inline, "Verification")) {
            JSONArray resources = new JSONArray();
            for (Element js : children(verification, "JavaScriptResource")) {
                resources.put(new JSONObject().put("api_framework", js.getAttribute("apiFramework")).put("url", text(js)));
            }
            JSONArray tracking = new JSONArray();
            for (Element t : descendants(verification, "Tracking")) {
                tracking.put(new JSONObject().put("type", t.getAttribute("event")).put("url", text(t)));
            }
            ad.verifications.put(new JSONObject()
                    .put("vendor", verification.getAttribute("vendor"))
                    .put("js_resource", resources)
                    .put("params", text(child(verification, "VerificationParameters")))
                    .put("tracking", tracking));
        }
    }

    private static void readLinear(Element linear, VastModels.Ad ad) throws JSONException {
        try {
            // A duration that fails to parse leaves durationSec at its earlier value instead of
            // dropping the ad.
            ad.durationSec = VastModels.FlexibleOffset.parseClock(text(child(linear, "Duration")));
        } catch (RuntimeException e) {
            AnvtLog.w(TAG, "Linear ad without a valid duration");
        }
        // getAttribute returns an empty string for a missing attribute, so this check keeps
        // skipOffset untouched when there is no skipoffset.
        if (linear.hasAttribute("skipoffset")) {
            ad.skipOffset = VastModels.FlexibleOffset.parse(linear.getAttribute("skipoffset"), true);
        }
        ad.adParameters = text(child(linear, "AdParameters"));
        Element clicks = child(linear, "VideoClicks");
        // Without VideoClicks, clickThrough keeps whatever value it already had.
        if (clicks != null) ad.clickThrough = text(child(clicks, "ClickThrough"));

        for (Element file : descendants(linear, "MediaFile")) {
            JSONObject media = new JSONObject()
                    .put("url", text(file))
                    .put("type", file.getAttribute("type"))
                    .put("delivery", file.getAttribute("delivery"))
                    .put("width", parseInt(file.getAttribute("width"), 0))
                    .put("height", parseInt(file.getAttribute("height"), 0))
                    .put("apiFramework", file.getAttribute("apiFramework"));
            // bitrate is written only when the attribute exists; a non-numeric bitrate is stored
            // as 0.
            if (file.hasAttribute("bitrate")) media.put("bitrate", parseInt(file.getAttribute("bitrate"), 0));
            ad.media.put(media);
        }

        for (Element file : descendants(linear, "InteractiveCreativeFile")) {
            // variableDuration is true unless the attribute reads "false" in any case, so a
            // missing attribute also gives true.
            ad.interactiveFiles.put(new JSONObject()
                    .put("url", text(file))
                    .put("type", file.getAttribute("type"))
                    .put("apiFramework", file.getAttribute("apiFramework"))
                    .put("variableDuration", !"false".equalsIgnoreCase(file.getAttribute("variableDuration"))));
        }

        for (Element icon : descendants(linear, "Icon")) {
            JSONArray clickTracking = new JSONArray();
            JSONArray viewTracking = new JSONArray();
            // Click tracking entries are objects with a url, while view tracking entries are bare
            // URL strings.
            for (Element t : descendants(icon, "IconClickTracking")) {
                clickTracking.put(new JSONObject().put("url", text(t)));
            }
            for (Element t : descendants(icon, "IconViewTracking")) {
                viewTracking.put(text(t));
            }
            // data comes from the first direct StaticResource child and clickThrough from the
            // first IconClickThrough at any depth; each is an empty string when absent.
            ad.icons.put(new JSONObject()
                    .put("program", icon.getAttribute("program"))
                    .put("data", text(child(icon, "StaticResource")))
                    .put("clicks", new JSONObject()
                            .put("clickThrough", text(descendant(icon, "IconClickThrough")))
                            .put("tracking", clickTracking))
                    .put("viewTracking", viewTracking));
        }
    }

    /**
     * Impressions, errors, linear tracking events and click tracking of an InLine or Wrapper.
     */
    private static void readTracking(Element ad, VastModels.Ad into) {
        // Impression and Error are read from direct children only.
        for (Element e : children(ad, "Impression")) {
            into.tracking.add(new VastModels.TrackingEvent("impression", text(e), null));
        }
        for (Element e : children(ad, "Error")) {
            into.tracking.add(new VastModels.TrackingEvent("error", text(e), null));
        }
        // Creatives without a Linear are skipped, so tracking from other creative types is not
        // collected.
        for (Element creative : descendants(ad, "Creative")) {
            Element linear = child(creative, "Linear");
            if (linear == null) continue;
            for (Element t : descendants(linear, "Tracking")) {
                // offset stays null when the attribute is missing, which keeps it distinct from an
                // empty offset.
                String offset = t.hasAttribute("offset") ? t.getAttribute("offset") : null;
                into.tracking.add(new VastModels.TrackingEvent(t.getAttribute("event"), text(t), offset));
            }
            for (Element t : descendants(linear, "ClickTracking")) {
                // Click tracking is stored under the literal type "ClickTracking".
                into.tracking.add(new VastModels.TrackingEvent("ClickTracking", text(t), null));
            }
        }
    }

    public static String name(Node node) {
        // A namespace-aware parse gives a local name without prefix, for example "AdBreak" for
        // "vmap:AdBreak"; a node without a local name falls back to its full node name, prefix
        // included.
        return node.getLocalName() != null ? node.getLocalName() : node.getNodeName();
    }

    public static List<Element> children(Element parent, String name) {
        List<Element> list = new ArrayList<>();
        // Only direct element children are checked, in document order; text and comment nodes are
        // skipped.
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && name.equals(name(n))) list.add((Element) n);
        }
        return list;
    }

    public static Element child(Element parent, String name) {
        List<Element> list = children(parent, name);
        return list.isEmpty() ? null : list.get(0);
    }

    static List<Element> descendants(Element parent, String name) {
        List<Element> list = new ArrayList<>();
        // Depth-first pre-order: a matching element comes before matching elements nested inside
        // it, and both are returned.
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (!(n instanceof Element)) continue;
            if (name.equals(name(n))) list.add((Element) n);
            list.addAll(descendants((Element) n, name));
        }
        return list;
    }

    static Element descendant(Element parent, String name) {
        List<Element> list = descendants(parent, name);
        return list.isEmpty() ? null : list.get(0);
    }

    public static String text(Element e) {
        return text(e, "");
    }

    public static String text(Element e, String fallback) {
        // getTextContent includes the text of nested elements, and the result is trimmed.
        return e == null ? fallback : e.getTextContent().trim();
    }

    private static int parseInt(String value, int fallback) {
        try {
            // A null value, the empty string of a missing attribute, non-digits, or a number
            // beyond int range such as 3000000000 all return the fallback.
            return Integer.parseInt(value.trim());
        } catch (RuntimeException e) {
            return fallback;
        }
    }
}
