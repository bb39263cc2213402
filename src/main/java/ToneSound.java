import com.siemens.mp.game.Sound;

/** Řeší zvuk a přehrávání tónů. */
class ToneSound extends SoundPlayer {

  /** Zahraje zvolený tón o dané frekvenci dané délky. */
  public final void playTone(int frequency, int duration) {
    try {
      // Failures are ignored, so sound problems never interrupt the game.
      Sound.playTone(frequency, duration);
    } catch (Throwable err) { }
  }

}
