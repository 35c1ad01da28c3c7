/*
 * Plays stage races with Player and checks the scene through its fields: a run on throttle alone,
 * the pause list, a crash while leaning back, and the starting clock for each stage band.
 * raceStageOne is shared with MenusTest, and leaveToMenu returns to state 5 so a test can go on
 * from the menu. Loops poll the scene with short sleeps under a time limit, so a stuck race ends
 * the loop instead of hanging the test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RaceTest {
    /** Main menu, single race, stage 1, its info and controls, into the race past the sweep. */
    static Player raceStageOne() throws Exception {
        Player player = Player.atMainMenu(0);
        player.pick(0, 6);
        player.pick(0, 7);
        player.pick(0, 17);
        player.pick(0, 100);
        player.press(Player.RIGHT_SOFT);
        // Once RIGHT_SOFT is pressed in state 100, introSweep must be false, so every caller
        // starts in the race itself.
        assertEquals(Boolean.FALSE, player.field("introSweep"));
        return player;
    }

    /** From the race's intro sweep: skip it, pause, and take the pause list's last row. */
    static void leaveToMenu(Player player) throws Exception {
        player.press(Player.LEFT_SOFT);
        player.press(Player.LEFT_SOFT);
        player.waitFor(14, 2000);
        // UP from the first row of the pause list wraps to its last row.
        player.press(Player.UP);
        player.pick(0, 5);
    }

    @Test
    public void throttleAloneFinishesStageOneWithoutACrash() throws Exception {
        Player player = raceStageOne();
        Object scene = player.field("scene");
        player.hold(Player.UP);
        boolean crashed = false;
        long end = System.currentTimeMillis() + 90000;
        // The loop ends when the state leaves 100 or after 90 s; crashed is OR-ed in at each 20 ms
        // poll, so a crash that clears before the finish is still caught.
        while (player.state() == 100 && System.currentTimeMillis() < end) {
            crashed |= ((Boolean) Player.get(scene, "crashed")).booleanValue();
            Thread.sleep(20);
        }
        player.release(Player.UP);
        player.waitFor(16, 5000);
        assertFalse(crashed);
        assertTrue(((Boolean) Player.get(scene, "finished")).booleanValue());
        assertTrue(((Integer) player.field("timeLeft")).intValue() > 600);
        player.pick(0, 6);
    }

    @Test
    public void pauseListResumesTogglesEffectsRestartsAndLeaves() throws Exception {
        Player player = raceStageOne();
        Object sound = player.field("sound");
        player.press(Player.LEFT_SOFT);
        player.waitFor(14, 2000);
        player.pick(0, 100);
        player.press(Player.RIGHT_SOFT);
        player.waitFor(14, 2000);
        Object effects = Player.get(sound, "effectsEnabled");
        player.press(Player.DOWN);
        player.press(Player.DOWN);
        player.press(Player.FIRE);
        assertFalse(effects.equals(Player.get(sound, "effectsEnabled")));
        player.press(Player.UP);
        // UP back to the first row, then FIRE into state 100, restarts the race, so introSweep is
        // true again.
        player.pick(0, 100);
        assertEquals(Boolean.TRUE, player.field("introSweep"));
        leaveToMenu(player);
    }

    @Test
    public void leaningBackUnderThrottleCrashesBackToTheStartAndCostsTime() throws Exception {
        Player player = raceStageOne();
        Object scene = player.field("scene");
        player.hold(Player.LEFT);
        player.hold(Player.UP);
        long end = System.currentTimeMillis() + 20000;
        while (!((Boolean) Player.get(scene, "crashed")).booleanValue() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        player.release(Player.UP);
        player.release(Player.LEFT);
        int before = ((Integer) player.field("timeLeft")).intValue();
        // The first loop waits for crashed to turn on and this one for it to turn off; timeLeft is
        // read between them, so lost counts only the time that passes during the crash, which must
        // be 70 to 79.
        while (((Boolean) Player.get(scene, "crashed")).booleanValue() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        int lost = before - ((Integer) player.field("timeLeft")).intValue();
        assertTrue("lost " + lost, lost >= 70 && lost < 80);
        Thread.sleep(300);
        // 300 ms later distance must be under 60, so the rider was put back near the start.
        assertTrue(((Integer) Player.get(scene, "distance")).intValue() < 60);
    }

    @Test
    public void theClockStartsByStageBand() throws Exception {
        Player player = Player.atMainMenu(0);
        player.pick(0, 6);
        int[] presses = {5, 10, 1};
        int[] times = {3000, 9000, 1200};
        for (int band = 0; band < 3; band++) {
            // Each band presses RIGHT presses[band] times from wherever the previous pass left the
            // stage caret, then FIRE twice and a pick into state 100; timeLeft must start at
            // times[band], for example 3000 after the first 5 presses.
            for (int i = 0; i < presses[band]; i++) {
                player.press(Player.RIGHT);
            }
            player.press(Player.FIRE);
            player.press(Player.FIRE);
            player.pick(0, 100);
            assertEquals(times[band], ((Integer) player.field("timeLeft")).intValue());
            leaveToMenu(player);
            player.pick(0, 6);
        }
    }
}
