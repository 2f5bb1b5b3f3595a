/*
 * Writes a temporary JAD that sets Kart-Character, Kart-Mode and Kart-Difficulty, then starts the
 * game from it. Each value must reach GameLoop, the kart palette must follow the character, and no
 * opponent may take the player's character.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;

public class SettingsTest {

    @Test
    public void theJadChoosesCharacterModeAndDifficulty() throws Exception {
        File jad = File.createTempFile("kart", ".jad");
        FileWriter w = new FileWriter(jad);
        w.write("MIDlet-1: KART2, , KART2\nMIDlet-Name: KART2\nMIDlet-Vendor: KART2\nMIDlet-Version: 1.0\n"
                + "Kart-Character: 5\nKart-Mode: 4\nKart-Difficulty: 1\n");
        w.close();
        Host.start(jad.getPath());
        assertEquals(5, GameLoop.character);
        assertEquals(4, GameLoop.gameMode);
        assertEquals(1, GameLoop.difficulty);
        assertEquals(5, GameLoop.kartSheet.currentPalette);
        for (int i = 0; i < GameLoop.actorCount; i++) {
            assertTrue(GameLoop.actors[i].character != 5);
        }
    }
}
