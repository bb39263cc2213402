/*
 * Vibrates by passing the requested duration straight to the platform Vibrator, swallowing any
 * error it throws.
 */
import com.siemens.mp.game.Vibrator;

/** Řeší vibrace mobilního telefonu. */
class p extends VibrationPlayer {

  public final void vibrate(int duration) {
    try {
      Vibrator.triggerVibrator(duration);
    } catch (Throwable err) {
    }
  }

}
