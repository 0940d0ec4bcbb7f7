/*
 * Parses a DASH MPD into an AktaDashManifest by reusing the element helpers of DashManifestParser,
 * and adds two values: a CDN name taken from a root attribute and a session id taken from the
 * manifest URI's query. parse checks that the stream opens with an MPD start tag and then hands
 * off to parseManifest. parseManifest reads the root attributes, walks the child elements until
 * the MPD end tag while collecting base URLs, periods and metadata, and passes everything to
 * createManifest. The superclass hook parseMediaPresentationDescription is routed to the same
 * method, so both entry points yield the same type. One XmlPullParserFactory is created in the
 * constructor, and each parse draws a new pull parser from it.
 */
package com.jalvilix.androidsdk.util.dash;

import android.net.Uri;
import android.util.Pair;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ParserException;
import com.google.android.exoplayer2.source.dash.manifest.BaseUrl;
import com.google.android.exoplayer2.source.dash.manifest.DashManifest;
import com.google.android.exoplayer2.source.dash.manifest.DashManifestParser;
import com.google.android.exoplayer2.source.dash.manifest.Period;
import com.google.android.exoplayer2.source.dash.manifest.ProgramInformation;
import com.google.android.exoplayer2.source.dash.manifest.ServiceDescriptionElement;
import com.google.android.exoplayer2.source.dash.manifest.UtcTimingElement;
import com.google.android.exoplayer2.util.UriUtil;
import com.google.android.exoplayer2.util.XmlPullParserUtil;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class AktaDashManifestParser extends DashManifestParser {

    private final XmlPullParserFactory parserFactory;

    @Override
    protected DashManifest parseMediaPresentationDescription(XmlPullParser xpp, Uri documentBaseUri) throws XmlPullParserException, IOException {
        // Overriding this hook means any caller of it receives an AktaDashManifest carrying the
        // CDN and session id, not a plain DashManifest.
        return parseManifest(xpp, documentBaseUri);
    }

    public AktaDashManifestParser() {
        try {
            parserFactory = XmlPullParserFactory.newInstance();
        }
        catch (XmlPullParserException e) {
            // Wrapped in an unchecked exception because the constructor declares no checked
            // exceptions.
            throw new RuntimeException("Couldn't create XmlPullParserFactory instance", e);
        }
    }

    @Override
    public  AktaDashManifest parse(Uri uri, InputStream inputStream) throws IOException {
        try {
            XmlPullParser xpp = parserFactory.newPullParser();
            // A null encoding lets the pull parser detect the document encoding itself.
            xpp.setInput(inputStream, null);
            int type = xpp.next();
            // The first event after the document start must be the MPD start tag; anything else is
            // rejected as malformed before any attribute is read.
            if (type != XmlPullParser.START_TAG || !("MPD".equals(xpp.getName()))) {
                throw ParserException.createForMalformedManifest("inputStream does not contain a valid media presentation description", null);
            }
            return parseManifest(xpp, uri);
        } catch (XmlPullParserException e) {
            // XML syntax errors are rethrown as ParserException, so callers deal with a single
            // malformed-manifest exception type.
            throw ParserException.createForMalformedManifest(null, e);
        }

    }

    protected  AktaDashManifest parseManifest(XmlPullParser xpp, Uri documentBaseUri) throws XmlPullParserException, IOException {
        // An absent profiles attribute yields the empty default array, so hasDvbProfile reports
        // false.
        String[] supportedProfiles = parseProfiles(xpp, "profiles", new String[0]);
        boolean dvbProfileDeclared = hasDvbProfile(supportedProfiles);
        // The CDN name comes from the jalvilixCdnProvider attribute on the MPD root and stays empty
        // when it is absent.
        String cdn = "";
        if (xpp.getAttributeValue(null, "jalvilixCdnProvider") != null)
            cdn = xpp.getAttributeValue(null, "jalvilixCdnProvider");
        String dcsSID = "";
        // Any exception here, such as the UnsupportedOperationException that Android's Uri throws
        // for an opaque URI, is swallowed and leaves the session id empty.
        try {
            if (documentBaseUri.getQueryParameterNames().contains("anvsid"))
                dcsSID = documentBaseUri.getQueryParameter("anvsid");
            // When both anvsid and i are in the query, i wins because it is checked second.
            if (documentBaseUri.getQueryParameterNames().contains("i"))
                dcsSID = documentBaseUri.getQueryParameter("i");
        } catch (Exception e) {}
        long availabilityStartTime = parseDateTime(xpp, "availabilityStartTime", C.TIME_UNSET);
        long durationMs = parseDuration(xpp, "mediaPresentationDuration", C.TIME_UNSET);
        long minBufferTimeMs = parseDuration(xpp, "minBufferTime", C.TIME_UNSET);
        // A missing type attribute counts as static.
        boolean dynamic = "dynamic".equals(xpp.getAttributeValue(null, "type"));
        long minUpdateTimeMs = C.TIME_UNSET;
        long timeShiftBufferDepthMs = C.TIME_UNSET;
        long suggestedPresentationDelayMs = C.TIME_UNSET;
        long publishTimeMs = C.TIME_UNSET;
        // These three attributes are read only for live manifests; static manifests keep them at
        // TIME_UNSET.
        if (dynamic) {
            minUpdateTimeMs = parseDuration(xpp, "minimumUpdatePeriod", C.TIME_UNSET);
            timeShiftBufferDepthMs = parseDuration(xpp, "timeShiftBufferDepth", C.TIME_UNSET);
            suggestedPresentationDelayMs = parseDuration(xpp, "suggestedPresentationDelay", C.TIME_UNSET);
        }
        publishTimeMs = parseDateTime(xpp, "publishTime", C.TIME_UNSET);
        // The offset starts at 0 for dynamic manifests and unset for static ones; the first
        // BaseURL element may override it.
        long availabilityStartTimeOffsetUs = dynamic ? 0 : C.TIME_UNSET;

        // The document URI acts as the root base URL against which MPD-level BaseURL elements
        // resolve. It gets the DVB default priority only when a DVB profile was declared.
        List<BaseUrl> parentBaseUrls = Lists.newArrayList(new BaseUrl(documentBaseUri.toString(), documentBaseUri.toString(), dvbProfileDeclared ? BaseUrl.DEFAULT_DVB_PRIORITY : BaseUrl.PRIORITY_UNSET, BaseUrl.DEFAULT_WEIGHT));
        List<Period> periods = new ArrayList<>();
        boolean seenFirstBaseUrl = false;
        boolean seenEarliestPeriod = false;
        // Static periods chain from time 0. Dynamic manifests start unknown, so their first period
        // must state its own start.
        long nextPeriodStartMs = dynamic ? C.TIME_UNSET : 0;
        List<BaseUrl> baseUrls = new ArrayList<>();
        ProgramInformation programInformation = null;
        UtcTimingElement utcTiming = null;
        Uri location = null;
        ServiceDescriptionElement serviceDescription = null;
        // Only start tags are acted on. Text and end tags of nested elements pass through until
        // the MPD end tag stops the loop.
        do {
            xpp.next();
            switch (xpp.getEventType()) {
                case XmlPullParser.START_TAG:
                    if (XmlPullParserUtil.isStartTag(xpp, "BaseURL")) {
                        if (!seenFirstBaseUrl) {
                            // Only the first BaseURL's availability time offset is applied to the
                            // whole manifest.
                            availabilityStartTimeOffsetUs = parseAvailabilityTimeOffsetUs(xpp, availabilityStartTimeOffsetUs);
                            seenFirstBaseUrl = true;
                        }
                        baseUrls.addAll(parseBaseUrl(xpp, parentBaseUrls, dvbProfileDeclared));
                    } else if (XmlPullParserUtil.isStartTag(xpp, "ProgramInformation")) {
                        programInformation = parseProgramInformation(xpp);
                    } else if (XmlPullParserUtil.isStartTag(xpp, "UTCTiming")) {
                        utcTiming = parseUtcTiming(xpp);
                    } else if (XmlPullParserUtil.isStartTag(xpp, "Location")) {
                        location = UriUtil.resolveToUri(documentBaseUri.toString(), xpp.nextText());
                    } else if (XmlPullParserUtil.isStartTag(xpp, "ServiceDescription")) {
                        serviceDescription = parseServiceDescription(xpp);
                    } else if (XmlPullParserUtil.isStartTag(xpp, "Period") && !seenEarliestPeriod) {
                        // Periods inherit the MPD-level BaseURLs when any were found, otherwise
                        // the document URI.
                        Pair<Period, Long> periodWithDurationMs = parsePeriod(xpp, baseUrls.isEmpty() ? parentBaseUrls : baseUrls, nextPeriodStartMs, availabilityStartTimeOffsetUs, availabilityStartTime, timeShiftBufferDepthMs, dvbProfileDeclared);
                        Period period = periodWithDurationMs.first;
                        if (period.startMs == C.TIME_UNSET) {
                            if (dynamic) {
                                seenEarliestPeriod = true;
                            } else {
                                throw ParserException.createForMalformedManifest("Unable to determine start of period " + periods.size(), null);
                            }
                        } else {
                            long periodDurationMs = periodWithDurationMs.second;
                            // Example: a period starting at 0 with duration 30000 makes the next
                            // period start at 30000. An unknown duration makes the next start
                            // unknown.
                            nextPeriodStartMs = periodDurationMs == C.TIME_UNSET ? C.TIME_UNSET : (period.startMs + periodDurationMs);
                            periods.add(period);
                        }
                    } else {
                        maybeSkipTag(xpp);
                    }

                    break;
            }
        } while (!XmlPullParserUtil.isEndTag(xpp, "MPD"));

        // Without mediaPresentationDuration, the duration becomes the end of the last chained
        // period; for example, periods of 0–30000 and 30000–60000 give 60000. A dynamic manifest
        // may keep TIME_UNSET, but a static one must not.
        if (durationMs == C.TIME_UNSET) {
            if (nextPeriodStartMs != C.TIME_UNSET) {
                durationMs = nextPeriodStartMs;
            } else if (!dynamic) {
                throw ParserException.createForMalformedManifest("Unable to determine duration of static manifest.", null);
            }
        }
        if (periods.isEmpty()) {
            throw ParserException.createForMalformedManifest("No periods found.", null);
        }

        return createManifest(availabilityStartTime, durationMs, minBufferTimeMs, dynamic, minUpdateTimeMs, timeShiftBufferDepthMs, suggestedPresentationDelayMs, publishTimeMs, programInformation, utcTiming, serviceDescription, location, periods, cdn, dcsSID);
    }

    /**
     * Kept as a separate protected step so a subclass can build a different manifest from the same
     * parsed values.
     */
    protected AktaDashManifest createManifest(long availabilityStartTime, long durationMs, long minBufferTimeMs, boolean dynamic, long minUpdateTimeMs, long timeShiftBufferDepthMs, long suggestedPresentationDelayMs, long publishTimeMs, ProgramInformation programInformation, UtcTimingElement utcTiming, ServiceDescriptionElement serviceDescription, Uri location, List<Period> periods, String cdn, String dcsSessionId) {
        return new AktaDashManifest(availabilityStartTime, durationMs, minBufferTimeMs, dynamic, minUpdateTimeMs, timeShiftBufferDepthMs, suggestedPresentationDelayMs, publishTimeMs, programInformation, utcTiming, serviceDescription, location, periods, cdn, dcsSessionId);
    }

    /**
     * Returns true as soon as any profile URN has the DVB-DASH prefix; an empty array gives false.
     */
    private boolean hasDvbProfile(String[] profiles) {
        for (String profile : profiles) {
            if (profile.startsWith("urn:dvb:dash:profile:dvb-dash:")) {
                return true;
            }
        }
        return false;
    }
}
