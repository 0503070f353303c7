/*
 * Plays one puzzle game through tip pages and map changes, later starting points, continue versus
 * a new game, the in-game menu, losing and retrying, cheat keys in play, scroll mode and hiding
 * the canvas. Most tests jump straight to a map: continueAt writes progress[0] and puzzleSaved on
 * the screen and then presses continue, so the map a test plays does not depend on earlier play.
 * job06 instead clears puzzleSaved and plays from map 1. Each test ends on the main menu, so the
 * next one, run in name order, can start from it.
 */
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Jobs 4, 5, 6, 9, 10, 13 (cheats in play), 15 and 16, in one game; each test starts and ends on the main menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PuzzleTest {

    @BeforeClass
    public static void start() throws Exception {
        Game.start("Slyder.jad");
        Game.pastTitle(0);
    }

    @Test
    public void job04PuzzleShowsTipsThenPlaysMap1ToMap2() throws Exception {
        // Three presses reach menu 10 and a fourth opens the first map on its tip page, state 1.
        Game.press(Game.FIRE, Game.FIRE, Game.FIRE);
        Game.waitMenu(10);
        Game.press(Game.FIRE);
        Game.waitState(1);
        assertTrue(((String) Game.get("tipText")).startsWith("This is you."));
        Game.press(Game.FIRE);
        Game.waitState(2);
        assertEquals("First steps", Game.get("levelTitle"));
        // The map's intro is still flagged as playing right after the tip page is left.
        assertTrue((Boolean) Game.get("isPlayingIntro"));
        Game.play("D");
        assertEquals(3, hero().tileRow);
        assertEquals(1, Game.getInt("moveCount"));
        // The winning move leaves state 4 when play returns; the game then loads step 2 by itself
        // and shows its tip page.
        Game.play("R");
        assertEquals(4, Game.getInt("state"));
        Game.waitState(1);
        assertEquals(2, Game.getInt("currentStep"));
        assertTrue(((String) Game.get("tipText")).startsWith("Mind the holes!"));
        Game.press(Game.FIRE);
        Game.waitState(2);
        Game.quitToMainMenu();
    }

    @Test
    public void job05StartsAt51And101OpenOnceReached() throws Exception {
        ((GameScreen) Game.screen).puzzleSaved = true;
        Game.newPuzzleOverSaved();
        // Before map 51 has been reached, the second item of menu 10 opens menu 29; the right soft
        // key backs out through 10 and 24 to the main menu.
        Game.press(Game.DOWN, Game.FIRE);
        Game.waitMenu(29);
        Game.press(Game.SOFT_RIGHT);
        Game.waitMenu(10);
        Game.press(Game.SOFT_RIGHT);
        Game.waitMenu(24);
        Game.press(Game.SOFT_RIGHT, Game.SOFT_RIGHT);
        Game.waitMenu(0);

        // Finishing map 50 shows state 8, sets flags[5] to 1 and moves the step to 51.
        continueAt(50);
        Game.play("LDLU");
        Game.waitState(8);
        assertEquals(51, Game.getInt("currentStep"));
        assertEquals(1, ((byte[]) Game.get("flags"))[5]);
        // FIRE is pressed only once isCompleted has cleared.
        Game.waitFor(() -> !(Boolean) Game.get("isCompleted"), 1000);
        Game.press(Game.FIRE);
        Game.waitState(2);
        Game.quitToMainMenu();
        Game.newPuzzleOverSaved();
        // Now the same item opens menu 40, and its left soft key starts play at map 51.
        Game.press(Game.DOWN, Game.FIRE);
        Game.waitMenu(40);
        Game.press(Game.SOFT_LEFT);
        Game.waitState(2);
        assertEquals(51, Game.getInt("currentStep"));
        Game.quitToMainMenu();

        continueAt(100);
        // Finishing map 100 shows state 9 instead, and FIRE goes on to map 101.
        Game.play("DRUL");
        Game.waitState(9);
        Game.waitFor(() -> !(Boolean) Game.get("isCompleted"), 1000);
        Game.press(Game.FIRE);
        Game.waitState(2);
        assertEquals(101, Game.getInt("currentStep"));
        // Winning map 101 shows state 7; FIRE then returns to the main menu with no puzzle saved.
        Game.play("LDRUL");
        Game.waitState(7);
        Game.press(Game.FIRE);
        Game.waitMenu(0);
        assertFalse(((GameScreen) Game.screen).puzzleSaved);
    }

    @Test
    public void job06ContinueResumesTheSavedMapAndNewGameAsksFirst() throws Exception {
        ((GameScreen) Game.screen).puzzleSaved = false;
        Game.press(Game.FIRE, Game.FIRE);
        Game.waitMenu(24);
        Game.press(Game.FIRE);
        Game.waitMenu(10);
        Game.press(Game.FIRE);
        Game.pastTip();
        Game.play("DR");
        Game.pastTip();
        Game.quitToMainMenu();

        Game.press(Game.FIRE, Game.FIRE);
        Game.waitMenu(24);
        // After quitting on map 2, menu 24's first item is 11, and FIRE on it resumes map 2 at its
        // tip page.
        assertEquals(11, ((int[]) Game.get("menuItems"))[0]);
        Game.press(Game.FIRE);
        Game.waitState(1);
        assertEquals(2, Game.getInt("currentStep"));
        Game.press(Game.FIRE);
        Game.waitState(2);
        Game.quitToMainMenu();

        // With a save present, FIRE on menu 10 opens menu 40: its right soft key returns to menu
        // 10, and FIRE on it starts over at map 1.
        Game.newPuzzleOverSaved();
        Game.press(Game.FIRE);
        Game.waitMenu(40);
        Game.press(Game.SOFT_RIGHT);
        Game.waitMenu(10);
        Game.press(Game.FIRE);
        Game.waitMenu(40);
        Game.press(Game.FIRE);
        Game.waitState(1);
        assertEquals(1, Game.getInt("currentStep"));
        Game.press(Game.FIRE);
        Game.waitState(2);
        Game.quitToMainMenu();
    }

    @Test
    public void job09InGameMenuGoesBackRestartsAndQuitsSavingProgress() throws Exception {
        continueAt(4);
        Game.play("R");
        Actor moved = hero();
        assertEquals(5, moved.tileCol);
        Game.press(Game.SOFT_LEFT);
        Game.waitMenu(7);
        // Five items; FIRE on the first returns to play with the hero still on column 5.
        assertEquals("[8, 50, 3, 4, 9]", Game.items());
        Game.press(Game.FIRE);
        Game.waitState(2);
        assertEquals(5, hero().tileCol);

        Game.press(Game.SOFT_LEFT);
        Game.waitMenu(7);
        // The second item restarts the map: the hero is back on column 0 and the move count is 0.
        Game.press(Game.DOWN, Game.FIRE);
        Game.waitState(2);
        assertEquals(0, hero().tileCol);
        assertEquals(0, Game.getInt("moveCount"));

        Game.press(Game.SOFT_LEFT);
        Game.waitMenu(7);
        Game.press(Game.DOWN, Game.DOWN, Game.FIRE);
        Game.waitMenu(3);
        Game.press(Game.SOFT_RIGHT);
        Game.waitMenu(7);
        // Returning to menu 7 puts the selection back on item 0, so up wraps to item 4 and a
        // second up reaches item 3, which opens menu 4.
        Game.press(Game.UP, Game.UP, Game.FIRE);
        Game.waitMenu(4);
        Game.press(Game.SOFT_RIGHT);
        Game.waitMenu(7);
        Game.press(Game.UP, Game.FIRE);
        Game.waitMenu(9);
        // The right soft key on menu 9 goes back to menu 7; the left one confirms and goes to the
        // main menu, saving map 4 as progress.
        Game.press(Game.SOFT_RIGHT);
        Game.waitMenu(7);
        Game.press(Game.UP, Game.FIRE);
        Game.waitMenu(9);
        Game.press(Game.SOFT_LEFT);
        Game.waitMenu(0);
        assertEquals(4, ((GameScreen) Game.screen).progress[0]);
        assertTrue(((GameScreen) Game.screen).puzzleSaved);
    }

    @Test
    public void job10LosingShowsItThenRetriesTheSameMapOrOpensTheMenu() throws Exception {
        continueAt(2);
        // The losing move sets state 5 and deactivates the hero at once; state 6 follows.
        Game.play("R");
        assertEquals(5, Game.getInt("state"));
        assertFalse(hero().active);
        Game.waitState(6);
        // From state 6 the right soft key opens menu 9, and its right soft key comes back to state
        // 6; FIRE then retries the same map.
        Game.press(Game.SOFT_RIGHT);
        Game.waitMenu(9);
        Game.press(Game.SOFT_RIGHT);
        Game.waitState(6);
        Game.press(Game.FIRE);
        Game.waitState(2);
        assertTrue(hero().active);
        assertEquals(0, hero().tileCol);
        // On the retried map DRD wins, and the game moves on to step 3 by itself.
        Game.play("DRD");
        assertEquals(4, Game.getInt("state"));
        Game.waitFor(() -> Game.getInt("currentStep") == 3, 5000);
        Game.waitState(2);
        Game.quitToMainMenu();
    }

    @Test
    public void job13CheatsLetStarAndHashGoOneMapBackOrForward() throws Exception {
        Game.openAbout();
        // The sequence is entered on the about page, so that star and hash act during play.
        Game.press('*', '#', '7', '5', '9', '3', '3', '7', '#');
        Game.press(Game.SOFT_RIGHT);
        Game.waitMenu(0);
        continueAt(7);
        // Each cheat key is pressed only once the map's intro flag has cleared; hash goes from 7
        // to 8, and star goes back to 7.
        Game.waitFor(() -> !(Boolean) Game.get("isPlayingIntro"), 8000);
        Game.press('#');
        Game.waitFor(() -> Game.getInt("currentStep") == 8, 2000);
        Game.waitState(2);
        Game.waitFor(() -> !(Boolean) Game.get("isPlayingIntro"), 8000);
        Game.press('*');
        Game.waitFor(() -> Game.getInt("currentStep") == 7, 2000);
        Game.waitState(2);
        Game.quitToMainMenu();
    }

    @Test
    public void job15ScrollModePansTheBigMapAndTheViewFollowsTheHero() throws Exception {
        continueAt(3);
        // Map 3 is scrollable, and FIRE toggles scroll mode instead of moving anything.
        assertTrue((Boolean) Game.get("boardScrollable"));
        int viewX = Game.getInt("viewOffsetX");
        Game.press(Game.FIRE);
        assertTrue((Boolean) Game.get("scrollMode"));
        // Right is held down directly, rather than through Game.press, until the view has moved
        // more than 12 pixels.
        Game.screen.keyPressed(Game.RIGHT);
        Game.waitFor(() -> Game.getInt("viewOffsetX") < viewX - 12, 3000);
        Game.screen.keyReleased(Game.RIGHT);
        Thread.sleep(120);
        // After the release the offset stays where it is, and the hero has not moved.
        int panned = Game.getInt("viewOffsetX");
        Thread.sleep(200);
        assertEquals(panned, Game.getInt("viewOffsetX"));
        assertEquals(0, hero().tileCol);
        // Leaving scroll mode puts the view back at the offset it had before the pan.
        Game.press(Game.FIRE);
        assertFalse((Boolean) Game.get("scrollMode"));
        assertEquals(viewX, Game.getInt("viewOffsetX"));

        int viewY = Game.getInt("viewOffsetY");
        // Moving the hero down to row 12 lowers viewOffsetY, so the view follows the hero.
        Game.play("D");
        assertEquals(12, hero().tileRow);
        assertTrue(Game.getInt("viewOffsetY") < viewY);
        Game.quitToMainMenu();
    }

    @Test
    public void job16HidingTheCanvasInPlayOpensTheMenuAndStopsTheTune() throws Exception {
        continueAt(5);
        Object tune = Game.get("levelStartSound");
        // Waits until the map's start tune is the current sound before hiding the canvas.
        Game.waitFor(() -> Game.get("currentSound") == tune, 2000);
        // Hiding the canvas during play opens menu 7, stops the tune and clears currentSound;
        // after showNotify, FIRE returns to play.
        Game.screen.hideNotify();
        Game.waitMenu(7);
        assertTrue((Boolean) Game.get("inMenu"));
        assertFalse((Boolean) Game.field(tune, "playing"));
        assertNull(Game.get("currentSound"));
        Game.screen.showNotify();
        Game.press(Game.FIRE);
        Game.waitState(2);
        assertNotEquals(Boolean.TRUE, Game.get("inMenu"));
        Game.quitToMainMenu();
    }

    /**
     * Finds the hero through playerIndex rather than assuming slot 0.
     */
    private static Actor hero() {
        return ((Actor[]) Game.get("actors"))[Game.getInt("playerIndex")];
    }

    /** From the main menu: a puzzle saved at the given map, continued past its tip page. */
    private static void continueAt(int map) throws Exception {
        ((GameScreen) Game.screen).progress[0] = map;
        ((GameScreen) Game.screen).puzzleSaved = true;
        Game.press(Game.FIRE, Game.FIRE, Game.FIRE);
        // Waits for any state above 0: the map may open on its tip page, state 1, which needs one
        // FIRE, or go straight to play.
        if (Game.waitPlay(state -> state > 0) == 1) {
            Game.press(Game.FIRE);
        }
        Game.waitState(2);
        assertEquals(map, Game.getInt("currentStep"));
    }
}
