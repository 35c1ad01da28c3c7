/*
 * Rides the tutorial, state 11, without pressing any key and checks that each of its five tips
 * showed and that it ends in state 5. A second test checks that soft keys leave it with gameMode
 * 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TutorialTest {
    @Test
    public void theRiderRidesTheTutorialWithItsTipsBackToTheMenu() throws Exception {
        Player player = Player.atMainMenu(0);
        player.pick(2, 11);
        player.press(Player.RIGHT_SOFT);
        assertEquals(Boolean.FALSE, player.field("introSweep"));
        boolean[] tips = new boolean[5];
        long end = System.currentTimeMillis() + 150000;
        // A tip that is shown for less than the 100 ms between polls could be missed.
        while (player.state() == 11 && System.currentTimeMillis() < end) {
            if (((Boolean) player.field("balloonVisible")).booleanValue()) {
                tips[((Integer) player.field("tipIndex")).intValue()] = true;
            }
            Thread.sleep(100);
        }
        assertEquals(5, player.state());
        for (int i = 0; i < tips.length; i++) {
            assertTrue("tip " + i, tips[i]);
        }
    }

    @Test
    public void aSoftKeyLeavesTheRide() throws Exception {
        Player player = Player.atMainMenu(0);
        player.pick(2, 11);
        player.press(Player.LEFT_SOFT);
        Thread.sleep(1000);
        player.press(Player.LEFT_SOFT);
        player.waitFor(5, 2000);
        assertEquals(0, ((Integer) player.field("gameMode")).intValue());
    }
}
