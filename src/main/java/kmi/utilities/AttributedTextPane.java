/*
 * A read-only text pane built on its own DefaultStyledDocument. Callers add text at the end in a
 * chosen foreground colour, which is black when no colour is given.
 */
package kmi.utilities;

import java.awt.Color;

import javax.swing.JTextPane;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

class AttributedTextPane extends JTextPane
{
  private DefaultStyledDocument m_defaultStyledDocument = new DefaultStyledDocument();
  public AttributedTextPane()
  {
    super();
    setDocument(m_defaultStyledDocument);
    setEditable(false);
  }

  public void append(String s, Color color)
  {
    try {
      SimpleAttributeSet attrs = new SimpleAttributeSet();
      StyleConstants.setForeground(attrs, color);
      // Inserting at getLength() always places the text at the end. If an insert fails, the
      // exception is printed and that text is dropped.
      m_defaultStyledDocument.insertString(m_defaultStyledDocument.getLength(),s,attrs);
    } catch (Exception e) { e.printStackTrace(); }
    }

  public void append(String s)
  {
    append(s,Color.black);
  }
}
