/*
 * Drives races step by step through GameLoop.step and keyChanged, checking steering, items, bumps,
 * knock-outs, lap finishes, slots, rocket targeting, pit stops, wrecks and track events. Each test
 * starts from Host.race's reset and most run the countdown out with Host.go. Actors are then
 * placed with at, which sets the current and previous lap, segment and offset together, so the
 * placement itself is not a move. A place is a segment plus an offset below 1024 within it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

public class RaceTest {

    Actor player;
    Actor[] actors;

    @Before
    public void race() throws Exception {
        Host.race();
        player = GameLoop.player;
        actors = GameLoop.actors;
    }

    static void key(int keyCode, int action, boolean down) {
        // keyCode 0 with a Canvas action stands for a game key, and KEY_NUM0 with action 0 is the
        // slot-selection key.
        KART2.gameLoop.keyChanged(keyCode, action, down);
    }

    /** Puts a at lap 0, segment pos and offset off, where it stood last step too. */
    static void at(Actor a, int pos, int off) {
        at(a, 0, pos, off);
    }

    static void at(Actor a, int lap, int pos, int off) {
        a.lapCount = a.prevLap = lap;
        a.trackPos = a.prevTrackPos = pos;
        a.trackOffset = a.prevOffset = off;
    }

    /** Pool item 0 of the given kind, just ahead of the player. */
    Actor item(int kind) {
        // Reuses pool slot 0 at the player's x, 100 ahead in the same segment, so the next step
        // meets it. spawnTag sets the kind it acts as.
        Actor item = GameLoop.pool[0];
        item.active = true;
        item.spawnTag = kind;
        at(item, player.trackPos, player.trackOffset + 100);
        item.worldX = item.prevX = player.worldX;
        return item;
    }

    /** worldX after the countdown, two seconds of driving and two seconds holding the key. */
    static int steered(int action) throws Exception {
        // Restarts the race on every call, so runs for different actions start from the same
        // seeded state. Action 0 holds no direction and gives the baseline x.
        Host.race();
        Host.go();
        Host.steps(8, 256);
        key(0, action, true);
        Host.steps(8, 256);
        key(0, action, false);
        return GameLoop.player.worldX;
    }

    @Test
    public void upDrivesDownBrakesAndLeftRightSteer() throws Exception {
        int x = steered(0);
        // steered called Host.race again, so the player is read anew.
        player = GameLoop.player;
        Host.steps(4, 1024);
        assertTrue(player.velocity > 20000);
        assertTrue(player.trackPos > 0);
        int v = player.velocity;
        key(0, Canvas.DOWN, true);
        Host.steps(1, 1024);
        // Holding DOWN sets driveMode 0 and lowers velocity within one step, and UP sets driveMode
        // 1 with a positive velocityDelta.
        assertEquals(0, player.driveMode);
        assertTrue(player.velocity < v);
        key(0, Canvas.DOWN, false);
        key(0, Canvas.UP, true);
        Host.steps(1, 1024);
        assertEquals(1, player.driveMode);
        assertTrue(player.velocityDelta > 0);
        key(0, Canvas.UP, false);
        // Two seconds holding RIGHT end more than 300 right of the no-key run, and LEFT more than
        // 300 left of it.
        assertTrue(steered(Canvas.RIGHT) > x + 300);
        assertTrue(steered(Canvas.LEFT) < x - 300);
    }

    @Test
    public void anItemBoxIsPickedUpAndFireUsesTheItem() {
        Host.go();
        Actor box = item(4);
        // The box is lifted to airHeight 100 and is still collected within one step.
        box.airHeight = 100;
        Host.steps(1, 256);
        assertFalse(box.active);
        // The picked item lands in slot 0 with 8 added to its kind, as the 4 + 8 written below
        // shows.
        assertTrue(GameLoop.slotKind[0] >= 8);
        assertTrue(GameLoop.slotOn[0]);
        assertEquals(0, GameLoop.selectedSlot);

        // Kind 4 raises health by 25, from 150 to 175. Emptying the only slot leaves selectedSlot
        // at -1, and inputs[5] is 0 although FIRE was never released.
        GameLoop.slotKind[0] = 4 + 8;
        player.health = 150;
        key(0, Canvas.FIRE, true);
        Host.steps(2, 256);
        assertEquals(175, player.health);
        assertEquals(1, GameLoop.actionCount);
        assertEquals(0, GameLoop.slotKind[0]);
        assertEquals(-1, GameLoop.selectedSlot);
        assertEquals(0, GameLoop.inputs[5]);
    }

    @Test
    public void opponentsRaceAndUseTheirItems() {
        Host.go();
        int[] start = new int[5];
        for (int i = 0; i < 5; i++) {
            start[i] = GameLoop.position(actors[i]);
        }
        actors[0].pickupKind = 10;
        // pickupKind 10 hands actor 0 an item. The loop allows up to 40 steps, ten seconds, for
        // the opponent to use it and reset pickupKind to -1.
        for (int n = 0; n < 40 && actors[0].pickupKind != -1; n++) {
            Host.steps(1, 256);
        }
        assertEquals(-1, actors[0].pickupKind);
        assertEquals(10, actors[0].action);
        boolean hit = player.hitPending;
        for (int i = 0; i < 5; i++) {
            // The use must leave a hit pending on the player or on an actor of the other side, and
            // every opponent must have moved forward.
            hit |= actors[i].side != actors[0].side && actors[i].hitPending;
            assertTrue(GameLoop.position(actors[i]) > start[i]);
        }
        assertTrue(hit);
    }

    @Test
    public void bumpingAnOpponentOfTheOtherSideCostsItHealth() {
        Host.go();
        Actor a = actors[0];
        // Actor 0 stands 50 ahead and 100 to the player's right, so one 64 ms step brings the two
        // together.
        at(a, player.trackPos, player.trackOffset + 50);
        a.worldX = a.prevX = player.worldX + 100;
        Host.steps(1, 64);
        assertEquals(a.maxHealth - 10, a.health);
        assertEquals(10, GameLoop.tally);
        // The player is pushed away from the opponent on its right.
        assertTrue(player.lateralSpeed < 0);
        assertTrue(player.dead);
    }

    @Test
    public void knockingOutTheLastOpponentOfTheOtherSideWinsTheRace() {
        Host.go();
        // With actors 2 and 4 at 0 health, actor 0 is the last of the other side. At 5 health, one
        // bump worth 10 finishes it.
        actors[2].health = 0;
        actors[4].health = 0;
        Actor a = actors[0];
        a.health = 5;
        at(a, player.trackPos, player.trackOffset + 50);
        a.worldX = a.prevX = player.worldX;
        Host.steps(1, 64);
        assertEquals(0, a.health);
        assertTrue(GameLoop.decided);
        // The race is decided at once, but phase stays 1 until about nine seconds pass. Then it
        // turns 2 with result 1 and demo mode back on.
        assertEquals(1, GameLoop.phase);
        Host.steps(9, 1024);
        assertEquals(2, GameLoop.phase);
        assertEquals(1, GameLoop.result);
        assertTrue(GameLoop.demo);
    }

    @Test
    public void finishingTheLastLapEndsTheRaceWithTheRank() {
        Host.go();
        // The player sits on the last segment, 199, at offset 900 on lap lapLimit, and is fast
        // enough to cross within two steps. Actor 1 already stands a lap further on, so one kart
        // is ahead and rank is 1.
        at(player, GameLoop.lapLimit, 199, 900);
        player.velocity = 150000;
        at(actors[1], GameLoop.lapLimit + 1, 3, 0);
        Host.steps(2, 1024);
        assertEquals(GameLoop.lapLimit + 1, player.lapCount);
        assertEquals(2, GameLoop.phase);
        assertEquals(0, GameLoop.result);
        assertEquals(1, GameLoop.rank);
    }

    @Test
    public void slotsShiftOnUseAndTheSelectionKeyWrapsAtTheFirstEmptySlot() {
        Host.go();
        GameLoop.slotKind[0] = 1 + 8;
        GameLoop.slotKind[1] = 4 + 8;
        GameLoop.slotKind[2] = 6 + 8;
        // refreshSlots recomputes selection and fullness after direct writes, and three filled
        // slots of four leave slotFull false.
        GameLoop.refreshSlots();
        assertEquals(0, GameLoop.selectedSlot);
        assertFalse(GameLoop.slotFull);
        key(Canvas.KEY_NUM0, 0, true);
        Host.steps(1, 64);
        assertEquals(1, GameLoop.selectedSlot);
        // Using slot 1 shifts slot 2 down into it, clears slot 2 and sends the selection back to
        // 0.
        key(0, Canvas.FIRE, true);
        Host.steps(1, 64);
        key(0, Canvas.FIRE, false);
        assertEquals(1 + 8, GameLoop.slotKind[0]);
        assertEquals(6 + 8, GameLoop.slotKind[1]);
        assertEquals(0, GameLoop.slotKind[2]);
        assertFalse(GameLoop.slotOn[2]);
        assertEquals(0, GameLoop.selectedSlot);
        // From slot 0, two presses pass slot 1, reach slot 2, the first empty one, and wrap back
        // to 0.
        key(Canvas.KEY_NUM0, 0, true);
        Host.steps(1, 64);
        key(Canvas.KEY_NUM0, 0, true);
        Host.steps(1, 64);
        assertEquals(0, GameLoop.selectedSlot);
        GameLoop.slotKind[2] = GameLoop.slotKind[3] = 1 + 8;
        GameLoop.refreshSlots();
        assertTrue(GameLoop.slotFull);
    }

    @Test
    public void theRocketGoesToTheNearestOpponentOfTheOtherSideAhead() {
        Host.go();
        int[] ahead = { 3000, 0, 1000, 0, 2000 };
        for (int i = 0; i < 5; i++) {
            // An actor ahead by a stands 2 + a / 1024 segments on at offset a % 1024. Actor 0 is 4
            // segments on at offset 952, actor 2 is 2 segments on at 1000, and actor 4 is 3
            // segments on at 976. Actors 1 and 3 are nearer, but they are on the player's side.
            at(actors[i], player.trackPos + 2 + ahead[i] / 1024, ahead[i] % 1024);
            actors[i].worldX = actors[i].prevX = player.worldX + 1000;
        }
        at(player, player.trackPos, 0);
        // Slot kind 10 plus 8 is the rocket fired below.
        GameLoop.slotKind[0] = 10 + 8;
        GameLoop.refreshSlots();
        key(0, Canvas.FIRE, true);
        Host.steps(1, 64);
        assertEquals(2, GameLoop.eventTarget);
        assertTrue(actors[2].hitPending);
        assertFalse(actors[0].hitPending || actors[4].hitPending);
    }

    @Test
    public void anOpponentPastTheLastLapStopsAtItsPitSegment() {
        Host.go();
        Actor a = actors[1];
        // Actor 1 starts past the last lap at segment 0, and twelve one-second steps let it reach
        // a stop segment between 2 and 4.
        at(a, GameLoop.lapLimit + 1, 0, 0);
        a.velocity = 150000;
        Host.steps(12, 1024);
        assertTrue(a.stopSegment >= 2 && a.stopSegment < 5);
        assertEquals(a.stopSegment, a.trackPos);
        int stopped = GameLoop.position(a);
        // Two more steps leave its position unchanged, and the finish message is set.
        Host.steps(2, 1024);
        assertEquals(stopped, GameLoop.position(a));
        assertEquals("kart 2 finished", GameLoop.message);
    }

    @Test
    public void thePlayersWreckEndsTheRaceLostOnceItComesToRest() {
        Host.go();
        Host.steps(4, 1024);
        // Item kind 11 lies ahead of a player left with 10 health. Frames are painted to a spare
        // image, and up to 80 steps of 256 allow twenty seconds.
        item(11);
        player.health = 10;
        Graphics g = Image.createImage(240, 320).getGraphics();
        // The hit lands when its animation, drawn over the player, has played.
        for (int n = 0; n < 80 && GameLoop.phase == 1; n++) {
            Host.steps(1, 256);
            KART2.gameLoop.paint(g);
        }
        assertEquals(0, player.health);
        assertTrue(GameLoop.decided);
        assertEquals(2, GameLoop.phase);
        assertEquals(2, GameLoop.result);
        // Result 2 marks the loss, and wreckTimer runs while the wreck slides, reaching 0 or below
        // within two more seconds.
        assertTrue(GameLoop.wreckTimer > 0);
        Host.steps(2, 1024);
        assertTrue(GameLoop.wreckTimer <= 0);
    }

    /** Puts word on segment 22 and sweeps the player from segment 20 to 23 over it. */
    void sweep(int word) {
        // at sets the previous and current segment to 20, then only trackPos jumps to 23, so
        // updateTrackEvents passes over segment 22.
        GameLoop.trackEvents[22] = (short) word;
        at(player, 20, 0);
        player.trackPos = 23;
        player.updateTrackEvents();
    }

    @Test
    public void trackEventWordsTriggerStopAndSendTheCarBackOutOfAShape() {
        Host.go();
        // The event table and shapes are shared statics, and the finally block restores them for
        // later tests in the same JVM.
        short[] events = GameLoop.trackEvents.clone();
        short[][] shapes = GameLoop.eventShapes;
        try {
            sweep(0xB005);
            assertEquals("event 5", GameLoop.message);

            // dead is cleared first, so only the next word can set it.
            player.dead = false;
            sweep(0x8000);
            assertTrue(player.dead);

            // A shape across the whole road: deep inside it, the car goes back to its segment.
            GameLoop.eventShapes = new short[][] { { -2000, 2000 } };
            player.worldX = 0;
            sweep(0x3000);
            assertEquals(22, player.trackPos);
            assertEquals(0, player.trackOffset);
        } finally {
            GameLoop.trackEvents = events;
            GameLoop.eventShapes = shapes;
        }
    }

    @Test
    public void aWreckSlidingIntoTheEdgeStillEndsTheRaceLost() {
        Host.go();
        Host.steps(4, 1024);
        key(0, Canvas.RIGHT, true);
        Host.steps(1, 256);
        key(0, Canvas.RIGHT, false);
        // Near the right edge, heading into it.
        player.worldX = player.prevX = 900;
        item(37);
        player.health = 10;
        Host.steps(1, 256);
        assertEquals(0, player.health);
        // Up to 24 steps of 512, about twelve seconds, for the race to end.
        for (int n = 0; n < 24 && GameLoop.phase == 1; n++) {
            Host.steps(1, 512);
        }
        // The edge keeps the wreck sliding, so it never comes to rest.
        assertTrue(player.velocity >= 11377);
        // The loss comes without wreckTimer ever starting.
        assertEquals(0, GameLoop.wreckTimer);
        assertEquals(2, GameLoop.phase);
        assertEquals(2, GameLoop.result);
    }
}
