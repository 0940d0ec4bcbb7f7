/*
 * Shows a story ad full screen in a WebView, using HTML passed in the launching intent. The
 * activity reads the HTML and an integer story key from the intent. It substitutes the slide
 * number already tracked for that key into the markup. It also exposes a JavaScript bridge, built
 * from this activity and the key, under the name nativoSDK. A progress bar stays visible until the
 * page finishes loading and is then hidden.
 */
package net.sydalor.sdk.ntvadtype.stories;

import internal.sdk.adtype.stories.bridge.StoryJavascriptBridge;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.transition.Explode;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import net.sydalor.sdk.R;
import net.sydalor.sdk.ntvlog.Logger;
import net.sydalor.sdk.ntvlog.LoggerFactory;
import net.sydalor.sdk.ntvutils.AppUtils;

public class NtvStoryAdActivity extends Activity {

    public final static Logger logger = LoggerFactory.getLogger(NtvStoryAdActivity.class.getName());

    public Integer storyKey;
    public ProgressBar progressBar;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // setup transitions
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            // Window features must be requested before setContentView, so this block runs before
            // the layout is inflated.
            getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
            getWindow().setAllowEnterTransitionOverlap(true);
            getWindow().setEnterTransition( new Explode());
            getWindow().setExitTransition( new Explode());
        }

        //get extras
        String storyHTML = getIntent().getStringExtra("ntvStoryData");
        // Defaults to -1 when the intent carries no key, and that value still goes to the bridge
        // and to the slide lookup.
        storyKey = getIntent().getIntExtra("ntvStoryKey", -1);

        //setup view
        setContentView(R.layout.ntv_stories_ad_layout);
        WebView ntvWebView = findViewById(R.id.default_stories_webView);
        this.progressBar = this.findViewById(R.id.storyProgressBar);
        ntvWebView.getSettings().setJavaScriptEnabled(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            AppUtils.getInstance().getCookieManager().acceptThirdPartyCookies(ntvWebView);
            AppUtils.getInstance().getCookieManager().setAcceptThirdPartyCookies(ntvWebView, true);
        }

        ntvWebView.addJavascriptInterface(new StoryJavascriptBridge(NtvStoryAdActivity.this, storyKey), "nativoSDK");

        // The placeholder, together with its surrounding quotes, becomes a bare number, so a
        // tracked count of 3 turns "@setSlideNumberTracked" into 3 in the script.
        String storyAdModified  = storyHTML.replace("\"@setSlideNumberTracked\"", Integer.toString(AppUtils.getInstance().getSlideNumberTracked(storyKey)));
        logger.debug("called slide to restart tracking " + AppUtils.getInstance().getSlideNumberTracked(storyKey));
        ntvWebView.setBackgroundColor(Color.BLACK);

        ntvWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                progressBar.setVisibility(View.GONE);
            }
        });

        // Load content
        ntvWebView.loadDataWithBaseURL("https://www.storyads.example", storyAdModified, "text/html; charset=utf-8", "UTF-8", null);
    }
}
