/*
 * Tests the image upload component on the sample domain by acting as the browser. stream drives a
 * StreamVariable through start, write, progress, close and then finish or failure, using a proxy
 * for the event objects. upload reaches that variable in the component's Upload by reflection.
 * drop builds a drag-and-drop event for the ImageDropBox and then streams each file that received
 * a stream variable. Results are read back from stored CIimage rows, the component's table, the
 * Upload window's progress table and drop counter, and the page's queued notifications.
 */
package at.alletec.vaadin;

import static at.alletec.vaadin.WindowFinder.find;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import at.alletec.TestSupport;
import at.alletec.ci.CI;
import at.alletec.ci.CIimage;
import at.alletec.ci.MimeType;
import at.alletec.db.Base;
import at.alletec.domain.Domain;
import at.alletec.ui.UIelement;
import at.alletec.util.FileStorage;
import at.alletec.util.SharedComponents;

import com.vaadin.event.MouseEvents;
import com.vaadin.event.dd.DragAndDropEvent;
import com.vaadin.server.Page;
import com.vaadin.server.StreamResource;
import com.vaadin.server.StreamVariable;
import com.vaadin.server.communication.FileUploadHandler;
import com.vaadin.shared.MouseEventDetails;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Html5File;
import com.vaadin.ui.Notification;
import com.vaadin.ui.Panel;
import com.vaadin.ui.TabSheet;
import com.vaadin.ui.Table;
import com.vaadin.ui.TextField;
import com.vaadin.ui.UI;
import com.vaadin.ui.Upload;
import com.vaadin.ui.Window;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.vaadin.openesignforms.ckeditor.CKEditorTextField;

public class ImageComponentTest {

	private Domain domain;
	private SharedComponents share;
	private WindowManager wm;
	/** what an exchange interface received: name, data, file */
	private final List<Object> exchanged = new ArrayList<>();
	/**
	 * Records what a component hands over, in order of arrival: byte arrays for uploads kept in
	 * memory, File objects for uploads written to storage. Tests read exchanged by index.
	 */
	private final UploadDataExchange exchange = new UploadDataExchange() {
		public void setUploadMemoryData(String fileName, byte[] data, MimeType type) {
			exchanged.add(data);
		}

		public void setUploadFileData(String fileName, File file, MimeType type) {
			exchanged.add(file);
		}
	};

	@Before
	public void setUp() throws Exception {
		domain = TestSupport.sampleDomain();
		wm = TestSupport.openUI("en_GB").getWindowManager();
		// The admin is set as user, and the SharedComponents is built for the same admin and the
		// sample domain.
		WindowManager.setUser(TestSupport.admin());
		share = new SharedComponents(TestSupport.admin(), domain, wm);
	}

	/**
	 * Encodes a black RGB image of w by h pixels as PNG; e.g. png(200, 100) decodes to width 200
	 * and height 100.
	 */
	private static byte[] png(int w, int h) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", out);
		return out.toByteArray();
	}

	/** The newest window with that caption. */
	private static Window window(String caption) {
		// The last match during iteration is kept; null when no window has that caption.
		Window found = null;
		for (Window w : UI.getCurrent().getWindows())
			if (caption.equals(w.getCaption()))
				found = w;
		return found;
	}

	/** The tooltip of the newest upload window's counter: the drop refusals. */
	private static String dropErrors() {
		// The first CssLayout inside the drop box is used; its last child is the counter, whose
		// tooltip lists refusals, each ending in <br>.
		com.vaadin.ui.CssLayout pane = find(find(window("Upload"), ImageDropBox.class, null), com.vaadin.ui.CssLayout.class, null);
		return pane.getComponent(pane.getComponentCount() - 1).getDescription();
	}

	@SuppressWarnings("unchecked")
	private static List<String> notifications() throws Exception {
		// Page keeps queued notifications in a private field, read here by reflection; a null list
		// yields an empty result.
		Field f = Page.class.getDeclaredField("notifications");
		f.setAccessible(true);
		List<String> texts = new ArrayList<>();
		List<Notification> list = (List<Notification>) f.get(Page.getCurrent());
		if (list != null)
			for (Notification n : list)
				texts.add(n.getCaption());
		return texts;
	}

	/** The error of the next streamed transfer (null: it ends unless interrupted). */
	private static Exception failure;

	/** Streams data to the variable as Vaadin's upload handler does; during runs mid-transfer. */
	private static void stream(StreamVariable sv, String fileName, byte[] data, long declared, Runnable during) throws Exception {
		// One proxy implements all four event interfaces, so the same object serves every
		// callback. getContentLength reports declared, which may differ from the real length so
		// size limits can be tested without large arrays; getBytesReceived reports the real
		// length. The MIME type is always image/png, whatever the name.
		Object ev = Proxy.newProxyInstance(ImageComponentTest.class.getClassLoader(), new Class<?>[] { StreamVariable.StreamingStartEvent.class,
				StreamVariable.StreamingProgressEvent.class, StreamVariable.StreamingEndEvent.class, StreamVariable.StreamingErrorEvent.class },
				(p, m, a) -> {
					switch (m.getName()) {
					case "getFileName":
						return fileName;
					case "getMimeType":
						return "image/png";
					case "getContentLength":
						return declared;
					case "getBytesReceived":
						return (long) data.length;
					case "getException":
						// Without a set failure, getException reports an
						// UploadInterruptedException, as for a transfer stopped by the component.
						return failure != null ? failure : new FileUploadHandler.UploadInterruptedException();
					default:
						return null;
					}
				});
		sv.streamingStarted((StreamVariable.StreamingStartEvent) ev);
		OutputStream out = sv.getOutputStream();
		out.write(data);
		// during runs after the bytes are written and before progress and close, so a stop clicked
		// there shows up in isInterrupted below.
		if (during != null)
			during.run();
		if (sv.listenProgress())
			sv.onProgress((StreamVariable.StreamingProgressEvent) ev);
		out.close();
		// The transfer fails if the component interrupted it or failure is set; otherwise it
		// finishes.
		if (sv.isInterrupted() || failure != null)
			sv.streamingFailed((StreamVariable.StreamingErrorEvent) ev);
		else
			sv.streamingFinished((StreamVariable.StreamingEndEvent) ev);
	}

	private static void upload(ImageComponent ic, String fileName, byte[] data, long declared, Runnable during) throws Exception {
		// Upload's getStreamVariable is reached by reflection through setAccessible.
		Method m = Upload.class.getDeclaredMethod("getStreamVariable");
		m.setAccessible(true);
		stream((StreamVariable) m.invoke(ic.getUpload()), fileName, data, declared, during);
	}

	/** Drops the files (name to data) on the upload window's drop box and streams them. */
	private static void drop(Map<String, byte[]> files) throws Exception {
		ImageDropBox box = find(window("Upload"), ImageDropBox.class, null);
		// raw mimics the client's drop data: filecount, then for each index i the keys fn, fs
		// (size as a double), ft and fi; two files give fn0 to fi0 and fn1 to fi1.
		Map<String, Object> raw = new HashMap<>();
		raw.put("filecount", files.size());
		int i = 0;
		for (Map.Entry<String, byte[]> e : files.entrySet()) {
			raw.put("fn" + i, e.getKey());
			raw.put("fs" + i, (double) e.getValue().length);
			raw.put("ft" + i, "image/png");
			// The index advances only here, after all four keys of this file have used it.
			raw.put("fi" + i, "id" + i++);
		}
		// The same Html5File array is returned by the overriding transferable, so stream variables
		// set on these objects during the drop can be read afterwards.
		Html5File[] html5 = box.new WrapperTransferable(box, raw).getFiles();
		box.drop(new DragAndDropEvent(box.new WrapperTransferable(box, raw) {
			@Override
			public Html5File[] getFiles() {
				return html5;
			}
		}, null));
		// Files left without a stream variable by the drop are skipped.
		for (Html5File f : html5)
			if (f.getStreamVariable() != null)
				stream(f.getStreamVariable(), f.getFileName(), files.get(f.getFileName()), f.getFileSize(), null);
	}

	private ImageComponent globalImages() {
		// Showing the component and its upload window creates the table and the Upload window the
		// tests search.
		ImageComponent ic = ImageComponent.createGlobalImageComponent(share, new TabSheet());
		ic.show();
		ic.showUpload();
		return ic;
	}

	private CIimage stored(String name) throws Exception {
		// Returns the first image of the domain whose name equals the base name, without
		// extension, or null.
		for (Base b : CIimage.loadAll(null, domain.getHistId(), true))
			if (((CIimage) b).getName().equals(name))
				return (CIimage) b;
		return null;
	}

	@Test
	public void fileUploadStoresImageWithThumbnail() throws Exception {
		ImageComponent ic = globalImages();
		String name = "up" + System.nanoTime();
		byte[] data = png(200, 100);
		upload(ic, name + ".png", data, data.length, null);
		CIimage img = stored(name);
		assertEquals(200, img.getWidth());
		assertEquals("200x100", ic.getTable().getItem(img.getHistId()).getItemProperty(share.getUItext("imageSize")).getValue());
		com.vaadin.ui.Image thumb = (com.vaadin.ui.Image) ic.getTable().getItem(img.getHistId()).getItemProperty(share.getUItext("image")).getValue();
		BufferedImage t = ImageIO.read(((StreamResource) thumb.getSource()).getStreamSource().getStream());
		assertEquals(ImageComponent.THUMBNAIL_WIDTH, t.getWidth());
		assertEquals(35, t.getHeight());
	}

	@Test
	public void dropStoresInMemoryAndDomainArchiveInFileStorage() throws Exception {
		ImageComponent ic = globalImages();
		String a = "dropA" + System.nanoTime(), b = "dropB" + System.nanoTime();
		Map<String, byte[]> files = new HashMap<>();
		files.put(a + ".png", png(10, 10));
		// PNG data under a .gif name is still stored, with width 20 read from the data.
		files.put(b + ".gif", png(20, 10));
		drop(files);
		assertNotNull(stored(a));
		assertEquals(20, stored(b).getWidth());
		assertNotNull(ic.getTable().getItem(stored(b).getHistId()));

		// A domain component passes uploads to exchange instead of storing images.
		ImageComponent archive = ImageComponent.createDomainComponent(exchange, new Window(), wm);
		archive.showUpload();
		Window upload = window("Upload");
		files.clear();
		files.put("domain.7z", new byte[] { 1, 2, 3 });
		drop(files);
		// Dropping the archive closes the upload window.
		assertFalse(UI.getCurrent().getWindows().contains(upload));
		upload(archive, "domain2.7z", new byte[] { 4, 5 }, 2, null);
		// The dropped archive arrives first, then the uploaded one, each as a file of the size
		// sent: 3 and 2 bytes.
		assertEquals(3, Files.size(((File) exchanged.get(0)).toPath()));
		assertEquals(2, Files.size(((File) exchanged.get(1)).toPath()));
		// no temporary file can be made: the upload is handed on from memory
		File store = FileStorage.getInstance().getDirectory(), full = Files.createTempDirectory("full").toFile();
		new File(full, "tmp").createNewFile();
		// FileStorage is pointed at the blocked directory; the finally block restores the previous
		// one for later tests.
		FileStorage.init(full.getPath(), true);
		try {
			upload(archive, "domain3.7z", new byte[] { 6, 7 }, 2, null);
		} finally {
			FileStorage.init(store.getPath(), true);
		}
		// The third hand-over is the byte array itself, not a file.
		assertArrayEquals(new byte[] { 6, 7 }, (byte[]) exchanged.get(2));
	}

	@Test
	public void restrictionsRefuseWithMessage() throws Exception {
		ImageComponent ic = globalImages();
		int before = CIimage.loadAll(null, domain.getHistId(), false).size();
		byte[] data = png(10, 10);
		// Refused in turn: no extension, a .txt file, an archive in an image component, and a
		// declared length over FILE_SIZE_LIMIT, although the real data is small.
		upload(ic, "noext", data, data.length, null);
		upload(ic, "text.txt", data, data.length, null);
		upload(ic, "archive.7z", data, data.length, null);
		upload(ic, "huge.png", data, UploadRestriction.FILE_SIZE_LIMIT + 1, null);
		// The Upload stays enabled after the refusals.
		assertTrue(ic.getUpload().isEnabled());
		Map<String, byte[]> files = new HashMap<>();
		// For drops the size is taken from the data length, so the array itself is one byte over
		// the limit.
		files.put("huge2.png", new byte[(int) UploadRestriction.FILE_SIZE_LIMIT + 1]);
		drop(files);
		assertEquals("huge2.png: the file size of 8388609 bytes exceeds the limit of 8388608 bytes.<br>", dropErrors());
		// No refused attempt stored an image.
		assertEquals(before, CIimage.loadAll(null, domain.getHistId(), false).size());
		String ok = "ok" + System.nanoTime();
		files.clear();
		files.put(ok + ".png", data);
		drop(files);
		assertNotNull(ic.getTable().getItem(stored(ok).getHistId()));

		Window w = new Window();
		// The user image component bounds the pixel size: 641 wide exceeds the 640x480 bound named
		// in its message.
		ImageComponent user = ImageComponent.createUserImageComponent(exchange, null, w, wm);
		user.showUpload();
		byte[] big = png(641, 10);
		upload(user, "big.png", big, big.length, null);
		files.clear();
		files.put("big2.png", big);
		drop(files);
		assertEquals("big2.png: the image is larger than 640x480 pixels.<br>", dropErrors());
		// files now holds big2.png and other.png; dropping two files is refused as a whole with a
		// request for one file.
		files.put("other.png", data);
		drop(files);
		// Neither the oversized image nor the two-file drop reached the exchange.
		assertTrue(exchanged.isEmpty());
		List<String> n = notifications();
		for (String s : new String[] { "noext: the file has no extension.", "text.txt: the file type is not supported.",
				"archive.7z: the file type is not supported.", "big.png: the image is larger than 640x480 pixels.", "Please upload only one file." })
			assertTrue(s + " in " + n, n.contains(s));
		// The huge.png message is matched by prefix only.
		assertTrue(n.toString(), n.stream().anyMatch(s -> s.startsWith("huge.png: the file size of 8388609 bytes exceeds")));
	}

	@Test
	public void stopInterruptsOnlyTheRunningUpload() throws Exception {
		ImageComponent ic = globalImages();
		Table progress = find(window("Upload"), Table.class, null);
		String a = "stopA" + System.nanoTime(), b = "stopB" + System.nanoTime();
		byte[] data = png(10, 10);
		// The Stop button of the first progress row is clicked mid-transfer; only that upload may
		// be lost, and the next must still be stored.
		upload(ic, a + ".png", data, data.length,
				() -> ((Button) progress.getItem(progress.firstItemId()).getItemProperty(share.getUItext("upStop")).getValue()).click());
		upload(ic, b + ".png", data, data.length, null);
		assertNull(stored(a));
		assertNotNull(stored(b));
	}

	@Test
	public void aFailedUploadWarnsAndARepeatedNameGetsItsRow() throws Exception {
		ImageComponent ic = globalImages();
		Table progress = find(window("Upload"), Table.class, null);
		String name = "twice" + System.nanoTime();
		byte[] data = png(10, 10);
		failure = new java.io.IOException("Connection reset");
		try {
			upload(ic, name + ".png", data, data.length, null);
		} finally {
			failure = null;
		}
		assertTrue(notifications().contains(name + ".png: internal error: Connection reset"));
		assertTrue(ic.getUpload().isEnabled());
		upload(ic, name + ".png", data, data.length, null);
		upload(ic, name + ".png", data, data.length, null);
		// The failed attempt and both uploads of the same name each keep their own progress row.
		assertEquals(3, progress.size());
		// An IdentityHashMap keeps both entries because new String makes a distinct key of equal
		// text; both dropped files are stored, which with the two uploads gives four.
		Map<String, byte[]> files = new IdentityHashMap<>();
		files.put(name + ".png", data);
		files.put(new String(name + ".png"), data);
		drop(files);
		int count = 0;
		for (Base b : CIimage.loadAll(null, domain.getHistId(), true))
			if (((CIimage) b).getName().equals(name))
				count++;
		assertEquals(4, count);
	}

	@Test
	public void unreadableImagesWarnAndLeaveTheDatabaseUsable() throws Exception {
		ImageComponent ic = globalImages();
		Table progress = find(window("Upload"), Table.class, null);
		// Twenty uploads of three non-image bytes must fail without leaving the database unusable
		// for the upload that follows.
		for (int i = 0; i < 20; i++)
			upload(ic, "broken.png", new byte[] { 1, 2, 3 }, 3, null);
		assertTrue(notifications().contains("broken.png: internal error: CIimage: unreadable image data of broken"));
		// The first row's stop button is disabled once its upload has ended.
		assertFalse(((Button) progress.getItem(progress.firstItemId()).getItemProperty(share.getUItext("upStop")).getValue()).isEnabled());
		String name = "after" + System.nanoTime();
		byte[] data = png(10, 10);
		upload(ic, name + ".png", data, data.length, null);
		assertNotNull(stored(name));
	}

	@Test
	public void renameThroughEditImageAndDelete() throws Exception {
		ImageComponent ic = globalImages();
		String name = "ren" + System.nanoTime();
		byte[] data = png(30, 30);
		upload(ic, name + ".png", data, data.length, null);
		int id = stored(name).getHistId();
		ic.getTable().setValue(java.util.Collections.singleton(id));
		// The control buttons end with modify then delete, so they are taken by position: second
		// to last and last.
		Button modify = (Button) ic.getControlButtons().getComponent(ic.getControlButtons().getComponentCount() - 2);
		modify.click();
		// The edit window's caption is the edit label, a colon and the image name.
		Window edit = window(share.getUItext("edit") + ": " + name);
		find(edit, TextField.class, null).setValue(name + "x");
		// The first button in the edit window saves the new name.
		find(edit, Button.class, null).click();
		assertEquals(name + "x", stored(name + "x").getName());
		assertEquals(name + "x", ic.getTable().getItem(id).getItemProperty(share.getUItext("imageName")).getValue());

		((Button) ic.getControlButtons().getComponent(ic.getControlButtons().getComponentCount() - 1)).click();
		// Delete asks for confirmation; the yes button removes both the stored image and its table
		// row.
		find(window(share.getUItext("confirm")), Button.class, share.getUItext("yesUpper")).click();
		assertNull(stored(name + "x"));
		assertNull(ic.getTable().getItem(id));
	}

	@Test
	public void galleryClickInsertsImageThatReplaceServesByMedia() throws Exception {
		CI ci = domain.getCI("Information");
		UIelement images = ci.getCItypeObj().getUIelement("images");
		// WikiEdit is mocked to supply a tab sheet, the gallery layout and the editor the
		// component writes into.
		WikiEdit wiki = mock(WikiEdit.class);
		HorizontalLayout gallery = new HorizontalLayout();
		CKEditorTextField editor = new CKEditorTextField();
		when(wiki.getComponent()).thenReturn(new TabSheet());
		when(wiki.getGallery()).thenReturn(gallery);
		when(wiki.getCKEditorTextField()).thenReturn(editor);
		ImageComponent ic = ImageComponent.createWIKIimageComponent(share, wiki, ci, images, null);
		ic.show();
		ic.showUpload();
		String name = "my pic " + System.nanoTime();
		Map<String, byte[]> files = new HashMap<>();
		files.put(name + ".png", png(40, 40));
		drop(files);
		// Exactly one image with the dropped base name is stored for this CI and UI element.
		assertEquals(1, CIimage.loadAll(null, ci.getHistId(), images.getComposedId(), false).stream()
				.filter(b -> ((CIimage) b).getName().equals(name)).count());
		// The gallery entry is found by its tooltip, the image name, and clicked by calling its
		// Panel's click listeners directly.
		for (Component c : gallery) {
			if (name.equals(c.getDescription()))
				for (Object l : ((Panel) c).getListeners(MouseEvents.ClickEvent.class))
					((MouseEvents.ClickListener) l).click(new MouseEvents.ClickEvent(c, new MouseEventDetails()));
		}
		// The inserted macro turns spaces into +, e.g. "my pic 123" gives $IMAGE(my+pic+123).
		assertEquals("$IMAGE(" + name.replace(' ', '+') + ")", editor.getValue());
		// Replace must turn the macro into a media path of domain, CI, composed element id and 0,
		// with spaces as %20 and the .png extension restored.
		String html = Replace.replace(share, editor.getValue(), ci, images, false);
		assertTrue(html, html.contains("media/" + domain.getHistId() + "/" + ci.getHistId() + "/" + images.getComposedId() + "/0/"
				+ name.replace(" ", "%20") + ".png\""));
	}
}
