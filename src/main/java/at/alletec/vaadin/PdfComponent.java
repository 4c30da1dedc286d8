package at.alletec.vaadin;

import at.alletec.util.FileStorage;
import at.alletec.util.SharedComponents;
import at.alletec.util.Stream;

import com.vaadin.server.FileDownloader;
import com.vaadin.server.StreamResource;
import com.vaadin.ui.Button;
import com.vaadin.ui.CustomComponent;
import com.vaadin.ui.Panel;
import com.vaadin.ui.VerticalLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Prints the displayed content of the current CI as PDF (with wkhtmltopdf) and offers the file
 * for download; if that fails, it shows the error.
 */
public class PdfComponent extends CustomComponent {

	public static final String PROGRAM = "wkhtmltopdf";

	public PdfComponent(SharedComponents share) {
		VerticalLayout layout = new VerticalLayout();
		layout.setMargin(true);
		layout.setSpacing(true);
		DataTabSheetComponent tabs = share.getTabSheet();
		try {
			final File pdf = createPdf(tabs.getActualContent());
			String name = tabs.getActualCIname() + ".pdf";
			Button download = share.createButton("pdf", null);
			download.setCaption(name);
			new FileDownloader(new StreamResource(new StreamResource.StreamSource() {
				@Override
				public InputStream getStream() {
					try {
						return new FileInputStream(pdf);
					} catch (IOException e) {
						return null;
					}
				}
			}, name)).extend(download);
			layout.addComponent(download);
			setCompositionRoot(layout);
		} catch (Exception e) {
			Panel panel = new Panel(SharedComponents.createLabel(SharedComponents.getHTMLformatedException(e, share.getUItext("createPDF"))));
			panel.setSizeFull();
			setCompositionRoot(panel);
		}
	}

	/**
	 * Turns the HTML into a PDF file in the file storage's temporary directory. wkhtmltopdf ends
	 * with an error code also when only an image could not be loaded, so a written file counts.
	 */
	public static File createPdf(String html) throws Exception {
		if (html == null)
			throw new IOException("Nothing to print");
		File in = FileStorage.getInstance().createTempFile("print", ".html");
		File out = FileStorage.getInstance().createTempFile("print", ".pdf");
		try {
			Charset cs = Stream.getCharset();
			Files.write(in.toPath(), ("<html><head><meta charset=\"" + cs.name() + "\"></head><body>" + html + "</body></html>").getBytes(cs));
			Process p = new ProcessBuilder(PROGRAM, "-q", in.getPath(), out.getPath()).redirectErrorStream(true).start();
			String msg = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			int rc = p.waitFor();
			if (out.length() == 0) {
				out.delete();
				throw new IOException(PROGRAM + " ended with " + rc + ": " + msg);
			}
			return out;
		} finally {
			in.delete();
		}
	}
}
