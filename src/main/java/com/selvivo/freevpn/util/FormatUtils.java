/*
 * Formats byte or bit counts with a metric or binary prefix and extracts a server's config text
 * for storing.
 */
package com.selvivo.freevpn.util;

import android.app.Activity;
import android.content.Context;

import com.selvivo.freevpn.model.Server;

public class FormatUtils {
    public static String formatSpeed(long value, boolean decimal) {
        int base;
        if(decimal) {
            base = 1000;
        } else {
            base = 1024;
        }

        if(value < base) {
            return value + " B";
        } else {
            // The exponent picks the prefix: 1,500,000 with base 1000 gives exponent 2, prefix 'M'
            // and "1.50 Mbps"; 2048 with base 1024 gives "2.00 KB". Values under the base, 0
            // included, print with a plain "B".
            int exponent = (int)(Math.log(value) / Math.log(base));
            char prefix = "KMGTPE".charAt(exponent - 1);
            String unit;
            if(decimal) {
                unit = "bps";
            } else {
                unit = "B";
            }

            return String.format("%.2f %s" + unit, value / Math.pow(base, exponent), prefix);
        }
    }

    public static String getServerConfig(Activity activity, Server server) {
        return getServerConfig((Context) activity, server);
    }

    private static String getServerConfig(Context context, Server server) {
        try {
            // Any exception, such as one from a null configData, is printed and yields "", which
            // callers treat as no config.
            return new String(server.configData.getBytes("UTF-8"), "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }
}
