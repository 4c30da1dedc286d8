package at.alletec.vaadin;

import at.alletec.util.SharedComponents;

import com.vaadin.ui.CustomComponent;

/**
 * Prints the displayed content of the current CI as PDF.
 */
public class PdfComponent extends CustomComponent {

	public PdfComponent(SharedComponents share) {
		throw new UnsupportedOperationException("Not implemented yet: issue \"REST and HTTP services, alerts, PDF print, JavaScript annotation helper\"");
	}
}
