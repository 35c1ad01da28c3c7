/*
 * Walks the options, help, about and exit menus with Player, and hides and pauses the MIDlet,
 * checking the canvas's caretX, the sound object's flags and volumes, and the label tables in
 * GameAssets. Volumes and flags are read straight from the sound object through Player.get, so the
 * tests see the game's fields, not any audio output. The last test switches the Display to another
 * Form and back, and drives pauseApp and startApp through MicroEmulator's MIDletBridge.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.Test;

import org.microemu.MIDletBridge;

/** Options, help with its hidden text, about, exit and interruption, from the main menu. */
public class MenusTest {
    static int caret(Player player) throws Exception {
        // In the help and about tests the same field ends at lines - 8 after scrolling, so there
        // it holds the scroll position, not a menu row.
        return ((Integer) player.field("caretX")).intValue();
    }

    @Test
    public void optionsSwitchLanguageAndSoundAndClampTheVolumes() throws Exception {
        Player player = Player.atMainMenu(0);
        Object sound = player.field("sound");
        player.pick(3, 12);
        player.press(Player.UP);
        assertEquals(4, caret(player));
        player.pick(1, 20);
        player.press(Player.UP);
        assertEquals(3, caret(player));
        player.pick(2, 12);
        // After pick(2, 12) from state 20, menuLabels[1] and settingLabels[1] hold the French
        // labels, so that row switches the language.
        assertEquals("Carriere", ((String[]) player.global("GameAssets", "menuLabels"))[1]);
        assertEquals("Musique", ((String[]) player.global("GameAssets", "settingLabels"))[1]);

        player.press(Player.DOWN);
        Object music = Player.get(sound, "musicEnabled");
        player.press(Player.FIRE);
        // Checked as a change rather than a value, so the test passes from either starting
        // setting.
        assertFalse(music.equals(Player.get(sound, "musicEnabled")));

        player.pick(1, 20);
        player.press(Player.RIGHT);
        assertEquals(100, ((Integer) Player.get(sound, "musicVolume")).intValue());
        player.hold(Player.LEFT);
        Thread.sleep(9000);
        player.release(Player.LEFT);
        // Holding LEFT for nine seconds must leave musicVolume at exactly 0, so it stops there
        // instead of going negative.
        assertEquals(0, ((Integer) Player.get(sound, "musicVolume")).intValue());
        player.pick(0, 12);
        assertEquals(2, caret(player));

        player.press(Player.DOWN);
        Object effects = Player.get(sound, "effectsEnabled");
        player.press(Player.FIRE);
        assertFalse(effects.equals(Player.get(sound, "effectsEnabled")));
        player.pick(1, 20);
        player.press(Player.LEFT);
        int volume = ((Integer) Player.get(sound, "effectVolume")).intValue();
        assertTrue(volume < 100 && volume > 90);
        player.pick(0, 12);
        player.press(Player.LEFT_SOFT);
        player.waitFor(5, 2000);
    }

    @Test
    public void helpScrollsAndItsKeySequenceShowsTheHiddenTextOnce() throws Exception {
        Player player = Player.atMainMenu(0);
        player.pick(4, 13);
        // Digit keys are sent as their character codes, which Player.press passes straight to
        // keyPressed.
        int[] sequence = {'6', '6', '2', '4', '5', '4', '8', '9'};
        for (int i = 0; i < sequence.length; i++) {
            player.press(sequence[i]);
        }
        assertEquals(Boolean.TRUE, player.field("cheatActive"));
        player.press('0');
        // Any other key, here '0', turns cheatActive off, and typing the full sequence again
        // leaves it off, so it works only once.
        assertEquals(Boolean.FALSE, player.field("cheatActive"));
        for (int i = 0; i < sequence.length; i++) {
            player.press(sequence[i]);
        }
        assertEquals(Boolean.FALSE, player.field("cheatActive"));
        int lines = ((String[]) player.global("GameAssets", "helpLines")).length;
        for (int i = 0; i < lines; i++) {
            player.press(Player.DOWN);
        }
        // As many DOWN presses as there are lines stop at lines - 8, and as many UP presses stop
        // at 0, so scrolling stops at both ends rather than wrapping.
        assertEquals(lines - 8, caret(player));
        for (int i = 0; i < lines; i++) {
            player.press(Player.UP);
        }
        assertEquals(0, caret(player));
        player.press(Player.LEFT_SOFT);
        player.waitFor(5, 2000);
    }

    @Test
    public void aboutScrollsAndExitEndsTheMidlet() throws Exception {
        Player player = Player.atMainMenu(0);
        player.pick(5, 19);
        int lines = ((String[]) player.global("GameAssets", "aboutLines")).length;
        for (int i = 0; i < lines; i++) {
            player.press(Player.DOWN);
        }
        assertEquals(lines - 8, caret(player));
        player.press(Player.UP);
        assertEquals(lines - 9, caret(player));
        player.press(Player.LEFT_SOFT);
        player.waitFor(5, 2000);
        player.press(Player.UP);
        // UP from row 0 of the main menu wraps to its last row, as StartTest shows, and FIRE there
        // ends the game loop.
        player.press(Player.FIRE);
        Thread.sleep(1000);
        assertEquals(Boolean.FALSE, player.field("running"));
        // Also passes when MicroEmulator reports no current MIDlet any more.
        assertFalse(MIDletBridge.getCurrentMIDlet() != null
                && Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() == player.canvas);
    }

    @Test
    public void aHiddenRaceComesBackInItsPauseListAndAPausedMenuWhereItWas() throws Exception {
        Player player = RaceTest.raceStageOne();
        Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
        display.setCurrent(new Form("call"));
        // Showing another Displayable hides the canvas; within three seconds the game must stand
        // in state 90 with both sound flags false.
        player.waitFor(90, 3000);
        Object sound = player.field("sound");
        assertEquals(Boolean.FALSE, Player.get(sound, "musicEnabled"));
        assertEquals(Boolean.FALSE, Player.get(sound, "effectsEnabled"));
        display.setCurrent((Displayable) player.canvas);
        // Showing the canvas again leads to state 14, the pause list that RaceTest reaches with
        // LEFT_SOFT.
        player.waitFor(14, 3000);
        player.pick(3, 5);
        player.press(Player.DOWN);
        MIDletBridge.getMIDletAccess().pauseApp();
        player.waitFor(1, 2000);
        MIDletBridge.getMIDletAccess().startApp();
        player.waitFor(5, 2000);
        // pauseApp, then startApp, pass through states 1 and 5, and caretX is still 1 from the
        // DOWN pressed before the pause.
        assertEquals(1, caret(player));
    }
}
