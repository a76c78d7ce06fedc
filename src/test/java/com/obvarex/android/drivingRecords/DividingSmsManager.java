package com.obvarex.android.drivingRecords;

import android.telephony.SmsManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.ArrayList;

/**
 * The device's part that Robolectric lacks: cutting a long text into 67-character parts. Set for
 * all tests in robolectric.properties, since the SmsManager instance outlives a test's own shadows.
 */
@Implements(SmsManager.class)
public class DividingSmsManager extends ShadowSmsManager {
    @Implementation
    protected ArrayList<String> divideMessage(String text) {
        ArrayList<String> parts = new ArrayList<>();
        for (int i = 0; i < text.length(); i += 67) parts.add(text.substring(i, Math.min(text.length(), i + 67)));
        return parts;
    }
}
