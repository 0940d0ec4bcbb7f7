/* Stand-in for the in-read ad SDK (tv.melsadex.sdk), an ad service that can't be had here: only the
 * members that the code calls, plus the host's side that a run plays. A placement answers requestAd on
 * the main thread: a placement id above 0 gets a 16:9 ad (its opportunity tracker view, then the ad view
 * and its ratio); an id of 0 or below has no ad, so that request gets onFailToReceiveAd. */
package tv.melsadex.sdk;

public class AdRequestSettings {
    private final boolean validationMode;

    private AdRequestSettings(boolean validationMode) {
        this.validationMode = validationMode;
    }

    public boolean isValidationModeEnabled() {
        return validationMode;
    }

    public static class Builder {
        private boolean validationMode;

        public Builder enableValidationMode() {
            validationMode = true;
            return this;
        }

        public AdRequestSettings build() {
            return new AdRequestSettings(validationMode);
        }
    }
}
