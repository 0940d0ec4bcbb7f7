/*
 * Backs each MelsadexView with a FrameLayout and fills it with a Melsadex in-read ad.
 * createViewInstance seeds each view's default settings and a listener that inserts the ad, sizes
 * the frame from the ad ratio and reports success or failure through MelsadexEventEmitter. setPid
 * builds the view's placement, load requests an ad, and onDropViewInstance clears every per-view
 * entry. The load and pid props may arrive in either order: a load with no placement yet is held
 * in a pending set and replayed by setPid.
 */
package com.melsadex;

import android.content.Context;
import android.util.DisplayMetrics;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import tv.melsadex.sdk.AdOpportunityTrackerView;
import tv.melsadex.sdk.AdPlacementSettings;
import tv.melsadex.sdk.AdRatio;
import tv.melsadex.sdk.AdRequestSettings;
import tv.melsadex.sdk.InReadAdListener;
import tv.melsadex.sdk.InReadAdPlacement;
import tv.melsadex.sdk.MelsadexSDK;
import tv.melsadex.sdk.renderer.InReadAdView;

/**
 * One manager serves every MelsadexView, so these fields hold the settings, listener and placement of
 * each view under that view, until the view is dropped.
 */
public class MelsadexViewManager extends SimpleViewManager<FrameLayout> {
  public static final String REACT_CLASS = "MelsadexView";
  private final Map<FrameLayout, AdPlacementSettings> placementSettings = new HashMap<>();
  private final Map<FrameLayout, AdRequestSettings.Builder> adRequestSettingsBuilder = new HashMap<>();
  private final Map<FrameLayout, InReadAdListener> inReadAdListener = new HashMap<>();
  private final Map<FrameLayout, InReadAdPlacement> placement = new HashMap<>();
  private boolean wrapContent = false;
  /**
   * Holds views whose load prop came before any placement existed, so setPid can issue that
   * request once.
   */
  private final Set<FrameLayout> mShouldLoadWhenPidReceived = new HashSet<>();

  @NonNull
  @Override
  public String getName() {
    return REACT_CLASS;
  }

  @NonNull
  @Override
  public FrameLayout createViewInstance(@NonNull ThemedReactContext reactContext) {
    final FrameLayout adView = new FrameLayout(reactContext);

    // Each view gets its own emitter. The callbacks set its view id from adView only when an event
    // fires, so the id is read when the event happens rather than at creation.
    final MelsadexEventEmitter melsadexEventEmitter = new MelsadexEventEmitter(reactContext);
    placementSettings.put(adView, new AdPlacementSettings.Builder().build());
    adRequestSettingsBuilder.put(adView, new AdRequestSettings.Builder());
    inReadAdListener.put(adView, new InReadAdListener() {
      @Override
      public void onAdReceived(InReadAdView inReadAdView, AdRatio adRatio) {
        // Index 0 makes the ad the first child, below the tracker view, which is appended at the
        // end.
        adView.addView(inReadAdView, 0);

        final DisplayMetrics dm = reactContext.getResources().getDisplayMetrics();
        // Width in density-independent units, for example 1080 px at density 2.75 gives 392. The
        // ad ratio turns this into the height used for the frame's layout params.
        final int adViewWidth = (int) (dm.widthPixels / dm.density);
        float height = adRatio.calculateHeight(adViewWidth);
        final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
          FrameLayout.LayoutParams.MATCH_PARENT, (int) height);
        adView.setLayoutParams(params);
        melsadexEventEmitter.setViewId(adView.getId());
        // adView.getWidth() is the laid-out width in pixels, unlike the dp width used to compute
        // the height above.
        melsadexEventEmitter.onAdLoaded(adRatio.getAdSlotRatio(adView.getWidth()), height);

        // Needed so the new layout params take effect.
        adView.requestLayout();
      }

      @Override
      public void adOpportunityTrackerView(AdOpportunityTrackerView adOpportunityTrackerView) {
        adView.addView(adOpportunityTrackerView);
      }

      @Override
      public void onFailToReceiveAd(String failureMessage) {
        melsadexEventEmitter.setViewId(adView.getId());
        // The failure message is dropped, so JS receives the same event with no detail here and in
        // onAdError.
        melsadexEventEmitter.onAdFailedToLoad();
      }

      @Override
      public void onAdImpression() {
      }

      @Override
      public void onAdClicked() {
      }

      @Override
      public void onAdExpandedToFullscreen() {
      }

      @Override
      public void onAdCollapsedFromFullscreen() {
      }

      @Override
      public void onAdRatioUpdate(AdRatio adRatio) {
        // Resizes the frame exactly as onAdReceived does, without adding a view, and emits
        // onAdLoaded again with the new height.
        final DisplayMetrics dm = reactContext.getResources().getDisplayMetrics();
        final int adViewWidth = (int) (dm.widthPixels / dm.density);
        float height = adRatio.calculateHeight(adViewWidth);
        final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
          FrameLayout.LayoutParams.MATCH_PARENT, (int) height);
        adView.setLayoutParams(params);
        melsadexEventEmitter.setViewId(adView.getId());
        melsadexEventEmitter.onAdLoaded(adRatio.getAdSlotRatio(adView.getWidth()), height);

        adView.requestLayout();
      }

      @Override
      public void onAdError(int melsadexErrorCode, String formatedMessage) {
        melsadexEventEmitter.setViewId(adView.getId());
        melsadexEventEmitter.onAdFailedToLoad();
      }

      @Override
      public void onAdClosed() {

      }
    });

    return adView;
  }

  @Override
  public void onDropViewInstance(@NonNull FrameLayout adView) {
    // Without these removals, every map would keep dropped views and their listeners alive.
    placementSettings.remove(adView);
    adRequestSettingsBuilder.remove(adView);
    inReadAdListener.remove(adView);
    placement.remove(adView);
    mShouldLoadWhenPidReceived.remove(adView);
  }


  @Nullable
  @Override
  public Map<String, Object> getExportedCustomDirectEventTypeConstants() {
    MapBuilder.Builder<String, Object> builder = MapBuilder.builder();
    // Registers each emitter event as a direct event whose JS prop name equals the event name.
    for (String event : MelsadexEventEmitter.Events) {
      builder.put(event, MapBuilder.of("registrationName", event));
    }
    return builder.build();
  }

  @ReactProp(name = "pid")
  public void setPid(final FrameLayout adView, int pid) {
    final Context context = adView.getContext();

    // The placement takes this view's placementSettings as they are now, so enableDebug affects it
    // only if set before pid.
    placement.put(adView, MelsadexSDK.INSTANCE.createInReadPlacement(
      context,
      pid,
      placementSettings.get(adView)
    ));


    // remove returns true only when load came first. It also clears the flag, so a later pid
    // change does not request again.
    if (mShouldLoadWhenPidReceived.remove(adView)) {
      placement.get(adView).requestAd(adRequestSettingsBuilder.get(adView).build(), inReadAdListener.get(adView));
    }
  }

  @ReactProp(name = "enableDebug")
  public void enableDebug(final FrameLayout adView, @Nullable Boolean enableDebug) {
    // Null or false keeps the current settings, so once enabled, debug is not turned off by this
    // prop.
    if (enableDebug != null && enableDebug) {
      placementSettings.put(adView, new AdPlacementSettings.Builder().enableDebug().build());
    }
  }

  @ReactProp(name = "enableValidation")
  public void enableValidation(final FrameLayout adView, @Nullable Boolean enableValidation) {
    if (enableValidation != null && enableValidation) {
      // Changes the view's stored builder, so the flag applies to every later request built from
      // it, including a pending one.
      adRequestSettingsBuilder.get(adView).enableValidationMode();
    }
  }

  @ReactProp(name = "load")
  public void load(final FrameLayout adView, @Nullable Boolean load) {
    // The prop's value is ignored: any change to load, even to false, requests a new ad once a
    // placement exists.
    if (placement.get(adView) != null) {
      placement.get(adView).requestAd(adRequestSettingsBuilder.get(adView).build(), inReadAdListener.get(adView));
    } else {
      mShouldLoadWhenPidReceived.add(adView);
    }
  }
}
