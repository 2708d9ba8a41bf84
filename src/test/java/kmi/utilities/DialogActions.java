package kmi.utilities;

import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Acts on a program's modal dialogs in turn from another thread, as a user would: each action
 * gets the next dialog that shows, on the event thread. The texts of the messages answered
 * with ok() are kept in messages.
 */
class DialogActions extends Thread
{
	final List<String> messages = new ArrayList<String>();
	private final List<Consumer<JDialog>> _actions = new ArrayList<Consumer<JDialog>>();

	DialogActions add(Consumer<JDialog> action)
	{
		_actions.add(action);
		return this;
	}

	DialogActions begin()
	{
		setDaemon(true);
		start();
		return this;
	}

	public void run()
	{
		try
		{
			for (final Consumer<JDialog> action : _actions)
			{
				JDialog d = null;
				for (int i = 0; i < 600 && d == null; i++)
				{
					for (Window w : Window.getWindows())
						if (w instanceof JDialog && w.isShowing())
							d = (JDialog) w;
					Thread.sleep(50);
				}
				if (d == null)
					return;
				final JDialog dialog = d;
				SwingUtilities.invokeAndWait(new Runnable()
				{
					public void run()
					{
						action.accept(dialog);
					}
				});
				while (d.isShowing())
					Thread.sleep(20);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/** Chooses files (or folders) in a file chooser. */
	static Consumer<JDialog> choose(final File... files)
	{
		return new Consumer<JDialog>()
		{
			public void accept(JDialog d)
			{
				JFileChooser fc = (JFileChooser) find(d, JFileChooser.class);
				if (fc.isMultiSelectionEnabled())
					fc.setSelectedFiles(files);
				else
					fc.setSelectedFile(files[0]);
				fc.approveSelection();
			}
		};
	}

	/** Closes a message with OK, keeping its text. */
	Consumer<JDialog> ok()
	{
		return new Consumer<JDialog>()
		{
			public void accept(JDialog d)
			{
				JOptionPane p = (JOptionPane) find(d, JOptionPane.class);
				messages.add(String.valueOf(p.getMessage()));
				p.setValue(JOptionPane.OK_OPTION);
			}
		};
	}

	static Object find(java.awt.Container c, Class<?> type)
	{
		for (java.awt.Component k : c.getComponents())
		{
			if (type.isInstance(k))
				return k;
			if (k instanceof java.awt.Container)
			{
				Object found = find((java.awt.Container) k, type);
				if (found != null)
					return found;
			}
		}
		return null;
	}
}
