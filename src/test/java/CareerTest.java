/*
 * Plays careers through the keypad with Player and checks them by reading the canvas's fields
 * through reflection: the typed name, a rival list that avoids the chosen flag, scores and the
 * sorted ranking after a stage, and a save that comes back on load. The third test calls the
 * canvas's private writeScores and sortRanking directly, with stage, time and lives forced, to
 * check each points band and the order of ties. Each test starts its own Player at the main menu
 * and depends on the key paths and state numbers written into its pick and waitFor calls.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Test;

public class CareerTest {
    static int[] ints(Player player, String name) throws Exception {
        // Cloned, so the snapshot stays fixed while the game loop keeps running and writing the
        // live array.
        return (int[]) ((int[]) player.field(name)).clone();
    }

    /** From the main menu: a new career, the name typed, the flag moved by steps, up to stage info. */
    static void newCareer(Player player, int[] nameKeys, int flagSteps) throws Exception {
        player.pick(1, 26);
        player.pick(0, 8);
        for (int i = 0; i < nameKeys.length; i++) {
            player.press(nameKeys[i]);
        }
        player.pick(0, 18);
        // The sign of flagSteps picks LEFT or RIGHT and its size the number of presses; 0 presses
        // nothing.
        for (int i = 0; i < Math.abs(flagSteps); i++) {
            player.press(flagSteps < 0 ? Player.LEFT : Player.RIGHT);
        }
        player.pick(0, 10);
    }

    /** Stage info, controls, the race past its sweep. */
    static Object race(Player player) throws Exception {
        player.pick(0, 17);
        player.pick(0, 100);
        player.press(Player.RIGHT_SOFT);
        // Returns the scene so a test can set its lives field by reflection.
        return player.field("scene");
    }

    static void assertRivalsAvoid(Player player, int flag) throws Exception {
        int[] ids = ints(player, "characterIDs");
        assertEquals(flag, ids[0]);
        // Slot 0 must hold the player's flag, and slots 1 to 4 must each differ from it and from
        // every earlier rival slot, so no two rivals share a flag.
        for (int i = 1; i < 5; i++) {
            assertTrue(ids[i] != flag);
            for (int j = 1; j < i; j++) {
                assertTrue(ids[i] != ids[j]);
            }
        }
    }

    @Test
    public void aNewCareerRacesStageOneAndRanksThePlayer() throws Exception {
        Player player = Player.atMainMenu(0);
        newCareer(player, new int[] {Player.UP, Player.LEFT, Player.RIGHT, Player.DOWN, Player.RIGHT,
            Player.RIGHT, Player.RIGHT, Player.RIGHT, Player.RIGHT, Player.LEFT}, -1);
        assertEquals("BZAAA", player.field("playerName").toString());
        assertRivalsAvoid(player, 13);
        race(player);
        player.hold(Player.UP);
        player.waitFor(28, 90000);
        player.release(Player.UP);
        // Slot 0 must hold 20 + 10 + 30 = 60 after the stage, the same 60 the ranking must then
        // show next to flag 13.
        assertEquals(20 + 10 + 30, ints(player, "characterScores")[0]);
        player.pick(0, 21);
        int[] scores = ints(player, "rankScores");
        int[] ids = ints(player, "rankCharacters");
        boolean found = false;
        for (int i = 0; i < 5; i++) {
            // Each score must be no greater than the one before it, so the ranking runs in
            // non-increasing order.
            assertTrue(i == 0 || scores[i - 1] >= scores[i]);
            found |= ids[i] == 13 && scores[i] == 60;
        }
        assertTrue(found);
        player.pick(0, 10);
        // currentStage is a static of GameCanvas, read through the MIDlet's class loader rather
        // than from the canvas object.
        assertEquals(1, ((Integer) player.global("GameCanvas", "currentStage")).intValue());
    }

    @Test
    public void saveOverwriteAndLoadBringTheCareerBack() throws Exception {
        Player player = Player.atMainMenu(0);
        newCareer(player, new int[] {Player.UP, Player.UP, Player.RIGHT}, 2);
        assertRivalsAvoid(player, 2);
        int[] ids = ints(player, "characterIDs");
        race(player);
        // Between the two careers, the first is saved through states 15, 24 and 29 by the rows and
        // soft keys given, and the path returns to state 5.
        player.press(Player.LEFT_SOFT);
        player.waitFor(15, 2000);
        player.pick(1, 24);
        player.waitFor(15, 8000);
        player.pick(1, 29);
        player.press(Player.RIGHT_SOFT);
        player.waitFor(15, 3000);
        player.pick(1, 29);
        player.press(Player.LEFT_SOFT);
        player.waitFor(24, 3000);
        player.waitFor(15, 8000);
        player.press(Player.UP);
        player.pick(0, 5);

        // A second career with a different name (Z) and flag step 5 overwrites the fields, so
        // reading CA and the first career's ids after loading shows the saved career came back,
        // not values left in the fields.
        newCareer(player, new int[] {Player.DOWN}, 5);
        assertEquals("Z", player.field("playerName").toString());
        race(player);
        player.press(Player.LEFT_SOFT);
        player.waitFor(15, 2000);
        player.press(Player.UP);
        player.pick(0, 5);
        player.pick(1, 26);
        player.pick(1, 25);
        player.waitFor(10, 8000);
        assertEquals("CA", player.field("playerName").toString());
        assertArrayEquals(ids, ints(player, "characterIDs"));
    }

    @Test
    public void pointsFollowTheStageBandsAndTheRankingKeepsTiesInSlotOrder() throws Exception {
        Player player = Player.atMainMenu(0);
        player.pick(1, 26);
        player.pick(1, 25);
        player.waitFor(26, 8000);
        player.press(Player.LEFT_SOFT);
        player.waitFor(5, 2000);
        // A career with no name keys and no flag steps, reached after the path through state 26.
        newCareer(player, new int[0], 0);
        Object scene = race(player);
        player.press(Player.LEFT_SOFT);
        player.waitFor(15, 2000);
        Class<?> canvas = player.canvas.getClass();
        Method write = canvas.getDeclaredMethod("writeScores");
        Method sort = canvas.getDeclaredMethod("sortRanking");
        write.setAccessible(true);
        sort.setAccessible(true);
        // currentStage is static, so its setInt takes null as the target, while timeLeft belongs
        // to the canvas and lives to the scene.
        java.lang.reflect.Field stage = canvas.getDeclaredField("currentStage");
        java.lang.reflect.Field time = canvas.getDeclaredField("timeLeft");
        java.lang.reflect.Field lives = scene.getClass().getDeclaredField("lives");
        // Column i is one case: stage, time left, lives left, and the points writeScores must add
        // to slot 0. For example, case 3 sets stage 10, time 4500 and 3 lives and expects 60 more;
        // cases 4 to 6 share stage 3 and differ only in time and lives, giving 10, 5 and 10.
        int[] stages = {4, 5, 9, 10, 3, 3, 3};
        int[] times = {600, 600, 1499, 4500, 0, 0, 5};
        int[] left = {2, 2, 1, 3, 1, 0, 0};
        int[] points = {50, 30, 20, 60, 10, 5, 10};
        for (int i = 0; i < stages.length; i++) {
            stage.setInt(null, stages[i]);
            time.setInt(player.canvas, times[i]);
            lives.setInt(scene, left[i]);
            // The gain is taken as a difference, so points earned in earlier cases do not affect
            // the check.
            int before = ints(player, "characterScores")[0];
            write.invoke(player.canvas);
            assertEquals("case " + i, points[i], ints(player, "characterScores")[0] - before);
        }
        // Not cloned: writing into the live array sets the scores that sortRanking reads.
        int[] scores = (int[]) player.field("characterScores");
        scores[0] = 40;
        scores[1] = 70;
        scores[2] = 40;
        scores[3] = 10;
        scores[4] = 70;
        int[] ids = ints(player, "characterIDs");
        sort.invoke(player.canvas);
        assertArrayEquals(new int[] {70, 70, 40, 40, 10}, ints(player, "rankScores"));
        // Ties keep slot order: the two 70s come from slots 1 then 4, and the two 40s from slots 0
        // then 2.
        assertArrayEquals(new int[] {ids[1], ids[4], ids[0], ids[2], ids[3]}, ints(player, "rankCharacters"));

        // Back in the race with no life left: a crash ends it lost, and stage 14 leads to the end.
        stage.setInt(null, 13);
        lives.setInt(scene, 0);
        player.pick(0, 100);
        player.hold(Player.LEFT);
        player.hold(Player.UP);
        player.waitFor(28, 30000);
        player.release(Player.UP);
        player.release(Player.LEFT);
        // Lives end one below the 0 set before the crash.
        assertEquals(-1, lives.getInt(scene));
        player.pick(0, 21);
        player.pick(0, 27);
    }
}
