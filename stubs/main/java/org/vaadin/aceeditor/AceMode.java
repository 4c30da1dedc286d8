/* Stand-in for the mode list of the Vaadin 7 AceEditor add-on (not served by Maven Central): only the names of the modes; no syntax highlighting is done. */
package org.vaadin.aceeditor;

/**
 * Editor modes, kept only as names. The constant names are the stored mode names, so
 * {@link #valueOf(String)} works on them.
 */
public enum AceMode {
	css,
	html,
	java,
	javascript,
	json,
	php,
	sql,
	text,
	xml;
}
