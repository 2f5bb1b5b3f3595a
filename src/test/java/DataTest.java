/*
 * Checks that the shipped data files load into tables of the sizes and ranges the game indexes
 * them with, and that a fresh race starts lined up. The first test reads the per-segment track
 * arrays, the sine table, the backdrop and the starting grid. The second walks each sprite's
 * animation and body-part tables against the sheet that sprite draws from. Both only read the game
 * that Host.race started.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class DataTest {

    @BeforeClass
    public static void start() throws Exception {
        // Starts the game only on first use in the JVM, then resets the race, so GameLoop's
        // statics are filled before any assert.
        Host.race();
    }

    @Test
    public void shippedFilesLoadAndTheRaceStandsLinedUp() {
        assertEquals("", GameLoop.errorText);
        // Entry 18 holds the segment count, 200, which every per-segment table below must match in
        // length.
        assertEquals(200, GameLoop.trackInfo[18]);
        short[][] perSegment = { GameLoop.trackCurvature, GameLoop.trackHeading, GameLoop.trackMeta,
                GameLoop.trackEvents, GameLoop.rightObjectX, GameLoop.eventX, GameLoop.leftObjects, GameLoop.leftObjectX,
                GameLoop.rightObjects };
        for (short[] a : perSegment) {
            assertEquals(200, a.length);
        }
        boolean jump = false;
        for (int s = 1; s < 200; s++) {
            // Only a drop of more than 22 from one heading to the next counts, and at least one
            // must occur.
            jump |= GameLoop.trackHeading[s - 1] - GameLoop.trackHeading[s] > 22;
        }
        assertTrue(jump);
        assertEquals(2048, GameLoop.trackSin.length);
        // Entry 512 is a quarter of the 2048 entries, where a sine peaks, so the table is scaled
        // to 4096.
        assertEquals(4096, GameLoop.trackSin[512]);
        assertEquals(480, GameLoop.backdrop.getWidth());

        int start = GameLoop.position(GameLoop.player);
        for (int i = 0; i < GameLoop.actorCount; i++) {
            Actor a = GameLoop.actors[i];
            // Actor i starts (5120 - i * 1000) / 2 ahead of the player: actor 0 by 2560, actor 4
            // by 560. Even actors stand at x -280 and odd ones at 280.
            assertEquals(start + (5120 - i * 1000 >> 1), GameLoop.position(a));
            assertEquals(i % 2 == 0 ? -280 : 280, a.worldX);
            assertTrue(a.active);
            assertTrue(a.character != GameLoop.character);
        }
        assertTrue(GameLoop.demo);
        assertEquals(-1, Actor.pendingKind);
    }

    static int anims(int sprite) {
        // The start table holds one entry past the last animation, so length minus one counts the
        // animations; frames counts frames the same way.
        return Actor.animFrameStart[sprite].length - 1;
    }

    static int frames(int sprite) {
        return Actor.bodyFrameStart[sprite].length - 1;
    }

    @Test
    public void everyAnimationAndFrameGivenToAnActorExists() {
        SpriteSheet[] drawnFrom = { GameLoop.kartSheet, GameLoop.sheet, GameLoop.sheet, GameLoop.pictures,
                GameLoop.sheet, GameLoop.sheet };
        for (int s = 0; s < drawnFrom.length; s++) {
            for (int k = 0; k < Actor.animFrames[s].length; k++) {
                // Only the low byte of an animation entry is its frame number, and it must name a
                // frame of the same sprite.
                assertTrue((Actor.animFrames[s][k] & 0xff) < frames(s));
            }
            for (int k = 0; k < Actor.bodyParts[s].length; k += 4) {
                // Parts are stored as four shorts each, and the first of them names a tile of the
                // sheet the sprite draws from.
                assertTrue(Actor.bodyParts[s][k] < drawnFrom[s].tileCount);
            }
        }
        // The highest animations and frames that Actor and GameLoop give each actor.
        assertTrue(anims(GameLoop.KART_SPRITE) > 10);
        assertTrue(anims(GameLoop.DRIVER_SPRITE) > 10 + GameLoop.paletteBase);
        assertTrue(anims(GameLoop.EFFECT_SPRITE) > 50);
        assertTrue(frames(GameLoop.EFFECT_SPRITE) > 124);
        assertTrue(anims(GameLoop.POOL_SPRITE) > 37);
        assertTrue(frames(GameLoop.PARTS_SPRITE) >= 12 * GameLoop.kartSheet.partLevels.length);
        int steps = Actor.animFrames[GameLoop.POOL_SPRITE].length;
        assertTrue(18 + steps <= GameLoop.pictures.tileCount);
        for (int i = 0; i < GameLoop.actorCount; i++) {
            assertTrue(GameLoop.actors[i].pictureIndex < 18);
        }
        // Kart tiles over 2048 pixels, each decoded into a buffer of its own.
        for (int i = 0; i < 4; i++) {
            assertTrue(GameLoop.kartSheet.getTileWidth(i) * GameLoop.kartSheet.getTileHeight(i) > 2048);
        }
    }
}
