/*
 * Checks the board rules by calling the game's private methods through reflection while it waits
 * on its main menu: maps are read by level type and step, turned, loaded and reset, and moves are
 * stepped through beginMove and updateSprites tick by tick. Results are read from the screen's own
 * fields, such as board size, floor, walls, tiles, overlay, actors and state, and from the record
 * stores its save methods write. The cheat test instead drives real key presses on the about page.
 * Test order is not fixed, so every test reads or loads the map it needs itself.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The rules the jobs rest on, run through the game's own methods on its own maps while the game
 * waits on its main menu (its loop then touches no board).
 */
public class RulesTest {

    @BeforeClass
    public static void start() throws Exception {
        Game.start("Slyder.jad");
        Game.pastTitle(0);
    }

    @Test
    public void mapsAreReadFromTheirPackedBitsOffsetsAndTheChallengeOrder() throws Exception {
        // Puzzle map 3 is a 13 by 12 board with floor 1 everywhere, walls only at the listed inner
        // edges and no overlay.
        read(24, 3);
        assertEquals(13, Game.getInt("boardRows"));
        assertEquals(12, Game.getInt("boardCols"));
        for (int[] row : (int[][]) Game.get("floor")) {
            assertArrayEquals(new int[] {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1}, row);
        }
        assertEquals("[2:4, 4:9, 12:7]", walls((boolean[][]) Game.get("horizontalWalls")));
        assertEquals("[1:8, 6:11, 7:0, 7:5]", walls((boolean[][]) Game.get("verticalWalls")));
        assertEquals(9, tile(3, 3));
        assertEquals(8, tile(11, 10));
        assertEquals("Wide open", Game.get("levelTitle"));
        assertNull(Game.get("overlay"));

        read(24, 29);
        assertEquals(13, Game.getInt("boardRows"));
        assertEquals("Wide open II", Game.get("levelTitle"));

        // Map 18 has an overlay: row 2 is set on its inner five cells, and row 1 is empty.
        read(24, 18);
        int[][] overlay = (int[][]) Game.get("overlay");
        assertArrayEquals(new int[] {0, 1, 1, 1, 1, 1, 0}, overlay[2]);
        assertArrayEquals(new int[7], overlay[1]);

        // Level type 25 holds the challenge maps: step 1 has 4 rows, steps 2 and 3 have 7 columns,
        // and an actor sits at 1,1 and 0,6, the layouts ChallengeTest plays.
        read(25, 2);
        assertEquals(7, Game.getInt("boardCols"));
        assertEquals(1, ((int[][]) Game.get("actorGrid"))[1][1]);
        assertEquals("MAP 2", Game.get("levelTitle"));
        read(25, 3);
        assertEquals(1, ((int[][]) Game.get("actorGrid"))[0][6]);
        read(25, 1);
        assertEquals(4, Game.getInt("boardRows"));
    }

    @Test
    public void quarterTurnsRepointArrowsSwapRollersAndTurnWalls() throws Exception {
        read(24, 25);
        // After one quarter turn, tile values change as well as move, and each wall list is turned
        // to the new axes.
        Game.call("rotateBoard", 90);
        assertEquals(13, tile(2, 5));
        assertEquals(15, tile(5, 3));
        assertEquals(14, tile(0, 2));
        assertEquals(12, tile(5, 0));
        assertEquals(8, tile(2, 3));
        assertEquals(9, tile(3, 1));
        assertEquals("[2:0]", walls((boolean[][]) Game.get("horizontalWalls")));
        assertEquals("[3:5, 4:5]", walls((boolean[][]) Game.get("verticalWalls")));

        read(24, 20);
        // Map 20 turned by 90 and reset becomes 6 by 5, with its actors placed on the turned
        // board.
        Game.call("rotateBoard", 90);
        Game.call("resetBoard");
        assertEquals(6, Game.getInt("boardRows"));
        assertEquals(5, Game.getInt("boardCols"));
        Actor[] actors = (Actor[]) Game.get("actors");
        assertEquals("1@0,4 4@3,3 5@1,1", placed(actors));
        // A further 180 turn adds to the first: on the 6 by 5 board, 0,4 goes to 5,0, 3,3 to 2,1
        // and 1,1 to 4,3.
        Game.call("rotateBoard", 180);
        Game.call("resetBoard");
        assertEquals("1@5,0 4@2,1 5@4,3", placed(actors));
    }

    @Test
    public void actorsStopAtWallsAndWaitBehindMovingOnes() throws Exception {
        load(8);
        // Each move completes before the next; the kind 3 actor ends at 4,0 under the hero at 3,0,
        // and play goes on in state 2.
        move("L");
        move("D");
        assertEquals("1@3,0 3@4,0", placed((Actor[]) Game.get("actors")));
        assertEquals(2, Game.getInt("state"));
    }

    @Test
    public void ungersAndEvilRollersKillAnUnshieldedHeroAndAreCrushed() throws Exception {
        load(9);
        // Moving down on map 9 sets state 5 and deactivates the hero, and actor 1 takes animation
        // 11.
        move("D");
        assertEquals(5, Game.getInt("state"));
        Actor[] actors = (Actor[]) Game.get("actors");
        assertFalse(actors[0].active);
        assertEquals(11, Game.field(actors[1], "animId"));

        load(9);
        move("U");
        assertEquals(5, Game.getInt("state"));
        assertFalse(((Actor[]) Game.get("actors"))[0].active);

        load(23);
        move("U");
        assertEquals(5, Game.getInt("state"));

        // On map 10 DR wins, and the actor in slot 2 is still active, on column 2.
        load(10);
        move("DR");
        assertEquals(4, Game.getInt("state"));
        Actor follower = ((Actor[]) Game.get("actors"))[2];
        assertTrue(follower.active);
        assertEquals(2, follower.tileCol);
    }

    @Test
    public void goalsWaitForItemsAndHolesStoppersVatsAndArrowsActOnArrival() throws Exception {
        // Map 26 does not end after DR: the hero reaches column 5 and the state stays 2.
        load(26);
        move("DR");
        assertEquals(2, Game.getInt("state"));
        assertEquals(5, hero().tileCol);

        load(17);
        // On map 17, ULDR leaves play going, and only a further U wins.
        move("ULDR");
        assertEquals(2, Game.getInt("state"));
        move("U");
        assertEquals(4, Game.getInt("state"));

        load(6);
        move("DR");
        assertEquals("1@1,3", placed((Actor[]) Game.get("actors")));

        // Left then down turns tile 3,0 into 18 and wins, while down alone on the same map loses.
        load(13);
        move("L");
        move("D");
        assertEquals(18, tile(3, 0));
        assertEquals(4, Game.getInt("state"));
        load(13);
        move("D");
        assertEquals(5, Game.getInt("state"));

        load(25);
        // Map 25: after RD the hero is at 5,2 and tile 5,5 has become 14.
        move("RD");
        assertEquals("1@5,2", placed((Actor[]) Game.get("actors")));
        assertEquals(14, tile(5, 5));

        load(2);
        move("R");
        assertEquals(5, Game.getInt("state"));
    }

    @Test
    public void aRetryResetsItemsVatsArrowsAndActors() throws Exception {
        load(15);
        // RDL brings remainingCount to 0; startLevel(true) restores it to 2, puts tile value 11
        // back at 0,5 and 4,0, and returns the hero to 0,0.
        move("RDL");
        assertEquals(0, Game.getInt("remainingCount"));
        Game.call("startLevel", true);
        assertEquals(2, Game.getInt("remainingCount"));
        assertEquals(11, tile(0, 5));
        assertEquals(11, tile(4, 0));
        assertEquals("1@0,0", placed((Actor[]) Game.get("actors")));

        load(13);
        move("L");
        move("D");
        // The retry also turns tile 3,0 back from 18 to 16 and brings back the kind 3 actor at
        // 1,3.
        Game.call("startLevel", true);
        assertEquals(16, tile(3, 0));
        assertEquals("1@0,0 3@1,3", placed((Actor[]) Game.get("actors")));
        assertTrue(((Actor[]) Game.get("actors"))[1].active);
    }

    @Test
    public void optionsAndProgressAreSavedInTheirRecordLayouts() throws Exception {
        GameScreen screen = Game.screen;
        GameScreen.musicOn = false;
        GameScreen.soundOn = true;
        Slyder.languageIndex = 2;
        screen.highScoreCount = 1;
        screen.highScoreNames[0] = "ab";
        screen.highScores[0] = 7;
        Game.call("saveOptions");
        byte[] options = Game.record("slyder.dat");
        // Bytes 0 and 1 hold music and sound, bytes 2 and 3 are zero, and byte 7 holds the
        // language.
        assertArrayEquals(new byte[] {0, 1, 0, 0}, java.util.Arrays.copyOf(options, 4));
        assertEquals(2, options[7]);
        // From byte 8: a count of 1, a two-byte length of 2 with ab, then the score 7 as a
        // four-byte big-endian int.
        assertArrayEquals(new byte[] {1, 0, 2, 'a', 'b', 0, 0, 0, 7}, java.util.Arrays.copyOfRange(options, 8, 17));
        GameScreen.musicOn = true;
        screen.highScores[0] = 0;
        // Loading restores both the music flag and the score from the record, over the values
        // changed just before.
        Game.call("loadOptions");
        assertFalse(GameScreen.musicOn);
        assertEquals(7, screen.highScores[0]);

        int[] progress = {5, 3, 42, 1, 0};
        System.arraycopy(progress, 0, screen.progress, 0, 5);
        // The progress record is five ints written in order; loading it back sets puzzleSaved but
        // not challengeSaved for these values.
        Game.call("saveProgress");
        DataInputStream saved = new DataInputStream(new ByteArrayInputStream(Game.record("slydergame.dat")));
        for (int value : progress) {
            assertEquals(value, saved.readInt());
        }
        screen.progress[0] = 1;
        Game.call("loadProgress");
        assertEquals(5, screen.progress[0]);
        assertTrue(screen.puzzleSaved);
        assertFalse(screen.challengeSaved);
    }

    @Test
    public void theCheatSequenceNeedsEveryKeyInOrderWithinTwoSeconds() throws Exception {
        Game.openAbout();
        // The sequence fails with an extra key, with one wrong key, and with a pause of over two
        // seconds inside it; only the exact run sets cheatsOn.
        Game.press('*', '#', '7', '5', '9', '3', '7', '3', '7', '#');
        assertFalse((Boolean) Game.get("cheatsOn"));
        Game.press('*', '#', '7', '5', '1', '9', '3', '3', '7', '#');
        assertFalse((Boolean) Game.get("cheatsOn"));
        Game.press('*', '#', '7', '5', '9');
        Thread.sleep(2100);
        Game.press('3', '3', '7', '#');
        assertFalse((Boolean) Game.get("cheatsOn"));
        Game.press('*', '#', '7', '5', '9', '3', '3', '7', '#');
        assertTrue((Boolean) Game.get("cheatsOn"));
        Game.press(Game.SOFT_RIGHT);
        Game.waitMenu(0);
    }

    private static void read(int levelType, int step) throws Exception {
        Game.set("levelType", levelType);
        Game.set("currentStep", step);
        // readMap fills the board fields for the given level type and step without resetting the
        // actors.
        Game.call("readMap");
    }

    /** A map loaded and reset as the game does, ready for moves. */
    private static void load(int map) throws Exception {
        Game.set("levelType", 24);
        Game.set("currentStep", map);
        // loadLevel, then resetBoard, then state 2, so that beginMove accepts a move.
        Game.call("loadLevel");
        Game.call("resetBoard");
        Game.set("state", 2);
    }

    /**
     * Each move runs the game's own update, one 40 ms tick at a time, until the board is still
     * (after a won or lost map, as the game does, until no actor moves).
     */
    private static void move(String moves) throws Exception {
        for (char move : moves.toCharArray()) {
            // beginMove takes 1 for up, 6 for down, 2 for left and 5 for right.
            Game.call("beginMove", move == 'U' ? 1 : move == 'D' ? 6 : move == 'L' ? 2 : 5);
            // Ticks while the state is 3 or any actor is still moving, failing after 500 ticks,
            // about 20 seconds at 40 ms each.
            for (int tick = 0; Game.getInt("state") == 3 || moving(); tick++) {
                assertTrue(tick < 500);
                Game.call("updateSprites");
                Thread.sleep(40);
            }
        }
    }

    private static boolean moving() {
        for (Actor actor : (Actor[]) Game.get("actors")) {
            if (actor.isMoving()) {
                return true;
            }
        }
        return false;
    }

    private static int tile(int row, int col) {
        return ((int[][]) Game.get("tiles"))[row][col];
    }

    private static Actor hero() {
        // Slot 0, unlike PuzzleTest, which looks the hero up through playerIndex.
        return ((Actor[]) Game.get("actors"))[0];
    }

    /** Active actors as kind@row,col. */
    private static String placed(Actor[] actors) {
        StringBuilder text = new StringBuilder();
        for (Actor actor : actors) {
            // Inactive actors are left out, so a removed or dead actor drops from the text.
            if (actor.active) {
                text.append(text.length() > 0 ? " " : "").append(actor.kind).append('@').append(actor.tileRow).append(',').append(actor.tileCol);
            }
        }
        return text.toString();
    }

    /** The set edges that are not on the board's rim, as first:second index. */
    private static String walls(boolean[][] edges) {
        StringBuilder text = new StringBuilder("[");
        // The first and last rows of the edge array are skipped; every column of the others is
        // listed.
        for (int i = 1; i < edges.length - 1; i++) {
            for (int j = 0; j < edges[i].length; j++) {
                if (edges[i][j]) {
                    text.append(text.length() > 1 ? ", " : "").append(i).append(':').append(j);
                }
            }
        }
        return text.append(']').toString();
    }
}
