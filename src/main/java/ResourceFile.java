/*
 * Loads a packed resource file of named entries (raw bytes, sprites, audio players or skipped
 * blocks) into parallel arrays that are looked up by name. It also keeps two record stores, one
 * for settings flags and ints and one for save-game ints, each paired with a last-stored copy so
 * that writes touch only changed records. A static progress tracker combines steps, sub steps and
 * 1/256 fractions into one progress value and flushes a frame on each update. begin must run first
 * so that stepSize is set and step starts at -1; each constructor call then advances step through
 * setStepCount, loads and store reads or writes tick sub steps, and endProgress restores the saved
 * screen state.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.util.ContextHolder;

public final class ResourceFile {
	///// resource format structure
	private Object[] entries;
	/**
	 * entryNames and entryTypes share indexes with entries; slot i of each describes the same
	 * entry.
	 */
	private String[] entryNames;
	private byte[] entryTypes;

	/**
	 * Number of equal steps the 65536 progress range is split into by begin.
	 */
	public static int scale;
	public static int savedMode;
	public static int step;
	public static int stepSize;
	public static int unitSize;
	public static boolean active;
	public static boolean progressEnabled;
	public static boolean showOverlay;
	public static int progress;
	public static boolean running;

	/**
	 * When set, the next write rewrites every existing record even if it matches the stored copy;
	 * a successful write clears it. Both stores share this one flag.
	 */
	private static boolean forceWrite;

	/**
	 * Index 0 is the settings store and index 1 the save-game store, as passed to
	 * recordStoreExists.
	 */
	private static String[] recordStoreNames = new String[]{"termSettings", "termSavegame"};

	// Default values of the settings
	private static final boolean[] defaultFlags = new boolean[]{false,true};
	private static int[] defaultValues = new int[]{5 , -1};
	private static int[] defaultSaveValues = new int[]{0,0,0,0,0,0};

	// Current values and the copies last stored in the record store.
	public static boolean[] flags = new boolean[2];
	private static boolean[] savedFlags = new boolean[2];
	public static int[] values = new int[2];
	private static int[] savedValues = new int[2];
	public static int[] saveGameValues = new int[6];
	private static int[] savedSaveGameValues = new int[6];

	/**
	 * Reads an int header that is ignored, then the entry count, then per entry an ignored int and
	 * byte, the type byte, the payload length and a length-prefixed name. Any exception is logged
	 * and the object keeps only what was read up to then.
	 */
	public ResourceFile(DataInputStream stream, boolean cleanUp) {
		try {
			stream.readInt();
			int entryCount = stream.readInt();
			// With progress active, an entry count of zero divides by zero here; the
			// ArithmeticException goes to the catch below.
			setStepCount(entryCount);

			entries = new Object[entryCount];
			entryNames = new String[entryCount];
			entryTypes = new byte[entryCount];

			for (int i = 0; i < entryCount; i++) {
				stream.readInt();
				stream.readByte();
				entryTypes[i] = stream.readByte();

				int entryLength = stream.readInt();
				entryNames[i] = readString(stream);
				// Sprite reads its own payload from the stream, so entryLength is not used for
				// type 1. Types 2 to 4 become players of kind 0 to 2, and type 5 is skipped,
				// leaving its slot null.
				switch (entryTypes[i]) {
					case 0:
						entries[i] = readBytes(stream, entryLength);
						tickProgress();
						break;
					case 1:
						entries[i] = new Sprite(stream);
						break;

					case 2:
						entries[i] = readPlayer(stream, entryLength, 0);
						break;
					case 3:
						entries[i] = readPlayer(stream, entryLength, 1);
						break;
					case 4:
						entries[i] = readPlayer(stream, entryLength, 2);
						break;
					case 5:
						GameUtil.skipBytes(stream, entryLength);
						tickProgress();
						break;
				}
			}

		} catch (Exception exception) {
			Main.logError(exception.toString(), exception);
		}
	}

	// little-endian
	private static int bytesToInt(byte[] value) {
		// Masking with 0xff stops sign extension of each byte; for example {1,0,0,0} gives 1 and
		// {ff,ff,ff,ff} gives -1.
		return (value[3] & 0xff) << 24 | (value[2] & 0xff) << 16 | (value[1] & 0xff) << 8 | value[0] & 0xff;
	}

	private Player readPlayer(DataInputStream stream, int entryLength, int kind)
			throws Exception {
		// The payload is copied into memory so createPlayer gets a stream holding only this
		// entry's bytes.
		byte[] data = readBytes(stream, entryLength);
		ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(data);
		DataInputStream tempFile = new DataInputStream(bytearrayinputstream);
		Player player = GameScreen.createPlayer(tempFile, kind);
		tempFile.close();
		return player;
	}

	/**
	 * Releases native resources by type before dropping references; byte arrays and skipped
	 * entries only need their slot cleared.
	 */
	public final void dispose() {
		if (entries != null) {
			for (int i = 0; i < entries.length; i++) {
				switch (entryTypes[i]) {
					case 1:
						((Sprite) entries[i]).releaseFrames();
						break;

					case 2:
					case 3:
					case 4:
						GameScreen.releasePlayer((Player) entries[i]);
						break;
				}
				entries[i] = null;
				entryNames[i] = null;
			}
		}
		entries = null;
		entryNames = null;
	}

	public final Object getEntry(String name) {
		for (int i = 0; i < entryNames.length; i++) {
			// Exact, case-sensitive match; with duplicate names the first one wins, and an unknown
			// name returns null.
			if (name.compareTo(entryNames[i]) == 0) {
				return entries[i];
			}
		}
		return null;
	}

	private byte[] readBytes(DataInputStream stream, int length) throws Exception {
		byte[] result = new byte[length];
		GameUtil.readBytes(stream, result, 0, length);
		return result;
	}

	private String readString(DataInputStream stream) throws Exception {
		// The length byte is signed, so names up to 127 bytes read correctly, and the bytes are
		// decoded with the platform's microedition.encoding.
		int len = stream.readByte();
		return new String(readBytes(stream, len),
				System.getProperty("microedition.encoding"));
	}

	public static final DataInputStream openResource(String resourceName) {
		try {
			InputStream inputstream;
			// The leading slash makes the name absolute from the resource root; null is returned
			// when the resource is absent or opening fails.
			if ((inputstream = ContextHolder.getResourceAsStream("".getClass(), "/"
					+ resourceName)) != null) {
				return new DataInputStream(inputstream);
			}

		} catch (Exception exception) {
			Main.logError("Res.openResource(String) error: " + exception, exception);
		}
		return null;
	}

	public static final boolean closeStream(DataInputStream stream) {
		try {
			stream.close();
		} catch (Exception exception) {
			Main.logError("Res.closeResource(): " + exception, exception);
			return false;
		}
		return true;
	}

	public static final boolean resourceExists(String resourceName) {
		try {
			// The stream is opened only to test existence and closed at once; any exception counts
			// as absent.
			InputStream inputstream = ContextHolder.getResourceAsStream("".getClass(), "/"
					+ resourceName);
			if (inputstream != null) {
				inputstream.close();
				return true;
			}
		} catch (Exception x) {
		}
		return false;
	}

	///// Settings
	public static final void readSettings() {
		// Record ids start at 1: one single-byte record per flag, followed by one 4-byte
		// little-endian record per value. A store whose record count differs from that layout
		// falls back to defaults.
		try {
			System.out.println("Res.rmsReadSettings()");
			if (recordStoreExists(0)) {
				System.out.println("Res.rmsReadSettings(): Exists!");
				RecordStore store = RecordStore.openRecordStore(recordStoreNames[0], false);
				if (store.getNumRecords() == flags.length + values.length) {
					int i = 0;
					for (int j = 0; j < flags.length; j++) {
						flags[j] = store.getRecord(i + 1)[0] != 0;
						savedFlags[j] = flags[j];
						i++;
						// Fraction of a sub step in 1/256 units; for example with 4 records, i=1
						// gives 256/4 = 64, a quarter.
						updateProgress((i << 8) / (flags.length + values.length));
					}
					for (int j = 0; j < values.length; j++) {
						values[j] = bytesToInt(store.getRecord(i + 1));
						savedValues[j] = values[j];

						System.out.println("Res.rmsReadSettings(): rmsValue[" + j + "]="
								+ values[j]);

						i++;
						updateProgress((i << 8) / (flags.length + values.length));
					}
					// The success path ticks and returns here, while the fallback path ticks at
					// the end, so either way the read counts as one sub step.
					tickProgress();
					store.closeRecordStore();
					return;
				}
				store.closeRecordStore();
			}
			// restoreDefaults also sets forceWrite, so the next write rewrites the store in full.
			restoreDefaults();
		} catch (Exception exception) {
			Main.logError("Setup.readSettings: " + exception.toString(), exception);
		}
		tickProgress();
	}

	private static boolean recordStoreExists(int iRecordStore) {
		// Any index outside recordStoreNames yields false without listing stores.
		if (iRecordStore >= 0 && iRecordStore < recordStoreNames.length) {
			String[] recordStoreList = RecordStore.listRecordStores();
			if (recordStoreList != null) {
				for (int i = 0; i < recordStoreList.length; i++) {
					if (recordStoreList[i].equals(recordStoreNames[iRecordStore])) {
						return true;
					}
				}
			}
		}
		return false;
	}

	public static final void writeSettings() {
		RecordStore recordstore = null;
		try {
			recordstore = RecordStore.openRecordStore(recordStoreNames[0], true);
			// Zero records means a new store, so records are appended in order and get ids 1 to n
			// matching the read layout.
			int pos = recordstore.getNumRecords();
			// an inconsistent store is recreated and filled from scratch
			if (pos != 0 && pos != flags.length + values.length) {
				recordstore.closeRecordStore();
				RecordStore.deleteRecordStore(recordStoreNames[0]);
				recordstore = RecordStore.openRecordStore(recordStoreNames[0], true);
				pos = 0;
			}
			int i = 0;
			for (int j = 0; j < flags.length; j++) {
				byte[] bytes = new byte[1];
				bytes[0] = (byte) (flags[j] ? 1 : 0);
				if (pos != 0) {
					// Only changed records are rewritten unless forceWrite is set.
					if (forceWrite || flags[j] != savedFlags[j]) {
						recordstore.setRecord(i + 1, bytes, 0, bytes.length);
					}
				} else {
					recordstore.addRecord(bytes, 0, bytes.length);
				}
				savedFlags[j] = flags[j];
				i++;
				updateProgress((i << 8) / (flags.length + values.length));
			}

			for (int j = 0; j < values.length; j++) {
				byte[] bytes = bytesForInt(values[j]);
				if (pos != 0) {
					if (forceWrite || values[j] != savedValues[j]) {
						recordstore.setRecord(i + 1, bytes, 0, bytes.length);
					}
				} else {
					recordstore.addRecord(bytes, 0, bytes.length);
				}
				savedValues[j] = values[j];
				i++;
				updateProgress((i << 8) / (flags.length + values.length));
			}
			recordstore.closeRecordStore();
			// Cleared only after a full write; after an exception it stays set so the next write
			// rewrites everything.
			forceWrite = false;
		} catch (Exception exception) {
			Main.logError("Setup.writeSettings: " + exception.toString(), exception);
			closeRecordStore(recordstore);
		}

		tickProgress();
	}

	// A write that failed part way leaves its store open, so it is closed here.
	private static void closeRecordStore(RecordStore recordstore) {
		try {
			if (recordstore != null) {
				recordstore.closeRecordStore();
			}
		} catch (Exception exception) {
		}
	}

	/**
	 * Inverse of bytesToInt, low byte first; for example -1 becomes four 0xff bytes.
	 */
	private static byte[] bytesForInt(int value) {
		byte[] bytes = new byte[4];
		bytes[0] = (byte) (value & 0xff);
		bytes[1] = (byte) (value >> 8 & 0xff);
		bytes[2] = (byte) (value >> 16 & 0xff);
		bytes[3] = (byte) (value >> 24 & 0xff);
		return bytes;
	}

	///// SaveGame
	public static final void readSaveGame() {
		System.out.println("Res.rmsReadSaveGame()");
		try {
			if (recordStoreExists(1)) {
				System.out.println("Res.rmsReadSaveGame(): Exists");
				RecordStore recordstore = RecordStore.openRecordStore(recordStoreNames[1], false);
				// Requires exactly one 4-byte record per save value; any other count resets to
				// defaults below.
				if (recordstore.getNumRecords() == saveGameValues.length) {
					int i = 0;
					for (int j = 0; j < saveGameValues.length; j++) {
						System.out.println("Res.rmsReadSaveGame(): i=" + j);
						saveGameValues[j] = bytesToInt(recordstore.getRecord(i + 1));
						savedSaveGameValues[j] = saveGameValues[j];

						System.out.println("Res.rmsReadSaveGame(): rmsSaveGameValue[" + j + "]="
								+ saveGameValues[j]);

						i++;
						updateProgress((i << 8) / saveGameValues.length);
					}

					tickProgress();
					recordstore.closeRecordStore();
					return;
				}
				recordstore.closeRecordStore();
			}
			// A missing or mismatched store marks the next write as forced, because
			// restoreSaveGameDefaults does not set forceWrite itself.
			forceWrite = true;
			restoreSaveGameDefaults();
		} catch (Exception exception) {
			Main.logError("Setup.readSaveGame: " + exception.toString(), exception);
		}
		tickProgress();
	}

	public static final void restoreSaveGameDefaults() {
		for (int i = 0; i < defaultSaveValues.length; i++) {
			saveGameValues[i] = defaultSaveValues[i];
			savedSaveGameValues[i] = defaultSaveValues[i];
		}
	}

	public static final void writeSaveGame() {
		System.out.println("Res.rmsWriteSaveGame()");
		RecordStore recordstore = null;
		try {
			System.out.println("Res.rmsWriteSaveGame(): Get the recordstore");
			recordstore = RecordStore.openRecordStore(recordStoreNames[1], true);
			int pos = recordstore.getNumRecords();
			System.out.println("Res.rmsWriteSaveGame(): Check consistancy");
			if (pos != 0 && pos != saveGameValues.length) {
				System.out.println("Res.rmsWriteSaveGame(): Inconsistant!");
				recordstore.closeRecordStore();
				RecordStore.deleteRecordStore(recordStoreNames[1]);
				recordstore = RecordStore.openRecordStore(recordStoreNames[1], true);
				// The recreated store is empty, so all values are added and forceWrite is cleared
				// once the loop finishes.
				forceWrite = true;
				pos = 0;
			}
			System.out.println("Res.rmsWriteSaveGame(): Ready to write! (" + saveGameValues.length
					+ ")");
			int i = 0;
			for (int j = 0; j < saveGameValues.length; j++) {
				System.out.println("Res.rmsWriteSaveGame(): Writing!");
				byte[] b = bytesForInt(saveGameValues[j]);
				if (pos != 0) {
					System.out.println("Res.rmsWriteSaveGame() - value=" + saveGameValues[j]
							+ " - copy=" + savedSaveGameValues[j]);
					if (forceWrite || saveGameValues[j] != savedSaveGameValues[j]) {
						System.out.println("Res.rmsWriteSaveGame(): rmsSaveGameValue[" + j + "]="
								+ saveGameValues[j]);
						recordstore.setRecord(i + 1, b, 0, b.length);
					}
				} else {
					System.out.println("Res.rmsWriteSaveGame(): add - rmsSaveGameValue[" + j + "]="
							+ saveGameValues[j]);
					recordstore.addRecord(b, 0, b.length);
				}
				savedSaveGameValues[j] = saveGameValues[j];
				i++;
				updateProgress((i << 8) / saveGameValues.length);
			}

			recordstore.closeRecordStore();
			forceWrite = false;
		} catch (Exception exception) {
			Main.logError("Setup.writeSaveGame: " + exception.toString(), exception);
			closeRecordStore(recordstore);
		}
		tickProgress();
	}

	/**
	 * Compares only settings flags and values with their stored copies; save-game values are not
	 * checked.
	 */
	public static final boolean hasChanges() {
		for (int i = 0; i < flags.length; i++) {
			if (flags[i] != savedFlags[i]) {
				return true;
			}
		}

		for (int j = 0; j < values.length; j++) {
			if (values[j] != savedValues[j]) {
				return true;
			}
		}

		return false;
	}

	///// progress    
	public static final void tickProgress() {
		// Counts one finished sub step and redraws; does nothing while progress is inactive.
		if (active) {
			subStep++;
			updateProgress(0);
		}
	}

	public static final void setStepCount(int stepCount) {
		if (active) {
			// Integer division, so with scale 4 (stepSize 16384) and 3 entries unitSize is 5461
			// and a little of each step is never reached. step moves from -1 to 0 on the first
			// call.
			unitSize = stepSize / stepCount;
			step++;
			subStep = 0;
		}
	}

	// unitSubStep is a fraction of one sub step in 1/256 units
	public static final void updateProgress(int unitSubStep) {
		if (active) {
			// 256 is one whole sub step; larger fractions are capped so progress cannot run into
			// the next sub step.
			if (unitSubStep > 256) {
				unitSubStep = 256;
			}
			if (step >= 0) {
				// For example step 1, stepSize 16384, subStep 2, unitSize 5461 and fraction 128
				// give 16384 + 10922 + 2730 = 30036.
				progress = step * stepSize + subStep * unitSize + (unitSize * unitSubStep >> 8);
			} else {
				progress = 0;
			}
			GameScreen.flushFrame();
		}
	}

	/**
	 * Saves the current screen state so endProgress can restore it, then switches to state 2. A
	 * division of zero throws from the stepSize line.
	 */
	public static final void begin(int division, boolean isActive, boolean enableProgressBar, boolean overlay) {
		savedMode = GameScreen.state;
		GameScreen.state = 2;
		ResourceFile.scale = division;
		stepSize = 65536 / ResourceFile.scale;

		// With step at -1, updateProgress reports 0 until the first setStepCount call.
		step = -1;
		active = isActive;
		progressEnabled = enableProgressBar;
		showOverlay = overlay;

		running = true;
	}

	public static final void endProgress() {
		// Turning active off makes later tick and update calls no-ops until begin runs again.
		running = false;
		active = false;
		GameScreen.state = savedMode;

	}

	public static final void restoreDefaults() {
		// Defaults are written over both current and stored copies, so hasChanges reports false
		// afterwards; forceWrite makes sure they still reach the store.
		forceWrite = true;
		for (int i = 0; i < flags.length; i++) {
			flags[i] = defaultFlags[i];
			savedFlags[i] = defaultFlags[i];
		}

		for (int j = 0; j < values.length; j++) {
			values[j] = defaultValues[j];
			savedValues[j] = defaultValues[j];
		}

	}

	///// progress bar
	public static int subStep;
}
