/*
 * Read-only styled text pane that appends each string at the end of its document in a chosen
 * foreground color, with black as the default.
 */
package kmi.utilities;

import java.awt.Color;

import javax.swing.JTextPane;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

/**
 * Text pane class for displaying the progress and results
 * of processing.
 */
class KCombineAttributedTextPane extends JTextPane
{
	private DefaultStyledDocument m_defaultStyledDocument =
			new DefaultStyledDocument();
	
	public KCombineAttributedTextPane() {
    	setDocument(m_defaultStyledDocument);
    	setEditable(false);
	}

	public void append(String str, Color c)
	{
		try
		{
			SimpleAttributeSet attributeSet = new SimpleAttributeSet();
			StyleConstants.setForeground(attributeSet, c);
			// Inserting at getLength() always appends, so earlier text and its colors stay
			// untouched; any insert error is printed and the text is dropped.
			m_defaultStyledDocument.insertString(m_defaultStyledDocument.getLength(), str, attributeSet);
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public void append(String str)
	{
		this.append(str, Color.black);
	}
}
