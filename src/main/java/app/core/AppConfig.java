/*
 * Immutable value holding an app name, a maintenance flag, a message, a latest string and an apk
 * string, with equals, hashCode and toString built from all five fields. A second constructor lets
 * callers omit apk through a bit mask, and apk then defaults to "". appName has no getter and is
 * read only by equals, hashCode and toString.
 */
package app.core;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class AppConfig {

    private final String appName;
    private final boolean maintenance;
    private final String message;
    private final String latest;
    private final String apk;

    public final String getApk() {
        return apk;
    }

    public final String getLatest() {
        return latest;
    }

    public final boolean getMaintenance() {
        return maintenance;
    }

    public final String getMessage() {
        return message;
    }

    /**
     * Only bit 16 of mask is checked here. When it is set, the apk argument is ignored and "" is
     * stored. For example, mask 16 with a null apk still passes the null check, while mask 0
     * passes apk through unchanged.
     */
    public AppConfig(String appName, boolean maintenance, String message, String latest, String apk, int mask, DefaultConstructorMarker marker) {
        this(appName, maintenance, message, latest, (mask & 16) != 0 ? "" : apk);
    }

    public AppConfig(String appName, boolean maintenance, String message, String latest, String apk) {
        Intrinsics.checkNotNullParameter(appName, "appName");
        Intrinsics.checkNotNullParameter(message, "message");
        Intrinsics.checkNotNullParameter(latest, "latest");
        Intrinsics.checkNotNullParameter(apk, "apk");
        this.appName = appName;
        this.maintenance = maintenance;
        this.message = message;
        this.latest = latest;
        this.apk = apk;
    }

    /**
     * Two configs are equal only when all five fields match. They are compared in declaration
     * order, and the first mismatch returns false.
     */
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof AppConfig)) {
            return false;
        } else {
            AppConfig config = (AppConfig)other;
            if (!Intrinsics.areEqual(this.appName, config.appName)) {
                return false;
            } else if (this.maintenance != config.maintenance) {
                return false;
            } else if (!Intrinsics.areEqual(this.message, config.message)) {
                return false;
            } else if (!Intrinsics.areEqual(this.latest, config.latest)) {
                return false;
            } else {
                return Intrinsics.areEqual(this.apk, config.apk);
            }
        }
    }

    /**
     * Folds the five field hashes with multiplier 31, so configs that are equal under equals
     * always get equal hashes.
     */
    public int hashCode() {
        return (((this.appName.hashCode() * 31 + Boolean.hashCode(this.maintenance)) * 31 + this.message.hashCode()) * 31 + this.latest.hashCode()) * 31 + this.apk.hashCode();
    }

    public String toString() {
        return "Cfg(appName=" + this.appName + ", maintenance=" + this.maintenance + ", message=" + this.message + ", latest=" + this.latest + ", apk=" + this.apk + ")";
    }
}
