/* Stand-in for the Vaadin 7 CKEditor add-on field (not served by Maven Central): a RichTextArea holding HTML; insertHtml appends, because the field knows no caret. */
package org.vaadin.openesignforms.ckeditor;

import com.vaadin.ui.RichTextArea;

/**
 * A rich text field whose value is HTML. The client does not report its caret to the server,
 * so {@link #insertHtml(String)} adds the text at the end of the value.
 */
public class CKEditorTextField extends RichTextArea {

	public CKEditorTextField() {
	}

	/**
	 * Adds the HTML at the end of the value.
	 */
	public void insertHtml(String html) {
		if (html == null || html.isEmpty()) {
			return;
		}
		String value = getValue();
		setValue(value == null ? html : value + html);
	}
}
