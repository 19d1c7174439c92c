/*
 * Builds a one-shot vibration lasting durationMs milliseconds at the device's default amplitude.
 */
package pda.bridge;

import android.os.VibrationEffect;

public abstract class VibrationUtils {
    public static VibrationEffect oneShot(long durationMs) {
        return VibrationEffect.createOneShot(durationMs, VibrationEffect.DEFAULT_AMPLITUDE);
    }
}
