/*
 * Renders into an off-screen 240x320 image that replaces GameLoop.graphics, then reads single
 * pixels back. Those pixels show where the projection places the player and cars, how drawSprite
 * scales a picture, which tiles drawNumber picks, and what a fully painted frame holds. Each test
 * starts from a fresh race, so changes to actors or tables in one test do not carry into the next.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

public class DrawTest {

    Image image;

    @Before
    public void race() throws Exception {
        Host.race();
        image = Image.createImage(240, 320);
        GameLoop.graphics = image.getGraphics();
        // Filling with the default colour, black, makes every undrawn pixel read back as 0, which
        // the asserts rely on.
        GameLoop.graphics.fillRect(0, 0, 240, 320);
    }

    int pixel(int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Drops the alpha byte so colours compare as plain RGB.
        return rgb[0] & 0xFFFFFF;
    }

    @Test
    public void furtherAheadProjectsHigherAndSmallerAndACurveMovesItSideways() {
        Actor a = GameLoop.actors[0];
        a.worldX = 0;
        a.trackOffset = 0;
        GameLoop.buildProjection();
        // The player at depth 1 sits at the horizontal centre, 120 of 240, near the bottom edge at
        // y 300.
        assertTrue(GameLoop.player.project(1));
        assertEquals(120, GameLoop.player.screenX);
        assertEquals(300, GameLoop.player.screenY);
        a.project(5);
        int y5 = a.screenY;
        int size5 = a.sizeScale;
        a.project(10);
        int x10 = a.screenX;
        // screenY grows downward, so a smaller value means the car is drawn higher.
        assertTrue(a.screenY < y5);
        assertTrue(a.sizeScale < size5);

        // Bends the first ten segments and rebuilds the projection from them, then restores the
        // straight table at once. The rebuilt projection keeps the bend, so the car at depth 10
        // moves more than 20 pixels left.
        short[] straight = GameLoop.trackCurvature.clone();
        for (int s = 0; s < 10; s++) {
            GameLoop.trackCurvature[s] = 20;
        }
        GameLoop.buildProjection();
        GameLoop.trackCurvature = straight;
        a.project(10);
        assertTrue(a.screenX < x10 - 20);
    }

    @Test
    public void drawSpriteScalesThePictureAboutItsBottomCentre() {
        // Picture 2 is 80x48: at half size it spans x 100..139 and y 176..199.
        GameLoop.drawSprite(2, 2048, 120, 200, 0, 0);
        int c = pixel(120, 190);
        assertEquals(GameLoop.pictures.tileRgb[2][0] & 0xFFFFFF, c);
        assertEquals(c, pixel(100, 199));
        assertEquals(c, pixel(139, 176));
        assertEquals(0, pixel(99, 190));
        assertEquals(0, pixel(140, 190));
        assertEquals(0, pixel(120, 175));
        assertEquals(0, pixel(120, 200));
        // A nonzero last argument draws the picture in a colour that is neither its own nor the
        // background.
        GameLoop.drawSprite(2, 2048, 120, 250, 0, -65536);
        assertTrue(pixel(120, 240) != c && pixel(120, 240) != 0);
    }

    @Test
    public void drawNumberDrawsFrameFirstFramePlusDigitPerDigit() {
        // Frame 82 is a digit tile, frame 90 the sign tile.
        GameLoop.drawNumber(GameLoop.hudSprite, 10, 10, 12, 19, 81);
        assertEquals(GameLoop.sheet.tileRgb[17][0] & 0xFFFFFF, pixel(12, 12));
        assertEquals(GameLoop.sheet.tileRgb[18][0] & 0xFFFFFF, pixel(24, 12));
    }

    @Test
    public void aPaintedFrameHasRoadAndCarsWhereTheProjectionPutsThem() {
        Host.go();
        // Four steps of 256 drive one second past the countdown before the frame is painted.
        Host.steps(4, 256);
        Actor a = GameLoop.actors[0];
        for (int i = 1; i < GameLoop.actorCount; i++) {
            // Only actor 0 stays active, so no other car covers the road or it.
            GameLoop.actors[i].active = false;
        }
        RaceTest.at(a, GameLoop.player.trackPos + 2, 0);
        a.worldX = a.prevX = 0;
        KART2.gameLoop.paint(GameLoop.graphics);

        // Projects the point one eighth of the way into projection row 10, 512 deeper than its
        // stored depth. It scales by focal over depth, then offsets to the x centre 120 and
        // measures up from horizonY.
        int z = GameLoop.projDepth[10] + 512;
        int x = (GameLoop.projX[10] + (GameLoop.projXStep[10] >> 3)) * GameLoop.focal / z + 120;
        int y = GameLoop.horizonY - (GameLoop.projY[10] + (GameLoop.projYStep[10] >> 3)) * GameLoop.focal / z;
        int road = pixel(x, y);
        // Either road grey is accepted, and column 2 at the same height must be one of the two
        // grass greens.
        assertTrue(road == 0x707070 || road == 0x686868);
        assertTrue(pixel(2, y) == 0x4CA03C || pixel(2, y) == 0x3C8D2F);
        // Pixel (95, 292) lies on the player's kart and takes colour 1 of the chosen character's
        // palette.
        assertEquals(GameLoop.kartSheet.palettes[GameLoop.character][1] & 0xFFFFFF, pixel(95, 292));
        // Just above actor 0's projected bottom centre lies the first colour of its picture.
        assertEquals(GameLoop.pictures.tileRgb[a.pictureIndex][0] & 0xFFFFFF, pixel(a.screenX, a.screenY - 2));
    }
}
