/*
 * Boots the game from Slyder.jad and records each distinct menuId in order, waiting up to 20
 * seconds for menu 103 with titleReady. It then checks the menu order from 104 on, the playing
 * theme sound, a text entry, the level count and a changing blinkPhase. Last come the Slyder
 * fields and the 176x220 screen.
 */
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class StartTest {

    @Test
    public void splashScreensLeadToTheTitleWithItsTuneTextsAndMaps() throws Exception {
        Game.start("Slyder.jad");
        List<Integer> seen = new ArrayList<>();
        Game.waitFor(() -> {
            int menu = Game.getInt("menuId");
            // Appends only on change, so polls of 104, 104, 102 record [104, 102].
            if (seen.isEmpty() || seen.get(seen.size() - 1) != menu) {
                seen.add(menu);
            }
            return menu == 103 && (Boolean) Game.get("titleReady");
        }, 20000);
        // Slicing from the first 104 ignores any menu seen before it.
        assertEquals("[104, 102, 101, 103]", seen.subList(seen.indexOf(104), seen.size()).toString());

        Object theme = Game.get("themeSound");
        assertTrue((Boolean) Game.field(theme, "playing"));
        assertEquals(theme, Game.get("currentSound"));
        assertEquals("Press any key", Game.text(49));
        assertEquals(101, Game.getInt("levelCount"));
        int blink = Game.getInt("blinkPhase");
        // Fails unless blinkPhase moves off its captured value within a second.
        Game.waitFor(() -> Game.getInt("blinkPhase") != blink, 1000);

        assertEquals("Slyder", Slyder.appName);
        assertEquals("Slyder Puzzle Team", Slyder.vendor);
        assertEquals("1.0.0", Slyder.version);
        assertTrue(Slyder.midp2 && Slyder.soundPresent && Slyder.soundDefault && Slyder.languageSelect);
        assertTrue(!Slyder.softKeySwap && Slyder.unityExitEnabled);
        assertEquals("More games", Slyder.unityExitLink);
        assertEquals("http://localhost/more-games", Slyder.unityExitUrl);
        assertEquals(-1, Slyder.forcedWidth);
        assertEquals(176, Game.screen.getWidth());
        assertEquals(220, Game.screen.getHeight());
    }
}
