package kmi.utilities;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Answers a program's modal dialogs in turn, from another thread, as a user would: a File is
 * picked in a file chooser, a String is typed into an input dialog and OK pressed.
 */
class ModalAnswers extends Thread {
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
					public void run() {
						if (answer instanceof File) {
							JFileChooser fc = find(d, JFileChooser.class);
							fc.setSelectedFile((File) answer);
							fc.approveSelection();
						} else {
							JOptionPane p = find(d, JOptionPane.class);
							p.setInputValue(answer);
							p.setValue(JOptionPane.OK_OPTION);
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

	// the dialog that shows within 10 s, or null
	private static JDialog showingDialog() throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing())
					return (JDialog) w;
			Thread.sleep(50);
		}
		return null;
	}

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
}
