import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** High scores on the title menu list five rows under text 2. */
public class MenuHighScoresTest {

    @Test
    public void highScoreListAppears() throws Exception {
        Play.title();
        // Item 4 is High scores.
        Play.choose(4);
        Phone.waitFor(() -> TheCanvas.menu_caption != null && "High scores".equals(new String(TheCanvas.menu_caption)), 5000);
        // Five rows, one for each score.
        assertEquals(5, TheCanvas.menu_itemsCount);
    }
}
