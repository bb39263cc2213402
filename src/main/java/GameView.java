/**
 * Lets a view receive the BoardView that will handle its events.
 */
interface GameView {
    void setHandler(BoardView handler);
}
