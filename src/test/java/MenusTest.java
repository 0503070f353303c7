/*
 * Runs one game through its menus, with each test starting and ending on the main menu so that the
 * name-ordered tests can follow one another. It covers the choice of language and the texts it
 * loads, main menu wrapping, the empty score page, the sound options, the help pages, the about
 * page's key sequence, and the exit item together with the records it saves. Because job02 leaves
 * language 3 chosen, later tests compare against that language's texts. The last test reads each
 * language's text resource itself and measures every one-line text against the screen width.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.ui.Message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Jobs 2, 3, 8, 11, 12, 13 and 14, in one game: each test starts and ends on the main menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenusTest {

    @BeforeClass
    public static void start() throws Exception {
        Game.start("Slyder.jad");
    }

    @Test
    public void job02LanguageChosenAtStartAndFromOptionsSwitchesMenusTipsAndTitles() throws Exception {
        // Language 1 is picked at the title; the texts and Slyder.languageIndex follow it.
        Game.pastTitle(1);
        assertEquals("Menu principal", Game.text(0));
        assertEquals(1, Slyder.languageIndex);

        Game.press(Game.DOWN, Game.DOWN, Game.FIRE);
        Game.waitMenu(3);
        assertEquals("[12, 13, 41]", Game.items());
        // The third options item opens the language menu with the current language, 1, already
        // selected; two downs pick 3, and the texts reload.
        Game.press(Game.DOWN, Game.DOWN, Game.FIRE);
        Game.waitMenu(42);
        assertEquals(1, Game.getInt("menuSelection"));
        Game.press(Game.DOWN, Game.DOWN, Game.FIRE);
        Game.waitMenu(3);
        assertEquals("Optionen", Game.text(3));
        Game.press(Game.SOFT_RIGHT);
        Game.waitMenu(0);

        // The tip and map title of a new puzzle's first map also come from the newly chosen
        // language.
        Game.press(Game.FIRE, Game.FIRE, Game.FIRE);
        Game.waitMenu(10);
        Game.press(Game.FIRE);
        Game.waitState(1);
        assertTrue(((String) Game.get("tipText")).startsWith("Das bist du."));
        assertEquals("Erste Schritte", Game.get("levelTitle"));
        Game.press(Game.FIRE);
        Game.waitState(2);
        assertEquals("Karte", Game.text(64));
        Game.quitToMainMenu();
        assertEquals("Hauptmenü", Game.text(0));
    }

    @Test
    public void job03MainMenuOffersSixItemsAndWrapsAround() throws Exception {
        assertEquals("[1, 2, 3, 4, 5, 6]", Game.items());
        // Up from the first item wraps to the last, index 5, and down wraps back to 0.
        Game.press(Game.UP);
        assertEquals(5, Game.getInt("menuSelection"));
        Game.press(Game.DOWN);
        assertEquals(0, Game.getInt("menuSelection"));
        int[] opens = {23, 2, 3, 4, 5, 6};
        for (int i = 0; i < opens.length; i++) {
            Game.press(Game.FIRE);
            Game.waitMenu(opens[i]);
            // Menu 6 is left through its second item rather than the right soft key.
            Game.press(opens[i] == 6 ? Game.DOWN : Game.SOFT_RIGHT);
            if (opens[i] == 6) {
                Game.press(Game.FIRE);
            }
            Game.waitMenu(0);
            // Pressing down i + 1 times reaches the next item only because each return to the main
            // menu puts the selection back on the first item.
            for (int down = 0; down <= i; down++) {
                Game.press(Game.DOWN);
            }
        }
    }

    @Test
    public void job08HighScoresShowTheEmptyText() throws Exception {
        Game.press(Game.DOWN, Game.FIRE);
        Game.waitMenu(2);
        // With no score stored, menuLast is 0 and text 35 is the line drawn for an empty table.
        assertEquals(0, Game.getInt("menuLast"));
        assertEquals("Noch keine Ergebnisse", Game.text(35));
        Game.press(Game.SOFT_RIGHT);
        Game.waitMenu(0);
    }

    @Test
    public void job11OptionsSwitchMusicAndSoundWithAFeedbackTone() throws Exception {
        Game.press(Game.DOWN, Game.DOWN, Game.FIRE);
        Game.waitMenu(3);
        Game.press(Game.FIRE);
        // One press turns music off, so it was on; the second item then turns sound off and on
        // again.
        assertFalse(GameScreen.musicOn);
        Game.press(Game.DOWN, Game.FIRE);
        assertFalse(GameScreen.soundOn);
        // The tone object is taken before sound is turned on, so that its playing flag can be read
        // afterwards.
        Object tone = Game.get("hitWallSound");
        Game.press(Game.FIRE);
        assertTrue(GameScreen.soundOn);
        assertTrue((Boolean) Game.field(tone, "playing"));
        Game.press(Game.SOFT_RIGHT);
        Game.waitMenu(0);
    }

    @Test
    public void job12HelpShowsTheMapsPageWithTheCountAndTheHowToPlayPage() throws Exception {
        Game.press(Game.DOWN, Game.DOWN, Game.DOWN, Game.FIRE);
        Game.waitMenu(4);
        Game.press(Game.FIRE);
        Game.waitMenu(32);
        assertTrue(Game.text(38).startsWith("Der Rätselmodus hat 101 Karten"));
        Game.press(Game.SOFT_RIGHT);
        Game.waitMenu(4);
        Game.press(Game.DOWN, Game.FIRE);
        Game.waitMenu(31);
        Game.press(Game.DOWN, Game.DOWN);
        assertEquals(2, Game.getInt("scrollLine"));
        Game.press(Game.UP);
        assertEquals(1, Game.getInt("scrollLine"));
        Game.press(Game.SOFT_RIGHT);
        Game.waitMenu(4);
        Game.press(Game.SOFT_RIGHT);
        Game.waitMenu(0);
    }

    @Test
    public void job13AboutShowsTheJadAndTheKeySequenceTogglesCheats() throws Exception {
        Game.openAbout();
        assertTrue(Game.text(37).startsWith("Name: Slyder  Anbieter: Slyder Puzzle Team  Version: 1.0.0   Ein"));
        Game.press('*', '#', '7', '5', '9', '3', '3', '7', '#');
        assertTrue((Boolean) Game.get("cheatsOn"));
        assertTrue(GameScreen.cheatsEnabled);
        // The static cheatsEnabled turns off again by itself within 2.5 seconds.
        Game.waitFor(() -> !GameScreen.cheatsEnabled, 2500);
        Game.press(Game.SOFT_RIGHT);
        Game.waitMenu(0);
    }

    @Test
    public void job14ExitLinkHandsTheUrlToThePlatformAndSaves() throws Exception {
        List<String> shown = new ArrayList<>();
        // MicroEmulator's messages are collected to catch the text it shows for the link handed to
        // the platform.
        Message.addListener((level, title, text, throwable) -> shown.add(text));
        Game.press(Game.UP, Game.FIRE);
        Game.waitMenu(6);
        assertEquals("[54, 55, 48]", Game.items());
        Game.press(Game.DOWN, Game.DOWN, Game.FIRE);
        // The third item both shows the link and ends the game thread; the stores below are read
        // only after that.
        Game.waitFor(() -> !shown.isEmpty() && Game.get("gameThread") == null, 5000);
        assertTrue(shown.get(0).endsWith(": http://localhost/more-games"));

        byte[] options = Game.record("slyder.dat");
        // Options record: byte 7 holds the language chosen in job02, byte 0 music (off since
        // job11) and byte 1 sound (on).
        assertEquals(3, options[7]);
        assertEquals(0, options[0]);
        assertEquals(1, options[1]);
        DataInputStream progress = new DataInputStream(new ByteArrayInputStream(Game.record("slydergame.dat")));
        // Skips three four-byte ints to reach the fourth progress value.
        progress.skipBytes(12);
        assertEquals(1, progress.readInt());
    }

    /** Every text but 34, 37 to 40 and 65 to 68 is drawn on one line, 36 in fontSmall. */
    @Test
    public void oneLineTextsFitTheScreenInEveryLanguage() throws Exception {
        Font main = (Font) Game.get("fontMain");
        Font small = (Font) Game.get("fontSmall");
        for (String language : new String[] {"en", "fr", "it", "de", "es"}) {
            // Each language file is read as 69 strings in DataInputStream's readUTF format.
            DataInputStream texts = new DataInputStream(MenusTest.class.getResourceAsStream("/" + language + ".utf"));
            for (int index = 0; index < 69; index++) {
                String text = texts.readUTF();
                // index >= 65 covers 65 to 68, since the loop stops at 68.
                boolean wrapped = index == 34 || index >= 37 && index <= 40 || index >= 65;
                int width = (index == 36 ? small : main).stringWidth(text);
                assertTrue(language + " " + index + ": " + text, wrapped || width <= Game.screen.getWidth());
            }
        }
    }
}
