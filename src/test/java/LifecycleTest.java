/*
 * Checks the MIDlet lifecycle against the live game loop. Frames advance while running, stop after
 * pauseApp and resume after startApp with the paused time counted, and the loop thread ends after
 * destroyApp.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LifecycleTest {

    /**
     * Finds the thread whose stack is inside GameLoop.run, or null if none is.
     */
    static Thread loopThread() {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            for (StackTraceElement e : t.getStackTrace()) {
                if (e.getClassName().equals("GameLoop") && e.getMethodName().equals("run")) {
                    return t;
                }
            }
        }
        return null;
    }

    @Test
    public void stepsStopOnPauseRunOnStartAndEndOnDestroy() throws Exception {
        Host.start("KART2.jad");
        assertEquals("", GameLoop.errorText);
        int before = GameLoop.frameTick;
        Thread.sleep(300);
        assertTrue(GameLoop.frameTick > before);

        KART2.instance.pauseApp();
        // Lets a frame already under way finish before the paused count is taken.
        Thread.sleep(100);
        int paused = GameLoop.frameTick;
        Thread.sleep(300);
        assertEquals(paused, GameLoop.frameTick);

        KART2.instance.startApp();
        Thread.sleep(300);
        assertTrue(GameLoop.frameTick > paused);
        assertTrue(GameLoop.pauseTime >= 300);

        Thread loop = loopThread();
        KART2.instance.destroyApp(true);
        loop.join(2000);
        assertFalse(loop.isAlive());
    }
}
