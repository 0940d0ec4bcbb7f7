/* Stand-in for ExoPlayer's IMA extension's ImaAdsLoader (com.google.android.exoplayer:extension-ima,
 * which no registry here serves): only the members that the code and ExoPlayer 2.19.1 call. IMA is an
 * ad service and is not rebuilt: start keeps the ad tag it is asked for (host side: adTagsRequested())
 * and answers with an ad playback state that has no ads, so the content plays. */
package com.google.android.exoplayer2.ext.ima;

import android.content.Context;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.source.ads.AdPlaybackState;
import com.google.android.exoplayer2.source.ads.AdsLoader;
import com.google.android.exoplayer2.source.ads.AdsMediaSource;
import com.google.android.exoplayer2.ui.AdViewProvider;
import com.google.android.exoplayer2.upstream.DataSpec;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ImaAdsLoader implements AdsLoader {
    private final List<String> adTagsRequested = new CopyOnWriteArrayList<>();

    public static final class Builder {
        public Builder(Context context) {
        }

        public ImaAdsLoader build() {
            return new ImaAdsLoader();
        }
    }

    private ImaAdsLoader() {
    }

    /** Host side: the ad tags that start was asked for, in order. */
    public List<String> adTagsRequested() {
        return adTagsRequested;
    }

    @Override
    public void setPlayer(Player player) {
    }

    @Override
    public void setSupportedContentTypes(int... contentTypes) {
    }

    @Override
    public void start(AdsMediaSource adsMediaSource, DataSpec adTagDataSpec, Object adsId, AdViewProvider adViewProvider, EventListener eventListener) {
        adTagsRequested.add(adTagDataSpec.uri.toString());
        eventListener.onAdPlaybackState(new AdPlaybackState(adsId));
    }

    @Override
    public void stop(AdsMediaSource adsMediaSource, EventListener eventListener) {
    }

    @Override
    public void handlePrepareComplete(AdsMediaSource adsMediaSource, int adGroupIndex, int adIndexInAdGroup) {
    }

    @Override
    public void handlePrepareError(AdsMediaSource adsMediaSource, int adGroupIndex, int adIndexInAdGroup, IOException exception) {
    }

    @Override
    public void release() {
    }
}
