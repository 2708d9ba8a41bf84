package kmi.guiutil;

import java.awt.BorderLayout;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A combo box with its label on the left (or above it).
 */
public class LabeledChoiceField extends JPanel {
  private JLabel _label = new JLabel();
  private JComboBox<String> _comboBox = new JComboBox<String>();

  public LabeledChoiceField() {
    this("", new String[0], false, null, false);
  }

  /**
   * @param label the label's text
   * @param choices the strings to choose from
   * @param editable whether the user may type a string of his own
   * @param listener told when a choice is made (null: none)
   * @param labelAbove true puts the label above the box, false on its left
   */
  public LabeledChoiceField(String label, String[] choices, boolean editable,
                            ActionListener listener, boolean labelAbove) {
    super(new BorderLayout(5, 0));
    _label.setText(label);
    for (int i = 0; i < choices.length; i++)
      _comboBox.addItem(choices[i]);
    _comboBox.setEditable(editable);
    if (listener != null)
      _comboBox.addActionListener(listener);
    add(_label, labelAbove ? BorderLayout.NORTH : BorderLayout.WEST);
    add(_comboBox, BorderLayout.CENTER);
  }

  public JComboBox<String> getComboBox() {
    return _comboBox;
  }

  /** The tip shows over the label and the box. */
  public void setToolTipText(String text) {
    super.setToolTipText(text);
    _label.setToolTipText(text);
    _comboBox.setToolTipText(text);
  }
}
