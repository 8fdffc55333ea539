/**
 * Runs the game loop, rendering after each update until Effects.update returns 100 or more.
 */
final class GameThread extends Thread {

	GameThread() {
    }

    public final void run() {
        try {
            while (Effects.update() < 100) {
                Effects.render();
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }
}
