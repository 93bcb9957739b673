import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class StartTest {
    // job 1: the whole pack loads, the intro plays, the main menu opens
    @Test
    public void startLoadsThePackAndOpensTheMainMenu() throws Exception {
        Phone.start();
        // The menu must match these entries in exactly this order, since list equality compares
        // position by position.
        assertEquals(Arrays.asList("New game", "Gallery: Lena", "Statistics", "Options", "Help", "Info"),
                Phone.entries());
    }
}
