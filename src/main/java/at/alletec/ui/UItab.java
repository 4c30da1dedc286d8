package at.alletec.ui;

import at.alletec.ci.CItype;
import at.alletec.db.Base;
import at.alletec.db.UpdateMap;
import at.alletec.user.User;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Transient;

/**
 * A tab of a CI type: its UI elements (UIELEMENTS) or a wiki text (WIKI), and the template that
 * shows its data. Its internal name is the key of its data in the template data map.
 */
@Entity
public class UItab extends Base {

	private static final long serialVersionUID = 1L;

	public enum TabType {
		UIELEMENTS, WIKI
	}

	public enum TextProcessor {
		FREEMARKER, VELOCITY, RESIN_QUERCUS, BEANSHELL, CLASS
	}

	public enum ContentMode {
		TEXT, PREFORMATTED, HTML, MATHJAX, HIGHLIGHT
	}

	public enum IconType {
		CITYPE, SYSTEM, ICON
	}

	public enum Layout {
		VERTICAL, GRID
	}

	/**
	 * The attributes that Base.update may change.
	 */
	public enum Fields {
		textProcessor, contentMode, template
	}

	private int domain;
	private int ciType;
	@Enumerated(EnumType.STRING)
	private TabType tabType;
	private String internalName;
	private int caption;
	@Enumerated(EnumType.STRING)
	private IconType iconType = IconType.CITYPE;
	private String iconName;
	private int icon;
	private int template;
	private boolean displayed;
	@Enumerated(EnumType.STRING)
	private Layout layout;
	@Enumerated(EnumType.STRING)
	private ContentMode contentMode;
	@Enumerated(EnumType.STRING)
	private TextProcessor textProcessor;
	@Column(length = 1000)
	private String dataImport;

	@Transient
	private List<UIelement> elements = new ArrayList<>();

	protected UItab() {
	}

	/**
	 * caption and template are Istring ids (0 = none); displayed adds a view tab beside the edit
	 * tab.
	 */
	public UItab(CItype type, TabType tabType, String internalName, int caption, int template, boolean displayed, Layout layout,
			ContentMode contentMode, TextProcessor textProcessor) {
		this.domain = type.getDomain();
		this.ciType = type.getHistId();
		this.tabType = tabType;
		this.internalName = internalName;
		this.caption = caption;
		this.template = template;
		this.displayed = displayed;
		this.layout = layout;
		this.contentMode = contentMode;
		this.textProcessor = textProcessor;
	}

	/**
	 * Stores the changes of the tab in a transaction of its own.
	 */
	public static void update(User user, UItab tab, UpdateMap changes) throws Exception {
		Base.update(null, user, tab, changes);
	}

	/**
	 * The tab icon: the CI's (CITYPE), a system icon by name (SYSTEM) or a stored icon (ICON).
	 */
	public void setIcon(IconType iconType, String iconName, int icon) {
		this.iconType = iconType;
		this.iconName = iconName;
		this.icon = icon;
	}

	/**
	 * The data of relatives shown by the tab, in the form of Import(String).
	 */
	public void setDataImport(String dataImport) {
		this.dataImport = dataImport;
	}

	public int getDomain() {
		return domain;
	}

	public int getCItype() {
		return ciType;
	}

	public TabType getTabType() {
		return tabType;
	}

	public String getInternalName() {
		return internalName;
	}

	public int getCaption() {
		return caption;
	}

	public IconType getIconType() {
		return iconType;
	}

	public String getIconName() {
		return iconName;
	}

	public int getIcon() {
		return icon;
	}

	public int getTemplate() {
		return template;
	}

	public boolean isDisplayed() {
		return displayed;
	}

	/**
	 * The elements in their order; filled when the domain graph is built.
	 */
	public List<UIelement> getUIelements() {
		return elements;
	}

	public Layout getLayout() {
		return layout;
	}

	public ContentMode getContentMode() {
		return contentMode;
	}

	public TextProcessor getTextProcessor() {
		return textProcessor;
	}

	/**
	 * null when the tab imports nothing.
	 */
	public Import getDataImport() {
		return dataImport == null ? null : new Import(dataImport);
	}
}
