/*
 * Checks that quitting saves the game across two starts. A first run, in a java process of its own
 * with user.home in a temporary folder and MicroEmulator's file record store, deals, mutes the
 * music, writes its piles to a file and quits with '#'. This run then starts on the same home
 * folder and expects "Continue...", the music still off and the same piles.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// job 13: two runs of the game on MicroEmulator's file record store in a home of their own
public class QuitRestartTest {
    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    @Test
    public void quitSavesTheGameAndTheNextStartRestoresIt() throws Exception {
        File board = new File(home.getRoot(), "board");
        Process firstRun = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true",
                "-Duser.home=" + home.getRoot(), "-cp", System.getProperty("java.class.path"),
                QuitRestartTest.class.getName(), board.getPath()).inheritIO().start();
        // An exit status of 0 shows that main got through to System.exit without an error.
        assertEquals(0, firstRun.waitFor());

        // Points this run at the folder the first run saved in, before the host starts.
        System.setProperty("user.home", home.getRoot().getPath());
        Phone.start("--rms", "file");
        assertEquals("Continue...", Phone.entries().get(0));
        assertFalse(App.musicOn);
        Phone.resume();
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(board))) {
            assertArrayEquals((int[][]) in.readObject(), Phone.board());
        }
    }

    // the first run: a deal and the music off, the board written down, then # quits
    public static void main(String[] args) throws Exception {
        Phone.start("--rms", "file");
        Phone.deal();
        Phone.key('0');
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(args[0]))) {
            out.writeObject(Phone.board());
        }
        // '#' quits the game; System.exit then ends the process with status 0.
        GameCanvas.instance.keyPressed('#');
        System.exit(0);
    }
}
