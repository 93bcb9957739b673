/*
 * Drives the menu that SOFT_RIGHT opens over the board, and the mute key, on a game dealt once for
 * the whole class. The menu's entries are, in order, resume, gallery, new deal and main menu;
 * RIGHT steps from the first entry and FIRE picks. settle gives each key's effect 30 frames. The
 * sound test reaches into SoundManager's private arrays to remove first the volume control and
 * then the player.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;

import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import org.junit.BeforeClass;
import org.junit.Test;

// jobs 6, 8 and 14, on a dealt game
public class InGameMenuTest {
    @BeforeClass
    public static void startAGame() throws Exception {
        Phone.start();
        Phone.deal();
        Phone.frames(10);
    }

    static void settle() throws Exception {
        Phone.frames(30);
    }

    @Test
    public void theMenuResumesDealsAgainOrLeavesForTheMainMenu() throws Exception {
        int[][] board = Phone.board();
        // With the menu open, '1', which on the board sends the selected card to a free cell, must
        // leave the piles as they were.
        Phone.keys(Phone.SOFT_RIGHT, '1');
        settle();
        assertArrayEquals("the open menu takes the keys", board, Phone.board());
        Phone.key(Phone.FIRE);
        settle();
        // Once the game is resumed, the same key does move a card.
        Phone.key('1');
        settle();
        assertFalse("resumed, the board takes the keys", Arrays.deepEquals(board, Phone.board()));

        Phone.keys(Phone.SOFT_RIGHT, Phone.RIGHT, Phone.FIRE);
        Phone.waitFor("the gallery", () -> Phone.pixel(5, 150) == GalleryTest.BANNER);
        Phone.frames(15);
        Phone.key(Phone.SOFT_RIGHT);
        // SOFT_RIGHT leaves the gallery for the menu, detected when the banner colour is gone.
        Phone.waitFor("the menu again", () -> Phone.pixel(5, 150) != GalleryTest.BANNER);
        Phone.key(Phone.FIRE);
        settle();

        board = Phone.board();
        int total = CardGame.stats[0];
        // Two RIGHT presses reach the new deal. The first FIRE picks it and the second answers its
        // question with no.
        Phone.keys(Phone.SOFT_RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.FIRE, Phone.FIRE);
        settle();
        assertArrayEquals("new deal, answered no", board, Phone.board());
        // FIRE asks again, LEFT moves to yes and FIRE confirms, which counts one more game in
        // stats[0].
        Phone.keys(Phone.FIRE, Phone.LEFT, Phone.FIRE);
        settle();
        assertEquals("new deal, answered yes", total + 1, CardGame.stats[0]);

        board = Phone.board();
        // Leaving for the main menu keeps the game: it is offered as "Continue..." and resumes
        // with the same piles.
        Phone.toMainMenu();
        assertEquals("Continue...", Phone.entries().get(0));
        Phone.resume();
        assertArrayEquals(board, Phone.board());
    }

    @Test
    public void zeroMutesAndRestoresMusicAndEffects() throws Exception {
        // '0' turns music and effects off together, and a second press turns both back on.
        Phone.key('0');
        assertFalse(App.musicOn || App.sfxOn);
        Phone.key('0');
        assertTrue(App.musicOn && App.sfxOn);
    }

    // the music as the phone may load it: with no volume control, or with no player at all
    @Test
    public void theMusicGetsByWithoutItsVolumeControlOrPlayer() throws Exception {
        Field field = SoundManager.class.getDeclaredField("players");
        field.setAccessible(true);
        Player[] players = (Player[]) field.get(null);
        Player player = players[0];
        field = SoundManager.class.getDeclaredField("volumes");
        field.setAccessible(true);
        VolumeControl[] volumes = (VolumeControl[]) field.get(null);
        VolumeControl volume = volumes[0];
        // With volumes[0] null, playing sound 7 must still start players[0], the player whose
        // state the test reads.
        volumes[0] = null;
        try {
            App.stopSound();
            App.playSound(7, true);
            assertEquals(Player.STARTED, player.getState());

            App.stopSound();
            // With no player at all, playing and stopping the sound must not throw.
            players[0] = null;
            App.playSound(7, true);
            App.stopSound();
        } finally {
            players[0] = player;
            volumes[0] = volume;
        }
    }
}
