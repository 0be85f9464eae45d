/**
 * Restarts the current screen after half a second; an interrupt only shortens the wait.
 */
class DelayedStarter2 extends Thread {

    private final RacingCanvas owner;

    DelayedStarter2(RacingCanvas owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        try {
            Thread.sleep(500L);
        } catch (InterruptedException e) {
        }
        owner.getScreen().startWorker();
    }
}
