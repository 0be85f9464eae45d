/**
 * Handles game events like level completion and game over.
 */
class GameEventHandler implements GameEventListener {
    private final MonkeyApp app;

    GameEventHandler(MonkeyApp app) {
        this.app = app;
    }

    @Override
    public void onGameOver() {
        MonkeyApp.debugFlag = true;
    }

    @Override
    public void onLevelEnd() {
        // Level end sets the flag only in trial mode, while game over always sets it.
        if (MonkeyApp.trialFlag) {
            MonkeyApp.debugFlag = true;
        }
    }
}
