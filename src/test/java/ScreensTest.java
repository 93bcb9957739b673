/*
 * Visits the main menu's Statistics, Options, Help and Info screens after one deal. Forms and
 * lists are read through Phone, and the board's colours through Phone.pixel.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;

import org.junit.BeforeClass;
import org.junit.Test;

// jobs 9 to 12: the screens of the main menu, with a game dealt
public class ScreensTest {
    @BeforeClass
    public static void startAGame() throws Exception {
        Phone.start();
        Phone.deal();
        Phone.toMainMenu();
    }

    @Test
    public void statisticsShowTheGamesAndChips() throws Exception {
        Phone.choose("Statistics");
        Phone.screen("Statistics");
        // One deal, none solved, and the -52 chips the deal left.
        assertEquals("Summary\nTotal: 1\nSolved: 0\nChips: -52", Phone.text());
        Phone.command("Back");
        Phone.screen("Main menu");
    }

    @Test
    public void optionsApplyOnBack() throws Exception {
        Phone.resume();
        // A pixel of the board near the top, to compare once the background option has changed.
        int panel = Phone.pixel(88, 10);
        Phone.toMainMenu();

        Phone.choose("Options");
        Phone.screen("Options");
        Form form = (Form) Phone.current();
        for (int i = 0; i < form.size(); i++) {
            Item item = form.get(i);
            // Index 1 of both choice groups turns the option off; the change takes effect only
            // when Back is pressed.
            if (item.getLabel().equals("Music:") || item.getLabel().equals("Background:")) {
                ((ChoiceGroup) item).setSelectedIndex(1, true);
            }
        }
        Phone.command("Back");
        Phone.screen("Main menu");
        assertFalse(App.musicOn);
        assertFalse(App.backgroundEnabled);

        Phone.resume();
        // The board now draws that point in another colour.
        assertNotEquals("the other board panels", panel, Phone.pixel(88, 10));
        Phone.toMainMenu();
    }

    @Test
    public void helpLeadsToItsPagesAndBack() throws Exception {
        Phone.choose("Help");
        Phone.screen("Help");
        assertEquals(Arrays.asList("Description", "Rules", "Gallery", "Controls"), Phone.entries());
        Phone.choose("Rules");
        Phone.screen("Rules");
        assertTrue(Phone.text().startsWith("The aim of the game is to place all cards in the four Home Cells"));
        Phone.command("Back");
        Phone.screen("Help");
        Phone.command("Back");
        Phone.screen("Main menu");
    }

    @Test
    public void infoPlaysUntilAKey() throws Exception {
        Phone.choose("Info");
        // Info is drawn on the game canvas, and its picture is recognised by the colour at the
        // centre.
        Phone.waitFor("the info picture", () -> Phone.current() instanceof GameCanvas && Phone.pixel(88, 100) == 0x205020);
        Phone.key(Phone.FIRE);
        Phone.screen("Main menu");
    }
}
