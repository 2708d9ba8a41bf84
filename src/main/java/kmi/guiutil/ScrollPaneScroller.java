package kmi.guiutil;

import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * Keeps the end of a scroll pane's view in sight: after text is added to the view, scroll()
 * moves the pane to the bottom. It may be called from any thread.
 */
public class ScrollPaneScroller {
  private JScrollPane _pane;

  public ScrollPaneScroller(JScrollPane pane) {
    _pane = pane;
  }

  /** Scroll to the bottom, once the view has taken in what was just added. */
  public void scroll() {
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        _pane.validate();
        JScrollBar bar = _pane.getVerticalScrollBar();
        bar.setValue(bar.getMaximum());
      }
    });
  }
}
