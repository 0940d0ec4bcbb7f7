/*
 * Exercises AnalyticsModule as JavaScript calls it, against a MobileCore whose getReceived() list
 * records each SDK call as a string. The setup resumes the host, builds the module from
 * AnalyticsPackage and notes how long that list already is, so received() returns only this test's
 * calls. Promise outcomes land in the settled list in call order: resolved values as they are,
 * rejections as "code: message". The tests compare these strings to check argument conversion,
 * call order, rejected maps and which values are dropped.
 */
package com.talmetec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.adobe.marketing.mobile.MobileCore;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsModuleTest {
    /**
     * Shared by the promise below and read by the assertions.
     */
    private final List<Object> settled = new ArrayList<>();
    /**
     * Records outcomes only; the throwable of a rejection is dropped.
     */
    private final Promise promise = new Promise() {
        @Override public void resolve(Object value) { settled.add(value); }

        @Override public void reject(String code, String message, Throwable throwable) { settled.add(code + ": " + message); }
    };
    private Activity activity;
    private ReactApplicationContext context;
    private AnalyticsModule module;
    private int before;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        context = new ReactApplicationContext(activity);
        context.onHostResume(activity);
        module = (AnalyticsModule) new AnalyticsPackage().createNativeModules(context).get(0);
        // The record is read through a static accessor, so it can hold calls from before this
        // test; the offset skips them.
        before = MobileCore.getReceived().size();
    }

    /** What reached the Adobe SDK during this test. */
    private List<String> received() {
        // A view from the offset to the list's current end.
        return MobileCore.getReceived().subList(before, MobileCore.getReceived().size());
    }

    private static ReadableMap map(Map<String, Object> values) {
        // Turns a Java map into the bridge's ReadableMap, the type the module's methods take.
        return Arguments.makeNativeMap(values);
    }

    @Test
    public void initializeRegistersThenConfiguresAndFollowsTheHostLifecycle() {
        module.initialize("launch-app", "KHON");
        // This resume, after initialize, produces lifecycleStart. The setup's resume came before
        // the offset was taken.
        context.onHostResume(activity);
        context.onHostPause();

        // setApplication carries the activity's package name, and the lifecycle start carries the
        // call sign given to initialize.
        assertEquals(List.of("setApplication " + activity.getApplication().getPackageName(), "setLogLevel VERBOSE",
                "registerExtensions [Lifecycle, Signal, Assurance, Edge, Identity, Consent]", "configureWithAppID launch-app",
                "lifecycleStart {nxsapp.appCallSign=KHON, nxsapp.appPlatform=app}", "lifecyclePause"), received());
    }

    @Test
    public void getEcidCallsBackWithTheSameIdAndNoError() {
        List<Object[]> calls = new ArrayList<>();
        // The callback's arguments are [id, error].
        module.getECID(calls::add);
        module.getECID(calls::add);

        // A 38-digit id, the same on both calls, with a null error each time.
        assertTrue(((String) calls.get(0)[0]).matches("\\d{38}"));
        assertEquals(calls.get(0)[0], calls.get(1)[0]);
        assertNull(calls.get(0)[1]);
        assertNull(calls.get(1)[1]);
    }

    @Test
    public void trackingAndSettingsReachTheSdkAsStrings() {
        // JS numbers arrive as doubles, hence 7.0 and 3.0 in the expected strings.
        module.identify(map(Map.of("userId", 7.0)));
        module.trackScreen("home", map(Map.of("section", "news")));
        module.trackAction("storyTap", map(Map.of("position", 3.0)));
        module.setPrivacyStatus("opt_out");
        // An unrecognized privacy status still reaches the SDK, as UNKNOWN.
        module.setPrivacyStatus("sometimes");
        module.setLogLevel("debug");
        // An unrecognized log level makes no call: seven calls yield six recorded strings.
        module.setLogLevel("loud");

        assertEquals(List.of("collectPii {userId=7.0}", "trackState home {section=news}", "trackAction storyTap {position=3.0}",
                "setPrivacyStatus OPT_OUT", "setPrivacyStatus UNKNOWN", "setLogLevel DEBUG"), received());
    }

    @Test
    public void trackEventResolvesForAnEventAndRejectsAMapWithout() {
        module.trackEvent(map(Map.of("eventName", "Story Read", "eventType", "track", "eventSource", "request",
                "eventData", Map.of("storyId", "42"))), promise);
        // A map with only eventName is rejected, and no dispatch is recorded for it.
        module.trackEvent(map(Map.of("eventName", "Story Read")), promise);

        // The first call resolves true; the second rejects with this code and message.
        assertEquals(List.of(true, "RNCAnalytics: Failed to convert map to Event"), settled);
        assertEquals(List.of("dispatchEvent Story Read (track, request) {storyId=42}"), received());
    }

    @Test
    public void sendEventResolvesOneMapPerHandleAndRejectsANonExperienceEvent() {
        List<Object> ids = new ArrayList<>();
        // Keeps the ECID so the expected identity handle can be built from it.
        module.getECID(args -> ids.add(args[0]));
        module.setLocationHint("va6");
        module.sendEvent(map(Map.of("xdmData", Map.of("eventType", "pageViews"))), promise);
        // Without xdmData this send is rejected.
        module.sendEvent(map(Map.of("data", Map.of("storyId", "42"))), promise);

        // The resolved value is a list with one map per handle: first the identity result holding
        // the ECID, then the location hint va6 with its scope.
        assertEquals("[{type=identity:result, payload=[{id=" + ids.get(0) + ", namespace=ECID}]},"
                + " {type=locationHint:result, payload=[{hint=va6, scope=EdgeNetwork}]}]", settled.get(0).toString());
        assertEquals("RNCAnalytics: Failed to convert map to Experience Event, Experience Event could be null.", settled.get(1));
        // The accepted send is the second call recorded in this test, with its xdm data and no
        // free-form data.
        assertEquals("sendEvent xdm={eventType=pageViews} data=null", received().get(1));
    }

    @Test
    public void assuranceSessionStartsAndTheLocationHintComesBack() {
        module.startAssuranceSession("khon://assurance?session=1");
        module.setLocationHint("or2");
        // getLocationHint records no SDK call; it resolves with the hint set just before.
        module.getLocationHint(promise);

        assertEquals(List.of("startSession khon://assurance?session=1", "setLocationHint or2"), received());
        assertEquals(List.of("or2"), settled);
    }
}
