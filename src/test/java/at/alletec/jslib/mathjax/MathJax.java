package at.alletec.jslib.mathjax;

import com.vaadin.annotations.JavaScript;
import com.vaadin.ui.AbstractJavaScriptComponent;

/**
 * The component of a test library archive, as DataTabSheetComponent builds it for a MATHJAX tab.
 */
@SuppressWarnings("serial")
@JavaScript("mathjax_connector.js")
public class MathJax extends AbstractJavaScriptComponent {

	public MathJax(String id, String text) {
		setId(id);
	}
}
