import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
        assertEquals(6, ((Integer) player.field("caretX")).intValue());
        assertTrue(((Integer) player.field("cornerTimer")).intValue() != corner);
    }
}
