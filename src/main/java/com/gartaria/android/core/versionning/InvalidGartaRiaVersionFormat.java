/*
 * Checked exception for an unparsable version string, optionally naming that string in its
 * message.
 */
package com.gartaria.android.core.versionning;

public class InvalidGartaRiaVersionFormat extends Exception {
    public InvalidGartaRiaVersionFormat() {
        super("Invalid version format");
    }

    public InvalidGartaRiaVersionFormat(String version) {
        super("Invalid version format: " + version);
    }
}
