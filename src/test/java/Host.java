/*
 * Boots the game's MIDlet in MicroEmulator's headless host and gives tests a repeatable race.
 * start waits for the game loop to tick. race starts the game only the first time and pauses its
 * loop, so tests drive GameLoop.step themselves. On every call, race resets the race state, the
 * random seed and the item slots.
 */
import java.util.Random;

import org.microemu.app.Headless;

/** Starts KART2 in MicroEmulator's Headless host, once a test JVM, and sets races up for tests. */
class Host {

    static void start(String jad) throws Exception {
        Headless.main(new String[] { "--resizableDevice", "240", "320", "--appclassloader", "system",
                "--propertiesjad", jad, "KART2" });
        // Waits up to 200 times 50 ms, ten seconds, for two frames, and returns either way.
        for (int i = 0; i < 200 && GameLoop.frameTick < 2; i++) {
            Thread.sleep(50);
        }
    }

    /** The started game, its loop paused by pauseApp and its images back, with a fresh race. */
    static void race() throws Exception {
        if (KART2.instance == null) {
            start("KART2.jad");
            KART2.instance.pauseApp();
            // A frame under way when the loop was paused still paints, through graphics.
            Thread.sleep(200);
            GameLoop.restore(GameLoop.kartPalette, GameLoop.kartRing);
        }
        GameLoop.setUp();
        // A fixed seed of 7 makes every race after this reset play out the same.
        GameLoop.rng = new Random(7);
        GameLoop.score = GameLoop.coins = GameLoop.tally = GameLoop.actionCount = 0;
        GameLoop.slotKind = new int[4];
        GameLoop.slotOn = new boolean[4];
        GameLoop.selectedSlot = -1;
        GameLoop.decided = false;
        GameLoop.deathTimer = GameLoop.wreckTimer = 0;
        Actor.boostLeft = 0;
    }

    /** Runs the countdown out. */
    static void go() {
        steps(13, 1024);
    }

    static void steps(int n, int elapsed) {
        for (int i = 0; i < n; i++) {
            GameLoop.step(elapsed);
        }
    }
}
