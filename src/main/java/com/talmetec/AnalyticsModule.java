/*
 * Exposes the Adobe mobile SDK to React Native JavaScript as the RNCAnalytics module. initialize
 * has to run before the rest: it stores the app name as callSign and registers the extensions. It
 * applies the app ID once registration completes, and attaches a host lifecycle listener that
 * starts and pauses lifecycle sessions as the app resumes and pauses. Tracking methods convert
 * JavaScript maps through AnalyticsMapUtil or AnalyticsDataBridge and call MobileCore, Edge or
 * Assurance. Promise methods reject when conversion yields null; otherwise the SDK callback
 * settles them, and SDK errors go through the two handleError overloads.
 */
package com.talmetec;

import com.adobe.marketing.mobile.AdobeCallbackWithError;
import com.adobe.marketing.mobile.AdobeError;
import com.adobe.marketing.mobile.Assurance;
import com.adobe.marketing.mobile.Edge;
import com.adobe.marketing.mobile.EdgeEventHandle;
import com.adobe.marketing.mobile.Event;
import com.adobe.marketing.mobile.ExperienceEvent;
import com.adobe.marketing.mobile.Extension;
import com.adobe.marketing.mobile.ExtensionError;
import com.adobe.marketing.mobile.Lifecycle;
import com.adobe.marketing.mobile.LoggingMode;
import com.adobe.marketing.mobile.MobileCore;
import com.adobe.marketing.mobile.Signal;
import com.adobe.marketing.mobile.edge.consent.Consent;
import com.adobe.marketing.mobile.edge.identity.Identity;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.module.annotations.ReactModule;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@ReactModule(name = AnalyticsModule.NAME)
public class AnalyticsModule extends ReactContextBaseJavaModule {

    private static final String FAILED_TO_CONVERT_EVENT_MESSAGE = "Failed to convert map to Event";
    private static final String FAILED_TO_CONVERT_EXPERIENCE_EVENT = "Failed to convert map to Experience Event, Experience Event could be null.";
    public static final String NAME = "RNCAnalytics";
    private ReactApplicationContext context;
    private String callSign;
    /**
     * Registered only by initialize, so host resumes before that send nothing. onHostResume reads
     * callSign at each resume, sending whatever initialize last stored together with the fixed
     * platform value "app".
     */
    LifecycleEventListener lifecycleEventListener = new LifecycleEventListener() {
        @Override
        public void onHostResume() {
            Map<String, String> lifecycleData = new HashMap<>();
            lifecycleData.put("nxsapp.appCallSign", callSign);
            lifecycleData.put("nxsapp.appPlatform", "app");
            MobileCore.lifecycleStart(lifecycleData);
        }


        @Override
        public void onHostPause() {
            // Pairs with lifecycleStart in onHostResume.
            MobileCore.lifecyclePause();
        }

        @Override
        public void onHostDestroy() {
        }
    };

    public AnalyticsModule(ReactApplicationContext reactContext) {
        super(reactContext);
        context = reactContext;
    }

  @Override
  public String getName() {
    return NAME;
  }

  @ReactMethod
  public void initialize(final String mobileProperties, final String appName) {
        callSign = appName;
        // getCurrentActivity must be non-null here; otherwise this line throws a
        // NullPointerException before any setup happens.
        MobileCore.setApplication(context.getCurrentActivity().getApplication());
        // Verbose logging stays on until JavaScript calls setLogLevel.
        MobileCore.setLogLevel(LoggingMode.VERBOSE);
        List<Class<? extends Extension>> extensions = Arrays.asList(
                Lifecycle.EXTENSION,
                Signal.EXTENSION,
                Assurance.EXTENSION,
                Edge.EXTENSION,
                Identity.EXTENSION,
                Consent.EXTENSION
        );

        // configureWithAppID runs inside the registration callback, so configuration is applied
        // only after all six extensions are registered.
        MobileCore.registerExtensions(extensions, ev -> {
            MobileCore.configureWithAppID(mobileProperties);
        });
        context.addLifecycleEventListener(lifecycleEventListener);
  }

  @ReactMethod
  public void getECID(Callback callback) {
    // Answers in a (value, error) callback shape: the ID with a null error, or a null ID with the
    // exception message if the first invoke throws.
    com.adobe.marketing.mobile.edge.identity.Identity.getExperienceCloudId(ecid -> {
          try {
              callback.invoke(ecid, null);
            } catch (Exception e) {
              callback.invoke(null, e.getMessage());
          }
      });
  }

  @ReactMethod
  public void identify(final ReadableMap identity) {
    // The map is flattened to a String map before it is passed on; trackScreen and trackAction use
    // the same conversion for their context data.
    MobileCore.collectPii(AnalyticsMapUtil.toStringMap(identity));
  }

  @ReactMethod
  public void trackEvent(final ReadableMap event, final Promise promise) {

      final Event eventFromMap = AnalyticsDataBridge.eventFromReadableMap(event);



      // A failed conversion rejects with the module name as code and returns before anything is
      // dispatched.
      if (eventFromMap == null) {
          promise.reject(getName(), FAILED_TO_CONVERT_EVENT_MESSAGE,
                  new Error(FAILED_TO_CONVERT_EVENT_MESSAGE));
          return;
      }

      // The promise resolves to true when the error is null; any other error is rejected with its
      // numeric code through handleError.
      MobileCore.dispatchEvent(eventFromMap, eventError -> {
          if (eventError == null) {
              promise.resolve(true);
          } else {
              handleError(promise, eventError);
          }
      });
  }

  @ReactMethod
  public void trackScreen(final String state, final ReadableMap contextData) {
      MobileCore.trackState(state, AnalyticsMapUtil.toStringMap(contextData));
  }

  @ReactMethod
  public void trackAction(final String action, final ReadableMap contextData) {
      MobileCore.trackAction(action, AnalyticsMapUtil.toStringMap(contextData));
  }

  @ReactMethod
  public void setPrivacyStatus(final String privacyStatus) {
      // The string is turned into the SDK's privacy status by AnalyticsDataBridge before it is
      // applied.
      MobileCore.setPrivacyStatus(AnalyticsDataBridge.privacyStatusFromString(privacyStatus));
  }

  @ReactMethod
  public void setLogLevel(final String logLevelString) {
      MobileCore.setLogLevel(AnalyticsDataBridge.loggingModeFromString(logLevelString));
  }

  @ReactMethod
  public void startAssuranceSession(final String url) {
    Assurance.startSession(url);
  }

  @ReactMethod
  public void sendEvent(final ReadableMap event, final Promise promise) {
      final ExperienceEvent experienceEventFromMap = AnalyticsDataBridge.experienceEventFromReadableMap(event);

      if (experienceEventFromMap == null) {
          promise.reject(getName(), FAILED_TO_CONVERT_EXPERIENCE_EVENT,
                  new Error(FAILED_TO_CONVERT_EXPERIENCE_EVENT));
          return;
      }

      // Resolves with one map per returned handle, in callback order; a null handle list still
      // resolves, with an empty array, so JavaScript always receives an array.
      Edge.sendEvent(experienceEventFromMap, handles -> {
          WritableArray handleArray = new WritableNativeArray();

          if (handles == null) {
              promise.resolve(handleArray);
              return;
          }

          for (final EdgeEventHandle handle : handles) {
              handleArray.pushMap(AnalyticsDataBridge.mapFromEdgeEventHandle(handle));
          }

          promise.resolve(handleArray);
      });
  }

  @ReactMethod
  public void setLocationHint(final String locationHint) {
      Edge.setLocationHint(locationHint);
  }

  @ReactMethod
  public void getLocationHint(final Promise promise) {
      // Success resolves with the hint as given; failure rejects through handleError with this
      // method's name as the caller.
      Edge.getLocationHint(new AdobeCallbackWithError<String>() {
          @Override
          public void fail(AdobeError adobeError) {
              handleError(promise, adobeError, "getLocationHint");
          }

          @Override
          public void call(String locationHint) {
              promise.resolve(locationHint);
          }
      });
  }

  /**
   * Rejects with the numeric error code as a string and the error name as the message; returns
   * without settling anything when either argument is null.
   */
  private void handleError(final Promise promise, final ExtensionError extensionError) {
      if (extensionError == null || promise == null) {
          return;
      }

      promise.reject(String.valueOf(extensionError.getErrorCode()), extensionError.getErrorName(),
              new RuntimeException(extensionError.getErrorName()));
  }

  /**
   * Uses the module name as code and builds the message from caller and error name; for example,
   * caller getLocationHint with error name E gives "getLocationHint returned an unexpected error:
   * E".
   */
  private void handleError(final Promise promise, final AdobeError adobeError, final String caller) {
      if (adobeError == null || promise == null) {
          return;
      }

      promise.reject(getName(), String.format("%s returned an unexpected error: %s", caller, adobeError.getErrorName()),
              new Error(adobeError.getErrorName()));
  }
}
