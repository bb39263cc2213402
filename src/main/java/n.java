/*
 * Full-screen canvas that forwards painting, key and pointer events, and loss of visibility to a
 * BoardView engine. setHandler must run before any event arrives, since it stores the engine and
 * registers this canvas with it.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

/** Dokáže vykreslit obsah hry. */
class n extends FullCanvas implements GameView {
   private BoardView engine;

   public final void setHandler(BoardView engine) {
      this.engine = engine;
      engine.setCanvas(this);
   }

   protected void paint(Graphics g) { engine.paint(g); }
   protected void hideNotify() { engine.pause(); }
   protected void keyReleased(int keyCode) { engine.onKey(keyCode, getGameAction(keyCode), false); }
   protected void keyPressed(int keyCode) { engine.onKey(keyCode, getGameAction(keyCode), true); }
   protected void pointerPressed(int x, int y) { engine.onPointer(x, y, true); }
   protected void pointerReleased(int x, int y) { engine.onPointer(x, y, false); }
}
