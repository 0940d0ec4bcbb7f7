/*
 * Drives the package's ad view manager the way the React Native host does. Each test mounts a
 * FrameLayout into a Robolectric activity, applies props in a set order and drains the main
 * looper. It then inspects the view's children, its layout height and the events recorded in the
 * context's sent-to-JS list. lastPlacement reads the SDK's placement list to check which
 * placement, settings and requests a prop sequence produced. assertLoaded ties both sides
 * together: the view's height and the onAdLoaded payload must each follow from the screen width in
 * dp divided by the ad ratio.
 */
package com.melsadex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.ThemedReactContext;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import tv.melsadex.sdk.AdRatio;
import tv.melsadex.sdk.InReadAdPlacement;
import tv.melsadex.sdk.MelsadexSDK;
import tv.melsadex.sdk.renderer.InReadAdView;

@RunWith(RobolectricTestRunner.class)
public class MelsadexViewManagerTest {
  private Activity activity;
  private ReactApplicationContext context;
  private MelsadexViewManager manager;

  @Before
  public void start() {
    // setup() takes the activity through create, start and resume, so android.R.id.content exists
    // for mount to add views to.
    activity = Robolectric.buildActivity(Activity.class).setup().get();
    context = new ReactApplicationContext(activity);
    context.onHostResume(activity);
    // The package's first view manager is taken to be MelsadexViewManager; the cast fails the
    // setup otherwise.
    manager = (MelsadexViewManager) new MelsadexPackage().createViewManagers(context).get(0);
  }

  /** Mounts a view as the host does, props in the order given (name, value, ...). */
  private FrameLayout mount(int tag, Object... props) {
    FrameLayout view = manager.createView(tag, new ThemedReactContext(context, activity));
    ((ViewGroup) activity.findViewById(android.R.id.content)).addView(view);
    Map<String, Object> map = new LinkedHashMap<>();
    // Props come as name/value pairs, so an odd count makes props[i + 1] throw. LinkedHashMap
    // keeps insertion order, which the load-before-pid case depends on.
    for (int i = 0; i < props.length; i += 2) map.put((String) props[i], props[i + 1]);
    manager.updateProperties(view, map);
    // Runs work posted to the main thread, so the ad view and its events are in place when mount
    // returns.
    ShadowLooper.idleMainLooper();
    return view;
  }

  private static InReadAdPlacement lastPlacement() {
    List<InReadAdPlacement> placements = MelsadexSDK.INSTANCE.getPlacements();
    // Taken as the placement of the latest mount; throws on an empty list.
    return placements.get(placements.size() - 1);
  }

  private List<Object> lastSent() {
    List<List<Object>> sent = context.getSentToJS();
    // Each recorded call reads as [method, view id, event name, payload map], the layout
    // assertLoaded relies on.
    return sent.get(sent.size() - 1);
  }

  private float screenWidthDp() {
    DisplayMetrics dm = activity.getResources().getDisplayMetrics();
    // Truncated to whole dp before being returned as a float, e.g. 320 px at density 1.0 gives
    // 320.
    return (int) (dm.widthPixels / dm.density);
  }

  private void assertLoaded(FrameLayout view, float ratio) {
    // Expected height in dp: with a 320 dp width and ratio 16/9 this is 180.0; with 4/3 it is
    // 240.0.
    float height = screenWidthDp() / ratio;
    // The layout height is compared as the truncated int, while the event carries the unrounded
    // value.
    assertEquals((int) height, view.getLayoutParams().height);
    assertEquals(Arrays.asList("receiveEvent", view.getId(), "onAdLoaded"), lastSent().subList(0, 3));
    Map<String, Object> event = ((WritableMap) lastSent().get(3)).toHashMap();
    assertEquals(ratio, (double) event.get("ratio"), 1e-6);
    assertEquals(height, (double) event.get("height"), 1e-3);
  }

  @Test
  public void pidThenLoadShowsTheAdSizedByItsRatio() {
    FrameLayout view = mount(11, "pid", 7, "load", true);

    assertTrue(view.getChildAt(0) instanceof InReadAdView);
    // The ad view plus one more child.
    assertEquals(2, view.getChildCount());
    assertLoaded(view, 16 / 9f);
  }

  @Test
  public void loadBeforePidRequestsOnceWhenThePidArrives() {
    FrameLayout view = mount(12, "load", true);
    // With no pid yet, load alone sends nothing to JS.
    assertEquals(0, context.getSentToJS().size());
    manager.updateProperties(view, MapBuilder.of("pid", 7));
    ShadowLooper.idleMainLooper();
    assertEquals(1, lastPlacement().getRequests().size());
    assertLoaded(view, 16 / 9f);

    // The deferred load is done: the next view's pid alone requests nothing.
    mount(13, "pid", 8, "load", true);
    // The newest placement must hold a single request, not one for the pid and another for load.
    assertEquals(1, lastPlacement().getRequests().size());
  }

  @Test
  public void aRatioUpdateResizesTheViewAndSendsOnAdLoadedAgain() {
    FrameLayout view = mount(14, "pid", 7, "load", true);
    lastPlacement().updateAdRatio(new AdRatio(4, 3));
    ShadowLooper.idleMainLooper();

    // Two sends: the first onAdLoaded at 16/9, then this second one after the ratio changed.
    assertEquals(2, context.getSentToJS().size());
    assertLoaded(view, 4 / 3f);
  }

  @Test
  public void aPlacementWithoutAnAdSendsOnAdFailedToLoad() {
    // pid 0 yields no ad here: nothing is added to the view, and only the failure event goes out,
    // tagged with the view's id 15.
    FrameLayout view = mount(15, "pid", 0, "load", true);

    assertEquals(0, view.getChildCount());
    assertEquals(Arrays.asList("receiveEvent", 15, "onAdFailedToLoad"), lastSent().subList(0, 3));
  }

  @Test
  public void debugAndValidationReachTheNextPlacementAndRequest() {
    // The debug and validation props come before pid, so they must be held until the placement and
    // its request exist.
    mount(16, "enableDebug", true, "enableValidation", true, "pid", 7, "load", true);

    assertTrue(lastPlacement().getSettings().isDebugEnabled());
    assertTrue(lastPlacement().getRequests().get(0).isValidationModeEnabled());
  }

  @Test
  public void aViewMountedFirstKeepsItsOwnSettingsPlacementAndListener() {
    FrameLayout first = mount(17, "enableDebug", true);
    // The second view gets a pid but no load, so it must not pick up the first view's debug flag
    // or its ad.
    FrameLayout second = mount(18, "pid", 8);
    manager.updateProperties(first, MapBuilder.of("pid", 7));
    manager.updateProperties(first, MapBuilder.of("load", true));
    ShadowLooper.idleMainLooper();

    // Placement 7 belongs to the first view and keeps the debug setting it was mounted with, with
    // exactly one request.
    assertEquals(7, lastPlacement().getPlacementId());
    assertTrue(lastPlacement().getSettings().isDebugEnabled());
    assertEquals(1, lastPlacement().getRequests().size());
    assertEquals(0, second.getChildCount());
    assertTrue(first.getChildAt(0) instanceof InReadAdView);
    assertLoaded(first, 16 / 9f);
  }

  @Test
  public void exportsEachEventUnderItsOwnRegistrationName() {
    Map<String, Object> expected = new LinkedHashMap<>();
    expected.put("onAdLoaded", MapBuilder.of("registrationName", "onAdLoaded"));
    expected.put("onAdFailedToLoad", MapBuilder.of("registrationName", "onAdFailedToLoad"));
    // Both event names map to themselves as registration names, in this order.
    assertEquals(expected, manager.getExportedCustomDirectEventTypeConstants());
  }
}
