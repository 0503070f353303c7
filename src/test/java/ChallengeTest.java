/*
 * Plays a challenge run end to end through the Game helper, then checks the score table and name
 * entry on the same screen. The run wins the first map, quits, resumes at the saved step, wins two
 * more maps and types a name for its score. Tests run in name order, so the table and name tests
 * see the screen the run left. Each challenge map may be shown on a quarter turn, so playTurned
 * finds the turn from the hero's tile and turns the written moves to match.
 */
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job 7 with the challenge's continue (job 6), then the score table and the name entry rules. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChallengeTest {

    @BeforeClass
    public static void start() throws Exception {
        Game.start("Slyder.jad");
        Game.pastTitle(0);
    }

    @Test
    public void job07ChallengePlaysTurnedMapsInOrderAndTheScoreMakesTheTable() throws Exception {
        Game.press(Game.FIRE, Game.DOWN, Game.FIRE);
        Game.waitMenu(25);
        Game.press(Game.FIRE);
        Game.waitState(2);
        assertEquals("MAP 1", Game.get("levelTitle"));
        // As written, the first map has 4 rows and 6 columns with the hero at row 0, column 5; its
        // six moves give the score of 6 checked after the resume.
        playTurned(4, 6, 0, 5, "RDLURD");
        Game.waitFor(() -> Game.getInt("currentStep") == 2, 8000);
        Game.waitState(2);
        Game.quitToMainMenu();

        Game.press(Game.FIRE, Game.DOWN, Game.FIRE);
        Game.waitMenu(25);
        Game.press(Game.FIRE);
        Game.waitState(2);
        assertEquals(2, Game.getInt("currentStep"));
        assertEquals(6, Game.getInt("score"));
        // Two moves here and three on the last map: 6 + 2 + 3 = 11, the score checked in the table
        // below.
        playTurned(5, 7, 1, 1, "DR");
        Game.waitFor(() -> Game.getInt("currentStep") == 3, 8000);
        Game.waitState(2);
        playTurned(5, 7, 0, 6, "DLL");
        Game.waitState(7);
        Game.press(Game.FIRE);
        Game.waitMenu(21);
        // Two quick presses of 2 give b, because a repeat changes the letter in place, and 3 gives
        // d, hence bd; the left soft key confirms.
        Game.press('2', '2', '3', Game.SOFT_LEFT);
        Game.waitMenu(2);
        assertEquals("bd", ((GameScreen) Game.screen).highScoreNames[0]);
        assertEquals(11, ((GameScreen) Game.screen).highScores[0]);
        assertEquals(0, Game.getInt("softKey2Label"));
        assertFalse(((GameScreen) Game.screen).challengeSaved);
        Game.press(Game.SOFT_RIGHT);
        Game.waitMenu(0);
    }

    @Test
    public void scoreTableKeepsTheFiveLowestWithTiesAfterOlderEntries() throws Exception {
        GameScreen screen = Game.screen;
        screen.highScoreCount = 0;
        // Traced: 20; 10 goes first; each 14 goes after any equal score; 30 fills the fifth slot;
        // 12 then pushes 30 out, leaving 10, 12, 14, 14, 20 with p2 before p3.
        int[] scores = {20, 10, 14, 14, 30, 12};
        for (int i = 0; i < scores.length; i++) {
            Game.set("score", scores[i]);
            assertTrue((Boolean) Game.call("isNewHighScore"));
            Game.set("playerName", "p" + i);
            Game.call("insertHighScore");
        }
        assertEquals(5, screen.highScoreCount);
        assertEquals("[10, 12, 14, 14, 20]", Arrays.toString(screen.highScores));
        assertEquals("[p1, p5, p2, p3, p0]", Arrays.toString(screen.highScoreNames));
        Game.set("score", 20);
        assertFalse((Boolean) Game.call("isNewHighScore"));
        Game.set("score", 19);
        assertTrue((Boolean) Game.call("isNewHighScore"));
    }

    @Test
    public void nameEntryCyclesLettersTypesZeroAndOneDirectlyAndHoldsEightCharacters() throws Exception {
        Game.call("setMenu", 21);
        Game.waitMenu(21);
        Game.press('7', '7', '7', '7', '7');
        assertEquals("P", name());
        Game.press('0', '1');
        assertEquals("P01", name());
        Game.press('2');
        Thread.sleep(1100);
        Game.press('2');
        assertEquals("P01aa", name());
        // The cursor moves from 5 to 3, and the right soft key removes the character before it,
        // the 1, leaving the cursor at 2.
        Game.press(Game.LEFT, Game.LEFT, Game.SOFT_RIGHT);
        assertEquals("P0aa", name());
        assertEquals(2, Game.getInt("cursorPos"));
        Game.press(Game.RIGHT, Game.RIGHT, Game.RIGHT, '9', '9', '9', '9', '9', '9', '9', '9', '9');
        assertEquals("P0aa9", name());
        Game.press('4', '5', '6');
        assertEquals("P0aa9gjm", name());
        // A 6 right after a 6 turns m into n in place; 8 and 1 are dropped because the buffer
        // already holds eight characters.
        Game.press('6', '8', '1');
        assertEquals("P0aa9gjn", name());
        assertEquals(8, Game.getInt("nameLength"));
    }

    private static String name() {
        return Game.get("nameBuffer").toString();
    }

    /**
     * Plays a challenge map's moves, written for it unturned (rows x columns, hero at row, col),
     * on the quarter turn the game chose: found from where the hero now stands.
     */
    private static void playTurned(int rows, int cols, int row, int col, String moves) throws Exception {
        // Example: 4 rows, 6 columns and the hero at 0,5 turn once into 6 rows, 4 columns and the
        // hero at 5,3, as row r, column c goes to row c, column rows - 1 - r.
        Actor hero = ((Actor[]) Game.get("actors"))[Game.getInt("playerIndex")];
        int turns = 0;
        while (hero.tileRow != row || hero.tileCol != col || Game.getInt("boardRows") != rows) {
            int turnedRow = col;
            col = rows - 1 - row;
            row = turnedRow;
            int turnedRows = cols;
            cols = rows;
            rows = turnedRows;
            assertTrue("no quarter turn matches", ++turns < 4);
        }
        // Each move shifts by the same count along U, R, D, L: with one turn R becomes D, matching
        // the turn of the tiles above.
        String order = "URDL";
        StringBuilder turnedMoves = new StringBuilder();
        for (char move : moves.toCharArray()) {
            turnedMoves.append(order.charAt((order.indexOf(move) + turns) % 4));
        }
        Game.play(turnedMoves.toString());
        assertEquals(4, Game.getInt("state"));
    }
}
