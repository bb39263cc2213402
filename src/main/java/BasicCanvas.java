/*
 * Forwards each paint, hide, key and pointer callback of a MIDP Canvas to the BoardView set
 * through setHandler; every callback dereferences it, so setHandler must come first.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

class BasicCanvas extends Canvas implements GameView {

    private BoardView handler;

    public final void setHandler(BoardView handler) {
        this.handler = handler;
        // The subclass hook runs before the handler gets the canvas, so the handler receives an
        // already configured one.
        onInit();
        handler.setCanvas(this);
    }

    protected void onInit() {
    }

    protected void paint(Graphics g) {
        handler.paint(g);
    }

    protected void hideNotify() {
        handler.pause();
    }

    protected void keyReleased(int keyCode) {
        handler.onKey(keyCode, getGameAction(keyCode), false);
    }

    protected void keyPressed(int keyCode) {
        handler.onKey(keyCode, getGameAction(keyCode), true);
    }

    protected void pointerPressed(int x, int y) {
        handler.onPointer(x, y, true);
    }

    protected void pointerReleased(int x, int y) {
        handler.onPointer(x, y, false);
    }
}
