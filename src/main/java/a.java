/*
 * Plays a tone through com.nokia.mid.sound.Sound, creating the Sound on first call and
 * re-initialising it afterwards; failures are silently ignored.
 */
import com.nokia.mid.sound.Sound;

// Loaded by name from SoundPlayer.create()
class a extends SoundPlayer {

    private Sound sound = null;

    public final void playTone(int note, int duration) {
        try {
            if (sound == null) {
                sound = new Sound(note, duration);
            } else {
                sound.init(note, duration);
            }
            sound.play(1);
        } catch (Throwable th) {
        }
    }

}
