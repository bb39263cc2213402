/*
 * Calls DeviceControl.startVibra with 100 and the given duration, ignoring any failure.
 */
import com.nokia.mid.ui.DeviceControl;

class Vibrator extends VibrationPlayer {

    public final void vibrate(int duration) {
        try {
            DeviceControl.startVibra(100, duration);
        } catch (Throwable th) {
        }
    }

}
