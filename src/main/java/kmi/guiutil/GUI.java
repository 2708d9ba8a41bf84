package kmi.guiutil;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * Common modal messages and questions of the programs' frames.
 * A frame registers itself with setGUIObject (the owner of every dialog shown here) and names its
 * logo with setIconFile (a resource beside the frame's class, shown as the dialogs' window icon).
 * The dialogs may be called from any thread; they are shown on the event thread and the caller
 * waits for the answer.
 */
public class GUI {
  /** Size of the screen in pixels. */
  public static final Dimension SCREEN_SIZE = Toolkit.getDefaultToolkit().getScreenSize();

  private static Component _guiObject = null;
  private static String _iconFile = null;

  /** Name the icon (a resource beside the GUI object's class, e.g. "kmilogo.gif") of the dialogs. */
  public static void setIconFile(String iconFile) {
    _iconFile = iconFile;
  }

  /** Set the component that owns the dialogs (null: no owner, centered on the screen). */
  public static void setGUIObject(Component guiObject) {
    _guiObject = guiObject;
  }

  /** Show an information message and wait until it is closed. */
  public static void info(String msg) {
    show(new JOptionPane(msg, JOptionPane.INFORMATION_MESSAGE), title("Information"));
  }

  /** Show an error message and wait until it is closed. */
  public static void error(String msg) {
    show(new JOptionPane(msg, JOptionPane.ERROR_MESSAGE), title("Error"));
  }

  /** Show a long text in a scrollable area and wait until it is closed. */
  public static void scrollInfo(String msg, String title) {
    JTextArea textArea = new JTextArea(msg);
    textArea.setEditable(false);
    JScrollPane scrollPane = new JScrollPane(textArea);
    scrollPane.setPreferredSize(new Dimension(500, 400));
    show(new JOptionPane(scrollPane, JOptionPane.INFORMATION_MESSAGE), title);
  }

  /** Ask a yes/no question: true for Yes; No or closing the dialog gives false. */
  public static boolean getYesNo(String msg, String title) {
    JOptionPane pane = new JOptionPane(msg, JOptionPane.QUESTION_MESSAGE, JOptionPane.YES_NO_OPTION);
    Object value = show(pane, title);
    return (value instanceof Integer) && ((Integer) value).intValue() == JOptionPane.YES_OPTION;
  }

  /** Ask for a string; null when cancelled. */
  public static String getString(String msg, String title) {
    return getString(msg, title, "");
  }

  /** Ask for a string, starting with initial in the field; null when cancelled. */
  public static String getString(String msg, String title, String initial) {
    JOptionPane pane = new JOptionPane(msg, JOptionPane.QUESTION_MESSAGE, JOptionPane.OK_CANCEL_OPTION);
    pane.setWantsInput(true);
    pane.setInitialSelectionValue(initial);
    return input(pane, title);
  }

  /** Ask to pick one of choices, starting at initial; null when cancelled. */
  public static String getChoice(String msg, String title, String[] choices, String initial) {
    JOptionPane pane = new JOptionPane(msg, JOptionPane.QUESTION_MESSAGE, JOptionPane.OK_CANCEL_OPTION);
    pane.setWantsInput(true);
    pane.setSelectionValues(choices);
    pane.setInitialSelectionValue(initial);
    return input(pane, title);
  }

  /** Center c on parent, or on the screen when parent is null or not showing. */
  public static void centerComponent(Component c, Component parent) {
    Rectangle r;
    if (parent != null && parent.isShowing()) {
      Point p = parent.getLocationOnScreen();
      r = new Rectangle(p, parent.getSize());
    }
    else {
      r = new Rectangle(SCREEN_SIZE);
    }
    Dimension d = c.getSize();
    c.setLocation(r.x + (r.width - d.width) / 2, r.y + (r.height - d.height) / 2);
  }

  // the title of the GUI object's frame, else the given one
  private static String title(String deflt) {
    if (_guiObject instanceof Frame && ((Frame) _guiObject).getTitle() != null)
      return ((Frame) _guiObject).getTitle();
    return deflt;
  }

  // the typed or chosen value of an input pane; null when cancelled
  private static String input(JOptionPane pane, String title) {
    show(pane, title);
    Object value = pane.getInputValue();
    if (value == null || value == JOptionPane.UNINITIALIZED_VALUE)
      return null;
    return value.toString();
  }

  // show pane in a modal dialog on the event thread, wait, and return the button pressed
  private static Object show(final JOptionPane pane, final String title) {
    Runnable r = new Runnable() {
      public void run() {
        JDialog dialog = pane.createDialog(_guiObject, title);
        Image icon = icon();
        if (icon != null)
          dialog.setIconImage(icon);
        dialog.setVisible(true);
        dialog.dispose();
      }
    };
    if (SwingUtilities.isEventDispatchThread()) {
      r.run();
    }
    else {
      try {
        SwingUtilities.invokeAndWait(r);
      }
      catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
      catch (InvocationTargetException e) {
        throw new RuntimeException(e.getCause());
      }
    }
    return pane.getValue();
  }

  // the icon named by setIconFile, looked up beside the GUI object's class
  private static Image icon() {
    if (_iconFile == null)
      return null;
    Class<?> c = (_guiObject != null) ? _guiObject.getClass() : GUI.class;
    URL url = c.getResource(_iconFile);
    return (url != null) ? Toolkit.getDefaultToolkit().getImage(url) : null;
  }
}
