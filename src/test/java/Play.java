/** Steps that the Menu and World tests share: the title menu, choosing an item, a new game. */
final class Play {

    /** Starts the MIDlet and waits for the title menu (six items, seven with a save). */
    static void title() throws Exception {
        Phone.start();
        // Six items, or seven with a save; at least six holds for both.
        menu(6);
    }

    /** Waits until a menu with at least n items is up and has slid in. */
    static void menu(int n) {
        Phone.waitFor(() -> TheCanvas.game_state == 3 && TheCanvas.menu_items != null && TheCanvas.menu_itemsCount >= n, 30000);
        // Half a second lets the menu slide in before a key.
        Phone.sleep(500);
    }

    /** Moves down to the item with this id and selects it. */
    static void choose(int id) {
        int i = 0;
        // The id must be in the menu, or the loop runs off the array.
        while (TheCanvas.menu_IDs[i] != id) {
            i++;
        }
        // Moves down only: the item must not stand above the selected one.
        for (int k = TheCanvas.menu_selectedItem; k < i; k++) {
            Phone.key(Phone.DOWN);
        }
        Phone.key(Phone.FIVE);
    }

    /** New game from the title menu; returns once the hero stands in room 0. */
    static void newGame() throws Exception {
        title();
        choose(1);
        idle();
    }

    /** Waits until the map runs with no script. */
    static void idle() {
        // A script depth of 0 means no script runs.
        Phone.waitFor(() -> TheCanvas.game_state == 2 && TheCanvas.script_runningDepth == 0, 10000);
    }

    /** Holds a key until the condition holds. */
    static void walk(int key, java.util.function.BooleanSupplier until) {
        TheMidlet.canvas.keyPressed(key);
        Phone.waitFor(until, 15000);
        TheMidlet.canvas.keyReleased(key);
        Phone.sleep(150);
    }
}
