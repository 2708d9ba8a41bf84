/*
 * Appends 200 lines to a text area in a shown frame, calling ScrollPaneScroller.scroll after each
 * line from the test thread, and checks that the vertical scroll bar ends at the bottom.
 */
package kmi.guiutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.swing.JFrame;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.Test;

/** After text is added from a worker thread, the pane shows its last line. */
public class ScrollPaneScrollerTest {
  @Test
  public void scrollsToTheEnd() throws Exception {
    JScrollPane pane = new JScrollPane();
    ScrollPaneScroller scroller = new ScrollPaneScroller(pane);
    JTextArea text = new JTextArea();
    pane.getViewport().add(text, null);
    JFrame frame = new JFrame();
    frame.getContentPane().add(pane);
    frame.setSize(300, 200);
    SwingUtilities.invokeAndWait(() -> frame.setVisible(true));
    try {
      for (int i = 0; i < 200; i++) {
        text.append("line " + i);
        text.append(System.getProperty("line.separator"));
        scroller.scroll();
      }
      // Two empty event-thread tasks let the queued layout, and any scroll request posted while
      // that runs, finish before the bar is read.
      SwingUtilities.invokeAndWait(() -> { });
      SwingUtilities.invokeAndWait(() -> { });
      JScrollBar bar = pane.getVerticalScrollBar();
      // This makes sure the text overflows the view, so being at the end isn't trivially true.
      assertTrue(bar.getMaximum() > bar.getVisibleAmount());
      assertEquals(bar.getMaximum(), bar.getValue() + bar.getVisibleAmount());
    }
    finally {
      frame.dispose();
    }
  }
}
