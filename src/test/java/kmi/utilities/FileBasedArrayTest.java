package kmi.utilities;

import static org.junit.Assert.assertEquals;

import java.io.File;

import kmi.tools.FileBasedDoubleArray;
import kmi.tools.FileBasedIntArray;
import kmi.tools.FileBasedTempDataArray;

import org.junit.Test;

public class FileBasedArrayTest {
  static final int RAM = 10;
  static final int N = 20000;   // past the RAM part and over several file pages

  static int tempFiles(String prefix) {
    int n = 0;
    for (String name : new File(System.getProperty("java.io.tmpdir")).list())
      if (name.startsWith(prefix))
        n++;
    return n;
  }

  // Values past the RAM part, written in any order, read back from the temporary file; what was
  // never written reads 0, and cleanup deletes the file
  @Test
  public void pastTheRamPart() {
    FileBasedTempDataArray t = new FileBasedTempDataArray("testTempData", RAM, N);
    FileBasedIntArray a = new FileBasedIntArray("testInt", RAM, 100);
    FileBasedDoubleArray d = new FileBasedDoubleArray("testDouble", RAM, N);
    for (int i = N - 1; i >= 0; i -= 2) {
      t.set(-i, i);
      t.setClock((byte)(i % 101), i);
      a.set(i * 3, i);
      d.set(i / 4.0, i);
    }
    assertEquals(3, tempFiles("testTempData") + tempFiles("testInt") + tempFiles("testDouble"));
    for (int i = 0; i < N; i++) {
      boolean set = (i % 2) == 1;
      assertEquals(set ? -i : 0, t.get(i));
      assertEquals(set ? i % 101 : 0, t.getClock(i));
      assertEquals(set ? i * 3 : 0, a.get(i));
      assertEquals(set ? i / 4.0 : 0.0, d.get(i), 0.0);
    }
    t.cleanup();
    a.cleanup();
    d.cleanup();
    assertEquals(0, tempFiles("testTempData") + tempFiles("testInt") + tempFiles("testDouble"));
  }
}
