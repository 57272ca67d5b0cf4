/*
 * Keeps five ranked scores with their names in parallel arrays and stores them in the "bestgame"
 * record store. loadScores reads the latest record over the defaults, and addScore places a new
 * entry in the spare sixth slot, sorts, and writes all five back. Each entry is an int followed by
 * exactly six chars, with shorter names padded with spaces.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public class HighScores {

	/**
	 * Index 5 is a spare slot that holds a new entry only while it is being sorted in.
	 */
	public static int scores[] = new int[]{200, 150, 100, 80, 60, 0};

	public final static String names[] = new String[]{"Alice", "Bill",
			"Carla", "David", "Eva", ""};

	public static void loadScores() {
		try {
			RecordStore recordStore = RecordStore.openRecordStore("bestgame",
					false);

			// An empty store, or a missing one (which makes the open throw), leaves the default
			// table in place.
			if (recordStore.getNumRecords() == 0) {
				recordStore.closeRecordStore();

				return;
			}

			// Reads the most recent record; with one record, the next id is 2, so record 1 is
			// read.
			int id = recordStore.getNextRecordID();

			if (id > 0) {
				id -= 1;
			}

			byte[] data = recordStore.getRecord(id);

			recordStore.closeRecordStore();

			ByteArrayInputStream bytesIn = new ByteArrayInputStream(data);
			DataInputStream in = new DataInputStream(bytesIn);

			// Six chars per name, matching the padding in addScore, so loaded names keep their
			// trailing spaces.
			char nameBuf[] = new char[6];

			for (int i = 0; i < scores.length - 1; i++) {
				scores[i] = in.readInt();

				for (int j = 0; j < nameBuf.length; j++) {
					nameBuf[j] = in.readChar();
				}

				names[i] = new String(nameBuf);
			}
		} catch (Exception exc) {
		}
	}

	// Find the rank the current score would take, or -1 if none.
	public static int findScorePosition() {
		if (names == null) {
			return -1;
		}

		// A strict comparison means a tie does not rank; a score of 150 against 200, 150 and 100
		// gets index 2.
		for (int i = 0; i < 5; i++) {
			if (GameCanvas.score > scores[i]) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * Sorts all six slots in descending order, then clears slot 5, so the lowest of the six
	 * entries is dropped.
	 */
	public static void sortScores() {
		for (int i = 0; i < 5; i++) {
			for (int j = i + 1; j <= 5; j++) {
				if (scores[i] < scores[j]) {
					int t = scores[i];

					scores[i] = scores[j];
					scores[j] = t;

					String o = names[i];

					names[i] = names[j];
					names[j] = o;
				}
			}
		}

		scores[5] = 0;
		names[5] = "";
	}

	/**
	 * A null player adds nothing; the table is only sorted and written again.
	 */
	public static void addScore(String player, int score) {
		if (player != null) {
			scores[5] = score;
			names[5] = player;
		}

		sortScores();

		RecordStore recordStore = null;

		try {
			ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytesOut);

			for (int i = 0; i < 5; i++) {
				out.writeInt(scores[i]);

				int j;

				for (j = 0; j < names[i].length(); j++) {
					out.writeChar(names[i].charAt(j));
				}

				for (; j < 6; j++) {
					out.writeChar(' ');
				}
			}

			byte[] data = bytesOut.toByteArray();

			recordStore = RecordStore.openRecordStore("bestgame",
					true);

			// A fresh store gets its first record; later saves overwrite record 1.
			if (recordStore.getNumRecords() == 0) {
				recordStore.addRecord(data, 0, data.length);
			} else {
				recordStore.setRecord(1, data, 0, data.length);
			}

			recordStore.closeRecordStore();
		} catch (Exception exc) {
			// A store left open by a failed write is closed; with none open, this fails quietly.
			try {
				recordStore.closeRecordStore();
			} catch (Exception closeExc) {
			}
		}

		System.gc();
	}
}
