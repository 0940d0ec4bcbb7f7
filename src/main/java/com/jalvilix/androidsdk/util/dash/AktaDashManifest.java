/*
 * Extends the ExoPlayer DASH manifest with two extra strings, a CDN name and a session id. Every
 * standard manifest field goes unchanged to the superclass.
 */
package com.jalvilix.androidsdk.util.dash;

import android.net.Uri;

import com.google.android.exoplayer2.source.dash.manifest.DashManifest;
import com.google.android.exoplayer2.source.dash.manifest.Period;
import com.google.android.exoplayer2.source.dash.manifest.ProgramInformation;
import com.google.android.exoplayer2.source.dash.manifest.ServiceDescriptionElement;
import com.google.android.exoplayer2.source.dash.manifest.UtcTimingElement;

import java.util.List;

public class AktaDashManifest extends DashManifest {
    public final String cdn;
    public final String dcsSessionId;
    public AktaDashManifest(long availabilityStartTimeMs, long durationMs, long minBufferTimeMs, boolean dynamic, long minUpdatePeriodMs, long timeShiftBufferDepthMs, long suggestedPresentationDelayMs, long publishTimeMs, ProgramInformation programInformation, UtcTimingElement utcTiming, ServiceDescriptionElement serviceDescription, Uri location, List<Period> periods, String cdnValue, String dcsSessionIdValue) {
        super(availabilityStartTimeMs, durationMs, minBufferTimeMs, dynamic, minUpdatePeriodMs, timeShiftBufferDepthMs, suggestedPresentationDelayMs, publishTimeMs, programInformation, utcTiming, serviceDescription, location, periods);
        // Null inputs become empty strings, so both extra fields are never null and readers can
        // call string methods on them directly.
        cdn = cdnValue == null ? "" : cdnValue;
        dcsSessionId = dcsSessionIdValue == null ? "" : dcsSessionIdValue;
    }

}
