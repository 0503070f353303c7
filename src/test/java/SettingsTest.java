/*
 * Starts the game from src/test/jad/settings.jad and waits up to 20 seconds for menu 103 with
 * titleReady. It then checks that music and sound are off with no current sound, and that the
 * 160x200 screen shows 13 rows by 12 columns. Finally it walks the soft keys through menus 0, 23
 * and 0.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class SettingsTest {

    @Test
    public void job17JadSwapsSoftKeysRemovesSoundAndSizesTheLayout() throws Exception {
        Game.start("src/test/jad/settings.jad");
        Game.waitFor(() -> Game.getInt("menuId") == 103 && (Boolean) Game.get("titleReady"), 20000);
        assertFalse(GameScreen.musicOn || GameScreen.soundOn);
        assertNull(Game.get("currentSound"));
        assertEquals(160, Game.getInt("screenWidth"));
        assertEquals(200, Game.getInt("screenHeight"));
        assertEquals(13, Game.get("visibleRows"));
        assertEquals(12, Game.get("visibleCols"));

        // Menu 0 must list five items, with item 4 third.
        Game.press(Game.FIRE);
        Game.waitMenu(0);
        int[] items = (int[]) Game.get("menuItems");
        assertEquals(5, Game.getInt("menuCount"));
        assertEquals(4, items[2]);
        Game.press(Game.SOFT_RIGHT);
        Game.waitMenu(23);
        Game.press(Game.SOFT_LEFT);
        Game.waitMenu(0);
        assertTrue(Slyder.softKeySwap);
    }
}
