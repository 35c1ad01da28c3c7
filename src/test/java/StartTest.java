/*
 * Checks start-up in language 1, where menuLabels holds 7 French labels, the caret wraps, and
 * cornerTimer moves on. It then calls LogoAnimation and SoundManager through the MIDlet's class
 * loader, to show that the logo starts again and that sound copes with missing clips.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Test;

public class StartTest {
    @Test
    public void startReachesTheMainMenuInTheChosenLanguage() throws Exception {
        Player player = Player.atMainMenu(1);
        String[] menu = (String[]) player.global("GameAssets", "menuLabels");
        assertEquals(7, menu.length);
        assertEquals("Course simple", menu[0]);
        int corner = ((Integer) player.field("cornerTimer")).intValue();
        player.press(Player.DOWN);
        assertEquals(1, ((Integer) player.field("caretX")).intValue());
        player.press(Player.UP);
        player.press(Player.UP);
        // Two UP presses from row 1 land on 6, so UP from row 0 wraps to the last of the 7 rows.
        assertEquals(6, ((Integer) player.field("caretX")).intValue());
        assertTrue(((Integer) player.field("cornerTimer")).intValue() != corner);
    }

    @Test
    public void theLogoPlaysAgainAfterItsReleaseAndSoundGoesOnWithClipsMissing() throws Exception {
        Player player = Player.atMainMenu(0);
        ClassLoader loader = player.canvas.getClass().getClassLoader();
        Method initialize = loader.loadClass("LogoAnimation").getMethod("initialize", int.class, int.class);
        assertEquals(Boolean.TRUE, initialize.invoke(null, 176, 220));
        String[] files = (String[]) player.global("SoundManager", "soundFiles");
        String[] kept = (String[]) files.clone();
        // soundFiles is changed in place so that initPlayers on the new SoundManager reads the
        // missing paths; finally copies the saved names back into the same array, so later tests
        // in the JVM see the real files.
        files[0] = files[3] = "/missing";
        try {
            Class type = loader.loadClass("SoundManager");
            Object sound = type.newInstance();
            type.getMethod("initPlayers").invoke(sound);
            assertEquals(Boolean.FALSE, type.getMethod("isPlaying").invoke(sound));
            type.getMethod("play", int.class).invoke(sound, 3);
            type.getMethod("applyVolume", int.class).invoke(sound, -1);
        } finally {
            System.arraycopy(kept, 0, files, 0, files.length);
        }
    }
}
