/*
 * Declares the abstract shape of a player health report: an EventType plus player type, device
 * type, player version, anvack and error code strings, each set through the nested Builder and
 * read back through its matching getter.
 */
package com.jalvilix.androidsdk.analytics2;

/**
 * Value types of the player health reports (AnvHealthState holds one).
 */
public class AnalyticsModels {

    public enum EventType {
    }

    abstract static class HealthState {
        abstract EventType getEvent();

        abstract String getPlayerType();

        abstract String getDeviceType();

        abstract String getPlayerVersion();

        abstract String getAnvack();

        abstract String getErrorCode();

        abstract static class Builder {
            /**
             * Each setter is declared to return a Builder, so the calls can be chained up to
             * build().
             */
            abstract Builder setEvent(EventType event);

            abstract Builder setPlayerType(String playerType);

            abstract Builder setDeviceType(String deviceType);

            abstract Builder setPlayerVersion(String playerVersion);

            abstract Builder setAnvack(String anvack);

            abstract Builder setErrorCode(String errorCode);

            abstract HealthState build();
        }
    }
}
