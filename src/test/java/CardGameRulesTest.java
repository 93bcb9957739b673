/*
 * Checks CardGame's rules directly, without the screens. Each test writes piles, chips and unlock
 * flags through Phone.setBoard, which packs them into the saved-game layout and feeds
 * CardGame.loadState. It then calls canMove, runLength, planMoves, moveCards or buyUnlock and
 * reads the piles back with Phone.board. Piles 0 to 7 are columns, 8 to 11 free cells and 12 to 15
 * home cells. A card is its rank shifted left two bits, or-ed with its suit, with ranks running
 * from ace 0 to king 12. newTableau runs before each test, so no piles or score carry over between
 * tests.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Before;
import org.junit.Test;

// the rules under the jobs, on boards set through CardGame.loadState
public class CardGameRulesTest {
    /**
     * Suit numbers as Phone.card packs them: spades and clubs count as black, hearts and diamonds
     * as red.
     */
    static final int SPADES = 0, CLUBS = 1, HEARTS = 2, DIAMONDS = 3;
    /**
     * An empty pile: passed to setBoard it writes a length of zero, and piles left out of the
     * arguments are written empty as well.
     */
    static final int[] NONE = {};

    static int card(int rank, int suit) {
        return Phone.card(rank, suit);
    }

    @Before
    public void newTableau() {
        CardGame.resetTableau();
        CardGame.resetScore();
    }

    @Test
    public void columnsTakeTheNextLowerRankOfTheOtherColourOrAnyCardWhenEmpty() throws Exception {
        // canMove takes source pile, target pile and card count. For example, the nine of hearts
        // (rank 8) in column 1 goes on the ten of spades (rank 9) in column 0: red on black and
        // one rank lower, so it is legal.
        Phone.setBoard(0, 0, 0, new int[] {card(9, SPADES)}, new int[] {card(8, HEARTS)},
                new int[] {card(8, CLUBS)}, new int[] {card(7, HEARTS)}, NONE, new int[] {card(12, DIAMONDS)});
        assertTrue(CardGame.canMove(1, 0, 1));
        assertFalse("same colour", CardGame.canMove(2, 0, 1));
        assertFalse("two ranks lower", CardGame.canMove(3, 0, 1));
        assertFalse("one rank higher", CardGame.canMove(0, 1, 1));
        // Column 5's king may go to column 4 only because that column is empty.
        assertTrue("empty column", CardGame.canMove(5, 4, 1));
    }

    @Test
    public void aFreeCellHoldsOneCardAndHomeCellsBuildUpBySuitFromTheAce() throws Exception {
        // Free cell 8 is empty and free cell 9 holds a card. Home cell 12 is empty and home cell
        // 13 already holds the ace of spades, so the two of spades may follow there.
        Phone.setBoard(0, 0, 0, new int[] {card(0, SPADES)}, new int[] {card(1, SPADES)},
                new int[] {card(1, HEARTS)}, new int[] {card(9, DIAMONDS), card(8, CLUBS)}, NONE, NONE, NONE, NONE,
                NONE, new int[] {card(5, CLUBS)}, NONE, NONE, NONE, new int[] {card(0, SPADES)});
        assertTrue(CardGame.canMove(2, 8, 1));
        assertFalse("an occupied free cell", CardGame.canMove(2, 9, 1));
        // Column 3's ten and nine form an ordered pair, yet a free cell or home cell still takes
        // only one card per move.
        assertFalse("two cards to a free cell", CardGame.canMove(3, 8, 2));
        assertTrue("an ace to an empty home cell", CardGame.canMove(0, 12, 1));
        assertFalse("a two to an empty home cell", CardGame.canMove(1, 12, 1));
        assertTrue("the two on its ace", CardGame.canMove(1, 13, 1));
        assertFalse("a two of another suit", CardGame.canMove(2, 13, 1));
        assertFalse("two cards to a home cell", CardGame.canMove(3, 13, 2));
    }

    @Test
    public void theFreeCellsAndEmptyColumnsBoundTheCardsMovedAtOnce() throws Exception {
        // Column 0 ends in an ordered run of four, from the ten of spades down to the seven of
        // hearts, under a king that breaks it. Columns 1 to 4 hold a jack, ten, nine and eight for
        // each run length to land on. The kings in columns 5 to 7 and the queens in free cells 8
        // to 11 leave no room at first.
        int[] run = {card(12, HEARTS), card(9, SPADES), card(8, HEARTS), card(7, SPADES), card(6, HEARTS)};
        int[] jack = {card(10, DIAMONDS)};
        int[] ten = {card(9, CLUBS)};
        int[] nine = {card(8, DIAMONDS)};
        int[] eight = {card(7, CLUBS)};
        int[] full = {card(12, CLUBS)};
        int[] cell = {card(11, CLUBS)};
        Phone.setBoard(0, 0, 0, run, jack, ten, nine, eight, full, full, full, cell, cell, cell, cell);
        assertTrue(CardGame.canMove(0, 4, 1));
        // With nothing free only one card can move, so the eight and seven cannot go on the nine.
        assertFalse("no free cell, no empty column", CardGame.canMove(0, 3, 2));
        Phone.setBoard(0, 0, 0, run, jack, ten, nine, eight, full, full, full, NONE, cell, cell, cell);
        // One empty free cell allows two cards but not three.
        assertTrue(CardGame.canMove(0, 3, 2));
        assertFalse("one free cell", CardGame.canMove(0, 2, 3));
        Phone.setBoard(0, 0, 0, run, jack, ten, nine, eight, full, full, NONE, NONE, cell, cell, cell);
        // One free cell and one empty column together allow four cards, which go onto the jack.
        assertTrue("one free cell and one empty column", CardGame.canMove(0, 1, 4));
        Phone.setBoard(0, 0, 0, run, jack, ten, nine, eight, full, full, NONE, NONE, NONE, cell, cell);
        // Two free cells and one empty column still refuse five cards to column 7, because the
        // fifth card is the king, which is not part of the run.
        assertFalse("more than the run", CardGame.canMove(0, 7, 5));
    }

    @Test
    public void runLengthCountsTheOrderedCardsOnTop() throws Exception {
        Phone.setBoard(0, 0, 0, new int[] {card(12, SPADES), card(9, DIAMONDS), card(8, CLUBS), card(7, HEARTS)},
                new int[] {card(9, SPADES), card(8, CLUBS)}, new int[] {card(9, SPADES), card(7, HEARTS)});
        // Counting from the top, the seven of hearts, eight of clubs and nine of diamonds make
        // three; the king under them does not follow on.
        assertEquals(3, CardGame.runLength(0));
        assertEquals("same colour", 1, CardGame.runLength(1));
        assertEquals("a rank missing", 1, CardGame.runLength(2));
    }

    // plays the moves planned, one card at a time, as the game replays them
    static void playPlan(int source, int target, int count, int expectedMoves) {
        int[] moves = new int[104];
        assertEquals(expectedMoves, CardGame.planMoves(source, target, count, moves, 0));
        for (int i = 0; i < expectedMoves; i++) {
            // Each planned move packs its source pile in bits 4 to 7 and its target pile in bits 0
            // to 3, which covers piles 0 to 15. For example, 0x08 moves column 0 to free cell 8.
            CardGame.moveCards(moves[i] >> 4 & 15, moves[i] & 15, 1);
        }
    }

    @Test
    public void planMovesCarriesARunThroughTheFreeCellsAndEmptyColumns() throws Exception {
        // Column 0's run goes from the jack of spades down to the eight of hearts. The ten, nine
        // and eight may go on the jack of clubs in column 2, and all four cards on the queen of
        // diamonds in column 1.
        int[] run = {card(12, HEARTS), card(10, SPADES), card(9, HEARTS), card(8, SPADES), card(7, HEARTS)};
        int[] queen = {card(11, DIAMONDS)};
        int[] jack = {card(10, CLUBS)};
        int[] full = {card(12, CLUBS)};
        int[] cell = {card(11, CLUBS)};
        Phone.setBoard(0, 0, 0, run, queen, jack, full, full, full, full, full, NONE, NONE, cell, cell);
        // Three cards with two empty free cells take five single moves, and both free cells end
        // empty again.
        playPlan(0, 2, 3, 5);
        int[][] board = Phone.board();
        assertArrayEquals(new int[] {card(10, CLUBS), card(9, HEARTS), card(8, SPADES), card(7, HEARTS)}, board[2]);
        assertEquals(0, board[8].length + board[9].length);

        Phone.setBoard(0, 0, 0, run, queen, jack, full, full, full, full, NONE, NONE, cell, cell, cell);
        // Four cards need both free cell 8 and empty column 7, nine single moves in all, and both
        // end empty again.
        playPlan(0, 1, 4, 9);
        board = Phone.board();
        assertArrayEquals(new int[] {card(11, DIAMONDS), card(10, SPADES), card(9, HEARTS), card(8, SPADES),
            card(7, HEARTS)}, board[1]);
        assertEquals(0, board[7].length + board[8].length);

        Phone.setBoard(0, 0, 0, run, queen, jack, full, full, full, full, full, NONE, cell, cell, cell);
        // With one free cell and no empty column, the three cards cannot be carried, and planMoves
        // reports this by returning zero moves.
        assertEquals("no room for the run", 0, CardGame.planMoves(0, 2, 3, new int[104], 0));
    }

    @Test
    public void homeCellsScoreFiveAndTheLastCardTheBonus() throws Exception {
        int[][] board = new int[16][];
        for (int i = 0; i < 12; i++) {
            board[i] = NONE;
        }
        // Column 0 holds the two kings still missing, with the king of clubs on top of the king of
        // spades. The spades and clubs home cells hold ace to queen; hearts and diamonds are
        // complete.
        board[0] = new int[] {card(12, SPADES), card(12, CLUBS)};
        for (int suit = 0; suit < 4; suit++) {
            board[12 + suit] = new int[suit < 2 ? 12 : 13];
            for (int rank = 0; rank < board[12 + suit].length; rank++) {
                board[12 + suit][rank] = card(rank, suit);
            }
        }
        Phone.setBoard(0, 0, 0, board);
        CardGame.moveCards(0, 13, 1);
        // One card home scores 5 chips, and the game is not finished while a king is still out.
        assertEquals(5, CardGame.score);
        assertFalse(CardGame.finished);
        CardGame.moveCards(13, 1, 1);
        // Taking a card back out of a home cell takes its 5 chips back.
        assertEquals("back out of a home cell", 0, CardGame.score);
        CardGame.moveCards(1, 13, 1);
        CardGame.moveCards(0, 12, 1);
        // The score is 5 for the king of clubs again, 5 for the king of spades and 300 for
        // completing all four home cells: 310. finished is then set and the solved count in
        // stats[1] reads 1.
        assertEquals(310, CardGame.score);
        assertTrue(CardGame.finished);
        assertEquals(1, CardGame.stats[1]);
    }

    @Test
    public void buyUnlockTakesThePriceOnceWhenTheChipsAreThere() throws Exception {
        // With 250 chips and nothing bought, unlock 2 costs more than the chips, so nothing
        // changes. Unlock 1 costs 200, leaving 50; it sets bit 1 of unlockFlags (value 2) and is
        // recorded in lastPurchase.
        Phone.setBoard(250, 0, 0);
        assertFalse(CardGame.buyUnlock(2));
        assertEquals(250, CardGame.score);
        assertTrue(CardGame.buyUnlock(1));
        assertEquals(50, CardGame.score);
        assertEquals(2, CardGame.unlockFlags);
        assertEquals(1, CardGame.lastPurchase);
        Phone.setBoard(300, 2, 0);
        // Flags of 2 mark unlock 1 as bought, so even 300 chips do not buy it a second time.
        assertFalse("already bought", CardGame.buyUnlock(1));
        assertEquals(300, CardGame.score);
    }

    @Test
    public void loadStateReadsBackWhatSaveStateWrote() throws Exception {
        // A dealt game and a purchase attempt give saveState more than empty piles to write.
        CardGame.dealCards();
        CardGame.buyUnlock(0);
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        CardGame.saveState(new DataOutputStream(saved));
        newTableau();
        // Saving again what loadState read must give the same bytes, which holds only if every
        // field saveState writes is read back in the same order.
        CardGame.loadState(new DataInputStream(new ByteArrayInputStream(saved.toByteArray())));
        ByteArrayOutputStream again = new ByteArrayOutputStream();
        CardGame.saveState(new DataOutputStream(again));
        assertArrayEquals(saved.toByteArray(), again.toByteArray());
    }
}
