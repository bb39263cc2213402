/*
 * Starts com.samsung.util.Vibration, blocks the calling thread for the requested duration, then
 * stops it.
 */
import com.samsung.util.Vibration;

/** Řeší vibrace mobilního telefonu. */
class m extends VibrationPlayer {

  public final void vibrate(int duration) {
    try {
      Vibration.start(1, 3);
      Thread.sleep(duration);
      Vibration.stop();
    } catch (Throwable err) {
    }
  }

}
