package com.obvarex.android.drivingRecords;

/**
 * Checked wrapper that keeps the underlying camera failure as its cause.
 */
public class CameraHardwareException extends Exception {

    public CameraHardwareException(Throwable throwable) {
        super(throwable);
    }
}
