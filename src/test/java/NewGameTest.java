/*
 * Checks the main menu's New game on a fresh start. It verifies the deal's piles and counts, then
 * the warning shown while a game is saved. Back keeps the saved game, and Yes deals again with the
 * chips and unlocks reset.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class NewGameTest {
    // job 2: a deal, then a new game over the saved one, refused and then confirmed
    @Test
    public void newGameDealsAndAsksBeforeItDropsTheSavedGame() throws Exception {
        Phone.start();
        Phone.deal();
        int[][] board = Phone.board();
        Set<Integer> cards = new HashSet<Integer>();
        for (int i = 0; i < 16; i++) {
            // Columns 0 to 3 get seven cards and columns 4 to 7 get six, 52 in all, while the free
            // and home cells get none; the set proves no card appears twice.
            assertEquals("pile " + i, i < 4 ? 7 : i < 8 ? 6 : 0, board[i].length);
            for (int card : board[i]) {
                cards.add(card);
            }
        }
        assertEquals(52, cards.size());
        assertEquals(-52, CardGame.score);
        assertEquals(1, CardGame.stats[0]);

        Phone.toMainMenu();
        // Gives the saved game 250 chips and unlock bit 0, so there is something for Yes to drop.
        Phone.setBoard(250, 1, 0, board);
        Phone.choose("New game");
        Phone.screen("New game");
        assertTrue(Phone.text().startsWith("Your previous gallery images and winnings will be lost"));
        Phone.command("Back");
        Phone.screen("Main menu");
        assertEquals("Continue...", Phone.entries().get(0));
        assertEquals(250, CardGame.score);

        Phone.choose("New game");
        Phone.screen("New game");
        Phone.command("Yes");
        Phone.waitFor("the new deal", () -> App.screenId == 1);
        // Yes drops them: the chips return to -52, the flags to 0, and stats[0] reads 1 again
        // after the second deal.
        assertEquals(-52, CardGame.score);
        assertEquals(0, CardGame.unlockFlags);
        assertEquals(1, CardGame.stats[0]);
    }
}
