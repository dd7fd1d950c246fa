package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Persistent game state stored in resource 105; load and save must read and write the fields in
 * the same order.
 */
public final class Settings {

	public int version;
	public int musicOption;
	public int sfxOption;
	public int hintsOption;
	public int speed;
	public int difficulty;
	public int bestScore;
	public int timeLimit;
	public int counts[];
	public String names[];
	public int scores[];
	public boolean musicOn;
	public boolean sfxOn;
	public boolean vibrateOn;
	public boolean hintsOn;
	public boolean tutorialDone;
	public boolean adsOn;
	public int timer;
	public int progress;
	public int rank;

	/**
	 * Default high score table, highest first, paired with names from strings 102 to 111.
	 */
	public int defaultScores[] = {10023, 9838, 9278, 8634, 7483, 6234, 1023, 814, 531, 295
	};

	public Settings() {
		if (counts == null) {
			counts = new int[9];
		} //end of if
		if (scores == null) {
			scores = new int[10];			//how many high scores to store
		} //end of if
		if (names == null) {
			names = new String[10];			//player names to match respective high scores
		} //end of if
	} //end of constructor Settings

	public final int countNonZero() {
		int count = 0;
		if (counts != null) {
			for (int i = 0; i < counts.length; i++) {
				if (0 != counts[i]) {
					count++;
				} //end of if
			} //end of for
		} //end of if
		return count;
	} //end of method countNonZero

	public final boolean load() {
		boolean ret = false;
		byte[] data = ResourceManager.readBytes(105);
		if (data == null) {
			reset();
		} else {
		try {		
			ByteArrayInputStream bais = new ByteArrayInputStream(data);
			try {
				DataInputStream dis = new DataInputStream(bais);
					try {
						// The version field is skipped, so no migration happens; a layout change
						// breaks older saves.
						dis.readInt(); // stored version, not used
						progress = dis.readInt();
					timer = dis.readInt();
					rank = dis.readInt();				
					musicOption = dis.readInt();
					sfxOption = dis.readInt();
					hintsOption = dis.readInt();
					speed = dis.readInt();
					difficulty = dis.readInt();
					bestScore = dis.readInt();
					timeLimit = dis.readInt();
					// sfxOption is stored twice and the second value wins; save writes it twice to
					// match.
					sfxOption = dis.readInt();
						for (int i = 0; i < counts.length; i++) {
							counts[i] = dis.readInt();
						} //end of for
						for (int i = 0; i < scores.length; i++) {
							scores[i] = dis.readInt();
						} //end of for
						// readUTF fails on a null entry, so names must be filled before any save.
						for (int i = 0; i < names.length; i++) {
							names[i] = dis.readUTF();
						} //end of for
						musicOn = dis.readBoolean();
						sfxOn = dis.readBoolean();
						vibrateOn = dis.readBoolean();
						hintsOn = dis.readBoolean();
						tutorialDone = dis.readBoolean();
						adsOn = dis.readBoolean();
						ret = true;
					} finally {
						dis.close();
				} //end of try-finally block
			} finally {
			bais.close();
			} //end of try-finally block
		} catch (IOException e) {
			// A partial read leaves the fields half loaded and returns false.
			e.printStackTrace();
		} //end of try-catch block
		} //end of if
		return ret;
	} //end of method load

	public final boolean save() {
		boolean ret = false;
		ByteArrayOutputStream baos = null;
		DataOutputStream dos = null;
		try {
			baos = new ByteArrayOutputStream();
			try {
				dos = new DataOutputStream(baos);
			try {
				dos.writeInt(version);
				dos.writeInt(progress);
				dos.writeInt(timer);
				dos.writeInt(rank);
				dos.writeInt(musicOption);
				dos.writeInt(sfxOption);
				dos.writeInt(hintsOption);
				dos.writeInt(speed);
				dos.writeInt(difficulty);
				dos.writeInt(bestScore);
				dos.writeInt(timeLimit);
				dos.writeInt(sfxOption);
					for (int i = 0; i < counts.length; i++) {
						dos.writeInt(counts[i]);
					} //end of for
					for (int i = 0; i < scores.length; i++) {
						dos.writeInt(scores[i]);
					} //end of for
					for (int i = 0; i < names.length; i++) {
						dos.writeUTF(names[i]);
					} //end of for
					dos.writeBoolean(musicOn);
					dos.writeBoolean(sfxOn);
					dos.writeBoolean(vibrateOn);
					dos.writeBoolean(hintsOn);
					dos.writeBoolean(tutorialDone);
					dos.writeBoolean(adsOn);
					dos.flush();
					// Any exception, including a null name, leaves ret false without any report.
					ResourceManager.writeResource(105, baos.toByteArray(), null);
					ret = true;
			} finally {
				dos.close();
			} //end of try-finally block
		} finally {
			baos.close();
		} //end of try-finally block
		} catch (Exception e) {
		} //end of try-catch block
		return ret;
	} //end of method save

	public final void reset() {
		speed = 1;
		difficulty = 1;
		adsOn = true;
		tutorialDone = true;
		hintsOn = true;
		vibrateOn = true;
		sfxOn = true;
		musicOn = true;
		hintsOption = 1;
		progress = 0;
		timer = 0;
		rank = 11;
		for (int i = 0; i < names.length; i++) {
			names[i] = Strings.getString(102 + i);
			scores[i] = defaultScores[i];
		} //end of for
		for (int i = 0; i < counts.length; i++) {
			counts[i] = 0;
		} //end of for
		// Reset writes the defaults straight back to storage.
		save();
	} //end of method reset

	/**
	 * Places progress as the new score above the first lower entry, but only if that position is
	 * not worse than the current rank.
	 */
	public final void insertScore() {
		int offset = -1;
		for (int i = 0; i < names.length; i++) {
			if (progress > scores[i]) {
				offset = i;
				break;
			} //end of if
		} //end of for
		if (offset >= 0 && offset <= rank) {
			// The player's slot becomes the new rank; the starting rank of 11 lets any position
			// qualify.
			int i = rank = offset;
			names[i] = Strings.getString(101);
			scores[i] = progress;
			// entries below the new one fall back to the default table, shifted down by one
			for (i++; i < names.length; i++) {
				names[i] = Strings.getString(102 + i - 1);
				scores[i] = defaultScores[i - 1];
			} //end of for
		} //end of if
		save();
	} //end of method insertScore

}
