/*
 * Loads one MIDI track into memory and plays it through MMAPI, tracking which player is current.
 * load reads a length-prefixed block, creates a player from it and realizes it. play stops and
 * rewinds the current track before it starts one. Media errors are ignored, so a player that fails
 * to be created stays null and play does nothing for it.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class SoundManager {
	private static byte[][] midiData;
	private static ByteArrayInputStream[] streams;
	private static Player[] players;
	private static VolumeControl[] volumes;
	/**
	 * -1 means no player is playing.
	 */
	private static int current = -1;

	public static final void load(DataInputStream in) throws IOException {
		midiData = new byte[1][];
		streams = new ByteArrayInputStream[1];
		players = new Player[1];
		volumes = new VolumeControl[1];

		for (int i = 0; i < 1; ++i) {
			// The length is read as an unsigned 16-bit value, so a track holds at most 65535
			// bytes.
			midiData[i] = new byte[in.readUnsignedShort()];
			App.readFullyWithProgress(in, midiData[i]);
			try {
				streams[i] = new ByteArrayInputStream(midiData[i]);
				players[i] = Manager.createPlayer(streams[i], "audio/" + (i == 0 ? "midi" : "x-wav"));
				players[i].realize();
				volumes[i] = (VolumeControl)players[i].getControl("VolumeControl");
			} catch (MediaException ignored) {
			}
		}

	}

	public static final void play(int id, boolean loop, int volume) {
		try {
			stopAndRewind();
			if (players[id] == null) {
				return;
			}
			if (volumes[id] != null) {
				volumes[id].setLevel(volume);
			}
			// -1 loops without end; otherwise the track plays once.
			players[id].setLoopCount(loop ? -1 : 1);
			players[id].prefetch();
			players[current = id].start();
		} catch (MediaException ignored) {
		}

	}

	public static final void stop() {
		if (current != -1) {
			try {
				players[current].stop();
			} catch (MediaException ignored) {
			}

			current = -1;
		}

	}

	/**
	 * Unlike stop, this also sets the media time back to 0, so the next start begins at the top.
	 */
	public static final void stopAndRewind() {
		if (current != -1) {
			try {
				players[current].stop();
				players[current].setMediaTime(0L);
			} catch (MediaException ignored) {
			}

			current = -1;
		}

	}

	/**
	 * Does nothing if load has not run.
	 */
	public static final void closeAll() {
		if (players != null) {
			for (int i = 0; i < 1; ++i) {
				if (players[i] != null) {
					players[i].close();
				}
			}

		}
	}
}
