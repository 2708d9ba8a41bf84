/*
 * Tests the modal questions in GUI by answering them as a user would. Each question runs on one
 * worker thread and blocks there, while the test thread polls for the shown JDialog. On the event
 * thread it then fills in the dialog's combo box or text field and clicks the named button. Last
 * it collects the question's return value from the worker's Future. The three tests cover the
 * yes/no, string and choice questions, including null when Cancel is pressed.
 */
package kmi.guiutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.Test;

/** The modal questions give back what the user answered. */
public class GUITest {
  /**
   * A single worker runs each blocking question, so the test thread stays free to answer it.
   */
  private static final ExecutorService pool = Executors.newSingleThreadExecutor();

  @AfterClass
  public static void shutdown() {
    // Stops the worker thread once every test in the class has run.
    pool.shutdownNow();
  }

  @Test
  public void yesNoGivesTheButtonPressed() throws Exception {
    assertTrue(answer(() -> GUI.getYesNo("Erase?", "Erase Existing Files?"), null, "Yes"));
    assertFalse(answer(() -> GUI.getYesNo("Erase?", null), null, "No"));
  }

  @Test
  public void getStringGivesTheTextOrNullOnCancel() throws Exception {
    assertEquals("30", answer(() -> GUI.getString("Time in Seconds", "Record Time", "10"), "30", "OK"));
    assertNull(answer(() -> GUI.getString("Number of Channels", "Matlab Fix"), "4", "Cancel"));
  }

  @Test
  public void getChoiceGivesTheChoiceOrNullOnCancel() throws Exception {
    String[] types = { "FreezerBox", "Granite", "Basalt" };
    assertEquals("Basalt", answer(() -> GUI.getChoice("Select unit 1 type", "Batch archive", types, "Granite"), "Basalt", "OK"));
    assertNull(answer(() -> GUI.getChoice("Select unit 1 type", "Batch archive", types, "Granite"), null, "Cancel"));
  }

  // ask on another thread, then type or pick input (if not null) in the dialog and press button
  private static <T> T answer(Callable<T> question, String input, String button) throws Exception {
    Future<T> f = pool.submit(question);
    JDialog d = null;
    // Polls every 100 ms, for about ten seconds at most, until a showing JDialog appears; if none
    // does, dialog stays null and the lookup below fails with an exception.
    for (int i = 0; i < 100 && d == null; i++) {
      Thread.sleep(100);
      for (Window w : Window.getWindows())
        if (w instanceof JDialog && w.isShowing())
          d = (JDialog) w;
    }
    final JDialog dialog = d;
    // Components are touched only on the event thread, and invokeAndWait returns once the click
    // has been handled there.
    SwingUtilities.invokeAndWait(() -> {
      if (input != null) {
        JTextField t = find(dialog, JTextField.class);
        JComboBox<?> c = find(dialog, JComboBox.class);
        // The combo box is checked first, since an editable combo box can hold a text field of its
        // own that find would also return.
        if (c != null)
          c.setSelectedItem(input);
        else
          t.setText(input);
      }
      findButton(dialog, button).doClick();
    });
    // After the click, waits at most ten seconds for the question to return its answer.
    return f.get(10, TimeUnit.SECONDS);
  }

  /**
   * Depth-first search of the component tree that returns the first component of the type, or null
   * if there is none.
   */
  private static <C> C find(Container c, Class<C> type) {
    for (Component k : c.getComponents()) {
      if (type.isInstance(k))
        return type.cast(k);
      if (k instanceof Container) {
        C found = find((Container) k, type);
        if (found != null)
          return found;
      }
    }
    return null;
  }

  /**
   * The same depth-first search, matching a button by its exact text.
   */
  private static AbstractButton findButton(Container c, String text) {
    for (Component k : c.getComponents()) {
      if (k instanceof AbstractButton && text.equals(((AbstractButton) k).getText()))
        return (AbstractButton) k;
      if (k instanceof Container) {
        AbstractButton found = findButton((Container) k, text);
        if (found != null)
          return found;
      }
    }
    return null;
  }
}
