/*
 * Checks that ChangeJsAnnotation changes annotations of a class at runtime, as getAnnotation on
 * the nested Library class then reports them. Adding JavaScript paths appends them after the ones
 * already present, and setting style sheets replaces the whole list. The two tests touch different
 * annotations.
 */
package at.alletec.jslib.util;

import static org.junit.Assert.assertArrayEquals;

import com.vaadin.annotations.JavaScript;
import com.vaadin.annotations.StyleSheet;

import org.junit.Test;

public class ChangeJsAnnotationTest {

	/**
	 * One existing entry in each annotation lets the tests tell appending apart from replacing.
	 */
	@JavaScript({ "lib.js" })
	@StyleSheet({ "old.css" })
	private static class Library {
	}

	@Test
	public void addJSpathAppendsToTheJavaScriptPaths() throws Exception {
		ChangeJsAnnotation.addJSpathToJavaScriptAnno(Library.class, new String[] { "a.js", "b.js" });
		assertArrayEquals(new String[] { "lib.js", "a.js", "b.js" }, Library.class.getAnnotation(JavaScript.class).value());
	}

	@Test
	public void setStyleSheetReplacesTheStyleSheets() throws Exception {
		ChangeJsAnnotation.setStyleSheet(Library.class, new String[] { "new.css" });
		assertArrayEquals(new String[] { "new.css" }, Library.class.getAnnotation(StyleSheet.class).value());
	}
}
