/*
 * Drives the gallery through the screens. openGallery sets the chips and unlock flags over the
 * current piles, chooses the gallery from the main menu and waits for its banner colour. shows
 * waits for a colour at a point and then lets 15 frames pass. Pictures are told apart by the
 * colour at one point, and unlock bit n marks picture n as bought.
 */
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.Test;

// job 7, with the placeholder pictures told apart by their colours
public class GalleryTest {
    static final int BANNER = 0x402040;
    static final int FIRST_PICTURE = 0xC04040;
    static final int SECOND_PICTURE = 0x40C040;
    static final int FINALE = 0x502020;

    @BeforeClass
    public static void startAGame() throws Exception {
        Phone.start();
        Phone.deal();
        Phone.toMainMenu();
    }

    static void openGallery(int chips, int unlockFlags) throws Exception {
        // Phone.board() keeps the dealt piles, so only the chips and flags change.
        Phone.setBoard(chips, unlockFlags, 0, Phone.board());
        Phone.choose("Gallery: Lena");
        shows("the gallery", 5, 150, BANNER);
    }

    static void shows(String what, int x, int y, int colour) throws Exception {
        Phone.waitFor(what, () -> Phone.pixel(x, y) == colour);
        Phone.frames(15);
    }

    static void scroll(int key, int slots) throws Exception {
        for (int i = 0; i < slots; i++) {
            Phone.key(key);
            Phone.frames(15);
        }
    }

    @Test
    public void fireBuysThePictureInViewWhenTheChipsAreThere() throws Exception {
        openGallery(150, 2);
        // Two slots to the right, FIRE buys nothing with 150 chips, so both the chips and the
        // flags stay as they were.
        scroll(Phone.RIGHT, 2);
        Phone.key(Phone.FIRE);
        Phone.frames(15);
        assertEquals(150, CardGame.score);
        assertEquals(2, CardGame.unlockFlags);

        scroll(Phone.LEFT, 2);
        // Back on the first picture, FIRE pays 100 chips, sets bit 0 (flags 2 become 3) and shows
        // the picture full screen.
        Phone.key(Phone.FIRE);
        assertEquals(50, CardGame.score);
        assertEquals(3, CardGame.unlockFlags);
        shows("the bought picture full screen", 88, 100, FIRST_PICTURE);
        // '3' steps to the next picture, the second one, already owned under flag 2.
        Phone.key('3');
        shows("the next picture bought", 88, 100, SECOND_PICTURE);
        Phone.key(Phone.SOFT_RIGHT);
        shows("the gallery again", 5, 150, BANNER);
        Phone.key(Phone.SOFT_RIGHT);
        Phone.screen("Main menu");
    }

    @Test
    public void theSeventhSlotPlaysTheFinaleOnceAllSixAreBought() throws Exception {
        // A value of 63 sets all six unlock bits, which the seventh slot needs before FIRE will
        // play the finale.
        Phone.setBoard(0, 63, 0, Phone.board());
        Phone.resume();
        // '*' opens the gallery straight from the board.
        Phone.key('*');
        shows("the gallery from the board", 5, 150, BANNER);
        scroll(Phone.RIGHT, 6);
        Phone.key(Phone.FIRE);
        shows("the finale", 88, 100, FINALE);
        Phone.key(Phone.FIRE);
        shows("the gallery again", 5, 150, BANNER);
        Phone.keys(Phone.SOFT_RIGHT, Phone.LEFT, Phone.FIRE);
        Phone.screen("Main menu");
    }

    // a picture the phone cannot make, as when memory runs short, is given up for the gallery
    @Test
    public void aPictureThatCannotBeMadeLeavesForTheGallery() throws Exception {
        // pictureData is private, so reflection swaps its first entry for three bytes that make no
        // picture. The finally block puts the real bytes back, because LockScreen.instance stays
        // in use for the rest of the run.
        Field field = LockScreen.class.getDeclaredField("pictureData");
        field.setAccessible(true);
        byte[][] pictures = (byte[][]) field.get(LockScreen.instance);
        byte[] first = pictures[0];
        pictures[0] = new byte[] {1, 2, 3};
        try {
            openGallery(0, 1);
            // With flag 1 the first picture is owned, so FIRE tries to show it, and the gallery
            // must come back instead.
            Phone.key(Phone.FIRE);
            shows("the gallery again", 5, 150, BANNER);
            Phone.key(Phone.SOFT_RIGHT);
            Phone.screen("Main menu");
        } finally {
            pictures[0] = first;
        }
    }
}
