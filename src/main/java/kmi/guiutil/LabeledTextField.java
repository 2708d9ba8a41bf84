package kmi.guiutil;

import java.awt.BorderLayout;
import java.awt.event.ActionListener;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * A text field with its label on the left.
 */
public class LabeledTextField extends JPanel {
  private JLabel _label = new JLabel();
  private JTextField _field = new JTextField(15);

  public LabeledTextField() {
    this("", "", true, null);
  }

  /**
   * @param label the label's text
   * @param text the field's first text
   * @param editable whether the user may edit the text
   * @param listener told when Enter is pressed in the field (null: none)
   */
  public LabeledTextField(String label, String text, boolean editable, ActionListener listener) {
    super(new BorderLayout(5, 0));
    _label.setText(label);
    _field.setText(text);
    _field.setEditable(editable);
    if (listener != null)
      _field.addActionListener(listener);
    add(_label, BorderLayout.WEST);
    add(_field, BorderLayout.CENTER);
  }

  public String getText() {
    return _field.getText();
  }

  public void setText(String text) {
    _field.setText(text);
  }

  /** The tip shows over the label and the field. */
  public void setToolTipText(String text) {
    super.setToolTipText(text);
    _label.setToolTipText(text);
    _field.setToolTipText(text);
  }
}
