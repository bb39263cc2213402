/*
 * Runs one game session on its own thread. The constructor picks a canvas by probing platform
 * classes and binds it to the BoardView engine. start() resets the engine and spawns the thread,
 * and run() calls engine.tick() until it returns a non-positive delay. The same GameState is used
 * by the engine, by run() and by load()/save(). If the loop ends with a zero delay, the score is
 * offered to HiScore; otherwise the screen passed to start() is shown again.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/** Vlákno zpracování průběhu herní hry. */
final class GameLoop implements Runnable {
  private GameState state;
  private BoardView engine;
  private Display display;
  private Displayable screen;
  private HiScore hiScore;

  GameLoop(Display display, HiScore hiScore) { 
    this.display = display;
    this.hiScore = hiScore;
    state = new GameState();
    engine = new BoardView(display, state);
    GameView view = null;
    try {
      // Výběr plátna podle dostupných tříd platformy.
      Object obj = null;
      if (Sprites.isMidp2())
       obj = Class.forName("FullScreenView").newInstance();
      else if (Sprites.isClassAvailable("com.nokia.mid.ui.FullCanvas"))
       obj = Class.forName("n").newInstance();
      view = obj == null ? null : (GameView) obj;
    } catch (Throwable err) {
      view = null;
    }
    if (view == null)
      // Jinak se použije výchozí plátno.
      view = new BasicCanvas();
    view.setHandler(engine);
  }

  /** Metoda vlákna hry. */
  public final void run() {
    int delay = 0;
    try {
      boolean running = true;
      while (running) {
        // A positive tick result is the sleep in milliseconds. Zero ends the game normally, and a
        // negative value or an exception ends it without offering a score.
        running = (delay = engine.tick()) > 0;

        // Zdržet vlákno...
       if (running)
         Thread.sleep(delay);

        // Dovolit jiným vláknům pracovat...
        Thread.yield();
      }
    } catch (Throwable err) {
      delay = -1;
    }

    // Je game over? Pokud je High-score, zobrazit formulář...
    if (delay == 0 &&
      hiScore.offerScore(state.score & 0xFFFFF, state.encodeState()))
      return;
    display.setCurrent(screen);
  }

  /** Spustí hru. */
  public final void start(Displayable next, boolean wipe, int difficulty) {
    // A new game always starts. Continuing starts only while the saved state is still running;
    // otherwise nothing happens.
    if (wipe || state.running) {
      screen = next;
      engine.start(wipe, difficulty);
      System.gc();
      new Thread(this).start();
    }
  }

  /** Načte rozehranou hru */
  public final void load(DataInputStream in, long millis) throws Exception {
    state.load(in, millis);
  }

  /** Uloží rozehranou hru */
  public final void save(DataOutputStream out) throws Exception {
    state.save(out);
  }

  public final boolean isEnabled() { return state.running; }

}
