/**
 * Base sound player whose playTone does nothing; create picks a concrete subclass by reflection
 * depending on which vendor sound class resolves, and isAvailable repeats the same two checks.
 */
class SoundPlayer {

    public void playTone(int note, int duration) {
    }

    // picks the vendor specific implementation, loaded by class name
    public static SoundPlayer create() {
        try {
            Object res = null;
            if (Sprites.isClassAvailable("com.siemens.mp.game.Sound")) {
                res = Class.forName("ToneSound").newInstance();
            } else
            if (Sprites.isClassAvailable("com.nokia.mid.sound.Sound")) {
                res = Class.forName("a").newInstance();
            }
            // No matching vendor class, or any loading failure, yields null rather than a silent
            // base player.
            if (res == null) {
                return null;
            }
            return (SoundPlayer) res;
        } catch (Throwable th) {
            return null;
        }
    }

    public static boolean isAvailable() {
        if (Sprites.isClassAvailable("com.siemens.mp.game.Sound") ||
            Sprites.isClassAvailable("com.nokia.mid.sound.Sound")) {
            return true;
        }
        return false;
    }

}
