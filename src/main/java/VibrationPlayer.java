/** Řeší vibrace mobilního telefonu. */
class VibrationPlayer {

  /**
   * Returns the subclass for the first vibration API found. Returns null when none is present or
   * instantiation fails.
   */
  public static VibrationPlayer create() {
    // Pokusí se vytvořit instanci objektu pro spouštění
    // vibrátoru odpovídajícího dané platformě.
    try {
      Object device = null;
      if (Sprites.isClassAvailable("com.siemens.mp.game.Vibrator"))
        device = Class.forName("p").newInstance();
      else if (Sprites.isClassAvailable("com.nokia.mid.ui.DeviceControl"))
        device = Class.forName("Vibrator").newInstance();
      else if (Sprites.isClassAvailable("com.samsung.util.Vibration"))
        device = Class.forName("m").newInstance();
      return device == null ? null : (VibrationPlayer) device;
    } catch (Throwable err) {
      return null;
    }
  }

  /**
   * Checks the same three classes as create(), so true means create() has a class to try.
   */
  public static boolean isAvailable() {
    return Sprites.isClassAvailable("com.siemens.mp.game.Vibrator")
      || Sprites.isClassAvailable("com.nokia.mid.ui.DeviceControl")
      || Sprites.isClassAvailable("com.samsung.util.Vibration");
  }

  /** Spustí vibrátor na daný časový interval. */
  public void vibrate(int duration) { }

}
