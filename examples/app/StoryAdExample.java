/*
 * Runs as a JUnit test under Robolectric, so the activity, its WebView and the main looper are
 * simulated in the JVM. open builds the launch intent and prints what the shadow WebView recorded.
 * page calls the bridge object that the page would call. run chains these with the same key 7
 * before and after the story closes.
 */
package app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import net.sydalor.sdk.R;
import net.sydalor.sdk.ntvadtype.stories.NtvStoryAdActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;
import java.util.Arrays;

/**
 * Opens the story ad activity as Android would, prints what its WebView loaded, plays the page
 * (it tracks a slide and closes the story) and opens the story again, which resumes at that slide.
 */
@RunWith(RobolectricTestRunner.class)
public class StoryAdExample {
    /**
     * Passed unchanged as the "ntvStoryData" extra, so comparing it with the printed loaded data
     * shows any change the activity makes before loading.
     */
    static final String STORY = "<html><body><div id=\"story\"></div><script>"
            + "var slide = \"@setSlideNumberTracked\"; showSlide(slide);"
            + "</script></body></html>";

    public static void main(String[] args) {
        // Exit code 0 only when every test of this class passes, so the example also runs as a
        // plain program; JUnitCore still honours @RunWith.
        System.exit(JUnitCore.runClasses(StoryAdExample.class).wasSuccessful() ? 0 : 1);
    }

    NtvStoryAdActivity open(int storyKey) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NtvStoryAdActivity.class)
                .putExtra("ntvStoryData", STORY).putExtra("ntvStoryKey", storyKey);
        // setup() drives the activity through create, start and resume, so the WebView is loaded
        // before it is read.
        NtvStoryAdActivity activity = Robolectric.buildActivity(NtvStoryAdActivity.class, intent).setup().get();
        WebView webView = activity.findViewById(R.id.default_stories_webView);
        // Holds the latest loadDataWithBaseURL call only; if the activity loaded the page another
        // way this is null.
        ShadowWebView.LoadDataWithBaseURL loaded = shadowOf(webView).getLastLoadDataWithBaseURL();
        System.out.println("loaded under " + loaded.baseUrl + ": " + loaded.data);
        // getJavascriptInterface gives null when nothing is registered under "nativoSDK", and
        // getClass then throws.
        System.out.println("javascript " + webView.getSettings().getJavaScriptEnabled()
                + ", nativoSDK " + shadowOf(webView).getJavascriptInterface("nativoSDK").getClass().getSimpleName());
        return activity;
    }

    /** A call from the page: window.nativoSDK[method](...args). */
    void page(NtvStoryAdActivity activity, String method, Object... args) throws Exception {
        WebView webView = activity.findViewById(R.id.default_stories_webView);
        Object bridge = shadowOf(webView).getJavascriptInterface("nativoSDK");
        // Every public method with that name, overloads included, is invoked with the same args; a
        // wrong count throws IllegalArgumentException.
        for (Method m : bridge.getClass().getMethods()) {
            if (m.getName().equals(method)) m.invoke(bridge, args);
        }
        // Runs work the bridge posted to the main thread, so its effects show before the next
        // call.
        ShadowLooper.idleMainLooper();
        // For method "setSlideNumberTracked" and args (2) this prints "page:
        // nativoSDK.setSlideNumberTracked(2)"; no args print "()".
        System.out.println("page: nativoSDK." + method + Arrays.toString(args).replace('[', '(').replace(']', ')'));
    }

    @Test
    public void run() throws Exception {
        NtvStoryAdActivity story = open(7);
        page(story, "setSlideNumberTracked", 2);
        page(story, "closeStory");
        // Shows whether closeStory led the activity to finish.
        System.out.println("story finishing: " + story.isFinishing());
        open(7);
    }
}
