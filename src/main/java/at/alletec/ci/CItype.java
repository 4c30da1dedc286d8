package at.alletec.ci;

import at.alletec.db.Base;
import at.alletec.ui.UIelement;
import at.alletec.ui.UItab;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.Transient;

/**
 * The type of a CI: its tabs of UI elements.
 */
@Entity
public class CItype extends Base {

	private static final long serialVersionUID = 1L;

	private int domain;
	private String name;
	private int icon;

	@Transient
	private List<UItab> tabs = new ArrayList<>();

	protected CItype() {
	}

	public CItype(int domain, String name, int icon) {
		this.domain = domain;
		this.name = name;
		this.icon = icon;
	}

	public int getDomain() {
		return domain;
	}

	public String getName() {
		return name;
	}

	public int getIcon() {
		return icon;
	}

	/**
	 * The tabs in their order; filled when the domain graph is built.
	 */
	public List<UItab> getUItab() {
		return tabs;
	}

	/**
	 * The element with that field name in any tab of the type, or null.
	 */
	public UIelement getUIelement(String fieldName) {
		for (UItab tab : tabs) {
			for (UIelement e : tab.getUIelements()) {
				if (fieldName.equals(e.getFieldName())) {
					return e;
				}
			}
		}
		return null;
	}
}
