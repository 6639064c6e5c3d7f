/*
 * Fixes formatSpeed under the US locale: true uses base 1000 and "bps", false uses base 1024 and
 * "B", and a value below the base stays whole bytes.
 */
package com.selvivo.freevpn.util;

import static org.junit.Assert.assertEquals;

import java.util.Locale;
import org.junit.Test;

public class FormatUtilsTest {
    @Test
    public void formatSpeedUsesDecimalOrBinaryUnitsAndBytesBelowTheBase() {
        Locale.setDefault(Locale.US);
        assertEquals("1.50 Mbps", FormatUtils.formatSpeed(1500000, true));
        assertEquals("1.00 Kbps", FormatUtils.formatSpeed(1000, true));
        assertEquals("999 B", FormatUtils.formatSpeed(999, true));
        assertEquals("2.00 KB", FormatUtils.formatSpeed(2048, false));
        assertEquals("1000 B", FormatUtils.formatSpeed(1000, false));
        // 1610612736 is 1.5 × 1024³.
        assertEquals("1.50 GB", FormatUtils.formatSpeed(1610612736L, false));
    }
}
