// The sound player: plays /sound/<id>.wav through MMAPI, and stays silent where there is no audio.

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class Controller {
	Player player;
	int current = -1;

	public void init() {
		prepare(0);
	}

	/** Makes the player for sound id ready; only one sound plays at a time. */
	public void prepare(int id) {
		// Music that is still going is kept, so init() then playSound(0, 1) does not start it twice.
		if (player != null && current == id && id == 0)
			return;
		// Any other id, or id 0 with no player yet, frees the current sound first.
		stop();
		try {
			InputStream in = getClass().getResourceAsStream("/sound/" + id + ".wav");
			// A missing file leaves no player, so later play calls do nothing.
			if (in == null)
				return;
			player = Manager.createPlayer(in, "audio/x-wav");
			if (player == null)
				return;
			// Set before realize, so a failure's stop() puts it back to -1.
			current = id;
			player.realize();
			player.prefetch();
			// Only the music (id 0) loops; -1 is MMAPI's endless loop count.
			if (id == 0)
				player.setLoopCount(-1);
		} catch (Throwable e) {
			stop();
		}
	}

	public void play(int id) {
		// play never loads, so the id must have been prepared last.
		if (player == null || current != id)
			return;
		try {
			player.start();
		} catch (Throwable e) {
			stop();
		}
	}

	/** Stops and frees the current sound. */
	public void stop() {
		if (player != null) {
			try {
				player.close();
			} catch (Throwable e) {}
		}
		player = null;
		current = -1;
	}

	// Sound comes back after a pause: the old player is dropped, the caller then plays 0 afresh.
	public void open() {
		stop();
	}

	public void clearTriggers() {
		stop();
	}

	// Sound option switched on: nothing to do, the caller then plays the music.
	public void turnOn() {
	}

	public void press() {
	}

	// Sound option switched off.
	public void turnOff() {
		stop();
	}

	public void release() {
		stop();
	}
}
