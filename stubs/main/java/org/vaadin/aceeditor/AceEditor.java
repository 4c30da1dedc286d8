/* Stand-in for the Vaadin 7 AceEditor add-on (not served by Maven Central): a TextArea-based field shown in a monospaced font; modes are kept only as names. */
package org.vaadin.aceeditor;

import com.vaadin.server.Page;
import com.vaadin.ui.TextArea;

/**
 * A plain text area for source code. The mode is remembered and added as a style name
 * ("ace-mode-php" etc.); the font size is applied through a CSS rule added to the page.
 */
public class AceEditor extends TextArea {

	private static final String STYLE = "ace-stand-in";

	private AceMode mode = AceMode.text;
	private String fontSize;

	public AceEditor() {
		setWordwrap(false);
		addStyleName(STYLE);
		addStyleName(modeStyle(mode));
	}

	public void setMode(AceMode mode) {
		if (mode == null) {
			mode = AceMode.text;
		}
		removeStyleName(modeStyle(this.mode));
		this.mode = mode;
		addStyleName(modeStyle(mode));
	}

	/**
	 * Sets the font size as a CSS length, e.g. "12px".
	 */
	public void setFontSize(String size) {
		if (fontSize != null) {
			removeStyleName(fontStyle(fontSize));
		}
		fontSize = size;
		if (size != null) {
			addStyleName(fontStyle(size));
			addRules();
		}
	}

	@Override
	public void attach() {
		super.attach();
		addRules();
	}

	/** Adds the monospaced rule and the rule for the font size to the page of this UI. */
	private void addRules() {
		if (getUI() == null) {
			return;
		}
		Page.Styles styles = getUI().getPage().getStyles();
		styles.add("." + STYLE + " { font-family: monospace; }");
		if (fontSize != null) {
			styles.add("." + STYLE + "." + fontStyle(fontSize) + " { font-size: " + fontSize + "; }");
		}
	}

	private static String modeStyle(AceMode mode) {
		return "ace-mode-" + mode.name();
	}

	private static String fontStyle(String size) {
		return "ace-font-" + size.replace('.', '_').replace("%", "pct");
	}
}
