/*
 * Supplies React Native with this library's view manager and no native modules.
 */
package com.melsadex;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;
import java.util.List;

/**
 * Registers the MelsadexView view manager with the React Native host.
 */
public class MelsadexPackage implements ReactPackage {

  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    return Collections.emptyList();
  }

  @Override
  public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
    // Each call creates a new MelsadexViewManager.
    return Collections.singletonList(new MelsadexViewManager());
  }
}
