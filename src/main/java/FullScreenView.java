/**
 * Canvas variant whose init hook switches to full-screen mode before the handler attaches.
 */
class FullScreenView extends BasicCanvas {

    protected final void onInit() {
        setFullScreenMode(true);
    }

}
