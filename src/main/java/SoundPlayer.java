/*
 * Loads wav resources into one MMAPI player per slot and lets at most one of them play. load sets
 * the tables, and loadNext is then called until it answers 0 to build the players; play does
 * nothing until enable has run. current, held, times and players are shared between the game's
 * calls and playerUpdate, which the players call, so every method that touches them is
 * synchronized.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * MMAPI sound by slot, one sound at a time. A slot with no name has no sound. A sound does not
 * cut off one of higher priority. A player that the host has closed is made anew from its
 * resource when it plays again, and goes on from where it was held.
 */
public class SoundPlayer implements PlayerListener {
	String[] names;
	int[] volumes, loops, priorities;
	Player[] players;
	// media time each slot goes on from
	long[] times;
	int next;
	boolean enabled;
	// the slot that plays and the one that pause() holds, -1 for none
	int current = -1, held = -1;

	public void load(String[] names, int[] volumes, int[] loops, int[] priorities) {
		this.names = names;
		this.volumes = volumes;
		this.loops = loops;
		this.priorities = priorities;
		players = new Player[names.length];
		times = new long[names.length];
		next = 0;
	}

	/**
	 * Makes the next named slot's player and answers how many named slots are left. A failure
	 * throws, with that slot passed over.
	 */
	public int loadNext() throws Exception {
		while (next < names.length && names[next] == null) next++;
		if (next == names.length) return 0;
		// next moves past the slot before create runs, so a slot that throws is not tried again by
		// the next call.
		players[next] = create(next++);
		int left = 0;
		for (int slot = next; slot < names.length; slot++) if (names[slot] != null) left++;
		return left;
	}

	Player create(int slot) throws Exception {
		Player p = Manager.createPlayer(getClass().getResourceAsStream("/" + names[slot]), "audio/x-wav");
		p.realize();
		p.prefetch();
		p.addPlayerListener(this);
		// A volume of 0 leaves the player at its own level.
		if (volumes[slot] != 0) ((VolumeControl) p.getControl("VolumeControl")).setLevel(volumes[slot]);
		return p;
	}

	public synchronized void enable() {
		enabled = true;
	}

	public synchronized void disable() {
		stopAll();
		enabled = false;
	}

	/**
	 * restart plays the slot from its start; otherwise a slot that plays goes on.
	 */
	public synchronized void play(int slot, boolean restart) {
		if (!enabled || players[slot] == null || slot == current && !restart) return;
		// Only a strictly higher priority blocks the new sound; one of equal priority is cut off,
		// and pauseSound keeps its place in times.
		if (current >= 0 && current != slot && priorities[current] > priorities[slot]) return;
		if (current >= 0) pauseSound(current);
		if (restart) times[slot] = 0;
		try {
			if (players[slot].getState() == Player.CLOSED) {
				players[slot].close();
				players[slot] = create(slot);
			}
			players[slot].setMediaTime(times[slot]);
			if (loops[slot] > 1) players[slot].setLoopCount(loops[slot]);
			players[slot].start();
			// current is set only after start succeeds, and pauseSound has already cleared it, so
			// a failure leaves no slot current.
			current = slot;
		} catch (Exception ex) {}
	}

	/**
	 * Holds what plays; a second pause keeps what the first held.
	 */
	public synchronized void pause() {
		// After a first pause current is -1, so a second pause returns here and held keeps the
		// first slot.
		if (current < 0) return;
		held = current;
		pauseSound(current);
	}

	public synchronized void resume() {
		// play with restart false goes on from times[held]. held is cleared even when play returns
		// early, so a later resume starts nothing.
		if (held >= 0) play(held, false);
		held = -1;
	}

	/**
	 * Stops the slot where it is.
	 */
	public synchronized void pauseSound(int slot) {
		if (players[slot] == null) return;
		if (slot == current) current = -1;
		try {
			// The media time is read before stop, so play can go on from that point.
			times[slot] = players[slot].getMediaTime();
			players[slot].stop();
		} catch (Exception ex) {}
	}

	/**
	 * Stops the slot and rewinds it.
	 */
	public synchronized void stopSound(int slot) {
		pauseSound(slot);
		times[slot] = 0;
	}

	public synchronized void stopAll() {
		for (int slot = 0; slot < players.length; slot++) stopSound(slot);
		// Clearing held means a resume after stopAll starts nothing.
		held = -1;
	}

	public synchronized void playerUpdate(Player p, String event, Object data) {
		// Events from other players, or from one that is no longer current, are ignored. The ended
		// slot is rewound so it next plays from its start.
		if (PlayerListener.END_OF_MEDIA.equals(event) && current >= 0 && p == players[current]) {
			times[current] = 0;
			current = -1;
		}
	}
}
