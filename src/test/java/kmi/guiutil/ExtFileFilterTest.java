/*
 * Checks ExtFileFilter against real temporary files: names ending in the extension pass in either
 * letter case, and folders pass whatever their name, while a different last extension or a bare
 * name with no dot fails.
 */
package kmi.guiutil;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The chooser lists folders and the files of the extension, in either case. */
public class ExtFileFilterTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void acceptsFoldersAndTheExtension() throws Exception {
    ExtFileFilter f = new ExtFileFilter(".evt");
    assertTrue(f.accept(tmp.newFile("a.evt")));
    assertTrue(f.accept(tmp.newFile("B.EVT")));
    // The name events.d doesn't end in .evt, so only being a folder lets it pass.
    assertTrue(f.accept(tmp.newFolder("events.d")));
    assertFalse(f.accept(tmp.newFile("a.evt.txt")));
    assertFalse(f.accept(tmp.newFile("evt")));
  }
}
