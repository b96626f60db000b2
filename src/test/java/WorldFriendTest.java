import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** 5 beside the friend shows its two pages and a question; yes gives a secret code of the alphabet. */
public class WorldFriendTest {

    @Test
    public void friendTalksAndGivesACode() throws Exception {
        Play.newGame();
        // as a player: hold right until the hero reaches the friend (x 240) or slides round it (y leaves 128)
        Play.walk(Phone.RIGHT, () -> TheCanvas.heroObject[4] >= 240 || TheCanvas.heroObject[5] != 128);
        // 5 beside the friend starts the talk.
        Phone.key(Phone.FIVE);
        Phone.waitFor(() -> TheCanvas.game_state == 6, 5000);
        // The first page is text 27 and the second text 28.
        assertEquals(TheText.TEXT[27], new String(TheCanvas.menu_caption));
        Phone.key(Phone.FIVE);
        Phone.waitFor(() -> TheText.TEXT[28].equals(new String(TheCanvas.menu_caption)), 5000);
        Phone.key(Phone.FIVE);
        // Menu type 3 is the question; 5 answers yes.
        Phone.waitFor(() -> TheCanvas.menu_type == 3, 5000);
        Phone.sleep(300);
        Phone.key(Phone.FIVE);
        // Text 30 shows the code as its first item.
        Phone.waitFor(() -> TheCanvas.menu_caption != null && TheText.TEXT[30].equals(new String(TheCanvas.menu_caption)), 5000);
        String code = new String(TheCanvas.menu_items[0]);
        // The same format as the codes of library call 0x38.
        assertTrue(code, code.matches("([A-HJ-NP-Z2-9]{3} ){3}[A-HJ-NP-Z2-9]"));
        Phone.key(Phone.FIVE);
        Play.idle();
    }
}
