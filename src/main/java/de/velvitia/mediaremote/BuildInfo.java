/*
 * Holds the app version string that the bridge hands to the page.
 */
package de.velvitia.mediaremote;

// Versionsquelle der App.
final class BuildInfo {
    static final String VERSION = "0.1.2";
}
