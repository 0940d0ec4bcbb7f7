/*
 * Immutable value holding one health report: an event type plus five required strings (player
 * type, device type, player version, anvack and error code). Instances come only from the nested
 * Builder. Its setters reject null, and build() refuses to construct until all six fields are set,
 * so every instance has non-null fields. equals and hashCode rely on that and dereference each
 * field without null checks. Equality is by value against any HealthState, compared through that
 * object's getters.
 */
package com.jalvilix.androidsdk.analytics2;

final class AnvHealthState extends AnalyticsModels.HealthState {
    private final AnalyticsModels.EventType event;
    private final String playerType;
    private final String deviceType;
    private final String playerVersion;
    private final String anvack;
    private final String errorCode;

    /**
     * Private, so the Builder, which has already checked every argument for null, is the only way
     * to create an instance.
     */
    private AnvHealthState(AnalyticsModels.EventType event, String playerType, String deviceType, String playerVersion, String anvack, String errorCode) {
        this.event = event;
        this.playerType = playerType;
        this.deviceType = deviceType;
        this.playerVersion = playerVersion;
        this.anvack = anvack;
        this.errorCode = errorCode;
    }

    @Override
    AnalyticsModels.EventType getEvent() {
        return this.event;
    }

    @Override
    String getPlayerType() {
        return this.playerType;
    }

    @Override
    String getDeviceType() {
        return this.deviceType;
    }

    @Override
    String getPlayerVersion() {
        return this.playerVersion;
    }

    @Override
    String getAnvack() {
        return this.anvack;
    }

    @Override
    String getErrorCode() {
        return this.errorCode;
    }

    @Override
    public String toString() {
        return "ANVHealthState{event=" + this.event + ", playerType=" + this.playerType + ", deviceType=" + this.deviceType + ", playerVersion=" + this.playerVersion + ", anvack=" + this.anvack + ", errorCode=" + this.errorCode + "}";
    }

    @Override
    public boolean equals(Object o) {
        boolean equal = true;
        if (o == this) {
            return true;
        }
        // Accepts any HealthState subtype, so an instance can equal another implementation whose
        // getters return equal values; the six comparisons short-circuit at the first mismatch.
        if (o instanceof AnalyticsModels.HealthState) {
            AnalyticsModels.HealthState that = (AnalyticsModels.HealthState) o;
            if (!this.event.equals(that.getEvent()) || !this.playerType.equals(that.getPlayerType()) || !this.deviceType.equals(that.getDeviceType()) || !this.playerVersion.equals(that.getPlayerVersion()) || !this.anvack.equals(that.getAnvack()) || !this.errorCode.equals(that.getErrorCode())) {
                equal = false;
            }
            return equal;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Folds the six field hashes in declaration order: the start is event.hashCode() ^
        // 1000003, and each step multiplies the running value by 1000003 and XORs in the next
        // field's hash. Equal objects give equal results because the same fields feed equals.
        return ((((((((((this.event.hashCode() ^ 1000003) * 1000003) ^ this.playerType.hashCode()) * 1000003) ^ this.deviceType.hashCode()) * 1000003) ^ this.playerVersion.hashCode()) * 1000003) ^ this.anvack.hashCode()) * 1000003) ^ this.errorCode.hashCode();
    }

    /**
     * Mutable collector whose setters return this for chaining and throw NullPointerException at
     * once on null, so a bad value fails at the setter call rather than later in build().
     */
    static final class Builder extends AnalyticsModels.HealthState.Builder {
        private AnalyticsModels.EventType event;
        private String playerType;
        private String deviceType;
        private String playerVersion;
        private String anvack;
        private String errorCode;

        Builder() {
        }

        @Override
        AnalyticsModels.HealthState.Builder setEvent(AnalyticsModels.EventType event) {
            if (event == null) {
                throw new NullPointerException("Null event");
            }
            this.event = event;
            return this;
        }

        @Override
        AnalyticsModels.HealthState.Builder setPlayerType(String playerType) {
            if (playerType == null) {
                throw new NullPointerException("Null playerType");
            }
            this.playerType = playerType;
            return this;
        }

        @Override
        AnalyticsModels.HealthState.Builder setDeviceType(String deviceType) {
            if (deviceType == null) {
                throw new NullPointerException("Null deviceType");
            }
            this.deviceType = deviceType;
            return this;
        }

        @Override
        AnalyticsModels.HealthState.Builder setPlayerVersion(String playerVersion) {
            if (playerVersion == null) {
                throw new NullPointerException("Null playerVersion");
            }
            this.playerVersion = playerVersion;
            return this;
        }

        @Override
        AnalyticsModels.HealthState.Builder setAnvack(String anvack) {
            if (anvack == null) {
                throw new NullPointerException("Null anvack");
            }
            this.anvack = anvack;
            return this;
        }

        @Override
        AnalyticsModels.HealthState.Builder setErrorCode(String errorCode) {
            if (errorCode == null) {
                throw new NullPointerException("Null errorCode");
            }
            this.errorCode = errorCode;
            return this;
        }

        @Override
        AnalyticsModels.HealthState build() {
            // Gathers every unset field rather than failing on the first, each name prefixed by a
            // space; e.g. with only event and anvack set the message reads "Missing required
            // properties: playerType deviceType playerVersion errorCode".
            String missing = "";
            if (this.event == null) {
                missing = missing + " event";
            }
            if (this.playerType == null) {
                missing = missing + " playerType";
            }
            if (this.deviceType == null) {
                missing = missing + " deviceType";
            }
            if (this.playerVersion == null) {
                missing = missing + " playerVersion";
            }
            if (this.anvack == null) {
                missing = missing + " anvack";
            }
            if (this.errorCode == null) {
                missing = missing + " errorCode";
            }
            if (!missing.isEmpty()) {
                throw new IllegalStateException("Missing required properties:" + missing);
            }
            // Strings and the enum are immutable, so the builder can keep changing after this call
            // without affecting the returned instance.
            return new AnvHealthState(this.event, this.playerType, this.deviceType, this.playerVersion, this.anvack, this.errorCode);
        }
    }
}
