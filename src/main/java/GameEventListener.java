/**
 * Two callbacks for game over and level end.
 */
public interface GameEventListener {
    void onGameOver();
    void onLevelEnd();
}
