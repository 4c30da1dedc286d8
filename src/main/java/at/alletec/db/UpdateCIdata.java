package at.alletec.db;

import at.alletec.ci.CI;
import at.alletec.ci.CItype;
import at.alletec.ci.ImageDummy;
import at.alletec.i18n.Locale;
import at.alletec.ui.UIelement;
import at.alletec.ui.UItab;
import at.alletec.vaadin.DataTabSheetComponent;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * The pending field values of one CI, keyed by field name, and the images to attach to it;
 * DAOhelper.saveOrUpdateCIdata stores them.
 */
public class UpdateCIdata {

	private CI ci;
	private final CItype type;
	private final UItab tab;
	private final Locale.LANGUAGE lang;
	private boolean isNewCI;
	private DataTabSheetComponent dataTabSheetComponent;
	private final HashMap<String, Object> updates = new HashMap<>();
	private final HashMap<String, List<ImageDummy>> images = new HashMap<>();

	/**
	 * For a CI of the type that is not created yet.
	 */
	public UpdateCIdata(CItype newType, UItab tab, Locale.LANGUAGE lang) {
		this.type = newType;
		this.tab = tab;
		this.lang = lang;
	}

	public UpdateCIdata(CI ci, UItab tab, Locale.LANGUAGE lang) {
		this.ci = ci;
		this.type = ci.getCItypeObj();
		this.tab = tab;
		this.lang = lang;
	}

	/**
	 * For values of any tab of the CI.
	 */
	public UpdateCIdata(CI ci, Locale.LANGUAGE lang) {
		this(ci, null, lang);
	}

	public void addString(String field, String value) {
		updates.put(field, value);
	}

	public void addLong(String field, long value) {
		updates.put(field, value);
	}

	public void addDouble(String field, double value) {
		updates.put(field, value);
	}

	public void addDate(String field, Date value) {
		updates.put(field, value);
	}

	public void addBoolean(String field, Boolean value) {
		updates.put(field, value);
	}

	public void addImage(String field, ImageDummy image) {
		List<ImageDummy> list = images.get(field);
		if (list == null) {
			list = new ArrayList<>();
			images.put(field, list);
		}
		list.add(image);
	}

	public HashMap<String, Object> getUpdates() {
		return updates;
	}

	public HashMap<String, List<ImageDummy>> getImages() {
		return images;
	}

	/**
	 * The element of the tab (or, without a tab, of the CI's type) with that field name.
	 */
	public UIelement getUIelement(String fieldName) {
		if (tab == null) {
			return type.getUIelement(fieldName);
		}
		for (UIelement e : tab.getUIelements()) {
			if (fieldName.equals(e.getFieldName())) {
				return e;
			}
		}
		return null;
	}

	public CI getCI() {
		return ci;
	}

	public void setCI(CI ci) {
		this.ci = ci;
	}

	public boolean isNewCI() {
		return isNewCI;
	}

	public void setIsNewCI(boolean isNewCI) {
		this.isNewCI = isNewCI;
	}

	public Locale.LANGUAGE getLanguage() {
		return lang;
	}

	public void setDataTabSheetComponent(DataTabSheetComponent c) {
		this.dataTabSheetComponent = c;
	}
}
