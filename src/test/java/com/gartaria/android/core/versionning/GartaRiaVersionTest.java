/*
 * Checks GartaRiaVersion parsing, numeric comparison and fallback. Text after "major.minor" marks
 * a beta and is kept in toString, and minors compare as integers. Malformed input throws
 * InvalidGartaRiaVersionFormat unless fromStringSafe is used.
 */
package com.gartaria.android.core.versionning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GartaRiaVersionTest {

    @Test
    public void aVersionIsParsedWithItsDate() throws Exception {
        GartaRiaVersion version = GartaRiaVersion.fromString("8.11 2026-11-02 build 4");
        assertEquals(8, version.getMajor());
        assertTrue(version.isBeta());
        // The trailing text is printed in parentheses after the number.
        assertEquals("8.11 (2026-11-02 build 4)", version.toString());
        // The trailing text takes part in equality, so the plain number is a different version.
        assertNotEquals(GartaRiaVersion.fromString("8.11"), version);
    }

    @Test
    public void versionsCompareAsNumbers() throws Exception {
        // Compared as numbers, minor 9 is below 10, even though "1.9" would sort after "1.10" as
        // text.
        assertFalse(new GartaRiaVersion(1, 9, null).isGreaterOrEqual("1.10"));
        assertTrue(new GartaRiaVersion(10, 0, null).isGreaterOrEqual("9.0"));
        assertTrue(new GartaRiaVersion(2, 0, null).isGreaterOrEqual(new GartaRiaVersion(1, 9, null)));
    }

    @Test
    public void aMalformedVersionIsRefusedOrFallsBackTo1_0() {
        // A major with no minor is refused, as is a minor that is not a number.
        assertThrows(InvalidGartaRiaVersionFormat.class, () -> GartaRiaVersion.fromString("8"));
        assertThrows(InvalidGartaRiaVersionFormat.class, () -> GartaRiaVersion.fromString("8.x"));
        assertThrows(InvalidGartaRiaVersionFormat.class, () -> new GartaRiaVersion(1, 0, null).isGreaterOrEqual("one"));
        // A null string falls back to 1.0 instead of throwing.
        assertEquals(new GartaRiaVersion(1, 0, null), GartaRiaVersion.fromStringSafe(null));
    }
}
