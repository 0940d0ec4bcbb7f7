package internal.sdk.adtype.stories.bridge;

import android.app.Activity;
import android.webkit.JavascriptInterface;

import net.sydalor.sdk.ntvutils.AppUtils;

/**
 * The story page's way into the app (window.nativoSDK): it reports the slide it tracked, which the
 * next opening of this story resumes at, and closes the story.
 */
public class StoryJavascriptBridge {

    private final Activity activity;
    private final Integer storyKey;

    public StoryJavascriptBridge(Activity activity, Integer storyKey) {
        this.activity = activity;
        this.storyKey = storyKey;
    }

    /**
     * Called on a WebView background thread, not the UI thread.
     */
    @JavascriptInterface
    public void setSlideNumberTracked(int slideNumber) {
        AppUtils.getInstance().setSlideNumberTracked(storyKey, slideNumber);
    }

    @JavascriptInterface
    public void closeStory() {
        // The activity must be finished on the UI thread, so the call is posted there.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.finishAfterTransition();
            }
        });
    }
}
