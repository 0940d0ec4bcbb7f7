/* Stand-in for Google Mobile Ads' native ad (com.google.android.gms:play-services-ads, which no
 * registry here serves): the type that the ad-scanning SDK looks up by name, with the getters it
 * reads. An ad service is not rebuilt: an app's ad is a subclass that answers them. */
package com.google.android.gms.ads.nativead;

import android.net.Uri;

import java.util.List;

public abstract class NativeAd {
    public abstract String getHeadline();

    public abstract String getBody();

    public abstract String getCallToAction();

    public abstract String getAdvertiser();

    public abstract List<Image> getImages();

    public abstract static class Image {
        public abstract Uri getUri();
    }
}
