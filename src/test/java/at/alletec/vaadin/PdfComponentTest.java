/*
 * Switches on the dummy domain's wkhtmltopdf setting and opens the sample domain in a fresh UI. It
 * selects the CI Alice and clicks the tree's pdf button, and the Create PDF window's download
 * button has to carry a StreamResource named Alice.pdf whose stream starts with the PDF signature.
 * The finally block puts back the setting's earlier value, or deletes the setting if it had none.
 */
package at.alletec.vaadin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;

import at.alletec.TestSupport;
import at.alletec.ci.KeyValuePair;
import at.alletec.db.Base;
import at.alletec.domain.Domain;
import at.alletec.util.SharedComponents;

import com.vaadin.server.FileDownloader;
import com.vaadin.server.StreamResource;
import com.vaadin.server.VaadinRequest;
import com.vaadin.server.VaadinSession;
import com.vaadin.ui.Button;
import com.vaadin.ui.UI;
import com.vaadin.ui.Window;

import java.io.InputStream;

import org.junit.Test;

public class PdfComponentTest {

	@Test
	public void printButtonOffersTheShownCIasPdf() throws Exception {
		Domain sample = TestSupport.sampleDomain();
		// serarchValue gives null when the setting does not exist; old then stays null, which
		// later chooses deletion over restoring.
		KeyValuePair kv = KeyValuePair.serarchValue(Domain.getDummyDomain(), "program.wkhtmltopdf.enable");
		String old = kv == null ? null : kv.getString();
		kv = kv == null ? new KeyValuePair(Domain.getDummyDomain(), "program.wkhtmltopdf.enable", "true") : kv;
		kv.setValue("true");
		// The instance returned by save is kept, so the finally block updates or deletes the
		// stored record.
		kv = Base.save(null, kv);
		try {
			TestSupport.openUI("en_GB");
			// A second UI is bound to the session that openUI set up and made current before
			// doInit, so lookups through UI.getCurrent reach it.
			TreeDBui ui = new TreeDBui();
			ui.setSession(VaadinSession.getCurrent());
			UI.setCurrent(ui);
			ui.doInit(mock(VaadinRequest.class), 2, null);
			ui.getWindowManager().selectDB(sample, 0);
			SharedComponents share = null;
			// Takes the shared components of the window that shows a DomainComponent, which is the
			// domain selected above.
			for (Window w : ui.getWindows())
				if (w.getContent() instanceof DomainComponent)
					share = ((DomainComponent) w.getContent()).getSharedComponents();
			share.getTree().select(share.getDomain().getCI("Alice"));
			// The print button is looked up by the name pdf inside the tree's root component.
			Button print = WindowFinder.button(share.getTree().getRootComponent(), "pdf");
			assertTrue(print.isEnabled());
			print.click();
			Window w = WindowFinder.window("Create PDF");
			Button download = WindowFinder.find(w, Button.class, "Alice.pdf");
			// The download button's first extension is its FileDownloader, whose resource is the
			// generated PDF stream.
			StreamResource pdf = (StreamResource) ((FileDownloader) download.getExtensions().iterator().next()).getFileDownloadResource();
			assertEquals("Alice.pdf", pdf.getFilename());
			try (InputStream in = pdf.getStreamSource().getStream()) {
				// Every PDF file begins with the four ASCII bytes %PDF.
				assertEquals("%PDF", new String(in.readNBytes(4), "US-ASCII"));
			}
		} finally {
			if (old == null)
				Base.delete(null, kv);
			else {
				kv.setValue(old);
				Base.save(null, kv);
			}
		}
	}
}
