/*
 * Builds React Native event maps for one view and sends them through RCTEventEmitter, addressed by
 * the view id given to setViewId.
 */
package com.melsadex;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.events.RCTEventEmitter;

/**
 * Sends one MelsadexView's events to its JavaScript component, which handles each under the prop of
 * the same name (see MelsadexViewManager.getExportedCustomDirectEventTypeConstants).
 */
public class MelsadexEventEmitter {
  public static final String ON_AD_LOADED = "onAdLoaded";
  public static final String ON_AD_FAILED_TO_LOAD = "onAdFailedToLoad";
  public static final String[] Events = {ON_AD_LOADED, ON_AD_FAILED_TO_LOAD};

  private final ThemedReactContext reactContext;
  /**
   * Stays 0 until setViewId is called, so any event sent before that is addressed to view 0.
   */
  private int viewId;

  public MelsadexEventEmitter(ThemedReactContext reactContext) {
    this.reactContext = reactContext;
  }

  public void setViewId(int viewId) {
    this.viewId = viewId;
  }

  public void onAdLoaded(float ratio, float height) {
    WritableMap event = Arguments.createMap();
    // The float arguments are widened to doubles, the numeric type a WritableMap stores.
    event.putDouble("ratio", ratio);
    event.putDouble("height", height);
    send(ON_AD_LOADED, event);
  }

  public void onAdFailedToLoad() {
    // The failure event carries an empty map.
    send(ON_AD_FAILED_TO_LOAD, Arguments.createMap());
  }

  private void send(String eventName, WritableMap event) {
    reactContext.getJSModule(RCTEventEmitter.class).receiveEvent(viewId, eventName, event);
  }
}
