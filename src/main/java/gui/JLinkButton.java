/*
 * Makes a JButton look and act like a hyperlink: blue underlined text with no border, fill or
 * focus ring, and a hand cursor on hover.
 */
package gui;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.font.TextAttribute;
import java.util.Collections;

import javax.swing.JButton;

public class JLinkButton extends JButton {
	private static final long serialVersionUID = 1L;

	public JLinkButton(String text) {
		super(text);
		setForeground(Color.BLUE);
		// Deriving from an attribute map keeps the current font's family and size and only adds
		// the underline.
		setFont(getFont().deriveFont(Collections.singletonMap(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON)));
		setBorderPainted(false);
		setContentAreaFilled(false);
		setFocusPainted(false);
		setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
	}
}
