/* Stand-in for the Vaadin 7 AceEditor add-on (not served by Maven Central): a TextArea-based field shown in a monospaced font; modes are kept only as names. */
package org.vaadin.aceeditor;

import com.vaadin.server.Page;
import com.vaadin.ui.TextArea;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.regex.Pattern;

/**
 * A plain text area for source code. The mode is remembered and added as a style name
 * ("ace-mode-php" etc.); the font size is applied through a CSS rule added to the page.
 */
public class AceEditor extends TextArea {

	private static final String STYLE = "ace-stand-in";
	private static final Pattern FONT_SIZE = Pattern.compile("[0-9]+(\\.[0-9]+)?(px|pt|em|rem|%)");
	/** CSS rules already added, per page, so each rule is sent only once. */
	private static final Map<Page, Set<String>> ADDED = new WeakHashMap<Page, Set<String>>();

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

	public AceMode getMode() {
		return mode;
	}

	/**
	 * Sets the font size as a CSS length, e.g. "12px".
	 */
	public void setFontSize(String size) {
		if (size != null && !FONT_SIZE.matcher(size).matches()) {
			throw new IllegalArgumentException("not a CSS font size: " + size);
		}
		if (fontSize != null) {
			removeStyleName(fontStyle(fontSize));
		}
		fontSize = size;
		if (size != null) {
			addStyleName(fontStyle(size));
			addRules();
		}
	}

	public String getFontSize() {
		return fontSize;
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
		Page page = getUI().getPage();
		addRule(page, "." + STYLE + " { font-family: monospace; }");
		if (fontSize != null) {
			addRule(page, "." + STYLE + "." + fontStyle(fontSize) + " { font-size: " + fontSize + "; }");
		}
	}

	private static void addRule(Page page, String rule) {
		synchronized (ADDED) {
			Set<String> rules = ADDED.get(page);
			if (rules == null) {
				rules = new HashSet<String>();
				ADDED.put(page, rules);
			}
			if (!rules.add(rule)) {
				return;
			}
		}
		page.getStyles().add(rule);
	}

	private static String modeStyle(AceMode mode) {
		return "ace-mode-" + mode.name();
	}

	private static String fontStyle(String size) {
		return "ace-font-" + size.replace('.', '_').replace("%", "pct");
	}
}
