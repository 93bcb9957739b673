/*
 * Runs a FreeCell-style patience game on a 176×208 screen. Card codes 0-51 live in sixteen piles:
 * eight columns, four one-card cells and four foundations built up by suit. Static methods deal,
 * check, plan, apply, log, score and save moves. planMoves splits a multi-card move into
 * single-card steps through empty cells and columns; startReplay snapshots the piles, and
 * stepReplay animates the queued steps on that snapshot, committing them through moveCards either
 * at the end or one by one. drawFrame repaints each frame from a 176×278 off-screen board scrolled
 * by up to 70 pixels, while onKey drives the menu and the browse, run-choice, pick, carry and drop
 * screens through App.switchScreen and the inherited state counter.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds the game rules as static state shared by all code; instance points at the last object
 * built, which owns the images and animation state.
 */
public class CardGame extends GameLayer {
    /**
     * Score needed for each of the six levels; addScore raises level past each one reached, and
     * buyUnlock charges the same amount for the matching unlock bit.
     */
    public static final int[] scoreThresholds = new int[]{100, 200, 300, 400, 500, 600};
    /**
     * Starts true, so no game is in progress until dealCards clears it; moveCards sets it again
     * once all 52 cards reach the foundations.
     */
    public static boolean finished = true;
    /**
     * Index of the highest threshold reached, from -1 after resetScore up to 5; addScore only ever
     * raises it.
     */
    public static int level;
    /**
     * Card codes per pile, bottom card first: piles 0-7 are columns, 8-11 hold one card each,
     * 12-15 are foundations. resetTableau sets the capacities 19, 1 and 13 and must run before
     * dealCards or loadState.
     */
    private static int[][] tableau = new int[16][];
    /**
     * Cards per pile in use by the current plan: planMoves fills it, stepReplay lowers it as
     * parked cards leave, and drawFrame outlines piles with a positive count.
     */
    private static int[] reservedCounts = new int[16];
    /**
     * Live card count of each pile; only the first pileCounts[i] slots of tableau[i] are
     * meaningful.
     */
    private static int[] pileCounts = new int[16];
    /**
     * Cards by which the last planned run exceeds what the empty piles can carry; zero means the
     * run fits.
     */
    private static int spareCapacity;
    /**
     * Seed of nextRandom, taken from the clock in dealCards and written by saveState.
     */
    private static int randomSeed;
    /**
     * Pile under the cursor, shared by input, drawing and saving.
     */
    private static int selectedPile;
    /**
     * Kept within ±2^30 by addScore.
     */
    public static int score = 0;
    /**
     * One bit per tier bought through buyUnlock.
     */
    public static int unlockFlags = 0;
    public static int lastPurchase = 0;
    /**
     * While true, moveCards logs nothing, canMove accepts any move and planMoves plans whatever
     * the capacity; undoMoves sets it.
     */
    private static boolean replaying;
    private static int moveLogCount;
    /**
     * Up to 77 applied moves, each packed as target << 4 | source | (length - 1) << 8, so it
     * already reads as the reverse move; when full, moveCards drops the oldest.
     */
    private static int[] moveLog = new int[77];
    /**
     * stats[0] counts deals and stats[1] counts games won.
     */
    public static int[] stats = new int[2];
    /**
     * Scratch lists of empty cells (high) and empty columns (low) filled by planMoves.
     */
    private static int[] emptyHighPiles = new int[4];
    private static int[] emptyLowPiles = new int[8];
    public static CardGame instance;
    /**
     * Pile positions on the board image: x of pile i at index i, y at index i + 16.
     */
    public static final int[] pileOrigins = new int[32];
    /**
     * Widths of menu labels 0-4 followed by their x offsets in menuSprites; each offset is the sum
     * of the widths before it, so the strip is 214 + 48 = 262 pixels wide.
     */
    private static final int[] frameOffsets = {64, 56, 62, 32, 48, 0, 64, 120, 182, 214};
    /**
     * Horizontal offsets of the win banner indexed by state; drawFrame reads it forwards or
     * backwards and flips its sign to swing the banner.
     */
    public static final int[] wobbleTable = {180, 180, 160, 142, 131, 120, 110, 101, 93, 84, 76, 68, 60, 53, 45, 39,
            32, 26, 21, 16, 12, 8, 5, 3, 1, -1, -2, -2, -2, -1, -1, 0};
    /**
     * Backdrop images taken from panelImages by refreshBoard, chosen once by
     * App.backgroundEnabled.
     */
    public Image backgroundImage;
    public Image feltImage;
    /**
     * Off-screen board 176×278, taller than the 208-pixel screen; cards are painted here once and
     * copied to the screen at scrollY.
     */
    private Image boardImage;
    private Graphics boardGraphics;
    private DirectGraphics directBoard;
    private Image[] suitImages = new Image[4];
    /**
     * Card shape 20 pixels wide in 4444 ARGB, read from the stream last pixel first; the
     * constructor builds tileMap and tileRows from it.
     */
    private short[] shadowPixels;
    /**
     * Three blocks built from shadowPixels: a translucent corner mask, its inverse, and a full
     * card silhouette for lifted-card shadows.
     */
    private short[] tileMap;
    /**
     * Height in rows of the rounded-corner band at the top of a card.
     */
    private int tileRows;
    /**
     * Hand cursor pixels, 23 wide, read last pixel first.
     */
    private short[] handSprite;
    private Image arrowImage;
    /**
     * Glyph strip with rows of 77 shorts: eleven 7-pixel glyphs, digits 0-9 and then a sign glyph
     * at column 70.
     */
    public static short[] digitFont;
    /**
     * Counts 7 down to 0 after the cursor changes pile; the hand moves (7 - blinkTimer) / 7 of the
     * way to its new spot each frame.
     */
    private int blinkTimer;
    private int animTick;
    /**
     * Grow stage 0-4 of the hand cursor: it grows while browsing and shrinks otherwise.
     */
    private int dragStep;
    private int lastPile;
    private int cursorX;
    private int cursorY;
    /**
     * Set by drawSelector to keep the hand where it was; cleared at the start of each game frame.
     */
    private boolean skipAnim;
    private int swayCounter;
    /**
     * Fade counter for the selector colours; drawSelector lowers it before indexing flashColors,
     * so 7 is the highest start value that stays in range.
     */
    private int flashTimer;
    /**
     * Seven light tints (0-6) and seven dark shades (7-13), whose alpha rises as the index falls.
     */
    private int[] flashColors;
    /**
     * Asks drawFrame to queue foundation moves once the current replay has ended.
     */
    private boolean pendingAutoMove;
    /**
     * Code of the card under the hand between pick-up and drop.
     */
    private int carriedCard;
    /**
     * Number of cards taken from sourcePile; zero when nothing is held.
     */
    private int selectCount;
    private int sourcePile;
    private int targetPile;
    /**
     * Pile the held card hovered over before the last cursor step; the glide animations start from
     * it.
     */
    private int previousTarget;
    /**
     * Cell and column to come back to when the cursor switches rows.
     */
    private int lastHighPile = -1;
    private int savedLowPile = 0;
    private boolean quitRequested;
    public static Image menuImage;
    private Image buttonImage;
    /**
     * Score panel x: displayedX eases toward scoreColumn × 22, and lastOffsetX holds last frame's
     * value.
     */
    private int lastOffsetX;
    private int displayedX;
    private short[] scorePanel;
    private Image playImage;
    private Image winImage;
    private int winFrame;
    /**
     * Starts one above the largest score addScore allows, so the first drawScore always renders
     * the digits.
     */
    private int lastShownScore = 1073741825;
    /**
     * Left one of the two columns the score panel sits over, 0 to 5, in steps of 22 pixels.
     */
    public static int scoreColumn;
    /**
     * Menu state: menuIndex 0-3 are the entries and 4 is the dialog label; dialogChoice is 0 for
     * no dialog, else the answer 1 or 2 highlighted; dialogTimer drives the 5-frame slide and
     * menuAnim the 4-frame label slide.
     */
    private boolean menuOpen;
    private boolean exitPending;
    private boolean confirmPending;
    private boolean newGamePending;
    private boolean pausePending;
    private int dialogChoice;
    private int dialogTimer;
    private int menuIndex;
    private int previousMenuIndex;
    private int menuAnim;
    private short[] menuSprites;
    /**
     * Base colour of drawFocusFrame, shifted on every call so the frame animates.
     */
    public static int focusColor = 1122867;
    private static short[] sparkleSprites;
    /**
     * Seed of nextSparkleRandom, apart from the deal seed.
     */
    private static int sparkleSeed = 1;
    /**
     * Frames of score flashing left after a level change.
     */
    private int timerCount;
    private Image[] panelImages = new Image[4];
    private boolean dialogShown = false;
    /**
     * Per pile: outline growth 0 to 4 at index i, and the card count of the outline last drawn at
     * i + 16.
     */
    private int[] sparkleState = new int[32];
    private int swayTick;
    /**
     * Forces outlines to be redrawn after a full board repaint; cleared at the end of each frame.
     */
    private boolean needsRedraw;
    /**
     * Keeps the pause dimming from being applied twice.
     */
    private boolean outlineDrawn;
    private Graphics savedGraphics;
    private DirectGraphics savedDirect;
    /**
     * Scroll state: scrollY is the board offset from 0 to -70, scrollTarget the wanted distance
     * down, scrollFrom, scrollFrames and scrollRemaining drive a linear ease, scrolling means a
     * key is held, and scrollDistance is where that scroll heads.
     */
    private int scrollY;
    private int scrollFrom;
    private int scrollTarget;
    private int scrollFrames;
    private int scrollRemaining;
    private boolean scrolling;
    private int scrollDistance;
    /**
     * Moves currently in flight in stepReplay, at most 12.
     */
    private int pendingCount;
    /**
     * Single-card moves packed as from << 4 | to, played in order by stepReplay.
     */
    private int[] moveQueue = new int[104];
    private int queueLength;
    /**
     * Twelve in-flight slots chosen by queue index modulo 12, each holding frame count, start x,
     * start y, end x, end y and card code.
     */
    private int[][] moveHistory = new int[12][];
    /**
     * Count of finished queue entries: forward play counts up from 0, reverse play counts back
     * down from where forward play stopped.
     */
    private int replayIndex;
    /**
     * Frames per card flight; replayBatch is the frame after which the next card may start.
     */
    private int stepFrames = 4;
    private int replayBatch = 2;
    /**
     * Cards the replay has already moved out of sourcePile; drawSelector shortens its bracket by
     * this many.
     */
    private int hintCount;
    private int lastMovedTo;
    /**
     * Set by a key press or a pending dialog while busy; drawFrame then finishes the replay at
     * once without drawing.
     */
    private boolean awaitingInput;
    /**
     * True while a replay runs, or while a drop waits for one.
     */
    private boolean busy = false;
    /**
     * True plays the queue first to last; false plays it from the end back, with each move
     * reversed.
     */
    private boolean undoing;
    /**
     * Snapshot taken by startReplay; animations change only this copy, so the board can be drawn
     * mid-move while tableau keeps the committed state.
     */
    private int[] pileCountsCopy = new int[16];
    private int[][] savedTableau = new int[16][];
    /**
     * Cards still flying toward each pile; a move out of a pile waits until this is zero.
     */
    private int[] incomingCounts = new int[16];
    /**
     * At the end of the queue: forward play without replayAll commits every move at once,
     * replayAll commits each move as it lands, and reverse play commits nothing.
     */
    private boolean replayForward;
    private boolean replayAll;

    /**
     * Allocates every pile at its capacity and clears the move log.
     */
    public static final void resetTableau()
    {
        int col = 0;
        do {
            // Example: col 10 gets a one-card array, col 13 a 13-card array.
            tableau[col] = new int[col < 8 ? 19 : (col < 12 ? 1 : 13)];
        } while (col++ < 15);
        replaying = false;
        moveLogCount = 0;
    }

    /**
     * Multiplies the seed by 125 modulo 2796203 and returns its magnitude minus one, so a nonzero
     * seed yields 0 to 2796201. After the first step the seed stays below the modulus, so 125
     * times it fits in an int. A seed of 0 would stay 0 and return -1, which dealCards avoids.
     */
    public static final int nextRandom()
    {
        return Math.abs(randomSeed = randomSeed * 125 % 2796203) - 1;
    }

    /**
     * Clears progress; level -1 means no threshold has been reached.
     */
    public static final void resetScore()
    {
        level = -1;
        score = 0;
        unlockFlags = 0;
        lastPurchase = 0;
        stats = new int[2];
    }

    /**
     * Charges 52 points, reseeds from the clock, shuffles a fresh deck with ten passes and deals
     * it round-robin into the columns.
     */
    public static final void dealCards()
    {
        addScore(-52);
        // Retries until the seed is nonzero modulo 2796203, since zero would freeze nextRandom.
        while ((randomSeed = (int) Math.abs(System.currentTimeMillis())) % 2796203 == 0) {
        }
        replaying = false;
        finished = false;
        moveLogCount = 0;
        selectedPile = 0;
        stats[0]++;
        int[] slots = new int[52];
        int[] deck = new int[52];
        for (int c = 0; c < 52; c++) {
            deck[c] = c;
        }

        for (int pass = 0; pass < 10; pass++) {
            // interleave the deck from both ends, then cut it into random runs
            for (int half = 0; half < 26; half++) {
                slots[half << 1] = deck[half];
                slots[(half << 1) + 1] = deck[51 - half];
            }
            int run;
            for (int start = 0; start < 52; start += run) {
                // Runs are 4 to 9 cards, cut short at the end of the deck.
                run = Math.min(nextRandom() % 6 + 4, 52 - start);
                for (int offset = 0; offset < run; offset++) {
                    // Each run is copied from the end of slots, so the order of runs is reversed;
                    // example: a first run of 5 takes slots 47-51 into deck 0-4.
                    deck[start + offset] = slots[52 - start - run + offset];
                }
            }
        }

        // card counts down to -1, clearing all 16 counts, then back up through the 52 deck
        // positions.
        int card = 16;
        while (--card >= 0) {
            pileCounts[card] = 0;
        }
        while (++card < 52) {
            // Card c goes to column c % 8, so columns 0-3 get 7 cards and columns 4-7 get 6.
            int targetPile = card % 8;
            tableau[targetPile][pileCounts[targetPile]++] = deck[card];
        }
    }

    /**
     * Writes into dest at destOffset the single-card steps that move count cards from source to
     * target, parking all but the last card on empty cells and empty columns (the target
     * excluded), and returns how many it wrote. With target < 0 only the parking steps are
     * written, which sets reservedCounts and spareCapacity for the selection display. Nothing is
     * written unless the run fits and runLength(source) covers it, or replaying is set.
     */
    public static int planMoves(int source, int target, int count, int[] dest, int destOffset)
    {
        // From here count is the number of cards to park.
        count--;
        int freeHigh = 0;
        int freeLow = 0;
        int highIdx = 0;
        int lowIdx = 0;
        int baseOffset = destOffset;
        // Lists the empty cells and columns and clears every reservation.
        for (int i = 0; i < 16; i++) {
            int n = pileCounts[i];
            reservedCounts[i] = 0;
            if (n == 0 && i < 12 && i != target) {
                if (i >= 8) {
                    emptyHighPiles[freeHigh++] = i;
                } else {
                    emptyLowPiles[freeLow++] = i;
                }
            }
        }
        // Capacity is (cells + 1) × (columns + 1) cards; example: one cell and one column carry 4,
        // so 4 cards give count 3 and spareCapacity max(3 - 3, 0) = 0, while 5 cards would give 1.
        if ((spareCapacity = Math.max(count - ((freeHigh + 1) * (freeLow + 1) - 1), 0)) == 0 && runLength(source) > count
                || replaying) {
            // Example with one cell A, one column L and 4 cards from S to T: parking is S→A, S→L,
            // A→L, S→A; then come S→T, A→T, L→A, L→T, A→T, nine steps in all.
            for (int i = 0; i < count; i++) {
                int dst;
                // A card goes to a cell unless none is left or exactly freeHigh cards would remain
                // after it; then it goes to the next column and the cells filled so far are
                // stacked onto it.
                if (highIdx < freeHigh && count - i - 1 != freeHigh) {
                    dest[destOffset++] = source << 4 | (dst = emptyHighPiles[highIdx++]);
                    reservedCounts[dst]++;
                } else {
                    dest[destOffset++] = source << 4 | (dst = emptyLowPiles[lowIdx]);
                    // The column will hold its own card plus the highIdx cards gathered onto it.
                    reservedCounts[dst] = highIdx + 1;
                    if (i != count) {
                        // gather the parked free cells onto this empty column
                        while (highIdx > 0) {
                            int src;
                            dest[destOffset++] = (src = emptyHighPiles[--highIdx]) << 4 | emptyLowPiles[lowIdx];
                            reservedCounts[src]--;
                        }
                        lowIdx++;
                    }
                }
            }
            // Only with a real target: the last card goes straight there, then the parking steps
            // are undone in reverse order.
            if (target >= 0) {
                int moved = destOffset - baseOffset;
                dest[destOffset++] = source << 4 | target;
                // replay the parking moves in reverse, onto the target
                for (int j = 0; j < moved; j++) {
                    // destOffset grows by one per pass, so stepping back 2j + 2 walks the parking
                    // steps from last to first.
                    int prev = dest[destOffset - (j << 1) - 2];
                    int from = prev >> 4 & 0xF;
                    // A card that came from source goes on to target; one that came from a cell
                    // goes back to that cell.
                    dest[destOffset++] = (prev & 0xF) << 4 | (from != source ? from : target);
                }
            }
        }
        return destOffset - baseOffset;
    }

    /**
     * Tells whether count cards may go from source to target. The count must fit (cells + 1) ×
     * (columns + 1), counting every empty cell and column, and be covered by runLength(source); a
     * negative target passes whenever the count fits. Columns take anything when empty, else a
     * card one rank below the top that differs in bit 1; cells take one card when empty;
     * foundations take rank 0 when empty, else the card four codes above the top. Replaying or
     * source == target always passes.
     */
    public static boolean canMove(int source, int target, int count)
    {
        boolean valid = false;
        int freeHigh = 0;
        int freeLow = 0;
        for (int i = 0; i < 12; i++) {
            if (pileCounts[i] == 0) {
                if (i >= 8) {
                    freeHigh++;
                } else {
                    freeLow++;
                }
            }
        }
        if (count <= (freeHigh + 1) * (freeLow + 1) && !(valid = target < 0) && runLength(source) >= count) {
            int n = pileCounts[target];
            int topCard = n > 0 ? tableau[target][n - 1] : -1;
            int movingCard = tableau[source][pileCounts[source] - count];
            // Example: top card 20 (rank 5) accepts 18 or 19 (rank 4, bit 1 differs) but not 16 or
            // 17; foundation top 9 accepts only 13.
            if (target < 8 && (topCard < 0 || ((topCard ^ movingCard) & 2) != 0 && (topCard >> 2) - (movingCard >> 2) == 1)
                    || count == 1 && (target >= 12 && (topCard < 0 && movingCard >> 2 == 0 || topCard >= 0 && movingCard == topCard + 4)
                            || target >= 8 && target < 12 && topCard < 0)) {
                valid = true;
            }
        }
        return valid | (replaying || source == target);
    }

    /**
     * Counts the top cards of the pile that descend one rank at a time with bit 1 alternating;
     * example: three cards where only the top two form such a run stop the loop at end 1 and
     * return 2.
     */
    public static final int runLength(int pile)
    {
        int end = pileCounts[pile];
        int card;
        int below;
        while (--end >= 1 && (((card = tableau[pile][end]) ^ (below = tableau[pile][end - 1])) & 2) != 0
                && (below >> 2) - (card >> 2) == 1) {
        }
        return pileCounts[pile] - end;
    }

    /**
     * Finds one move of a cell or column top card to a foundation that passes the test below,
     * applies it to the copy and returns it packed as from << 4 | to, or -1 when none is left.
     * With copyState the live piles are copied in first; later calls keep working on that copy, so
     * drawFrame can call it in a loop to build a whole queue.
     */
    public static final int findFreeMove(int[][] copy, int[] copyCounts, boolean copyState)
    {
        if (copyState) {
            for (int i = 0; i < 16; i++) {
                System.arraycopy(tableau[i], 0, copy[i], 0, copyCounts[i] = pileCounts[i]);
            }
        }
        for (int i = 0; i < 12; i++) {
            int pileCount = copyCounts[i];
            if (pileCount <= 0) continue;

            int foundPile = 0;
            int topCard = copy[i][--pileCount];
            // Ranks 0 and 1 (codes below 8) start with the two points needed.
            int freeBonus = topCard < 8 ? 2 : 0;
            int j = 16;
            while (--j >= 12) {
                int n = copyCounts[j];
                // An empty foundation takes rank 0, otherwise the same suit one rank lower must be
                // on top.
                if (n == 0 && topCard < 4 || n > 0 && copy[j][n - 1] == topCard - 4) {
                    foundPile = j;
                }
                // Each foundation of the other bit-1 group holding at least the card's rank adds a
                // point; example: a rank-3 card moves only once two such foundations hold 3 or
                // more cards.
                if (n > 0 && ((copy[j][0] ^ topCard) & 2) != 0 && n >= topCard >> 2) {
                    freeBonus++;
                }
            }

            if (freeBonus < 2 || foundPile <= 0) continue;

            // Applies the move to the copy so the next call sees it.
            copy[foundPile][copyCounts[foundPile]++] = copy[i][--copyCounts[i]];
            return i << 4 | foundPile;
        }
        return -1;
    }

    /**
     * Moves the top length cards of source onto target as one block, keeping their order, then
     * logs and scores the move. Legality is decided by the callers.
     */
    public static void moveCards(int source, int target, int length)
    {
        pileCounts[source] -= length;
        System.arraycopy(tableau[source], pileCounts[source], tableau[target], pileCounts[target], length);
        pileCounts[target] += length;

        if (!replaying && source != target) {
            // A full log drops its oldest entry to make room.
            if (moveLogCount >= moveLog.length) {
                System.arraycopy(moveLog, 1, moveLog, 0, (moveLogCount = moveLog.length - 1));
            }
            // Packed reversed so undo can replay it as it stands; example: 3 cards from pile 2 to
            // pile 5 give 5 << 4 | 2 | 2 << 8 = 594.
            moveLog[moveLogCount++] = target << 4 | source | length - 1 << 8;
        }

        boolean toFoundation = target >= 12;
        if (toFoundation || source >= 12) {
            // Plus 5 for a card onto a foundation, minus 5 for one taken off.
            addScore((toFoundation ? 1 : -1) * 5);
            // All 52 cards on the foundations win: 300 bonus, game over, win counted.
            if (toFoundation && pileCounts[12] + pileCounts[13] + pileCounts[14] + pileCounts[15] == 52) {
                addScore(300);
                finished = true;
                stats[1]++;
            }
        }
    }

    /**
     * Writes every slot of every pile (8 × 19 + 4 + 4 × 13 = 208 bytes), then the counts, counters
     * and flags; loadState reads the same order back, so both must change together.
     */
    public static void saveState(DataOutputStream out)
    throws IOException
    {
        for (int i = 0; i < tableau.length; i++) {
            for (int j = 0; j < tableau[i].length; j++) {
                // Card codes 0-51 fit in a byte; unused slots are written too, keeping the length
                // fixed.
                out.writeByte((byte)tableau[i][j]);
            }
        }

        for (int i = 0; i < pileCounts.length; i++) {
            out.writeByte(pileCounts[i]);
        }

        for (int i = 0; i < stats.length; i++) {
            out.writeInt(stats[i]);
        }

        out.writeBoolean(finished);
        out.writeInt(level);
        out.writeInt(randomSeed);
        out.writeInt(selectedPile);
        out.writeInt(score);
        out.writeInt(unlockFlags);
        out.writeInt(lastPurchase);
    }

    /**
     * Reads the layout saveState writes into the existing pile arrays, which resetTableau must
     * already have allocated.
     */
    public static void loadState(DataInputStream in)
    throws IOException
    {
        for (int i = 0; i < tableau.length; i++) {
            for (int j = 0; j < tableau[i].length; j++) {
                tableau[i][j] = in.readByte();
            }
        }

        for (int i = 0; i < pileCounts.length; i++) {
            pileCounts[i] = in.readByte();
        }

        for (int i = 0; i < stats.length; i++) {
            stats[i] = in.readInt();
        }

        finished = in.readBoolean();
        level    = in.readInt();
        randomSeed   = in.readInt();
        selectedPile = in.readInt();
        score        = in.readInt();
        unlockFlags  = in.readInt();
        lastPurchase = in.readInt();
    }

    /**
     * Buys a tier once: if its bit is clear and the score covers its threshold, sets the bit,
     * records the tier and spends the threshold; example: tier 2 at score 350 leaves 50. Returns
     * whether the purchase happened.
     */
    public static final boolean buyUnlock(int tier)
    {
        int bit = 1 << tier;
        boolean sufficient = (unlockFlags & bit) == 0 && score >= scoreThresholds[tier];
        if (sufficient) {
            unlockFlags |= bit;
            lastPurchase = tier;
            addScore(-scoreThresholds[tier]);
        }
        return sufficient;
    }

    /**
     * Adds delta with the score held within ±2^30, then raises level past every threshold now
     * reached; example: level -1 and a new score of 250 step level to 1. Level never drops here,
     * even when the score does.
     */
    private static void addScore(int delta)
    {
        score = Math.max(Math.min(1073741824, score + delta), -1073741824);
        while (level < 5 && score >= scoreThresholds[level + 1]) {
            level++;
        }
    }

    /**
     * Loads every graphic from one stream in a fixed order and builds the derived tables; the
     * reads must stay in the order the stream was written.
     */
    public CardGame(DataInputStream in)
    throws Exception
    {
        for (int i = 0; i < 16; i++) {
            boolean small = i < 8;
            // Columns sit 22 pixels apart from x 1 at y 38; cells and foundations sit 21 apart at
            // y 2, foundations shifted 7 more; example: pile 12 is at x 1 + 84 + 7 = 92.
            pileOrigins[i] = small ? 1 + 22 * i : 1 + 21 * (i - 8) + (i >= 12 ? 7 : 0);
            pileOrigins[i + 16] = small ? 38 : 2;
            // Snapshot piles get the same capacities as tableau.
            savedTableau[i] = new int[small ? 19 : (i < 12 ? 1 : 13)];
        }
        for (int i = 0; i < 12; i++)
            moveHistory[i] = new int[6];

        instance = this;
        int i;
        // Lengths in the stream are in bytes, hence the halving; the shorts are stored last first,
        // so the loop fills from the end.
        this.shadowPixels = new short[in.readShort() >> 1];
        i = this.shadowPixels.length;
        while (--i >= 0) {
            this.shadowPixels[i] = in.readShort();
        }

        byte[] data;
        int imgIdx = 0;
        while (imgIdx < 4) {
            data = new byte[in.readShort()];
            App.readFullyWithProgress(in, data);
            this.suitImages[imgIdx] = Image.createImage(data, 0, data.length);
            ++imgIdx;
        }
        this.handSprite = new short[in.readShort() >> 1];
        i = this.handSprite.length;
        while (--i >= 0) {
            this.handSprite[i] = in.readShort();
        }
        i = in.readShort() >> 1;
        // Two copies of the panel: 47 × 12 = 564 pixels each, the size drawScore copies and draws.
        this.scorePanel = new short[i << 1];
        // the upper copy keeps the blank score panel
        while (--i >= 0) {
            this.scorePanel[i + 564] = this.scorePanel[i] = in.readShort();
        }
        data = new byte[in.readShort()];
        App.readFullyWithProgress(in, data);
        this.playImage = Image.createImage(data, 0, data.length);
        i = in.readShort() >> 1;
        digitFont = new short[i + 77];
        while (--i >= 0) {
            digitFont[i] = in.readShort();
        }
        i = in.readShort() >> 1;
        // Room for seven sprite sets of 105 shorts, the set read plus six masked copies; each set
        // holds three 7 × 5 frames of 35 shorts.
        sparkleSprites = new short[i * 7];
        int p = 0;
        while (p < i) {
            sparkleSprites[p++] = in.readShort();
        }
        // six tinted copies of the first sprite block
        int[] masks = new int[]{65520, 65295, 65280, 61695, 61680, 61455};
        imgIdx = 0;
        while (imgIdx < 6) {
            // Each mask keeps the top nibble of every 4444 pixel and clears some colour nibbles,
            // giving differently tinted sets.
            int mask = masks[imgIdx];
            for (int n = 0; n < 105; n++) {
                sparkleSprites[p++] = (short)(sparkleSprites[n] & mask);
            }
            ++imgIdx;
        }
        i = in.readShort() >> 1;
        this.menuSprites = new short[i + 262];
        while (--i >= 0) {
            this.menuSprites[i] = in.readShort();
        }
        data = new byte[in.readShort()];
        App.readFullyWithProgress(in, data);
        menuImage = Image.createImage(data, 0, data.length);
        data = new byte[in.readShort()];
        App.readFullyWithProgress(in, data);
        this.buttonImage = Image.createImage(data, 0, data.length);
        data = new byte[in.readShort()];
        App.readFullyWithProgress(in, data);
        this.arrowImage = Image.createImage(data, 0, data.length);
        data = new byte[in.readShort()];
        App.readFullyWithProgress(in, data);
        this.winImage = Image.createImage(data, 0, data.length);
        // Panels 0-1 and 2-3 are the two backdrop pairs refreshBoard picks from.
        int planeIdx = 0;
        while (planeIdx < 4) {
            data = new byte[in.readShort()];
            App.readFullyWithProgress(in, data);
            this.panelImages[planeIdx] = Image.createImage(data, 0, data.length);
            ++planeIdx;
        }
        // find the first empty tile row from the bottom
        int rawCount = 300;
        // Steps upward from row 14 in 20-pixel rows until a row's first pixel is 0; example: if
        // that is row 2, tileRows becomes 3.
        do {
            rawCount -= 20;
        } while (this.shadowPixels[rawCount] != 0);
        p = (this.tileRows = rawCount / 20 + 1) * 20;
        rawCount += 20;
        // Room for the two corner blocks of tileRows × 20 plus the full 20 × 31 silhouette.
        this.tileMap = new short[rawCount * 2 + 640];
        while (--rawCount >= 0) {
            boolean isZero = this.shadowPixels[rawCount] == 0;
            // First block is translucent black where the shape is opaque; the second is its
            // inverse.
            this.tileMap[rawCount] = isZero ? (short)0 : (short)28672;
            this.tileMap[rawCount + p] = isZero ? (short)28672 : (short)0;
        }
        p *= 2;
        for (int r = 0; r < 620; r++) {
            // Third block, starting at twice the corner size: a half-alpha black pixel wherever
            // the shape has any alpha.
            this.tileMap[p++] = (this.shadowPixels[r] & 0xf000) != 0 ? (short)-32768 : (short)0;
        }
        this.flashColors = new int[14];
        for (int glow = 0; glow < 7; glow++) {
            // Alpha falls as glow rises; example: glow 6 gives 255 / 7 = 36 for the light tint and
            // 170 / 7 = 24 for the dark shade.
            this.flashColors[glow] = 255 * (7 - glow) / 7 << 24 | 0xeeff;
            this.flashColors[glow + 7] = 170 * (7 - glow) / 7 << 24;
        }
        this.boardImage = Image.createImage(176, 278);
    }

    /**
     * Resets menu and dialog flags, deals a fresh game when deal is set, and with full repaints
     * the whole board image.
     */
    public void refreshBoard(boolean deal, boolean full)
    {
        App.stopSound();
        App.playSound(0, false);
        App.boardShown = true;
        this.newGamePending = false;
        this.scrolling = false;
        this.exitPending = false;
        this.menuOpen = false;
        this.quitRequested = false;
        App.started = false;

        if (deal) {
            dealCards();
            this.selectCount = 0;
            this.dragStep = 0;
            scoreColumn = 0;
            this.blinkTimer = 0;
            this.timerCount = 0;
            state = 0;
            this.pendingAutoMove = false;
            this.busy = false;
        }
        if (this.backgroundImage == null) {
            int depth = App.backgroundEnabled ? 0 : 2;
            this.backgroundImage = this.panelImages[depth];
            this.feltImage = this.panelImages[++depth];
        }
        if (full) {
            if (this.boardGraphics == null) {
                this.directBoard = DirectUtils.getDirectGraphics(this.boardGraphics = this.boardImage.getGraphics());
            }
            clipTo(this.boardGraphics, 0, 0, 176, 278);
            this.drawBackdrop();
            // While a replay runs or a card is in hand (screens 3 to 5), the snapshot matches what
            // is on screen, so it is drawn instead of tableau.
            boolean useSaved = this.busy;
            switch (App.screenId) {
                case 3:
                case 4:
                case 5:
                    useSaved = true;
                    break;
                default:
                    break;
            }
            int[][] workTableau = useSaved ? this.savedTableau : tableau;
            int[] workCounts = useSaved ? this.pileCountsCopy : pileCounts;
            for (int i = 0; i < 16; i++) {
                int pileY = pileOrigins[i + 16];
                if (deal) {
                    this.sparkleState[i + 16] = 0;
                    this.sparkleState[i] = 0;
                }
                int totalCards = workCounts[i];
                // Columns show every card 11 pixels apart; other piles only their top card, and
                // nothing when empty.
                for (int j = i < 8 ? 0 : Math.max(totalCards - 1, 0); j < totalCards; j++) {
                    this.drawCard(this.boardGraphics, workTableau[i][j], pileOrigins[i], pileY, false);
                    pileY += 11;
                }
            }
            this.needsRedraw = true;
            this.outlineDrawn = false;
        }
    }

    /**
     * Paints the backdrop into the board image within the current clip, so callers erase a card
     * area by clipping first: one background at the top, then felt tiles every 50 pixels from y
     * 80.
     */
    private void drawBackdrop()
    {
        this.boardGraphics.drawImage(this.backgroundImage, 0, 0, 0);
        for (int i = 80; i < 278; i += 50) {
            this.boardGraphics.drawImage(this.feltImage, 0, i, 0);
        }
    }

    /**
     * Plans only the parking steps for the selected run, with no target, and plays them on the
     * snapshot without committing; the card left behind is the one carried. confirmMove later
     * plays the same queue in reverse toward the chosen pile.
     */
    public void commitSelection()
    {
        this.queueLength = planMoves(this.sourcePile = selectedPile, -1, this.selectCount, this.moveQueue, 0);
        this.startReplay(false, false);
        if (App.screenId != 3) {
            // Starts the selector fade-in, except on the pick-up screen.
            this.flashTimer = 7;
        }
        this.targetPile = this.previousTarget = selectedPile;
        state = 0;
    }

    /**
     * On the browse screen, with nothing running, moves the cursor off a pile that has become
     * empty: first to the next non-empty pile in its row, then through a row switch and back, and
     * finally to pile 12.
     */
    protected void beforePaint()
    {
        if (App.screenId == 1 && !this.busy && !replaying && !this.newGamePending && !this.pausePending
                && !this.exitPending && !this.menuOpen && pileCounts[selectedPile] == 0) {
            int oldPile = selectedPile;
            // Key 0 marks these synthetic presses, which onKey lets through after a win.
            this.onKey(0, Canvas.RIGHT);
            if (oldPile == selectedPile) {
                this.onKey(0, Canvas.UP);
                this.onKey(0, Canvas.DOWN);
                if (oldPile == selectedPile) {
                    selectedPile = 12;
                }
            }
        }
    }

    /**
     * Paints one frame: the menu overlay when open; otherwise the scrolled board, running replays,
     * queued auto-moves, pile outlines, the screen-specific animation, hand cursor and score
     * placement, or the win animation; then the score and any pause or exit transition. While an
     * exit or pause is pending, painting goes into the board image, so that frame becomes the
     * dimmed background for what follows.
     */
    protected void drawFrame()
    {
        if (this.menuOpen) {
            boolean dialogOpen = false;
            // Opening: slide runs 5 down to 0 with dialogTimer; closing after a confirm or
            // new-game choice it rises from 2 toward 7.
            int slide = !this.confirmPending && !this.newGamePending ? this.dialogTimer : 5 - this.dialogTimer + 2;
            this.graphics.drawImage(this.boardImage, 0, 0, 0);
            boolean animating = this.dialogTimer > 0;
            if (animating) {
                if (this.newGamePending || this.dialogShown) {
                    LockScreen.instance.graphics = this.graphics;
                    LockScreen.instance.directGraphics = this.directGraphics;
                    LockScreen.instance.drawFrame();
                }
                // When the slide ends, answer 1 goes to screen 0, a pending new game hands over to
                // LockScreen, and anything else repaints the board.
                if (--this.dialogTimer == 0 && (this.confirmPending || this.newGamePending)) {
                    this.confirmPending = false;
                    if (this.dialogChoice == 1) {
                        App.switchScreen(0);
                    } else if (this.newGamePending) {
                        this.newGamePending = false;
                        this.dialogShown = true;
                        LockScreen.instance.activate();
                    } else {
                        this.dialogShown = false;
                        this.refreshBoard(this.dialogChoice == 1, true);
                    }
                }
            }
            // Example: slide 0 puts the button at y 43, slide 5 at y -12.
            int buttonY = 43 - 55 * slide / 5;
            this.graphics.drawImage(this.buttonImage, 46, buttonY, 0);
            clipTo(this.graphics, 49, 2 + buttonY, 79, 8);
            if (this.menuAnim > 0) {
                --this.menuAnim;
            }
            // The new label slides 8 pixels in from above or below, depending on whether the index
            // stepped forward by one modulo 4, and the old label is drawn 8 pixels beyond it.
            int offsetOne = ((this.menuIndex - this.previousMenuIndex + 4) % 4 == 1 ? 8 : -8) * this.menuAnim / 4;
            // Centres the label in the 79-pixel button; example: label 3, 32 wide, starts at x 49
            // + 23 = 72.
            int x = 49 + (79 - frameOffsets[this.menuIndex]) / 2;
            this.directGraphics.drawPixels(this.menuSprites, true, frameOffsets[this.menuIndex + 4 + 1], 262, x,
                    2 + offsetOne + buttonY, frameOffsets[this.menuIndex], 6, 0, 4444);
            this.directGraphics.drawPixels(this.menuSprites, true, frameOffsets[this.previousMenuIndex + 4 + 1], 262,
                    49 + (79 - frameOffsets[this.previousMenuIndex]) / 2,
                    2 + offsetOne + (offsetOne > 0 ? -8 : 8) + buttonY, frameOffsets[this.previousMenuIndex], 6, 0, 4444);
            clipTo(this.graphics, 0, 0, 176, 208);
            this.graphics.drawImage(menuImage, 1, -43 * slide / 5, 0);
            if (!animating) {
                dialogOpen = this.dialogChoice > 0;
                // Icons sit 35 pixels apart from x 21; with a dialog open the frame stays on icon
                // 2.
                drawFocusFrame(this.graphics, 21 + (dialogOpen ? 2 : this.menuIndex) * 35, 9, 27, 28);
            }
            if (dialogOpen && this.menuAnim == 0) {
                // drawFocusFrame shifts focusColor on every call; restoring it keeps the colour
                // stepping once per frame despite the second frame.
                int savedColor = focusColor;
                boolean actualOption = this.dialogChoice == 1;
                // Answer 1 is framed just left of the label start, answer 2 further right.
                drawFocusFrame(this.graphics, x + (actualOption ? -3 : 29), 43, actualOption ? 27 : 19, 8);
                focusColor = savedColor;
            }
        }
        this.savedGraphics = this.graphics;
        this.savedDirect = this.directGraphics;
        // Draw into the board image instead of the screen.
        if (this.exitPending || this.pausePending) {
            this.graphics = this.boardGraphics;
            this.directGraphics = this.directBoard;
        }
        if (!this.menuOpen && !App.started) {
            this.skipAnim = false;
            int oldLevel = level;
            // A held key sets the target directly; otherwise, while off target, the ease restarts
            // from the current offset each frame, covering a fifth of what is left; example: from
            // 0 toward 70 the next offset is -70 + 70 × 4 / 5 = -14.
            if (this.scrolling) {
                this.scrollTarget = this.scrollDistance;
            } else if (-this.scrollY != this.scrollTarget) {
                this.scrollFrom = -this.scrollY;
                this.scrollRemaining = 5;
                this.scrollFrames = 5;
            }
            if (this.scrollRemaining > 0) {
                --this.scrollRemaining;
            }
            resetClip(this.graphics);
            // Clamped to 0-70, the most a 278-pixel board can move under a 208-pixel screen.
            int targetScroll = -Math.min(Math.max(this.scrollTarget, 0), 70);
            this.graphics.drawImage(this.boardImage, 0, this.scrollY = targetScroll
                    - (this.scrollFrom + targetScroll) * this.scrollRemaining / Math.max(1, this.scrollFrames), 0);
            // During pick-up the selector stays over the source pile.
            if (this.busy && App.screenId == 3 && !this.exitPending && !this.pausePending) {
                this.drawSelector(pileOrigins[this.sourcePile],
                        pileOrigins[this.sourcePile + 16] + (pileCounts[this.sourcePile] - this.selectCount) * 11 + this.scrollY, 1, 1);
            }
            if (this.busy) {
                int pass = 0;
                // After a key press while busy, or with a dialog pending, the loop runs steps
                // without drawing until the replay ends, repainting the board before each extra
                // pass.
                do {
                    if (pass++ > 0) {
                        this.graphics.drawImage(this.boardImage, 0, this.scrollY, 0);
                    }
                    this.stepReplay(!(this.awaitingInput |= this.exitPending | this.pausePending | this.newGamePending));
                } while (this.busy && this.awaitingInput);
            }
            if (!this.busy && this.pendingAutoMove) {
                this.pendingAutoMove = false;
                this.queueLength = 0;
                // findFreeMove is called on the snapshot until it returns -1; only the first call
                // copies tableau in.
                while ((this.moveQueue[this.queueLength] = findFreeMove(this.savedTableau, this.pileCountsCopy, this.queueLength == 0)) >= 0) {
                    ++this.queueLength;
                }
                if (this.queueLength > 0) {
                    this.scrollTarget = 0;
                    // Played with replayAll so each move commits as it lands, with the board
                    // scrolled to the top where the foundations are.
                    this.startReplay(true, true);
                }
            }
            if (!finished) {
                boolean fading = false;
                int[] borderCorners = new int[16];
                // Cycles 2, 1, 0, 1, changing every three frames; it picks the frame row of
                // arrowImage.
                int swayDown = Math.abs(this.swayTick++ / 3 % 4 - 3 + 1);
                for (int pileIndex = 0; pileIndex < 16; pileIndex++) {
                    int glow = this.sparkleState[pileIndex];
                    int cards = reservedCounts[pileIndex];
                    boolean reservedPile = cards > 0;
                    if (reservedPile || glow > 0) {
                        // On the run-choice screen outlines appear at once.
                        int glowStep = App.screenId == 2 ? 4 : 1;
                        // An idle reserved pile grows its outline; if it must now cover a
                        // different card count, the old outline area is erased on the board and
                        // copied to the screen.
                        if (reservedPile && !this.busy && !replaying && App.screenId != 5) {
                            this.sparkleState[pileIndex] = Math.min(glow + glowStep, 4);
                            if (this.sparkleState[pileIndex + 16] != cards) {
                                clipTo(this.boardGraphics, pileOrigins[pileIndex], pileOrigins[pileIndex + 16], 20,
                                        31 + (this.sparkleState[pileIndex + 16] - 1) * 11);
                                this.drawBackdrop();
                                resetClip(this.boardGraphics);
                                clipTo(this.graphics, pileOrigins[pileIndex], this.scrollY + pileOrigins[pileIndex + 16], 20,
                                        31 + (this.sparkleState[pileIndex + 16] - 1) * 11);
                                glow = 0;
                                this.graphics.drawImage(this.boardImage, 0, this.scrollY, 0);
                                resetClip(this.graphics);
                                this.sparkleState[pileIndex + 16] = cards;
                            }
                        } else if (fading = glow > 0) {
                            --this.sparkleState[pileIndex];
                            if ((cards = this.pileCountsCopy[pileIndex]) > 0 && App.screenId != 3) {
                                for (int card = 0; card < cards; card++) {
                                    this.drawCard(this.boardGraphics, this.savedTableau[pileIndex][card], pileOrigins[pileIndex],
                                            pileOrigins[pileIndex + 16] + 11 * card, false);
                                }
                            } else {
                                clipTo(this.boardGraphics, pileOrigins[pileIndex], pileOrigins[pileIndex + 16], 20,
                                        31 + ((cards = this.sparkleState[pileIndex + 16]) - 1) * 11);
                                this.drawBackdrop();
                                resetClip(this.boardGraphics);
                            }
                            clipTo(this.graphics, pileOrigins[pileIndex], this.scrollY + pileOrigins[pileIndex + 16], 20,
                                    31 + (cards - 1) * 11);
                            this.graphics.drawImage(this.boardImage, 0, this.scrollY, 0);
                            resetClip(this.graphics);
                        }
                        // Outline inset shrinks from 8 pixels at growth 0 to none at full growth.
                        int inset = (4 - this.sparkleState[pileIndex]) * 8 / 4;
                        if (this.sparkleState[pileIndex] > 0 || fading || this.needsRedraw) {
                            boolean reserved = this.sparkleState[pileIndex] < 4;
                            int left = pileOrigins[pileIndex] + inset;
                            // Eight-point outline with cut corners: x values at 0-7, y values at
                            // 8-15.
                            borderCorners[0] = left;
                            borderCorners[7] = left;
                            borderCorners[1] = borderCorners[6] = left + 1;
                            int right = pileOrigins[pileIndex] - 1 + 20 - inset;
                            borderCorners[4] = right;
                            borderCorners[3] = right;
                            borderCorners[2] = borderCorners[5] = right - 1;
                            int top = inset + (reserved ? this.scrollY : 0) + pileOrigins[pileIndex + 16] + 1;
                            borderCorners[11] = top;
                            borderCorners[8] = top;
                            borderCorners[9] = borderCorners[10] = top - 1;
                            int bottom = (reserved ? this.scrollY : 0) + pileOrigins[pileIndex + 16] + 11 * (cards - 1) + 30 - inset;
                            borderCorners[14] = bottom;
                            borderCorners[13] = bottom;
                            borderCorners[12] = borderCorners[15] = bottom - 1;
                            // While growing it is drawn on screen every frame; at full growth it
                            // is drawn once into the board image and copied out.
                            if (reserved) {
                                this.directGraphics.fillPolygon(borderCorners, 0, borderCorners, 8, 8, -2013265920);
                                this.directGraphics.drawPolygon(borderCorners, 0, borderCorners, 8, 8, -65536);
                                this.graphics.setColor(-65536);
                                this.graphics.drawLine(borderCorners[4], borderCorners[12], borderCorners[5], borderCorners[13]);
                            } else if (glow != this.sparkleState[pileIndex] || this.needsRedraw) {
                                this.directBoard.fillPolygon(borderCorners, 0, borderCorners, 8, 8, -2013265920);
                                this.directBoard.drawPolygon(borderCorners, 0, borderCorners, 8, 8, -65536);
                                this.boardGraphics.setColor(-65536);
                                this.boardGraphics.drawLine(borderCorners[4], borderCorners[12], borderCorners[5], borderCorners[13]);
                                clipTo(this.graphics, borderCorners[0], borderCorners[9] + this.scrollY,
                                        borderCorners[3] - borderCorners[0] + 1, borderCorners[14] - borderCorners[9] + 1);
                                this.graphics.drawImage(this.boardImage, 0, this.scrollY, 0);
                                resetClip(this.graphics);
                            }
                            // Fully grown outlines get the bobbing arrow, clipped to one 15 × 17
                            // frame.
                            if (inset == 0) {
                                int arrowX;
                                int arrowY;
                                clipTo(this.graphics, arrowX = pileOrigins[pileIndex] + 3,
                                        arrowY = this.scrollY + pileOrigins[pileIndex + 16] + (11 * Math.max(cards - 1, 0) >> 1) + 7, 15, 17);
                                this.graphics.drawImage(this.arrowImage, arrowX, arrowY - swayDown * 17, 0);
                                resetClip(this.graphics);
                            }
                        }
                    }
                }
                // Screen overlays: 2 shows the run selector, 3 the pick-up, 4 the carried card
                // gliding between targets, 5 the drop; 6 waits for the replay to end, then clears
                // the log and returns to screen 1 on the last pile moved to.
                switch (App.screenId) {
                    case 0:
                        App.restoreScreen();
                        break;
                    case 2:
                        this.drawCursor();
                        break;
                    case 3:
                        this.placeCard();
                        break;
                    case 4:
                        this.animateCardReturn();
                        break;
                    case 5:
                        this.dropCard();
                        break;
                    case 6:
                        if (!this.busy) {
                            int queued = this.queueLength;
                            moveLogCount = 0;
                            if (queued > 0) {
                                selectedPile = this.lastMovedTo;
                            }
                            replaying = false;
                            App.switchScreen(1);
                        }
                        break;
                    default:
                        break;
                }
                this.graphics.drawImage(this.playImage, 0, 205, 0);
                int prevX = this.cursorX;
                int prevY = this.cursorY;
                // A change of pile restarts the 7-frame glide; while the hand is hidden the glide
                // is cancelled, so it reappears in place.
                if (this.lastPile != selectedPile) {
                    this.lastPile = selectedPile;
                    this.blinkTimer = 7;
                }
                if (this.dragStep == 0) {
                    this.blinkTimer = 0;
                }
                ++this.animTick;
                if (this.blinkTimer > 0) {
                    --this.blinkTimer;
                }
                boolean picking = App.screenId == 1 && !this.busy;
                // The hand grows one step per frame on screen 1 when idle and shrinks otherwise;
                // drawPixels crops the 23 × 15 sprite to dragStep / 4 of its size.
                this.dragStep = Math.min(Math.max(this.dragStep + (picking ? 1 : -1), 0), 4);
                int handHeight = 15 * this.dragStep / 4;
                if (handHeight > 0 && selectedPile < 12) {
                    // Each frame the hand covers (7 - blinkTimer) / 7 of the way to below the
                    // pile's last card, or stays put when skipAnim, plus a 0-4 pixel bob.
                    this.directGraphics.drawPixels(this.handSprite, true, 0, 23,
                            this.cursorX = prevX + (!this.skipAnim ? (pileOrigins[selectedPile] - prevX) * (7 - this.blinkTimer) / 7 : 0),
                            (this.cursorY = prevY + (!this.skipAnim
                                    ? (pileOrigins[selectedPile + 16] + (selectedPile < 8 ? pileCounts[selectedPile] * 11 : 11) - prevY)
                                            * (7 - this.blinkTimer) / 7
                                    : 0)) + Math.abs(this.animTick++ / 5 % 8 - 4) + this.scrollY,
                            23 * this.dragStep / 4, handHeight, 0, 4444);
                    if (picking) {
                        // Scrolls so the hand sits no lower than y 192 on screen.
                        this.scrollTarget = this.cursorY - 192;
                    }
                }
                if (!this.menuOpen && !this.exitPending) {
                    // choose the score panel column that covers the least of the piles
                    int[] pileHeights = new int[8];
                    int coverage = 0;
                    int best = Integer.MIN_VALUE;
                    int startColumn = 0;
                    for (int column = 0; column < 8; column++) {
                        // Free space between a column's last card and the panel row, less 15 where
                        // the held card hovers; lifted cards are left out on screen 4. Overlaps
                        // are negative and scaled by 100, or by 10000 while a selection is held or
                        // for the cursor column on screens 1 and 2.
                        int consumed = 138 - (pileCounts[column] - (App.screenId == 4 && column == this.sourcePile ? this.selectCount : 0)) * 11
                                - this.scrollY
                                - (this.selectCount > 0 && this.sourcePile < 8 && column == this.targetPile && App.screenId != 2 ? 15 : 0);
                        if (consumed < 0) {
                            consumed *= 100 * ((App.screenId != 1 && App.screenId != 2 || column != selectedPile) && this.selectCount <= 0 ? 1 : 100);
                        }
                        pileHeights[column] = consumed;
                        if (column < 2) {
                            coverage += consumed;
                        }
                    }
                    // Slides a two-column window along columns 0-7; the panel stays if its current
                    // window has no overlap, otherwise it moves to the window with the largest
                    // sum.
                    boolean move = true;
                    for (int column = 2; column < 8; column++) {
                        if (column == scoreColumn + 2 && coverage >= 0) {
                            move = false;
                            break;
                        }
                        if (coverage > best) {
                            best = coverage;
                            startColumn = column - 2;
                        }
                        if (column < 7) {
                            // Drops the window's left column and adds the next one.
                            coverage -= pileHeights[column - 2] - pileHeights[column];
                        }
                    }
                    if (move) {
                        scoreColumn = startColumn;
                    }
                }
            } else {
                // After a win: looping sound, sparkles and the swinging banner.
                App.playSound(7, true);
                this.graphics.drawImage(this.playImage, 0, 205, 0);
                drawSparkles(this.directGraphics, LockScreen.sparkles, 16, true, 0, 0, 176, 208, 1, 15);
                // Even winFrames read wobbleTable forwards and odd ones backwards, and the sign
                // flips every two, so around x 88 the banner swings 180 to 0, 0 to -180, -180 to
                // 0, then 0 to 180.
                this.graphics.drawImage(this.winImage,
                        88 + (!this.exitPending && !this.pausePending
                                ? ((this.winFrame + 1 & 2) == 0 ? 1 : -1)
                                        * wobbleTable[(this.winFrame & 1) == 0 ? state : wobbleTable.length - 1 - state]
                                : 0),
                        84, Graphics.TOP | Graphics.HCENTER);
                // state walks the 32 table entries, then the next swing begins.
                if (++state >= wobbleTable.length) {
                    state = 0;
                    ++this.winFrame;
                }
            }
            // A new level makes the score flash for 30 frames.
            if (oldLevel != level) {
                this.timerCount = 30;
            }
        }
        this.drawScore(this.savedDirect);
        // Dims the full 176 × 208 area once with translucent black, into the board image while an
        // exit or pause is pending.
        if ((this.exitPending || this.pausePending) && !this.outlineDrawn) {
            int[] shade = new int[]{0, 175, 175, 0, 0, 0, 207, 207};
            this.directGraphics.fillPolygon(shade, 0, shade, 4, 4, -1728053248);
            this.outlineDrawn = true;
        }
        // Pause: restores the screen target, repaints and opens LockScreen; the exit menu is armed
        // and dialogShown set only when App.started is false, which pauseGame sets true.
        if (this.pausePending) {
            this.dialogShown = this.exitPending = !App.started;
            this.graphics = this.savedGraphics;
            this.graphics.drawImage(this.boardImage, 0, 0, 0);
            this.drawScore(this.directGraphics = this.savedDirect);
            this.pausePending = false;
            LockScreen.instance.open(App.started);
            LockScreen.instance.activate();
            if (App.started) {
                LockScreen.instance.graphics = this.graphics;
                LockScreen.instance.directGraphics = this.directGraphics;
                LockScreen.instance.drawFrame();
            }
        }
        // An exit opens the menu with its slide-in reset.
        if (this.exitPending) {
            this.menuOpen = true;
            this.newGamePending = false;
            this.confirmPending = false;
            this.exitPending = false;
            this.menuIndex = 0;
            this.previousMenuIndex = 0;
            this.dialogTimer = 5;
            this.dialogChoice = 0;
            this.menuAnim = 0;
        }
        if (this.quitRequested) {
            this.menuOpen = false;
            App.instance.showMainMenu();
        }
        this.needsRedraw = false;
    }

    /**
     * Re-renders the panel digits only when the score changed or a flash is running, restoring the
     * blank copy first, then draws the 47 × 12 panel at its eased x on row 196.
     */
    public void drawScore(DirectGraphics target)
    {
        if (this.lastShownScore != score || this.timerCount > 0) {
            // Non-negative scores alternate two colours every 5 frames while timerCount runs; a
            // negative score uses a third; each int is cast to a 4444 pixel.
            int color = score >= 0 ? (this.timerCount-- % 10 < 5 ? -1 : -16) : -256;
            System.arraycopy(this.scorePanel, 564, this.scorePanel, 0, 564);
            // At most five characters, the score clamped to ±9999.
            String label = String.valueOf((this.lastShownScore = score) < 0 ? Math.max(score, -9999) : Math.min(score, 9999));
            int digit = label.length();
            int bottom = Math.max(digit - 5, 0);
            int offset = 0;
            // Characters are drawn right to left, 8 pixels apart.
            while (--digit >= bottom) {
                // A character below '0', the minus sign here, maps to glyph 10 at column 70.
                int ch = (label.charAt(digit) - 48) * 7;
                if (ch < 0) {
                    ch = 70;
                }
                for (int scanY = 6; scanY < 12; scanY++) {
                    for (int scanX = 0; scanX < 7; scanX++) {
                        if ((digitFont[ch++] & 0xf000) != 0) {
                            // Glyph row scanY lands on panel row scanY - 1, the rightmost digit in
                            // columns 36-42, since 47 × scanY - 11 = 47 × (scanY - 1) + 36.
                            this.scorePanel[47 * scanY - 4 - 7 + scanX - offset] = (short)color;
                        }
                    }
                    // Moves to the next glyph row: 7 + 70 = 77 shorts.
                    ch += 70;
                }
                offset += 8;
            }
        }
        int offset = scoreColumn * 22;
        // Eases a fifth of the way each frame; when integer division stalls short of the target,
        // one pixel is forced; example: 0 toward 22 goes 4, 7, 10 and on.
        this.displayedX += (offset - this.displayedX) / 5;
        if (this.displayedX == this.lastOffsetX && this.displayedX != offset) {
            this.displayedX += this.displayedX < offset ? 1 : -1;
        }
        target.drawPixels(this.scorePanel, true, 0, 47, this.lastOffsetX = this.displayedX, 196, 47, 12, 0, 4444);
    }

    /**
     * Routes key presses. Nothing happens while a dialog transition is pending; star opens the
     * new-game dialog in the menu and pauses otherwise; in the menu, keys move over four entries
     * and a two-answer dialog. In play they drive the browse (1), run-choice (2) and carry (4)
     * screens, with shortcuts on keys 1 and 7; presses during a replay only request fast-forward.
     */
    protected void onKey(int key, int action)
    {
        if (this.quitRequested || this.confirmPending || this.exitPending || this.newGamePending || this.pausePending) {
            return;
        }
        if (key == Canvas.KEY_STAR) {
            if (this.menuOpen) {
                LockScreen.instance.open(false);
                this.newGamePending = true;
                this.dialogTimer = 5;
            } else {
                this.pausePending = true;
            }
            return;
        }
        int direction = 0;
        int keyEvent = 0;
        if (this.menuOpen) {
            boolean dialogOpen = this.dialogChoice > 0;
            // Key -7: in a dialog it answers 2; on entry 3 it quits; elsewhere it jumps to entry
            // 3, since (menuIndex + 3 - menuIndex) % 4 = 3.
            if (key == -7) {
                action = 0;
                if (dialogOpen) {
                    action = Canvas.FIRE;
                    this.dialogChoice = 2;
                } else {
                    if (this.menuIndex == 3) {
                        this.quitRequested = true;
                        return;
                    }
                    direction = 3 - this.menuIndex;
                }
            }
            if (dialogOpen) {
                switch (action) {
                    case Canvas.LEFT:
                    case Canvas.RIGHT:
                        App.playSound(6, false);
                        // Toggles between answers 1 and 2.
                        this.dialogChoice = (this.dialogChoice & 1) + 1;
                        break;
                    case Canvas.FIRE:
                        if (this.dialogChoice == 1) {
                            this.confirmPending = true;
                            this.dialogTimer = 5;
                            break;
                        }
                        this.dialogChoice = 0;
                        // Leaving the dialog steps from label 4 back to entry (4 - 2) % 4 = 2.
                        direction = -2;
                        App.playSound(0, false);
                        break;
                    default:
                        break;
                }
            } else {
                switch (action) {
                    case Canvas.LEFT:
                        // Left adds 3 because % keeps negative signs in Java; example: (0 + 3) % 4
                        // = 3.
                        direction = 3;
                        break;
                    case Canvas.RIGHT:
                        direction = 1;
                        break;
                    case Canvas.FIRE:
                        this.menuAnim = 0;
                        switch (this.menuIndex) {
                            case 0:
                                this.confirmPending = true;
                                this.dialogTimer = 5;
                                // After a win the dialog is answered with 1 in advance.
                                if (finished) {
                                    this.dialogChoice = 1;
                                }
                                break;
                            case 1:
                                LockScreen.instance.open(false);
                                this.newGamePending = true;
                                this.dialogTimer = 5;
                                break;
                            case 2:
                                this.dialogChoice = 2;
                                // With a nonzero answer the label index becomes 4, the dialog
                                // label.
                                direction = 2;
                                App.playSound(0, false);
                                break;
                            case 3:
                                this.quitRequested = true;
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
            }
            if (direction != 0) {
                if (action != Canvas.FIRE) {
                    App.playSound(6, false);
                }
                this.previousMenuIndex = this.menuIndex;
                this.menuIndex = this.dialogChoice == 0 ? (this.menuIndex + direction) % 4 : 4;
                this.menuAnim = 4;
            }
            return;
        }
        // Outside the menu, after a win any real key, or -7 at any time, opens the menu; key 0
        // comes from beforePaint.
        if (finished && key != 0 || key == -7) {
            App.playSound(0, false);
            this.exitPending = true;
            return;
        }
        // A press during a replay only asks drawFrame to finish it at once.
        if (this.busy || replaying) {
            if (this.busy) {
                this.awaitingInput = true;
            }
            return;
        }
        // shortcut keys: 1 sends the card to a free cell, 7 to a foundation
        shortcut:
        switch (App.screenId) {
            case 1:
            case 4: {
                int dstPile = 11;
                boolean keySelector = false;
                switch (key) {
                    case Canvas.KEY_NUM1:
                        keySelector = true;
                        dstPile = 7;
                        break;
                    case Canvas.KEY_NUM7:
                        break;
                    default:
                        break shortcut;
                }
                // Up to four tries over cells 8-11 for key 1 (from columns only) or foundations
                // 12-15 for key 7; tries stays 4 when no search ran. Example: cells 8 and 9 full
                // and 10 empty leave tries 1 and pile 10.
                int tries = 4;
                if (pileCounts[selectedPile] > 0) {
                    if (keySelector) {
                        if (selectedPile < 8) {
                            while (--tries >= 0 && pileCounts[++dstPile] > 0) {
                            }
                            if (tries >= 0) {
                                this.lastHighPile = dstPile;
                            }
                        }
                    } else {
                        while (--tries >= 0 && !canMove(selectedPile, ++dstPile, 1)) {
                        }
                    }
                }
                // tries < 4 means a search ran, tries >= 0 that it found a pile; only a single
                // card may use the shortcut.
                boolean success = tries >= 0 && tries < 4 && this.selectCount <= 1;
                if (success) {
                    if (App.screenId == 1) {
                        // On screen 1 the move plays as a one-step replay that commits at its end,
                        // after clearing the log, so undo covers this move and the auto-moves
                        // after it.
                        this.moveQueue[0] = selectedPile << 4 | dstPile;
                        this.queueLength = 1;
                        moveLogCount = 0;
                        this.pendingAutoMove = true;
                        this.startReplay(true, false);
                    } else {
                        // While carrying, the shortcut just retargets and drops.
                        this.previousTarget = this.targetPile;
                        this.targetPile = dstPile;
                        App.switchScreen(5);
                    }
                }
                App.playSound(success ? 5 : 2, false);
                return;
            }
            default:
                break;
        }
        boolean scrollLeft = false;
        boolean scrollRight = false;
        switch (App.screenId) {
            case 1: {
                int oldPile = selectedPile;
                // Key 3 switches to screen 6.
                if (key == Canvas.KEY_NUM3) {
                    App.switchScreen(6);
                    return;
                }
                switch (action) {
                    case Canvas.UP:
                        // Jumps to the cell row at the last cell used; starting one before it lets
                        // the search below land on it first, and keyEvent makes the row test below
                        // use the new row.
                        if (selectedPile < 8) {
                            this.savedLowPile = selectedPile;
                            int freePile = Math.min(Math.max(this.lastHighPile, 8), 11);
                            direction = 1;
                            keyEvent = 1;
                            selectedPile = freePile - 1;
                        }
                        break;
                    case Canvas.LEFT:
                        direction = -1;
                        break;
                    case Canvas.RIGHT:
                        direction = 1;
                        break;
                    case Canvas.DOWN:
                        // Back to the saved column the same way; in the column row Down scrolls
                        // the board instead.
                        if (selectedPile >= 8) {
                            this.lastHighPile = selectedPile;
                            direction = 1;
                            keyEvent = 1;
                            selectedPile = this.savedLowPile - 1;
                            break;
                        }
                        scrollRight = true;
                        break;
                    case Canvas.FIRE:
                        // Picking up: a one-card plan clears reservations and spareCapacity;
                        // columns with a run of two or more go to the run-choice screen, other
                        // piles straight to pick-up.
                        if (pileCounts[selectedPile] > 0 && selectedPile < 12) {
                            this.selectCount = 1;
                            this.hintCount = 0;
                            planMoves(selectedPile, -1, 1, this.moveQueue, 0);
                            for (int j = 0; j < 16; j++) {
                                this.sparkleState[j + 16] = 0;
                                this.sparkleState[j] = 0;
                            }
                            if (selectedPile < 8 && runLength(selectedPile) > 1) {
                                this.flashTimer = 7;
                                App.switchScreen(2);
                                break;
                            }
                            if (selectedPile < 12) {
                                App.switchScreen(3);
                            }
                            break;
                        }
                        App.playSound(2, false);
                        break;
                    default:
                        break;
                }
                if (direction != 0) {
                    int maxShift;
                    int minShift;
                    // Columns cycle over 0-7, cells over 8-11; foundations are never picked here.
                    if (selectedPile + keyEvent < 8) {
                        maxShift = 8;
                        minShift = 0;
                    } else {
                        maxShift = 4;
                        minShift = 8;
                    }
                    int tries = maxShift;
                    // Skips empty piles; example: going right from column 7 gives (7 + 1 + 8) % 8
                    // = 0.
                    while (--tries >= 0 && pileCounts[selectedPile = (selectedPile - minShift + direction + maxShift) % maxShift + minShift] == 0) {
                    }
                    // Every pile in the row is empty: stay, bounce the board and play the error
                    // sound.
                    if (tries < 0) {
                        selectedPile = oldPile;
                        if (oldPile < 8) {
                            scrollLeft = true;
                        } else {
                            scrollRight = true;
                        }
                        App.playSound(2, false);
                    }
                }
                break;
            }
            case 2: {
                // Key 3 leaves the run choice and returns to browsing.
                if (key == Canvas.KEY_NUM3) {
                    App.switchScreen(1);
                    break;
                }
                this.targetPile = selectedPile;
                int movesLeft = runLength(selectedPile);
                int extra = 0;
                switch (action) {
                    case Canvas.UP:
                        extra = 1;
                        break;
                    case Canvas.LEFT:
                        direction = -1;
                        break;
                    case Canvas.RIGHT:
                        direction = 1;
                        break;
                    case Canvas.DOWN:
                        // Down removes spareCapacity cards, or one, wrapping past one card to the
                        // full run; example: run 5, four selected, spareCapacity 1: (3 + 4) % 5 +
                        // 1 = 3.
                        extra = movesLeft - Math.max(spareCapacity, 1);
                        break;
                    case Canvas.FIRE:
                        // The run can only be taken once it fits.
                        if (spareCapacity == 0) {
                            App.switchScreen(3);
                            break;
                        }
                        App.playSound(2, false);
                        break;
                    default:
                        break;
                }
                if (direction != 0) {
                    int tries = 8;
                    // Left and right move to the next non-empty column and start again at one
                    // card.
                    while (--tries >= 0 && pileCounts[this.targetPile = (this.targetPile + direction + 8) % 8] == 0) {
                    }
                    if (tries >= 0) {
                        selectedPile = this.targetPile;
                        this.selectCount = 1;
                        extra = 0;
                    }
                }
                if (extra + direction != 0) {
                    // Replanning updates spareCapacity and the outlined parking piles.
                    planMoves(selectedPile, -1, this.selectCount = (this.selectCount - 1 + extra) % movesLeft + 1, this.moveQueue, 0);
                }
                break;
            }
            case 4: {
                this.previousTarget = this.targetPile;
                // Key 3 cancels: glide back to the source and drop there.
                if (key == Canvas.KEY_NUM3) {
                    this.targetPile = this.sourcePile;
                    App.switchScreen(5);
                    App.playSound(3, false);
                    break;
                }
                switch (action) {
                    case Canvas.UP:
                        // Only a single card may go up; the top-row search starts from 11, whose
                        // first candidate is (11 + 1) % 8 + 8 = 12.
                        if (this.previousTarget < 8) {
                            if (this.selectCount == 1) {
                                direction = 1;
                                keyEvent = 1;
                                this.targetPile = 11;
                                break;
                            }
                            App.playSound(2, false);
                            scrollLeft = true;
                        }
                        break;
                    case Canvas.LEFT:
                        direction = -1;
                        break;
                    case Canvas.RIGHT:
                        direction = 1;
                        break;
                    case Canvas.DOWN:
                        if (this.previousTarget >= 8) {
                            direction = 1;
                            keyEvent = 1;
                            this.targetPile = this.savedLowPile - 1;
                            break;
                        }
                        scrollRight = true;
                        break;
                    case Canvas.FIRE:
                        App.switchScreen(5);
                        break;
                    default:
                        break;
                }
                // Remembers the row position the cursor just left for later row switches.
                if (this.previousTarget < 8) {
                    this.savedLowPile = this.previousTarget;
                } else if (this.previousTarget < 12) {
                    this.lastHighPile = this.previousTarget;
                }
                if (direction != 0) {
                    // Restarts animateCardReturn's four-frame glide.
                    state = 4;
                    int tries = 8;
                    if (this.targetPile + keyEvent < 8) {
                        // Columns used for parking this move are skipped; legality is checked
                        // later by confirmMove.
                        while (--tries >= 0 && reservedCounts[this.targetPile = (this.targetPile + direction + 8) % 8] > 0) {
                        }
                    } else {
                        // The top row cycles through 8-15, keeping only piles canMove accepts.
                        while (--tries >= 0 && !canMove(this.sourcePile, this.targetPile = (this.targetPile + direction) % 8 + 8, this.selectCount)) {
                        }
                    }
                    // No pile accepted: stay on the previous target, bounce and play the error
                    // sound.
                    if (tries < 0) {
                        if ((this.targetPile = this.previousTarget) < 8) {
                            scrollLeft = true;
                        } else {
                            scrollRight = true;
                        }
                        App.playSound(2, false);
                    }
                }
                break;
            }
            default:
                break;
        }
        // Starts a held-key scroll: to the top, or down until the tallest column (from the
        // snapshot while selecting) shows, plus 15 pixels where the held card hovers, capped at
        // 70; example: 17 cards give 17 × 11 - 139 = 48.
        this.scrolling = scrollLeft || scrollRight;
        if (this.scrolling) {
            int column = 0;
            this.scrollFrom = -this.scrollY;
            this.scrollDistance = 0;
            if (scrollRight) {
                // scroll down to the tallest column
                for (int i = 0; i < 8; i++) {
                    // scrollRemaining serves as scratch here and is set properly below.
                    if ((this.scrollRemaining = this.selectCount > 0 ? this.pileCountsCopy[i] : pileCounts[i]) > this.scrollDistance) {
                        this.scrollDistance = this.scrollRemaining;
                        column = i;
                    }
                }
                this.scrollDistance = Math.min(this.scrollDistance * 11 - 139 + (this.selectCount > 0 && column == this.targetPile ? 15 : 0), 70);
            }
            // About 5 pixels per frame over the remaining distance.
            this.scrollRemaining = this.scrollFrames = Math.abs(this.scrollDistance + this.scrollY) / 5;
        }
    }

    /**
     * Releasing a key ends the held scroll; drawFrame then eases to the last target.
     */
    protected void onKeyUp(int key, int action)
    {
        this.scrolling = false;
    }

    /**
     * Draws one card from suit strip image card & 3, cropping the 20 × 31 cell at column card >>
     * 2; a lifted card gets a shadow at its spot and is drawn 4 pixels up and left. The clip is
     * set back to the full board size afterwards.
     */
    private void drawCard(Graphics gc, int card, int pileX, int pileY, boolean lifted)
    {
        int shadowH = 0;
        int cardY = pileY;
        if (lifted) {
            // the shadow stays in place and the card is lifted up and left
            shadowH = 4;
            cardY = pileY - 4;
            // Shadow: the top corner rows, the same rows flipped vertically (16384) at the bottom,
            // and a translucent fill between them.
            this.directGraphics.drawPixels(this.tileMap, true, this.tileRows * 20 << 1, 20, pileX, pileY, 20, this.tileRows, 0, 4444);
            this.directGraphics.drawPixels(this.tileMap, true, this.tileRows * 20 << 1, 20, pileX, pileY - this.tileRows + 31, 20,
                    this.tileRows, 16384, 4444);
            int[] shadow = new int[]{pileX, pileX + 19, pileX + 19, pileX, pileY + this.tileRows, pileY + this.tileRows, pileY + 30, pileY + 30};
            this.directGraphics.fillPolygon(shadow, 0, shadow, 4, 4, -2013265920);
        }
        App.setClipRect(gc, pileX - shadowH, cardY, 20, 31);
        gc.drawImage(this.suitImages[card & 3], pileX - (card >> 2) * 20 - shadowH, cardY, 0);
        App.setClipRect(gc, 0, 0, 176, 278);
    }

    /**
     * Turns the move log into a queue of single-card steps, newest first, and plays it with commit
     * at the end; an empty log only plays the error sound. replaying is set first so the planned
     * and committed moves pass canMove freely and are not logged again.
     */
    public void undoMoves()
    {
        this.queueLength = 0;
        App.playSound((replaying = moveLogCount > 0) ? 3 : 2, false);
        if (replaying) {
            while (moveLogCount-- > 0) {
                int action;
                // A one-card entry is already the reverse move; longer ones are planned again from
                // target back to source; example: entry 594 plans 3 cards from pile 5 to pile 2.
                if ((action = moveLog[moveLogCount]) < 256) {
                    this.moveQueue[this.queueLength++] = action;
                    continue;
                }
                this.queueLength += planMoves(action >> 4 & 15, action & 15, (action >> 8 & 15) + 1, this.moveQueue, this.queueLength);
            }
            this.busy = true;
            this.startReplay(true, false);
        }
    }

    /**
     * Selector over the selected column, used on the run-choice screen.
     */
    private void drawCursor()
    {
        this.drawSelector(1 + 22 * selectedPile, 38 + this.scrollY, 1, 1);
    }

    /**
     * Draws a two-layer bracket around the selected cards, the outer layer offset by addW and addH
     * and the inner one in the fading colour, or a fixed colour when spareCapacity > 0. On screen
     * 2 it also shades the unselected part of the column. It sets skipAnim and asks the scroll to
     * keep the bracket's lower edge on screen.
     */
    private void drawSelector(int pileX, int pileY, int addW, int addH)
    {
        boolean hintScreen = App.screenId == 2;
        // Height grows 11 pixels per selected card beyond the first, less cards already parked.
        int lift = (this.selectCount - 1 - this.hintCount) * 11;
        int growH = hintScreen ? (pileCounts[selectedPile] - 1) * 11 - lift : 0;
        // Pulses 2, 1, 0, 1, changing every 5 frames, pulling the brackets inward.
        int startHue = Math.abs(this.swayCounter++ / 5 % 4 - 2);
        int moveX = pileX - 3;
        int moveY = pileY - 3;
        int bh = 37 + lift + growH + addH;
        int bw = 26 + addW;
        int[] borderCorners = new int[22];
        int bottom = bh - 2 - 1 - startHue + moveY;
        // y values go in slots 0-10 and x values in 11-21; the first eight pairs form one outline
        // and the last three another.
        borderCorners[0] = bottom;
        borderCorners[1] = bottom + 2;
        borderCorners[2] = bottom + 2;
        borderCorners[3] = bottom;
        int top = 2 + addH + startHue + growH + moveY;
        borderCorners[4] = top;
        borderCorners[5] = top - 2;
        borderCorners[6] = top - 2;
        borderCorners[7] = top;
        borderCorners[8] = bottom + 2;
        borderCorners[9] = bottom + 2;
        borderCorners[10] = bottom + 3;
        int right = bw - 1 - startHue + moveX;
        borderCorners[11] = right;
        borderCorners[12] = right - 2;
        int left = 2 + addW + startHue + moveX;
        borderCorners[13] = left;
        borderCorners[14] = left - 2;
        borderCorners[15] = left - 2;
        borderCorners[16] = left;
        borderCorners[17] = right - 2;
        borderCorners[18] = right;
        borderCorners[19] = right - 2;
        borderCorners[20] = right - 2;
        borderCorners[21] = right - 2;
        int stackHeight;
        // Shades from the pile top over the unselected cards and spareCapacity more card rows,
        // with rounded ends taken from tileMap.
        if (hintScreen && (stackHeight = growH + spareCapacity * 11) > 0) {
            int tileX = 3 + moveX;
            int tileY = 3 + moveY;
            int rows = Math.min(11, this.tileRows);
            this.directGraphics.drawPixels(this.tileMap, true, 0, 20, tileX, tileY, 20, rows, 0, 4444);
            int stackBottom = stackHeight + tileY;
            if (rows < stackHeight) {
                int[] fill = new int[]{tileX, tileX + 19, tileX + 19, tileX, rows + tileY, rows + tileY, stackBottom, stackBottom};
                this.directGraphics.fillPolygon(fill, 0, fill, 4, 4, 1996488704);
            }
            this.directGraphics.drawPixels(this.tileMap, true, 20 * this.tileRows, 20, tileX, stackBottom, 20, this.tileRows, 0, 4444);
        }
        if (this.flashTimer > 0) {
            --this.flashTimer;
        }
        // Outer layer first; then both halves are shifted back by addH and addW for the inner
        // layer.
        this.directGraphics.drawPolygon(borderCorners, 11, borderCorners, 0, 8, this.flashColors[this.flashTimer + 7]);
        this.directGraphics.drawPolygon(borderCorners, 19, borderCorners, 8, 3, this.flashColors[this.flashTimer + 7]);
        int i = 0;
        do {
            borderCorners[i] -= addH;
        } while (++i < 11);
        do {
            borderCorners[i] -= addW;
        } while (++i < 22);
        this.directGraphics.drawPolygon(borderCorners, 11, borderCorners, 0, 8, spareCapacity > 0 ? -52429 : this.flashColors[this.flashTimer]);
        this.directGraphics.drawPolygon(borderCorners, 19, borderCorners, 8, 3, spareCapacity > 0 ? -52429 : this.flashColors[this.flashTimer]);
        this.skipAnim = true;
        // Scroll so the bracket's lower edge ends at the screen bottom, 208.
        this.scrollTarget = -208 + borderCorners[0] + startHue - this.scrollY;
    }

    /**
     * Glides the held card from previousTarget to targetPile while state counts 4 to 0, lifted 4
     * pixels; columns use the snapshot height and other piles a 7-pixel drop; example: state 2 is
     * halfway.
     */
    private void animateCardReturn()
    {
        int x1 = pileOrigins[this.previousTarget];
        int y1 = pileOrigins[this.previousTarget + 16] + (this.previousTarget < 8 ? this.pileCountsCopy[this.previousTarget] * 11 : 7);
        int x2 = pileOrigins[this.targetPile];
        int y2 = pileOrigins[this.targetPile + 16] + (this.targetPile < 8 ? this.pileCountsCopy[this.targetPile] * 11 : 7);
        state = Math.max(state - 1, 0);
        this.drawFloatingCard(-4 + x2 + (x1 - x2) * state / 4, 4 + y2 + (y1 - y2) * state / 4, 4, 4);
    }

    /**
     * Drops the selection and every reservation; the snapshot counts are kept while a replay still
     * uses them.
     */
    public void clearSelection()
    {
        for (int i = 0; i < 16; i++) {
            this.selectCount = 0;
            reservedCounts[i] = 0;
            if (!this.busy) {
                this.pileCountsCopy[i] = 0;
            }
        }
    }

    /**
     * Settles where the held run goes: a legal target, which the cursor follows unless it is a
     * foundation, or else back to source. Queue steps that parked cards from sourcePile are
     * renamed to start at selectedPile, and undoing is cleared, so the reverse replay brings the
     * parked cards onto the chosen pile; example: 2 << 4 | 8 becomes 5 << 4 | 8 and plays as 8 to
     * 5.
     */
    public void confirmMove()
    {
        // Starts dropCard's four-frame glide.
        state = 4;
        boolean validMove = canMove(this.sourcePile, this.targetPile, this.selectCount);
        if (validMove) {
            if (this.targetPile < 12) {
                selectedPile = this.targetPile;
            }
        } else {
            selectedPile = this.targetPile = this.sourcePile;
        }
        for (int i = 0; i < this.queueLength; i++) {
            if (this.moveQueue[i] >> 4 == this.sourcePile) {
                this.moveQueue[i] &= 15;
                this.moveQueue[i] |= selectedPile << 4;
            }
        }
        this.undoing = false;
        this.awaitingInput = false;
        App.playSound(validMove ? 5 : 2, false);
    }

    /**
     * Glides the held card from its lifted spot over previousTarget onto targetPile in four
     * frames, then lands it in the board image and snapshot and waits, busy, for the reverse
     * replay. Once idle it commits the whole run with one moveCards after clearing the log, so
     * undo starts here, and then starts the win animation or asks for auto-moves.
     */
    private void dropCard()
    {
        int x1 = pileOrigins[this.previousTarget] - 4;
        int y1 = pileOrigins[this.previousTarget + 16] + 4 + (this.previousTarget < 8 ? this.pileCountsCopy[this.previousTarget] * 11 : 7);
        int x2 = pileOrigins[this.targetPile];
        int y2 = pileOrigins[this.targetPile + 16] + (this.targetPile < 8 ? this.pileCountsCopy[this.targetPile] * 11 : 0);
        if (state > 0) {
            if (--state == 0) {
                this.busy = true;
                this.drawCard(this.boardGraphics, this.carriedCard, x2, y2, false);
                this.pileCountsCopy[this.targetPile]++;
            }
            // The selector fade follows the drop, from 0 at state 4 up to 7 at state 0.
            this.flashTimer = (4 - state) * 7 / 4;
            this.drawFloatingCard(x2 + (x1 - x2) * state / 4, y2 + (y1 - y2) * state / 4, 4 * state / 4, 4 * state / 4);
        } else if (!this.busy) {
            if (this.sourcePile != this.targetPile) {
                moveLogCount = 0;
                moveCards(this.sourcePile, this.targetPile, this.selectCount);
            }
            this.selectCount = 0;
            App.restoreScreen();
            if (finished) {
                this.winFrame = 0;
                state = 0;
            } else {
                this.pendingAutoMove = true;
            }
        }
    }

    /**
     * Prepares stepReplay to play moveQueue from its start: snapshots tableau into savedTableau,
     * clears in-flight counts and the twelve slots, and marks busy with one move in flight.
     */
    private void startReplay(boolean forward, boolean permanent)
    {
        this.replayForward = forward;
        this.replayAll = permanent;
        this.undoing = true;
        this.busy = true;
        this.awaitingInput = false;
        this.replayIndex = 0;
        this.pendingCount = 1;
        for (int i = 0; i < 16; i++) {
            this.incomingCounts[i] = 0;
            System.arraycopy(tableau[i], 0, this.savedTableau[i], 0, this.pileCountsCopy[i] = pileCounts[i]);
        }
        for (int i = 0; i < 12; i++) {
            this.moveHistory[i][0] = 0;
        }
    }

    /**
     * Advances every in-flight move by one frame. A move starts by leaving the snapshot's source
     * pile for its destination and erasing the card from the board image, but waits while another
     * card is still flying into its source. After replayBatch frames the newest move lets one more
     * start, up to 12; after stepFrames frames a move lands in the board image and frees its slot.
     * When the queue is used up and nothing is in flight, busy is cleared and forward play without
     * replayAll commits every move.
     */
    private void stepReplay(boolean draw)
    {
        int frame = this.replayIndex;
        int queued = this.pendingCount;
        int processed = 0;
        while (processed < queued) {
            // Reverse play takes the entry before frame and, below, swaps from and to.
            if (!this.undoing) {
                --frame;
            }
            if (frame == this.queueLength || frame < 0) {
                // busy stays set while earlier moves of this pass are still flying.
                if (!(this.busy = processed != 0) && this.replayForward) {
                    if (!this.replayAll) {
                        for (; processed < this.queueLength; processed++) {
                            moveCards(this.moveQueue[processed] >> 4 & 15, this.moveQueue[processed] & 15, 1);
                        }
                    }
                    if (finished) {
                        this.winFrame = 0;
                    }
                }
                return;
            }
            int move = this.moveQueue[frame];
            int to = move & 15;
            int from = move >> 4;
            int[] history = this.moveHistory[frame % 12];
            if (this.undoing) {
                ++frame;
            } else {
                int swap = from;
                from = to;
                to = swap;
            }
            int step = history[0];
            history[0] = step + 1;
            if (step == 0) {
                // wait until no card is still flying into the source pile
                if (this.incomingCounts[from] > 0) {
                    // Only the moves before this one stay in flight.
                    this.pendingCount = processed;
                    --history[0];
                    return;
                }
                // Counts cards leaving the source so drawSelector shrinks its bracket.
                if (from == this.sourcePile) {
                    ++this.hintCount;
                }
                this.lastMovedTo = to;
                ++this.incomingCounts[to];
                int fromX = history[1] = pileOrigins[from];
                history[3] = pileOrigins[to];
                int remaining = --this.pileCountsCopy[from];
                // Columns stack 11 pixels per card; cells and foundations draw in place.
                int fromY = history[2] = pileOrigins[from + 16] + remaining * (from < 8 ? 11 : 0);
                history[4] = pileOrigins[to + 16] + this.pileCountsCopy[to] * (to < 8 ? 11 : 0);
                this.savedTableau[to][this.pileCountsCopy[to]++] = history[5] = this.savedTableau[from][remaining];
                clipTo(this.boardGraphics, fromX, fromY, 20, 31);
                this.drawBackdrop();
                clipTo(this.boardGraphics, 0, 0, 176, 278);
                if (remaining > 0) {
                    this.drawCard(this.boardGraphics, this.savedTableau[from][remaining - 1], fromX, fromY - (from < 8 ? 11 : 0), false);
                }
            }
            // The newest move lets one more start, so flights overlap; the count is capped by the
            // moves left and by the 12 slots.
            if (step >= this.replayBatch && processed == queued - 1) {
                this.pendingCount = Math.min(Math.min(this.undoing ? this.queueLength - this.replayIndex : this.replayIndex, this.pendingCount) + 1, 12);
            }
            if (step >= this.stepFrames) {
                // Reverse play releases the reservation on the pile the card left; for a cell only
                // when no earlier queue entry has it as source.
                if (!this.undoing) {
                    int earlier;
                    if (from < 8) {
                        earlier = -1;
                        reservedCounts[from]--;
                    } else {
                        earlier = frame;
                        while (--earlier >= 0 && (this.moveQueue[earlier] >> 4 & 15) != from) {
                        }
                    }
                    if (earlier < 0) {
                        reservedCounts[from]--;
                    }
                }
                this.replayIndex += this.undoing ? 1 : -1;
                --this.incomingCounts[to];
                history[0] = 0;
                --this.pendingCount;
                // step equals stepFrames here, so the card is drawn at its end point.
                this.drawCard(this.boardGraphics, history[5], history[1] + (history[3] - history[1]) * step / this.stepFrames,
                        history[2] + (history[4] - history[2]) * step / this.stepFrames, false);
                if (this.replayAll) {
                    moveCards(from, to, 1);
                }
            }
            // The lifted card is drawn on screen step / stepFrames of the way along; example: x 1
            // to 67 at step 2 gives 1 + 66 × 2 / 4 = 34.
            if (draw) {
                this.drawCard(this.graphics, history[5], history[1] + (history[3] - history[1]) * step / this.stepFrames,
                        this.scrollY + history[2] + (history[4] - history[2]) * step / this.stepFrames, true);
            }
            processed++;
        }
    }

    /**
     * Draws the held card on screen at scrolled y: a shadow offset by highlightX and highlightY
     * when either is nonzero, the selector bracket, then the card.
     */
    private void drawFloatingCard(int x, int y, int highlightX, int highlightY)
    {
        y += this.scrollY;
        if ((highlightX | highlightY) != 0) {
            int textureX = x + highlightX;
            int textureY = y + highlightY;
            this.directGraphics.drawPixels(this.tileMap, true, this.tileRows * 20 << 1, 20, textureX, textureY, 20, this.tileRows, 0, 4444);
            this.directGraphics.drawPixels(this.tileMap, true, this.tileRows * 20 << 1, 20, textureX, textureY - this.tileRows + 31, 20,
                    this.tileRows, 16384, 4444);
            int[] shadow = new int[]{textureX, textureX + 19, textureX + 19, textureX, textureY + this.tileRows, textureY + this.tileRows,
                    textureY + 30, textureY + 30};
            this.directGraphics.fillPolygon(shadow, 0, shadow, 4, 4, -2013265920);
        }
        this.drawSelector(x, y, highlightX, highlightY);
        this.drawCard(this.graphics, this.carriedCard, x, y, false);
    }

    /**
     * Lifts the held card off its pile over four frames once the parking replay has finished: at
     * state 0 it takes the card from the snapshot, erases it from the board image and redraws the
     * card beneath; at state 4 it calls App.restoreScreen.
     */
    private void placeCard()
    {
        boolean high = this.sourcePile >= 8;
        int remaining = pileCounts[this.sourcePile] - this.selectCount;
        int cx0 = pileOrigins[this.sourcePile];
        int cy1 = pileOrigins[this.sourcePile + 16] + remaining * 11;
        if (!this.busy) {
            if (state == 0) {
                this.carriedCard = this.savedTableau[selectedPile][--this.pileCountsCopy[selectedPile]];
                clipTo(this.boardGraphics, cx0, cy1, 20, 31);
                this.drawBackdrop();
                clipTo(this.boardGraphics, 0, 0, 176, 278);
                if (remaining > 0) {
                    this.drawCard(this.boardGraphics, tableau[selectedPile][remaining - 1], cx0, cy1 - (high ? 0 : 11), false);
                }
            }
            // Moves up to 4 left and 4 down (11 on cells) while the shadow offset grows from 0 to
            // 4; example: state 2 gives 2 left and 2 down.
            this.drawFloatingCard(cx0 + -4 * state / 4, cy1 + (4 + (high ? 7 : 0)) * state / 4, 4 * state / 4, 4 * state / 4);
            if (++state == 4) {
                App.restoreScreen();
            }
        }
    }

    /**
     * Creates the board's graphics on first use and resets the menu to its opening state.
     */
    protected void afterDraw()
    {
        if (this.boardGraphics == null) {
            this.directBoard = DirectUtils.getDirectGraphics(this.boardGraphics = this.boardImage.getGraphics());
        }
        if (this.menuOpen) {
            this.newGamePending = false;
            this.confirmPending = false;
            this.exitPending = false;
            this.menuIndex = 0;
            this.previousMenuIndex = 0;
            this.dialogTimer = 5;
            this.dialogChoice = 0;
            this.menuAnim = 0;
        }
    }

    // the empty loading bar that App.readFullyWithProgress fills
    public static void drawLoadingScreen(Graphics gc)
    {
        gc.setColor(0);
        gc.fillRect(16, 125, 144, 2);
    }

    /**
     * Draws a w × h frame of 2 × 2 dots clockwise from the top-left, stepping the colour on each
     * dot, down on the top and left edges and up on the others, with the low byte forced to 0xff;
     * shifting focusColor on each call makes the pattern cycle.
     */
    public static void drawFocusFrame(Graphics gc, int x, int y, int w, int h)
    {
        int col = 1;
        int row = 0;
        int color = focusColor = focusColor - 1118481 & 0xffffff;
        int step = 525080;
        gc.setColor(color);
        while (col < w) {
            gc.setColor((color = color - step & 0xffffff) | 0xff);
            gc.fillRect(col++ + x, y, 2, 2);
        }
        while (++row < h) {
            gc.setColor((color = color + step & 0xffffff) | 0xff);
            gc.fillRect(col + x, row + y, 2, 2);
        }
        while (--col > 0) {
            gc.setColor((color = color + step & 0xffffff) | 0xff);
            gc.fillRect(col + x, row + y, 2, 2);
        }
        while (--row > 0) {
            gc.setColor((color = color - step & 0xffffff) | 0xff);
            gc.fillRect(x, row + y, 2, 2);
        }
    }

    /**
     * Draws n right-aligned so its last digit ends at xPosition, 8 pixels per character, from the
     * 77-wide glyph strip; a minus sign uses glyph 10.
     */
    public static void drawNumber(int n, DirectGraphics directGraphics, int xPosition, int yPosition)
    {
        String digits = String.valueOf(n);
        int digit = digits.length();
        while (--digit >= 0) {
            int last = (digits.charAt(digit) - 48) * 7;
            xPosition -= 8;
            directGraphics.drawPixels(digitFont, true, last >= 0 ? last : 70, 77, xPosition + 1, yPosition, 7, 6, 0, 4444);
        }
    }

    /**
     * Same generator as nextRandom with its own seed, so sparkles leave the deal sequence alone.
     */
    private static int nextSparkleRandom()
    {
        return Math.abs(sparkleSeed = sparkleSeed * 125 % 2796203) - 1;
    }

    /**
     * Animates count sparkles of five ints each: delay, life, x, y and sprite-set offset. Once the
     * delay passes, life counts down from 32; at -1 the sparkle respawns with a delay of minDelay
     * to minDelay + delayRange - 1, at a random spot in the given rectangle, using with rotate one
     * of seven sprite sets at random.
     */
    public static void drawSparkles(DirectGraphics target, int[] sparkles, int count, boolean rotate, int drawX, int drawY,
            int width, int h, int minDelay, int delayRange)
    {
        int totIdx = 0;
        for (int i = 0; i < count; i++) {
            // The delay stays negative until the respawn, so life keeps counting down each frame.
            if (--sparkles[totIdx] < 0) {
                int life = --sparkles[totIdx + 1];
                if (life < 0) {
                    sparkles[totIdx] = nextSparkleRandom() % delayRange + minDelay;
                    sparkles[totIdx + 1] = 32;
                    sparkles[totIdx + 2] = nextSparkleRandom() % width + drawX;
                    sparkles[totIdx + 3] = nextSparkleRandom() % h + drawY;
                    sparkles[totIdx + 4] = rotate ? nextSparkleRandom() % 7 * 105 : 0;
                } else {
                    int x = sparkles[totIdx + 2];
                    int y2 = sparkles[totIdx + 3];
                    int ptr = -1;
                    // For life >> 2 from 7 down to 1 the frames shown are 0, 0, 1, 2, 2, 1, 0; at
                    // 0 nothing is drawn.
                    switch (life >> 2) {
                        case 1:
                        case 6:
                        case 7:
                            ptr = 0;
                            break;
                        case 2:
                        case 5:
                            ptr = 1;
                            break;
                        case 3:
                        case 4:
                            ptr = 2;
                            break;
                        default:
                            break;
                    }
                    if (ptr >= 0) {
                        // Frame ptr starts 35 shorts per frame into the chosen set.
                        target.drawPixels(sparkleSprites, true, sparkles[totIdx + 4] + ptr * 35, 7, x, y2, 7, 5, 0, 4444);
                    }
                }
            }
            totIdx += 5;
        }
    }

    /**
     * Sets the clip to exactly the given rectangle.
     */
    public static final void clipTo(Graphics gc, int x, int y, int width, int height)
    {
        gc.setClip(x, y, width, height);
        gc.clipRect(x, y, width, height);
    }

    /**
     * Clip back to the 176 × 208 screen.
     */
    public static final void resetClip(Graphics gc)
    {
        gc.setClip(0, 0, 176, 208);
        gc.clipRect(0, 0, 176, 208);
    }

    /**
     * Requests a pause from outside play; setting App.started makes drawFrame open LockScreen
     * without arming the exit menu.
     */
    public void pauseGame() {
        App.started = true;
        pausePending = true;
        LockScreen.instance.open(true);
    }
}
