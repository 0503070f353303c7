/*
 * Checks that options, language and puzzle progress outlast a restart when the game runs on the
 * file record store. A first run under a fresh user.home turns music on, picks language 3, reaches
 * map 2 and leaves through the exit menu; a second start on the same directory must bring all
 * three back.
 */
import java.nio.file.Files;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Options, language and progress kept in record stores on disk, and restored at the next start. */
public class RestartTest {

    @Test
    public void optionsLanguageAndProgressAreRestoredAtTheNextStart() throws Exception {
        // A new temporary home is set before the file-backed start, so no record store exists yet.
        System.setProperty("user.home", Files.createTempDirectory("slyder").toString());
        Game.start("src/test/jad/quiet.jad", "file");
        Game.waitFor(() -> Game.getInt("menuId") == 103, 20000);
        // quiet.jad starts with both music and sound off.
        assertFalse(GameScreen.musicOn || GameScreen.soundOn);
        Game.pastTitle(3);
        Game.press(Game.DOWN, Game.DOWN, Game.FIRE);
        Game.waitMenu(3);
        Game.press(Game.FIRE, Game.SOFT_RIGHT);
        Game.waitMenu(0);
        Game.newPuzzle();
        Game.play("DR");
        Game.pastTip();
        Game.quitToMainMenu();
        Game.press(Game.UP, Game.FIRE);
        Game.waitMenu(6);
        Game.press(Game.FIRE);
        Game.waitFor(() -> Game.get("gameThread") == null, 5000);

        Game.start("src/test/jad/quiet.jad", "file");
        Game.waitFor(() -> Game.getInt("menuId") == 103 && (Boolean) Game.get("titleReady"), 20000);
        assertTrue(GameScreen.musicOn);
        assertFalse(GameScreen.soundOn);
        Game.press(Game.FIRE);
        Game.waitMenu(42);
        // The language menu opens on the saved choice, 3, and its text file is already loaded.
        assertEquals(3, Game.getInt("menuSelection"));
        assertEquals("/de.utf", GameScreen.textFile);
        Game.press(Game.FIRE);
        Game.waitMenu(0);
        assertEquals("Hauptmenü", Game.text(0));
        Game.press(Game.FIRE, Game.FIRE);
        Game.waitMenu(24);
        Game.press(Game.FIRE);
        Game.waitState(1);
        // Continue resumes at map 2, where the first run quit.
        assertEquals(2, Game.getInt("currentStep"));
    }
}
