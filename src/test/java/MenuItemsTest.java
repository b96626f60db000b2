/*
 * Joins the title menu's item labels with bars and compares them with the expected list, adding
 * Continue only when gtm_loadIsPossible reports a save. It also checks the caption.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The title menu shows its items; Continue only while a save exists. */
public class MenuItemsTest {

    @Test
    public void titleMenuShowsItsItems() throws Exception {
        Play.title();
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < TheCanvas.menu_itemsCount; i++) {
            s.append(TheCanvas.menu_items[i]).append('|');
        }
        String cont = TheCanvas.gtm_loadIsPossible() ? "Continue|" : "";
        assertEquals("New game|" + cont + "Options|High scores|Help|About|Exit|", s.toString());
        assertEquals("TheCanvas", new String(TheCanvas.menu_caption));
    }
}
