import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEMutableImage;

// Drives the game as a user does, in MicroEmulator's headless host.
public class Phone {
    /**
     * Key codes as the canvas receives them; Fire is the digit key '5'.
     */
    public static final int SOFT_RIGHT = -7;
    public static final int UP = -1;
    public static final int LEFT = -3;
    public static final int RIGHT = -4;
    public static final int FIRE = '5';

    public interface Condition {
        boolean holds() throws Exception;
    }

    // starts the MIDlet and waits for the main menu
    public static void start(String... hostArguments) throws Exception {
        // The caller's host arguments go first, then the fixed ones: the system class loader, so
        // the game's static fields are the ones the tests read; a 176 × 208 screen; and the MIDlet
        // class App last.
        String[] arguments = new String[hostArguments.length + 5];
        System.arraycopy(hostArguments, 0, arguments, 0, hostArguments.length);
        System.arraycopy(new String[] {"--usesystemclassloader", "--resizableDevice", "176", "208", "App"}, 0,
                arguments, hostArguments.length, 5);
        Headless.main(arguments);
        screen("Main menu");
    }

    // "New game" from a main menu with no game saved
    public static void deal() throws Exception {
        choose("New game");
        // screenId 1 is the board at rest.
        waitFor("the deal", () -> App.screenId == 1);
    }

    // "Continue..." from the main menu, until the board takes keys
    public static void resume() throws Exception {
        choose("Continue...");
        waitFor("the board", () -> current() instanceof GameCanvas);
        frames(10);
    }

    // waits until the screen of that title is shown
    public static void screen(String title) throws Exception {
        waitFor("the screen " + title, () -> current() != null && title.equals(current().getTitle()));
    }

    public static Displayable current() {
        return Display.getDisplay(App.instance).getCurrent();
    }

    public static void waitFor(String what, Condition condition) throws Exception {
        // Every wait fails after 20 seconds, polling every 20 ms, so a stuck screen ends the test
        // with the thing awaited named rather than hanging it.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    // lets the game paint the given number of frames
    public static void frames(int count) throws InterruptedException {
        for (int i = 0; i < count; i++) {
            synchronized (GameCanvas.instance) {
                // Each wake-up counts as one frame. The 500 ms cap lets a canvas that never
                // notifies still move on after count × 0.5 s.
                GameCanvas.instance.wait(500);
            }
        }
    }

    // a key press and release on the canvas, each handled in a frame of its own; delivered
    // under the canvas lock, as the phone's event thread never delivers one during a paint
    public static void key(int code) throws InterruptedException {
        synchronized (GameCanvas.instance) {
            GameCanvas.instance.keyPressed(code);
        }
        frames(2);
        synchronized (GameCanvas.instance) {
            GameCanvas.instance.keyReleased(code);
        }
        frames(2);
    }

    public static void keys(int... codes) throws InterruptedException {
        for (int code : codes) {
            key(code);
        }
    }

    // picks an entry of the main menu, or of the list on screen, by its text
    public static void choose(String entry) {
        List list = (List) current();
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(entry)) {
                // Selects the entry, then calls commandAction with SELECT_COMMAND as the List does
                // on a select.
                list.setSelectedIndex(i, true);
                App.instance.commandAction(List.SELECT_COMMAND, list);
                return;
            }
        }
        throw new AssertionError("no entry " + entry + " in " + entries());
    }

    public static java.util.List<String> entries() {
        List list = (List) current();
        java.util.List<String> entries = new java.util.ArrayList<String>();
        for (int i = 0; i < list.size(); i++) {
            entries.add(list.getString(i));
        }
        return entries;
    }

    // presses a command of the screen shown, such as Back or Yes
    public static void command(String label) throws Exception {
        Displayable screen = current();
        // getCommands is not public in Displayable, hence reflection.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        for (Object command : (Vector<?>) commands.invoke(screen)) {
            if (((Command) command).getLabel().equals(label)) {
                App.instance.commandAction((Command) command, screen);
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + screen.getTitle());
    }

    // the texts of the form shown
    public static String text() {
        Form form = (Form) current();
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < form.size(); i++) {
            // Every item must be a StringItem; any other kind fails the cast.
            text.append(((StringItem) form.get(i)).getText());
        }
        return text.toString();
    }

    // the piles as CardGame.saveState writes them: 8 columns, 4 free cells, 4 home cells
    public static int[][] board() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        CardGame.saveState(new DataOutputStream(bytes));
        // The layout is 8 columns of 19 card bytes, 4 free cells of 1 and 4 home cells of 13: 152
        // + 4 + 52 = 208. One count byte per pile follows from byte 208.
        byte[] state = bytes.toByteArray();
        int[][] piles = new int[16][];
        int offset = 0;
        for (int i = 0; i < 16; i++) {
            piles[i] = new int[state[208 + i]];
            for (int j = 0; j < piles[i].length; j++) {
                // Card numbers run from 0 to 51, so the signed byte needs no mask.
                piles[i][j] = state[offset + j];
            }
            offset += i < 8 ? 19 : i < 12 ? 1 : 13;
        }
        return piles;
    }

    // a card as the game numbers it: rank 0 (ace) to 12 (king); suits 0, 1 black, 2, 3 red
    public static int card(int rank, int suit) {
        // For example, the queen of hearts, rank 11 suit 2, is 11 << 2 | 2 = 46.
        return rank << 2 | suit;
    }

    // sets the piles through CardGame.loadState, as a saved game is read at start
    public static void setBoard(int score, int unlockFlags, int selectedPile, int[]... piles) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (int i = 0; i < 16; i++) {
            // Pads each slot with zeros, and piles not given load empty. Each pile must fit its
            // slot of 19, 1 or 13 cards.
            for (int j = 0; j < (i < 8 ? 19 : i < 12 ? 1 : 13); j++) {
                out.writeByte(i < piles.length && j < piles[i].length ? piles[i][j] : 0);
            }
        }
        for (int i = 0; i < 16; i++) {
            out.writeByte(i < piles.length ? piles[i].length : 0);
        }
        // The game counts are written back unchanged, so setBoard leaves the totals alone.
        out.writeInt(CardGame.stats[0]);
        out.writeInt(CardGame.stats[1]);
        // The fields after the counts follow the order loadState reads; only selectedPile, score
        // and unlockFlags come from the caller.
        out.writeBoolean(false);
        out.writeInt(-1);
        out.writeInt(1);
        out.writeInt(selectedPile);
        out.writeInt(score);
        out.writeInt(unlockFlags);
        out.writeInt(0);
        CardGame.loadState(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
    }

    // from the board, through the in-game menu's last entry
    public static void toMainMenu() throws Exception {
        // Soft Right opens the in-game menu, and three steps right reach its fourth, last entry.
        keys(SOFT_RIGHT, RIGHT, RIGHT, RIGHT, FIRE);
        screen("Main menu");
    }

    // the colour on the screen
    public static int pixel(int x, int y) {
        J2SEDeviceDisplay display = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
        // Masks off alpha so that colours compare as 0xRRGGBB.
        return ((BufferedImage) ((J2SEMutableImage) display.getDisplayImage()).getImage()).getRGB(x, y) & 0xFFFFFF;
    }
}
