/*
 * Stores a barcode on/off flag as the system setting "enable_disable_barcode", using the context's
 * content resolver, with 1 for enabled and 0 for disabled.
 */
package com.norrizo.scaner;

import android.content.Context;
import android.provider.Settings;

public class NLScanManager {

    public Context context = null;

    public NLScanManager(Context context) {
        this.context = context;
    }

    /**
     * Returns what Settings.System.putInt reports, so false means the value was not written.
     */
    public boolean setScanerEnable(boolean enable) {
        boolean result = false;
        if (enable) {
            result = Settings.System.putInt(context.getContentResolver(), "enable_disable_barcode", 1);
        } else {
            result = Settings.System.putInt(context.getContentResolver(), "enable_disable_barcode", 0);
        }
        return result;
    }

    public boolean getScanerEnable() {
        int data;
        // Treated as enabled when the setting is missing or has an unknown value
        boolean result = true;
        try {
            data = Settings.System.getInt(context.getContentResolver(), "enable_disable_barcode");
            if (data == 1) {
                result = true;
            } else if (data == 0) {
                result = false;
            }
        } catch (Settings.SettingNotFoundException e) {
            // The exception is only logged, so the method still returns true.
            e.printStackTrace();
        }
        return result;
    }

}
