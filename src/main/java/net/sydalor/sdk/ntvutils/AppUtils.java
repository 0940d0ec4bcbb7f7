package net.sydalor.sdk.ntvutils;

import android.webkit.CookieManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The SDK's shared state: the WebView cookie manager and, per story key, the slide that the story
 * page tracked last, so that the next opening of that story resumes there.
 */
public class AppUtils {

    /**
     * Created eagerly with the class, so getInstance never returns null and needs no locking.
     */
    private static final AppUtils instance = new AppUtils();

    /**
     * ConcurrentHashMap lets threads read and write without locking, but it takes no null key: a
     * null storyKey throws NullPointerException in both get and put.
     */
    private final Map<Integer, Integer> slideNumbersTracked = new ConcurrentHashMap<>();

    public static AppUtils getInstance() {
        return instance;
    }

    public CookieManager getCookieManager() {
        return CookieManager.getInstance();
    }

    /** The slide tracked last for this story, 0 (the first) when none was. */
    public int getSlideNumberTracked(Integer storyKey) {
        Integer slideNumber = slideNumbersTracked.get(storyKey);
        return slideNumber == null ? 0 : slideNumber;
    }

    public void setSlideNumberTracked(Integer storyKey, int slideNumber) {
        slideNumbersTracked.put(storyKey, slideNumber);
    }
}
