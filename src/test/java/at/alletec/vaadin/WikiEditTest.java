/*
 * Opens the "Information" item through the DefaultEditTest helpers and edits its wiki text in the
 * first rich-text editor of the tab sheet. Clicking button 0 must clear the pending changes, store
 * the text under the "text" element, and show it in the view label. Then a draft is typed, and
 * clicking button 1 must bring back the saved text with nothing left pending.
 */
package at.alletec.vaadin;

import static org.junit.Assert.*;

import at.alletec.ci.CI;
import at.alletec.ci.CIstring;
import at.alletec.util.SharedComponents;

import com.vaadin.ui.Label;
import com.vaadin.ui.TabSheet;

import org.junit.Test;
import org.vaadin.openesignforms.ckeditor.CKEditorTextField;

/**
 * The wiki of "Information" edited through WikiEdit, in the domain of DefaultEditTest.
 */
public class WikiEditTest {

	@Test
	public void aWikiTextIsSavedAndShownAndDiscardRestoresIt() throws Exception {
		SharedComponents share = DefaultEditTest.open("Information");
		CKEditorTextField editor = DefaultEditTest.all(share.getTabSheet(), CKEditorTextField.class).get(0);
		assertEquals(2, ((TabSheet) DefaultEditTest.tabOf(editor).getParent()).getComponentCount());
		// nanoTime makes the text differ on every run, so a value stored by an earlier run cannot
		// pass the checks.
		String text = "<p>Hello $IMAGE(none) " + System.nanoTime() + "</p>";
		editor.setValue(text);
		assertTrue(share.isPendingChanges());
		DefaultEditTest.button(editor, 0).click();
		assertFalse(share.isPendingChanges());
		CI info = share.getDomain().getCI("Information");
		assertEquals(text, CIstring.load(null, info.getHistId(), info.getCItypeObj().getUIelement("text").getComposedId(), null).getData());
		Label view = (Label) share.getTabSheet().getTabList().get(2).getComponent();
		// substring(3, 9) is "Hello " and substring(22) is the nanoTime plus "</p>", so the
		// $IMAGE(none) part between them is left out of the check.
		assertTrue(view.getValue(), view.getValue().contains(text.substring(3, 9)) && view.getValue().contains(text.substring(22)));

		editor.setValue("<p>draft</p>");
		DefaultEditTest.button(editor, 1).click();
		assertEquals(text, editor.getValue());
		assertFalse(share.isPendingChanges());
		DefaultEditTest.noErrors();
	}
}
