/*
 * Lists the stored JSlibrary entities in a table, one row per entity keyed by its histId, showing
 * name and byte size. The upload button opens the window from ImageComponent.createJsLibComponent,
 * which hands the archive bytes back to setUploadMemoryData; that method takes the library name
 * from the archive, deletes stored libraries of that name and saves the new one. deleteData
 * removes the entities of the selected rows. openWindow creates table and win, so it has to run
 * before uploads or deletes touch the table.
 */
package at.alletec.vaadin;

import at.alletec.ci.MimeType;
import at.alletec.db.Base;
import at.alletec.db.DAOiface;
import at.alletec.db.DAOtransaction;
import at.alletec.db.SearchCriteria;
import at.alletec.jslib.JSlibrary;
import at.alletec.util.SevenZip;
import at.alletec.util.SharedComponents;

import com.vaadin.ui.Button;
import com.vaadin.ui.Table;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Management of the JavaScript libraries: 7z archives with classes/ and the library's files. A
 * library is named after its component class classes/at/alletec/jslib/&lt;name in lower
 * case&gt;/&lt;name&gt;.class (e.g. MathJax, Highlight), the name ArchiveClassLoader loads it by;
 * an upload replaces the library of the same name.
 */
public class JSlibraryComponent extends EditBase implements UploadDataExchange {

	/**
	 * Group 1 is the package directory and group 2 the class's simple name; excluding '$' skips
	 * nested classes, so "classes/at/alletec/jslib/mathjax/MathJax.class" yields "mathjax" and
	 * "MathJax", while "MathJax$1.class" does not match.
	 */
	private static final Pattern COMPONENT = Pattern.compile("classes/at/alletec/jslib/([^/]+)/([^/$]+)\\.class");

	private Window win;
	private Table table;

	public JSlibraryComponent(WindowManager wm) throws Exception {
		super(wm, EnumSet.of(ButtonType.DELETE), true);
	}

	public void openWindow() throws Exception {
		VerticalLayout layout = getMainLayout();
		Button upload = new Button();
		upload.setIcon(MediaLoader.loadSystemPNGicon("upload"));
		upload.setDescription(windowManager.getUItext("selectJSlib"));
		windowManager.addButtonStyle(upload);
		upload.addClickListener(new Button.ClickListener() {
			@Override
			public void buttonClick(Button.ClickEvent event) {
				try {
					ImageComponent.createJsLibComponent(JSlibraryComponent.this, win, windowManager).showUpload();
				} catch (Exception ex) {
					SharedComponents.showStackTrace(ex);
				}
			}
		});
		getControlButtons().addComponentAsFirst(upload);
		table = new Table();
		table.addContainerProperty(windowManager.getUItext("name"), String.class, null);
		table.addContainerProperty(windowManager.getUItext("size"), Integer.class, null);
		setMainTableProperties(table, windowManager.getUItext("name"));
		layout.addComponent(table);
		for (Base b : Base.loadEntities(null, JSlibrary.class, null, false))
			addRow((JSlibrary) b);
		fixMainTableSizeAndSort(8);
		win = showWindow("jsLibManagement", "500px", "300px", true);
	}

	private void addRow(JSlibrary lib) {
		// The row id is the histId, so the replace and delete paths can remove rows by the
		// entity's histId; the size column is the archive length in bytes.
		table.addItem(new Object[] { lib.getName(), lib.getData().length }, lib.getHistId());
	}

	/**
	 * The library's name: the simple name of its component class, or null.
	 */
	static String libraryName(byte[] archive) throws Exception {
		// Only entries under classes/ are listed, and the first name matching COMPONENT whose
		// class name lower-cased equals its directory is returned: "highlight/Highlight.class"
		// qualifies, "highlight/Util.class" does not.
		for (String s : SevenZip.exctact(archive, new String[] { "classes/" }).keySet()) {
			Matcher m = COMPONENT.matcher(s);
			if (m.matches() && m.group(2).toLowerCase().equals(m.group(1)))
				return m.group(2);
		}
		return null;
	}

	/** The archive from the upload window of createJsLibComponent. */
	@Override
	public void setUploadMemoryData(String fileName, byte[] data, MimeType type) throws Exception {
		final String name = libraryName(data);
		if (name == null) {
			SharedComponents.showWarning(windowManager.getUItext("noJSlibClass"));
			return;
		}
		// Stored libraries of the same name are deleted and their rows removed before the new one
		// is saved and added, so the table ends with a single row for that name.
		new DAOtransaction() {
			@Override
			public void doWork(DAOiface dao) throws Exception {
				for (Base b : Base.loadEntities(dao, JSlibrary.class, new SearchCriteria(JSlibrary.Fields.name, name), false)) {
					Base.delete(dao, b);
					table.removeItem(b.getHistId());
				}
				addRow(Base.save(dao, new JSlibrary(name, data)));
			}
		};
		fixMainTableSizeAndSort(8);
	}

	@Override
	public void setUploadFileData(String fileName, File file, MimeType type) throws Exception {
		// libraries arrive in memory
	}

	@Override
	protected void deleteData() throws Exception {
		@SuppressWarnings("unchecked")
		final Collection<Integer> sel = new ArrayList<>((Collection<Integer>) table.getValue());
		new DAOtransaction() {
			@Override
			public void doWork(DAOiface dao) throws Exception {
				// All libraries are loaded and filtered by the copied row ids, which are their
				// histIds.
				for (Base b : Base.loadEntities(dao, JSlibrary.class, null, false))
					if (sel.contains(b.getHistId())) {
						Base.delete(dao, b);
						table.removeItem(b.getHistId());
					}
			}
		};
		fixMainTableSizeAndSort(8);
	}
}
