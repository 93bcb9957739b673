/*
 * Plays moves with the keys on a board written through Phone.setBoard and opened with
 * "Continue...". play sets the piles and the selected column, the keys lift and drop cards, and
 * settle waits for screenId 1 (the board at rest) plus 30 frames before the piles are read. Before
 * each test the main menu is reached again if another screen is up, because play starts from
 * there.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

// jobs 3, 4 and 5 on boards set through the saved-game layout and "Continue..."
public class PlayTest {
    static final int SPADES = 0, CLUBS = 1, HEARTS = 2, DIAMONDS = 3;
    /**
     * Columns of two or three cards, with free and home cells empty. Column 0's nine of hearts
     * fits on column 1's ten of spades, while column 2's five of spades does not fit on column 3's
     * three of hearts. Column 4 ends in the ace of spades, and column 6 ends in a ten-nine run
     * that fits on column 7's jack of clubs.
     */
    static final int[][] BOARD = {
        {Phone.card(12, SPADES), Phone.card(8, HEARTS)},
        {Phone.card(12, CLUBS), Phone.card(9, SPADES)},
        {Phone.card(12, HEARTS), Phone.card(4, SPADES)},
        {Phone.card(12, DIAMONDS), Phone.card(2, HEARTS)},
        {Phone.card(11, SPADES), Phone.card(0, SPADES)},
        {Phone.card(11, HEARTS), Phone.card(6, CLUBS)},
        {Phone.card(11, CLUBS), Phone.card(9, DIAMONDS), Phone.card(8, CLUBS)},
        {Phone.card(11, DIAMONDS), Phone.card(10, CLUBS)}};

    @BeforeClass
    public static void startAGame() throws Exception {
        Phone.start();
        Phone.deal();
    }

    @Before
    public void toTheMainMenu() throws Exception {
        if (!(Phone.current() instanceof List)) {
            Phone.toMainMenu();
        }
    }

    static void play(int selectedPile, int[]... board) throws Exception {
        Phone.setBoard(0, 0, selectedPile, board);
        Phone.resume();
    }

    // once the picked cards are lifted, drops them on the next column
    static void dropRight() throws Exception {
        // screenId 4 marks cards lifted and waiting for a drop; RIGHT then moves to the next
        // column.
        Phone.waitFor("the cards lifted", () -> App.screenId == 4);
        Phone.keys(Phone.RIGHT, Phone.FIRE);
        settle();
    }

    static void settle() throws Exception {
        Phone.waitFor("the board at rest", () -> App.screenId == 1);
        Phone.frames(30);
    }

    @Test
    public void aLegalDropMovesTheCardAndUndoTakesItBack() throws Exception {
        play(0, BOARD);
        // FIRE lifts the top card of the selected column 0.
        Phone.key(Phone.FIRE);
        dropRight();
        int[][] board = Phone.board();
        assertArrayEquals(new int[] {Phone.card(12, CLUBS), Phone.card(9, SPADES), Phone.card(8, HEARTS)}, board[1]);
        assertArrayEquals(new int[] {Phone.card(12, SPADES)}, board[0]);

        // '3' undoes the move, putting both columns back.
        Phone.key('3');
        settle();
        assertArrayEquals(BOARD[0], Phone.board()[0]);
        assertArrayEquals(BOARD[1], Phone.board()[1]);
    }

    @Test
    public void anIllegalDropLeavesTheBoard() throws Exception {
        play(2, BOARD);
        Phone.key(Phone.FIRE);
        dropRight();
        assertArrayEquals(BOARD[2], Phone.board()[2]);
        assertArrayEquals(BOARD[3], Phone.board()[3]);
    }

    @Test
    public void oneSendsTheCardToAFreeCell() throws Exception {
        play(5, BOARD);
        // '1' sends column 5's seven of clubs to the first free cell, pile 8.
        Phone.key('1');
        settle();
        assertArrayEquals(new int[] {Phone.card(6, CLUBS)}, Phone.board()[8]);
        assertEquals(1, Phone.board()[5].length);
    }

    @Test
    public void sevenSendsAnAceHomeForFiveChips() throws Exception {
        play(4, BOARD);
        // '7' sends column 4's ace of spades home to pile 12 for 5 chips.
        Phone.key('7');
        settle();
        assertArrayEquals(new int[] {Phone.card(0, SPADES)}, Phone.board()[12]);
        assertEquals(5, CardGame.score);
    }

    @Test
    public void aRunIsPickedWithFireUpFire() throws Exception {
        play(6, BOARD);
        // FIRE, UP, FIRE lifts two cards, the ten and the nine, and both land on the jack.
        Phone.keys(Phone.FIRE, Phone.UP, Phone.FIRE);
        dropRight();
        assertArrayEquals(new int[] {Phone.card(11, DIAMONDS), Phone.card(10, CLUBS), Phone.card(9, DIAMONDS),
            Phone.card(8, CLUBS)}, Phone.board()[7]);
    }

    @Test
    public void theLastCardHomeWinsTheBonus() throws Exception {
        int[][] board = new int[16][];
        for (int i = 0; i < 12; i++) {
            board[i] = new int[0];
        }
        board[0] = new int[] {Phone.card(12, SPADES)};
        for (int suit = 0; suit < 4; suit++) {
            // The spades home cell holds ace to queen and the other three are full, while the king
            // of spades waits in column 0.
            board[12 + suit] = new int[suit == SPADES ? 12 : 13];
            for (int rank = 0; rank < board[12 + suit].length; rank++) {
                board[12 + suit][rank] = Phone.card(rank, suit);
            }
        }
        int solved = CardGame.stats[1];
        play(0, board);
        Phone.key('7');
        settle();
        // From a score of 0: 5 for the card plus 300 for the finished game gives 305, and the
        // solved count goes up by one.
        assertEquals(305, CardGame.score);
        assertTrue(CardGame.finished);
        assertEquals(solved + 1, CardGame.stats[1]);

        int total = CardGame.stats[0];
        // Two FIRE presses deal a new game, counted in stats[0], and the deal takes 52 chips: 305
        // - 52 = 253.
        Phone.keys(Phone.FIRE, Phone.FIRE);
        settle();
        assertEquals(total + 1, CardGame.stats[0]);
        assertEquals(253, CardGame.score);
    }
}
