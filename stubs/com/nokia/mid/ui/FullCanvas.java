// Stand-in for the Nokia UI API's com.nokia.mid.ui.FullCanvas (no registry serves it):
// a full-screen MIDP Canvas with the soft-key code the game reads.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

import org.microemu.MIDletBridge;

public abstract class FullCanvas extends Canvas {
    public static final int KEY_SOFT1 = -6;

    protected FullCanvas() {
        setFullScreenMode(true);
        // Nokia phones paint a canvas built in the MIDlet's constructor; MicroEmulator
        // paints only for its current MIDlet, which it learns in startApp otherwise.
        MIDletBridge.setCurrentMIDlet(MIDletBridge.getCurrentMIDlet());
    }
}
