package kmi.utilities;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Answers a program's modal dialogs in turn, from another thread, as a user would: a File (or
 * File[] in a multi-selection chooser) is picked in a file chooser, an Integer is the
 * JOptionPane button pressed (JOptionPane.YES_OPTION, NO_OPTION, OK_OPTION), a String is typed
 * into an input dialog and OK pressed (in a dialog with no JOptionPane, the button of that text
 * is pressed), a Consumer&lt;JDialog&gt; acts on any other dialog on the event thread. The
 * messages of the JOptionPanes answered are kept in messages.
 */
class ModalAnswers extends Thread {
	final List<String> messages = new ArrayList<String>();
	private final Object[] _answers;

	private ModalAnswers(Object[] answers) {
		_answers = answers;
	}

	static ModalAnswers start(Object... answers) {
		ModalAnswers t = new ModalAnswers(answers);
		t.setDaemon(true);
		t.start();
		return t;
	}

	public void run() {
		try {
			for (final Object answer : _answers) {
				final JDialog d = showingDialog();
				if (d == null)
					return;
				SwingUtilities.invokeAndWait(new Runnable() {
					@SuppressWarnings("unchecked")
					public void run() {
						JOptionPane p = find(d, JOptionPane.class);
						if (p != null)
							messages.add(String.valueOf(p.getMessage()));
						if (answer instanceof File || answer instanceof File[]) {
							File[] files = answer instanceof File ? new File[] { (File) answer } : (File[]) answer;
							JFileChooser fc = find(d, JFileChooser.class);
							if (fc.isMultiSelectionEnabled())
								fc.setSelectedFiles(files);
							else
								fc.setSelectedFile(files[0]);
							fc.approveSelection();
						} else if (answer instanceof Consumer) {
							((Consumer<JDialog>) answer).accept(d);
						} else if (answer instanceof Integer) {
							p.setValue(answer);
						} else if (p != null) {
							p.setInputValue(answer);
							p.setValue(JOptionPane.OK_OPTION);
						} else {
							find(d, AbstractButton.class, (String) answer).doClick();
						}
					}
				});
				while (d.isShowing())
					Thread.sleep(20);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// the last dialog that shows within 30 s, or null
	private static JDialog showingDialog() throws InterruptedException {
		for (int i = 0; i < 600; i++) {
			JDialog d = null;
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing())
					d = (JDialog) w;
			if (d != null)
				return d;
			Thread.sleep(50);
		}
		return null;
	}

	// the showing dialog that is of the type or holds a component of it, within 10 s
	static JDialog showing(Class<?> type) throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing() && (type.isInstance(w) || find((JDialog) w, type) != null))
					return (JDialog) w;
			Thread.sleep(50);
		}
		throw new AssertionError("no dialog with a " + type.getSimpleName());
	}

	static <C> C find(Container c, Class<C> type) {
		return find(c, type, null);
	}

	// the first component of the type in c, a button only with the text if one is given
	private static <C> C find(Container c, Class<C> type, String text) {
		for (Component k : c.getComponents()) {
			if (type.isInstance(k) && (text == null || text.equals(((AbstractButton) k).getText())))
				return type.cast(k);
			if (k instanceof Container) {
				C found = find((Container) k, type, text);
				if (found != null)
					return found;
			}
		}
		return null;
	}
}
