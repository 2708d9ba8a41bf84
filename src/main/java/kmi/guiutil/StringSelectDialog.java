package kmi.guiutil;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

/**
 * Modal dialog that lets the user pick one string of a list (or several, if asked). It shows
 * itself when built and returns once OK or Cancel is pressed or it is closed; then
 * getSelection / getSelections tell what was picked.
 */
public class StringSelectDialog extends JDialog {
  private JList<String> _list;
  private boolean _ok = false;

  public StringSelectDialog(Frame owner, String title, String label, String[] strings) {
    this(owner, title, label, strings, false);
  }

  /**
   * @param owner the frame that owns the dialog (may be null)
   * @param title the dialog's title
   * @param label the text above the list
   * @param strings the strings to pick from
   * @param multi true lets several strings be picked
   */
  public StringSelectDialog(Frame owner, String title, String label, String[] strings, boolean multi) {
    super(owner, title, true);
    _list = new JList<String>(strings);
    _list.setSelectionMode(multi ? ListSelectionModel.MULTIPLE_INTERVAL_SELECTION
                                 : ListSelectionModel.SINGLE_SELECTION);
    if (strings.length > 0)
      _list.setSelectedIndex(0);
    JButton okButton = new JButton("OK");
    okButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        _ok = true;
        dispose();
      }
    });
    JButton cancelButton = new JButton("Cancel");
    cancelButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        dispose();
      }
    });
    JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    buttons.add(okButton);
    buttons.add(cancelButton);
    JPanel panel = new JPanel(new BorderLayout(5, 5));
    panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
    panel.add(new JLabel(label), BorderLayout.NORTH);
    panel.add(new JScrollPane(_list), BorderLayout.CENTER);
    panel.add(buttons, BorderLayout.SOUTH);
    setContentPane(panel);
    getRootPane().setDefaultButton(okButton);
    setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    pack();
    GUI.centerComponent(this, owner);
    setVisible(true);
  }

  /** The picked string; null when cancelled or nothing was picked. */
  public String getSelection() {
    return _ok ? _list.getSelectedValue() : null;
  }

  /** The picked strings; null when cancelled. */
  public String[] getSelections() {
    if (!_ok)
      return null;
    List<String> l = _list.getSelectedValuesList();
    return l.toArray(new String[l.size()]);
  }
}
