/*
 * Robolectric tests that open NtvStoryAdActivity with an intent holding story HTML and a key. They
 * check what its WebView loads, and how page calls through the "nativoSDK" JavaScript interface
 * change the activity and the slide number that AppUtils stores per key. The activity swaps the
 * placeholder in the HTML for the stored slide, so a slide the page records sets where the next
 * opening of that key starts. Each test uses its own key, so a slide stored by one test cannot
 * change another test's expected HTML.
 */
package net.sydalor.sdk.ntvadtype.stories;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import net.sydalor.sdk.R;
import net.sydalor.sdk.ntvutils.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class NtvStoryAdActivityTest {
    private static final String STORY = "<script>var start = \"@setSlideNumberTracked\";</script>";

    private static NtvStoryAdActivity open(int storyKey) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NtvStoryAdActivity.class)
                .putExtra("ntvStoryData", STORY).putExtra("ntvStoryKey", storyKey);
        // setup() drives the activity through create, start and resume, so the WebView has already
        // been loaded when this returns.
        return Robolectric.buildActivity(NtvStoryAdActivity.class, intent).setup().get();
    }

    private static WebView webView(NtvStoryAdActivity activity) {
        return activity.findViewById(R.id.default_stories_webView);
    }

    /** A call from the page: window.nativoSDK[method](...args). */
    private static void page(NtvStoryAdActivity activity, String method, Object... args) throws Exception {
        // Robolectric does not run the page's script, so the test reaches the registered bridge
        // object and calls it by reflection.
        Object bridge = shadowOf(webView(activity)).getJavascriptInterface("nativoSDK");
        for (Method m : bridge.getClass().getMethods()) {
            if (m.getName().equals(method) && m.isAnnotationPresent(android.webkit.JavascriptInterface.class)) {
                // The first public method with a matching name and the JavascriptInterface
                // annotation is used. Boxed Integer arguments are unboxed for int parameters.
                m.invoke(bridge, args);
                return;
            }
        }
        // A method that is missing or not exposed to the page fails the test instead of being
        // skipped.
        throw new NoSuchMethodException(method);
    }

    @Test
    public void loadsTheStoryFromItsTrackedSlideWithTheBridge() {
        // The slide is stored before the activity opens, because the HTML is built while the
        // activity starts.
        AppUtils.getInstance().setSlideNumberTracked(11, 4);
        WebView webView = webView(open(11));

        ShadowWebView.LoadDataWithBaseURL loaded = shadowOf(webView).getLastLoadDataWithBaseURL();
        assertEquals("https://www.storyads.example", loaded.baseUrl);
        assertEquals("<script>var start = 4;</script>", loaded.data);
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertNotNull(shadowOf(webView).getJavascriptInterface("nativoSDK"));
    }

    @Test
    public void hidesTheProgressBarWhenThePageFinishes() {
        NtvStoryAdActivity activity = open(12);
        assertEquals(View.VISIBLE, activity.progressBar.getVisibility());

        // No page finishes loading in Robolectric, so the test calls the installed client's
        // callback itself.
        shadowOf(webView(activity)).getWebViewClient().onPageFinished(webView(activity), "https://www.storyads.example");

        assertEquals(View.GONE, activity.progressBar.getVisibility());
    }

    @Test
    public void thePageTracksASlideAndClosesAndTheNextOpeningResumesThere() throws Exception {
        NtvStoryAdActivity first = open(13);
        // A key with no stored slide starts at 0.
        assertEquals("<script>var start = 0;</script>", shadowOf(webView(first)).getLastLoadDataWithBaseURL().data);

        page(first, "setSlideNumberTracked", 3);
        page(first, "closeStory");
        // Runs the work queued on the main looper, so any work the bridge calls posted there is
        // done before the checks.
        ShadowLooper.idleMainLooper();

        assertTrue(first.isFinishing());
        assertEquals(3, AppUtils.getInstance().getSlideNumberTracked(13));
        // A new activity for the same key 13 starts from the slide the page recorded, 3.
        assertEquals("<script>var start = 3;</script>", shadowOf(webView(open(13))).getLastLoadDataWithBaseURL().data);
    }
}
