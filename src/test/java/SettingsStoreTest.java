/*
 * Tests how ResourceFile keeps settings and the save game in MIDP record stores, and how
 * LocalizedStrings parses language files. Each test boots with fresh stores, plants or writes
 * records, then reads them back through the static arrays flags, values and saveGameValues. The
 * language test reaches the private reader by reflection and feeds it UTF-16LE bytes built in
 * memory.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Method;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/** The record-store layout and its consistency checks, and the language file reader. */
public class SettingsStoreTest {
  @Before
  public void freshStores() throws Exception {
    GameHarness.boot(true);
  }

  @Test
  public void settingsAreOneRecordPerValueWithLittleEndianInts() throws Exception {
    ResourceFile.restoreDefaults();
    ResourceFile.flags[0] = true;
    ResourceFile.values[1] = 258;
    ResourceFile.writeSettings();
    RecordStore store = RecordStore.openRecordStore("termSettings", false);
    assertEquals(4, store.getNumRecords());
    assertArrayEquals(new byte[] {1}, store.getRecord(1));
    assertArrayEquals(new byte[] {1}, store.getRecord(2));
    assertArrayEquals(new byte[] {5, 0, 0, 0}, store.getRecord(3));
    // 258 is 0x0102, so its little-endian bytes are 2, 1, 0, 0; records 2 and 3 hold what
    // restoreDefaults left.
    assertArrayEquals(new byte[] {2, 1, 0, 0}, store.getRecord(4));
    store.closeRecordStore();
    // Zeroing values[1] makes the read prove that 258 comes back from the store.
    ResourceFile.values[1] = 0;
    ResourceFile.readSettings();
    assertEquals(258, ResourceFile.values[1]);
    assertTrue(ResourceFile.flags[0]);
  }

  @Test
  public void aSettingsStoreWithTheWrongRecordCountIsReplaced() throws Exception {
    RecordStore store = RecordStore.openRecordStore("termSettings", true);
    // One record where four are expected, so readSettings must fall back to the defaults.
    store.addRecord(new byte[] {1}, 0, 1);
    store.closeRecordStore();
    // Any value other than the default -1 shows that the defaults replaced it.
    ResourceFile.values[1] = 7;
    ResourceFile.readSettings();
    assertEquals("defaults", -1, ResourceFile.values[1]);
    assertFalse(ResourceFile.flags[0]);
    assertTrue(ResourceFile.flags[1]);
    // Writing after the fallback restores the full four-record layout.
    ResourceFile.writeSettings();
    store = RecordStore.openRecordStore("termSettings", false);
    assertEquals(4, store.getNumRecords());
    store.closeRecordStore();
  }

  @Test
  public void saveGameIsSixIntsAndAnInconsistentStoreIsRewritten() throws Exception {
    RecordStore store = RecordStore.openRecordStore("termSavegame", true);
    // A single record where six are expected counts as inconsistent, so saveGameValues[0] reads as
    // 0.
    store.addRecord(new byte[] {9, 0, 0, 0}, 0, 4);
    store.closeRecordStore();
    ResourceFile.readSaveGame();
    assertEquals(0, ResourceFile.saveGameValues[0]);
    int[] save = {1, 3, 5, 100, 5, 2};
    System.arraycopy(save, 0, ResourceFile.saveGameValues, 0, 6);
    ResourceFile.writeSaveGame();
    store = RecordStore.openRecordStore("termSavegame", false);
    assertEquals(6, store.getNumRecords());
    // Record 4 holds save[3], which is 100, little-endian.
    assertArrayEquals(new byte[] {100, 0, 0, 0}, store.getRecord(4));
    store.closeRecordStore();
    // Resetting first makes the loop check values that came from the store.
    ResourceFile.restoreSaveGameDefaults();
    ResourceFile.readSaveGame();
    for (int i = 0; i < 6; i++)
      assertEquals(save[i], ResourceFile.saveGameValues[i]);
  }

  @Test
  public void onlyChangedSettingsCountAsChanges() throws Exception {
    ResourceFile.readSettings();
    assertFalse(ResourceFile.hasChanges());
    ResourceFile.saveGameValues[1] = 4;
    assertFalse("the save game is not a setting", ResourceFile.hasChanges());
    ResourceFile.flags[1] = !ResourceFile.flags[1];
    assertTrue(ResourceFile.hasChanges());
    ResourceFile.writeSettings();
    assertFalse(ResourceFile.hasChanges());
  }

  /**
   * Encodes text as UTF-16LE and optionally prefixes the FF FE order mark; the copy offset is 2
   * with the mark and 0 without.
   */
  private static String[] readStrings(String text, boolean orderMark) throws Exception {
    byte[] chars = text.getBytes("UTF-16LE");
    byte[] data = new byte[chars.length + (orderMark ? 2 : 0)];
    if (orderMark) {
      data[0] = (byte) 0xFF;
      data[1] = (byte) 0xFE;
    }
    System.arraycopy(chars, 0, data, data.length - chars.length, chars.length);
    Method read = LocalizedStrings.class.getDeclaredMethod("readStrings", DataInputStream.class);
    read.setAccessible(true);
    return (String[]) read.invoke(null, new DataInputStream(new ByteArrayInputStream(data)));
  }

  @Test
  public void languageFilesAreQuotedLinesAfterACount() throws Exception {
    // The quoted first line gives the count, text outside quotes is skipped, and \n and \t inside
    // quotes become newline and tab.
    String[] strings = readStrings("\"3\"\r\n\"ONE\"\r\nnot quoted \"TWO\\nLINES\" tail\r\n\"\\tTAB\"", true);
    assertArrayEquals(new String[] {"ONE", "TWO\nLINES", "\tTAB"}, strings);
    assertArrayEquals("a short file leaves slots empty", new String[] {"A", null}, readStrings("\"2\"\r\n\"A\"\r\n", true));
    assertNull("no byte-order mark", readStrings("\"1\"\r\n\"A\"\r\n", false));
  }
}
