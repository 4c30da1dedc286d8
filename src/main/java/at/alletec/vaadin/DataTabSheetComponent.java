/*
 * Builds and refreshes a Vaadin tab sheet that shows one CI, a new CI of a chosen type, or a tree
 * item's own component. display(ciId) is the entry point. Inside one DAO transaction it loads the
 * CI's stored field values into nameDataMap, adds data from parent or child CIs that tabs import,
 * and then adds a view tab and/or an edit tab for each UItab. The static buildDataMap family fills
 * a two-level map, tab internal name to field name to value. setContent and buildContent render a
 * tab's template against that map. nameDataMap, uiElementDataMap, dataImportList and
 * defaultEditList are rebuilt by each display call and read by the other methods.
 */
package at.alletec.vaadin;

import at.alletec.ci.CI;
import at.alletec.ci.CIblob;
import at.alletec.ci.CIboolean;
import at.alletec.ci.CIdate;
import at.alletec.ci.CIdouble;
import at.alletec.ci.CIgoogleMap;
import at.alletec.ci.CIlong;
import at.alletec.ci.CIstring;
import at.alletec.ci.CItype;
import at.alletec.ci.Connectable;
import at.alletec.db.ClassID;
import at.alletec.db.DAO;
import at.alletec.db.DAOiface;
import at.alletec.db.DBkey;
import at.alletec.domain.Domain;
import at.alletec.i18n.Istring;
import at.alletec.jslib.ArchiveClassLoader;
import at.alletec.textprocessor.Freemarker;
import at.alletec.textprocessor.Quercus;
import at.alletec.textprocessor.Velocity;
import at.alletec.ui.Import;
import at.alletec.ui.UIblob;
import at.alletec.ui.UIcheckbox;
import at.alletec.ui.UIdateField;
import at.alletec.ui.UIelement;
import at.alletec.ui.UIgoogleMap;
import at.alletec.ui.UIoption;
import at.alletec.ui.UIselect;
import at.alletec.ui.UIslider;
import at.alletec.ui.UItab;
import at.alletec.ui.UItextArea;
import at.alletec.ui.UItextField;
import at.alletec.util.SharedComponents;

import bsh.Interpreter;

import com.vaadin.server.Page;
import com.vaadin.server.Resource;
import com.vaadin.shared.ui.label.ContentMode;
import com.vaadin.ui.AbstractComponent;
import com.vaadin.ui.AbstractJavaScriptComponent;
import com.vaadin.ui.CustomComponent;
import com.vaadin.ui.Label;
import com.vaadin.ui.Panel;
import com.vaadin.ui.TabSheet;
import com.vaadin.ui.VerticalLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public class DataTabSheetComponent extends CustomComponent {

	private final TabSheet tabsheet;
	private ArrayList<TabSheet.Tab> tabList;
	/**
	 * Edit components of tabs that declare a data import; update(dao, name) forwards to these, so
	 * it needs display to have run first.
	 */
	private ArrayList<DataImport> dataImportList;
	private SharedComponents share;
	private CI actualCI;
	private CItype newCItype;
	/**
	 * Maps a tab internal name to its own field-name-to-value map. It also holds imported
	 * relatives under keys like "parent" or "child2", and is the data model handed to templates.
	 */
	private HashMap<String, Object> nameDataMap;
	private HashMap<UIelement, Object> uiElementDataMap;
	/**
	 * One layout per tab internal name, kept across display calls, so buildContent can refill a
	 * tab's layout instead of creating another.
	 */
	private HashMap<String, VerticalLayout> vLayoutMap;
	/**
	 * Tab text after Replace with its last flag true, kept alongside the text shown in the label.
	 */
	private String actualContent;
	private String actualCIname;
	private boolean useCKEditor;
	private String actualURIfragment = "";
	/**
	 * Shared by all instances; each MathJax or Highlight component takes the next value, so ids
	 * such as "mjax0", "mjax1" differ.
	 */
	private static int divIdCounter = 0;

	/**
	 * Null until the first display of a CI or new CI, which is why disableAllDiscardNewCIbuttons
	 * checks it.
	 */
	private ArrayList<DefaultEdit> defaultEditList;

	public HashMap<UIelement, Object> getUIelementDataMap() {
		return uiElementDataMap;
	}

	public HashMap<String, Object> getNameDataMap() {
		return nameDataMap;
	}

	public String getActualContent() {
		return actualContent;
	}

	public String getActualCIname() {	
		return actualCIname;
	}

	public ArrayList<TabSheet.Tab> getTabList() {
		return tabList;
	}

	/**
	 * Registers itself with share via setTabsheet, so other components can reach it. vLayoutMap is
	 * created here once and not reset by display.
	 */
	public DataTabSheetComponent(SharedComponents share, boolean useCKEditor)
			throws Exception {
		actualCI = null;
		newCItype = null;
		this.useCKEditor = useCKEditor;
		this.share = share;

		tabsheet = new TabSheet();
		share.addTabStyle(tabsheet);
		
		tabsheet.setSizeFull();
		tabsheet.setImmediate(true);

		setSizeFull();
		setCompositionRoot(tabsheet);

		share.setTabsheet(this);

		vLayoutMap = new HashMap<String, VerticalLayout>();
	}

	/**
	 * Loads values only from UIELEMENTS tabs that have an internal name, using the CI's hist id. A
	 * null include, or one containing "*", loads every such tab; otherwise only listed tabs load,
	 * e.g. {"address"} loads just the tab named "address".
	 */
	public void buildDataMap(DAOiface dao, CI ci,
			HashMap<String, Object> nameDataMap,
			HashMap<UIelement, Object> uiElementDataMap,
			HashSet<String> include) throws Exception {
		CItype type = ci.getCItypeObj();
		for (UItab tab : type.getUItab()) {
			if (tab.getTabType() == UItab.TabType.UIELEMENTS
					&& tab.getInternalName() != null) {

				if(include == null || (include.contains("*") || include.contains(tab.getInternalName()))) {
					buildDataMap(dao, tab, ci.getHistId(), nameDataMap,
							uiElementDataMap, share);
				}
			}
		}
	}

	/**
	 * Same walk as the instance method without an include filter and without an element map, so
	 * only the name-keyed result is returned.
	 */
	public static HashMap<String, Object> buildSimpleDataMap(DAOiface dao,
			CI ci, SharedComponents share) throws Exception {
		HashMap<String, Object> nameDataMap = new HashMap<String, Object>();
		CItype type = ci.getCItypeObj();
		for (UItab tab : type.getUItab()) {
			if (tab.getTabType() == UItab.TabType.UIELEMENTS
					&& tab.getInternalName() != null) {
				buildDataMap(dao, tab, ci.getHistId(), nameDataMap, null, share);
			}
		}
		return nameDataMap;
	}

	/**
	 * A null value is dropped before any map is touched. Otherwise it goes to
	 * nameDataMap[tabName][fieldName], creating the inner map on first use, e.g. tab "contact",
	 * field "email" gives nameDataMap["contact"]["email"]. A later value for the same field name
	 * overwrites the earlier one.
	 */
	public static void putData(DAOiface dao, SharedComponents share,
			String tabName, UIelement uiElement, Object data,
			HashMap<String, Object> nameDataMap,
			HashMap<UIelement, Object> uiElementDataMap) throws Exception {

		if (data == null)
			return;

		String name = uiElement.getFieldName();
		
		HashMap<String, Object> map = (HashMap<String, Object>) nameDataMap
				.get(tabName);
		if (map == null) {
			map = new HashMap<String, Object>();
			nameDataMap.put(tabName, map);
		}
		map.put(name, data);
		
		if (uiElementDataMap != null) {
			uiElementDataMap.put(uiElement, data);
		}
	}

	/**
	 * Loads one tab for the given CI id and returns only that tab's inner map. The private
	 * buildDataMap always leaves a map under the tab name, so the result is an empty map, not
	 * null, when nothing is stored.
	 */
	public static HashMap<String, Object> getCIdataMap(DAOiface dao, UItab tab,
			int ciId, SharedComponents share) throws Exception {

		HashMap<String, Object> nameDataMap = new HashMap<String, Object>();
		HashMap<UIelement, Object> uiElementDataMap = new HashMap<UIelement, Object>();

		buildDataMap(dao, tab, ciId, nameDataMap, uiElementDataMap, share);

		return (HashMap<String, Object>) nameDataMap.get(tab.getInternalName());
	}

	/**
	 * tabNum is an index into the type's tab list, counting every tab whatever its type.
	 */
	public static HashMap<String, Object> getCIdataMap(DAOiface dao, CI ci,
			int tabNum, SharedComponents share) throws Exception {
		
		HashMap<String, Object> nameDataMap = new HashMap<String, Object>();
		HashMap<UIelement, Object> uiElementDataMap = new HashMap<UIelement, Object>();

		UItab tab = ci.getCItypeObj().getUItab().get(tabNum);
		
		buildDataMap(dao, tab, ci.getHistId(), nameDataMap, uiElementDataMap, share);

		return (HashMap<String, Object>) nameDataMap.get(tab.getInternalName());
	}
	
	/**
	 * Finds the first tab whose internal name equals tabName and throws if none does. It then
	 * returns that tab's inner map.
	 */
	public static HashMap<String, Object> getCIdataMap(DAOiface dao, CI ci,
			String tabName, SharedComponents share) throws Exception {

		HashMap<String, Object> nameDataMap = new HashMap<String, Object>();
		HashMap<UIelement, Object> uiElementDataMap = new HashMap<UIelement, Object>();

		UItab utab = null;
		for(UItab tab : ci.getCItypeObj().getUItab()) {
			if(tab.getInternalName().equals(tabName)) {
				utab = tab;
				break;
			}
		}
		if(utab == null)
			throw new Exception("DataTabSheetComponent.getCIdataMap(): tab not found");
		
		buildDataMap(dao, utab, ci.getHistId(), nameDataMap, uiElementDataMap, share);

		return (HashMap<String, Object>) nameDataMap.get(tabName);
	}

	/**
	 * For each option whose value equals the stored value, and only when the select's display name
	 * setting is non-zero, stores readable text under the field name plus "_option". For field
	 * "color" with stored value "r", that is "color_option" holding the localized option text. If
	 * no Istring loads, the raw value is stored instead.
	 */
	public static void setOptionText(DAOiface dao, SharedComponents share,
			UIselect sel, HashMap<String, Object> nameDataMap, String tabName,
			String value) throws Exception {
		
		UIoption[] optList = sel.getOptions();

		for (UIoption opt : optList) {
			if (opt.getValue().equals(value)) {
				String option = null;
				if (sel.getDisplayName() != 0) {
					Istring o = Istring.load(dao, opt.getOption(),
							share.getLanguage(), share.getCountry(), null);
					if (o != null)
						option = o.getText();
					else
						option = value;

					String name = sel.getFieldName();
					HashMap<String, Object> map = (HashMap<String, Object>) nameDataMap
							.get(tabName);
					if (map == null) {
						map = new HashMap<String, Object>();
						nameDataMap.put(tabName, map);
					}
					map.put(name + "_option", option);
				}
			}
		}
	}

	/**
	 * Picks a loader by the element's class and stores what it returns through putData. The
	 * instanceof chain is checked in order, so a text field always takes the first branch. Map and
	 * blob elements store the loaded object itself; the other types store its getData() value.
	 */
	private static void buildDataMap(DAOiface dao, UItab tab, int ciId,
			HashMap<String, Object> nameDataMap,
			HashMap<UIelement, Object> uiElementDataMap, SharedComponents share) throws Exception {

		String tabInternalName = tab.getInternalName();
		for (UIelement ue : tab.getUIelements()) {
			// The composed id together with ciId selects the stored value of this element for this
			// CI.
			long uiId = ue.getComposedId();
			
			if (ue instanceof UItextField) {
				UItextField utf = (UItextField) ue;
			
				// A text field's declared data type decides which value class to load. Types other
				// than string, long and double store nothing.
				ClassID dtype = utf.getDataType();
			
				if (dtype == ClassID.CISTRING) {
					
					CIstring s = CIstring.load(dao, ciId, uiId, null);
					if (s != null)
						putData(dao, share, tabInternalName, ue, s.getData(),
								nameDataMap, uiElementDataMap);
				} else {
					if (dtype == ClassID.CILONG) {
						CIlong l = CIlong.load(dao, ciId, uiId, null);
						if (l != null) {
							putData(dao, share, tabInternalName, ue,
									l.getData(), nameDataMap, uiElementDataMap);
						}
					} else {
						if (dtype == ClassID.CIDOUBLE) {
							CIdouble d = CIdouble.load(dao, ciId, uiId, null);
							if (d != null) {
								putData(dao, share, tabInternalName, ue,
										d.getData(), nameDataMap,
										uiElementDataMap);
							}
						}
					}
				}
			} else if (ue instanceof UItextArea) {
				
				CIstring s = CIstring.load(dao, ciId, uiId, null);
				if (s != null)
					putData(dao, share, tabInternalName, ue, s.getData(),
							nameDataMap, uiElementDataMap);
			} else if (ue instanceof UIslider) {
				
				CIdouble d = CIdouble.load(dao, ciId, uiId, null);
				if (d != null)
					putData(dao, share, tabInternalName, ue, d.getData(),
							nameDataMap, uiElementDataMap);
			} else if (ue instanceof UItextField) {
				
				CIstring s = CIstring.load(dao, ciId, uiId, null);
				if (s != null)
					putData(dao, share, tabInternalName, ue, s.getData(),
							nameDataMap, uiElementDataMap);
			} else if (ue instanceof UIcheckbox) {
				
				CIboolean b = CIboolean.load(dao, ciId, uiId, null);
				if (b != null)
					putData(dao, share, tabInternalName, ue, b.getData(),
							nameDataMap, uiElementDataMap);
			} else if (ue instanceof UIdateField) {
				
				CIdate d = CIdate.load(dao, ciId, uiId, null);
				if (d != null)
					putData(dao, share, tabInternalName, ue, d.getData(),
							nameDataMap, uiElementDataMap);
			} else if (ue instanceof UIselect) {
				
				CIstring s = CIstring.load(dao, ciId, uiId, null);
				if (s != null) {
					// A select stores both its raw value and, through setOptionText, the option's
					// display text.
					putData(dao, share, tabInternalName, ue, s.getData(),
							nameDataMap, uiElementDataMap);

					UIselect us = (UIselect) ue;
					
					setOptionText(dao, share, us, nameDataMap, tabInternalName, s.getData());
				}
			} else if (ue instanceof UIgoogleMap) {
				
				CIgoogleMap map = CIgoogleMap.load(dao, ciId, uiId, null);
				if (map != null)
					putData(dao, share, tabInternalName, ue, map, nameDataMap,
							uiElementDataMap);
			}
			else if (ue instanceof UIblob) {
	
				CIblob blob = CIblob.load(dao, ciId, uiId, null);
				if (blob != null) {
					putData(dao, share, tabInternalName, ue, blob, nameDataMap,
							uiElementDataMap);
				}				
			}
		}
		// Ensures every walked tab has a map, even an empty one, so templates and getCIdataMap
		// callers always find an entry for the tab.
		if (nameDataMap.get(tabInternalName) == null) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			nameDataMap.put(tabInternalName, map);
		}
	}

	/**
	 * Returns "No data available" for a null CI and an empty label for empty text. On a processor
	 * failure it returns an HTML label with the formatted exception. MATHJAX and HIGHLIGHT return
	 * a JavaScript component, and every other case returns the label holding the processed text.
	 */
	public AbstractComponent setContent(DAOiface dao, Label label, String text,
			CI ci, UItab tab, boolean isWiki) throws Exception {
		
		AbstractComponent retval = null;
		
		if(ci == null) {
			label.setValue("No data available");		
			retval = label;
		}
		else if(text == null || text.isEmpty()) {
			label.setValue("");		
			retval = label;
		}
		else {
			// Reset, so a value left from an earlier tab cannot leak when the content mode skips
			// Replace; the end of the method falls back to text.
			actualContent = null;

			// Macros are expanded before template evaluation, so Freemarker, Velocity or Quercus
			// see the expanded text.
			text = Replace.replaceMacros(share.getLocale(), text,
					Domain.get(ci.getDomain()));

			UItab.TextProcessor processor = tab.getTextProcessor();

			// With no processor, or one this switch doesn't list, the text passes on unchanged.
			// header is set before evaluate so the catch can say which engine failed.
			if (processor != null) {
				String header = null;
				try {
					switch (processor) {
					case FREEMARKER:
						header = "Feemarker error message";
						text = Freemarker.getInstance().evaluate(text,
								nameDataMap);
						break;
					case VELOCITY:
						header = "Velocity error message";
						text = Velocity.getInstance().evaluate(text,
								nameDataMap);
						break;
					case RESIN_QUERCUS:
						header = "Resin Quercus/PHP error message";
						text = Quercus.getInstance()
								.evaluate(text, nameDataMap);
						break;
					}

				} catch (Exception e) {
					label.setContentMode(ContentMode.HTML);
					label.setValue(SharedComponents.getHTMLformatedException(e,
							header));
					
					return label;
				}
			}

			UIelement uiIDimages = null;
			if (isWiki) {
				CItype type = ci.getCItypeObj();
				// For wiki tabs the type's "images" element is passed to Replace; other tabs pass
				// null.
				uiIDimages = type.getUIelement("images");
			}

			if(TreeDBservlet.isInitialized())
				share.getTree().enablePrint(dao, true);
			
			// TEXT and PREFORMATTED skip Replace. Every other mode runs it twice on the same
			// source: once with false for the label, once with true for actualContent. tmp keeps
			// the unreplaced source for the second pass.
			switch (tab.getContentMode()) {
			case TEXT:
			case PREFORMATTED:
				break;

			default:
				String tmp = text;
				text = Replace.replace(share, text, ci, uiIDimages, false);
				actualContent = Replace.replace(share, tmp, ci, uiIDimages,
						true);
			}

			// The wiki wrapper is added after actualContent was captured, so actualContent never
			// contains this div.
			if (isWiki) {
				text = "<div style=\"margin:10px; line-height: 15pt;  font-size: 11pt;\">"
						+ text + "</div>";
			}

			switch (tab.getContentMode()) {
			case TEXT:
				label.setContentMode(ContentMode.TEXT);
				break;
			case PREFORMATTED:
				label.setContentMode(ContentMode.PREFORMATTED);
				break;
			case HTML:
				label.setContentMode(ContentMode.HTML);
				break;
			case MATHJAX:
				// Printing is turned off for MathJax tabs.
				share.getTree().enablePrint(null, false);

				try {		
					// The component class is loaded from the "MathJax" archive and built by
					// reflection from an id and the text. Both paths return, so this case never
					// falls into HIGHLIGHT.
					ArchiveClassLoader ccl = new ArchiveClassLoader(dao, "MathJax", null);
					Class<?> clazz = ccl.findClass("at.alletec.jslib.mathjax.MathJax");

					return (AbstractJavaScriptComponent) clazz.getDeclaredConstructor(String.class,	String.class).
							newInstance("mjax" + divIdCounter++, text);
				} catch (Exception e) {
					e.printStackTrace();
					return new Label("Unable to load the MathJax library");
				}

			case HIGHLIGHT:
				try {
					// Same reflective loading from the "Highlight" archive, with a three-string
					// constructor whose third argument is passed as null.
					ArchiveClassLoader ccl = new ArchiveClassLoader(dao, "Highlight", null);
					Class<?> clazz = ccl.findClass("at.alletec.jslib.highlight.Highlight");

					return (AbstractJavaScriptComponent) clazz.getDeclaredConstructor(String.class,	String.class,
							String.class).newInstance("highlight" + divIdCounter++, text, null);
				} catch (Exception e) {
					e.printStackTrace();
					return new Label("Unable to load the Highlight library");
				}
			}
			
			// When Replace did not run (TEXT, PREFORMATTED), actualContent is the displayed text
			// itself.
			if(actualContent == null)
				actualContent = text;
		
			label.setValue(text);
			retval = label;
		}
		
		return retval;
	}

	public void update(DAOiface dao, String name) throws Exception {
		for (DataImport di : dataImportList) {
			if (di.isDataImport(name))
				di.update(dao);
		}
	}

	/**
	 * Chooses a tab body. A null template shows "No template available", except for CLASS.
	 * BEANSHELL runs the template with variables data, ci and share, and needs an
	 * AbstractComponent back. CLASS asks share.getAlleTec() for the component. Any other processor
	 * goes through setContent with actualCI, not the ci argument, so for a new CI (actualCI null)
	 * it shows "No data available".
	 */
	public VerticalLayout buildContent(DAOiface dao, String template, UItab tab,
			CI ci) throws Exception {

		AbstractComponent ac = null;
		UItab.TextProcessor processor = tab.getTextProcessor();

		if (template == null && processor != UItab.TextProcessor.CLASS) {
			Label label = new Label();
			label.setValue("No template available");
			ac = label;
		}
		else if (processor == UItab.TextProcessor.BEANSHELL) {

			Interpreter interpreter = new Interpreter();
			interpreter.set("data", nameDataMap);
			interpreter.set("ci", ci);
			interpreter.set("share", share);

			try {
				Object interpreterObj = interpreter.eval(template);

				// Any other result, including null, becomes an exception, which the catch below
				// turns into an HTML error label.
				if (!(interpreterObj instanceof AbstractComponent))
					throw new Exception(
							"BeanShell return value (=object) isn't an instance of AbstractComponent");

				ac = (AbstractComponent) interpreterObj;
			} catch (Exception e) {
				Label label = new Label();
				label.setContentMode(ContentMode.HTML);
				label.setValue(SharedComponents.getHTMLformatedException(e,
						"BeanShell error"));
				ac = label;
			}
		}		
		else if(processor == UItab.TextProcessor.CLASS) {
			Object oiface = share.getAlleTec();
			// CLASS requires the object from share.getAlleTec() to implement UItabIface; otherwise
			// an explanatory label is shown instead.
			if(!(oiface instanceof UItabIface)) {
				Label label = new Label();
				label.setValue("TextProcessor.CLASS is set, but the associated class isn't an instance of UItabIface");
				ac = label;
			}
			else {
				UItabIface iface = (UItabIface) share.getAlleTec();
				ac = iface.createComponent(dao, ci, nameDataMap);
			}
		}
		else {
			Label label = new Label();
			ac = setContent(dao, label, template, actualCI, tab, false);			
		}

		// Reusing the layout for this tab name means a tab already in the sheet shows the new
		// component in place. The old contents are removed first, so only one component remains.
		VerticalLayout verticalLayout = vLayoutMap.get(tab.getInternalName());
		if (verticalLayout == null) {
			verticalLayout = new VerticalLayout();
			vLayoutMap.put(tab.getInternalName(), verticalLayout);
		} else
			verticalLayout.removeAllComponents();

		verticalLayout.addComponent(ac);

		return verticalLayout;
	}

	public void disableAllDiscardNewCIbuttons() {
		if (defaultEditList != null) {
			for (DefaultEdit e : defaultEditList) {
				e.disableDiscardNewCIbutton();
			}
		}
	}

	/**
	 * A negative id shows the tree item's own component in a single tab. Zero means a new CI,
	 * whose type comes from the tree item. A positive id shows that CI, returning silently if the
	 * domain doesn't know it. Every exception and Error ends in showStackTrace instead of reaching
	 * the caller.
	 */
	public void display(@DBkey(CI.class) int ciId) {
		try {

			if (ciId < 0) {
				TreeItem treeItem = share.getTree().getTreeItem(ciId);
				tabsheet.removeAllComponents();

				Panel panel = new Panel();
				com.vaadin.ui.TabSheet.Tab custom = tabsheet.addTab(panel);
				treeItem.getTabSheetComponentIface().init(custom);

				panel.setContent(treeItem.getTabSheetComponentIface()
						.getComponent());

			} else {
				CI ci = null;
				CItype type = null;
				boolean newCI = false;
				if (ciId != 0) {
					ci = share.getDomain().getCI(ciId);
					if (ci == null)
						return;
					actualCI = ci;
					type = ci.getCItypeObj();
					newCItype = null;
				} else {
					@DBkey(TreeItem.class)
					int id = share.getTree().getItemId(ciId);

					Integer ciTypeId = share.getTree().getTreeItemCTIytpe(id);
					if (ciTypeId == null)
						throw new Exception("no type");
					type = share.getDomain().getCItype(ciTypeId);
					newCI = true;
					actualCI = null;
					newCItype = type;
				}
				
				// info may be null; names and icons then fall back to the CI's own getName and
				// icon.
				TreeItemInfo info = share.getAlleTec().getTreeItemInfo();
				
				tabsheet.removeAllComponents();
				tabList = new ArrayList<TabSheet.Tab>();
				dataImportList = new ArrayList<>();
			
				DAOiface dao = DAO.getDAO();
				TabSheet.Tab selectedTab = null;
				try {
					// Everything below reads through this one transaction. A failure rolls back
					// and rethrows to the outer catch, and endTransaction runs in every case.
					dao.beginTransaction();
					boolean writeRight = at.alletec.user.SecurityManager.hasWriteRight(dao, share.getDomain(), share.getUser());

					nameDataMap = new HashMap<String, Object>();
					uiElementDataMap = new HashMap<UIelement, Object>();

					// A new CI has no stored values, so its data map stays empty apart from
					// imported relatives.
					if (!newCI)
						buildDataMap(dao, ci, nameDataMap, uiElementDataMap, null);

					defaultEditList = new ArrayList<DefaultEdit>();

					String name;
					Resource res;

					for (UItab tab : type.getUItab()) {					
						
						Import dataImport = tab.getDataImport();
						if(dataImport != null) {
							// j == 0 handles parent imports, j == 1 child imports, using the same
							// walking code.
							for(int j = 0; j <= 1; j++) {
								HashMap<Integer, HashSet<String>> ciimport;
								
								if(j == 0) {
									ciimport = dataImport.getParentImports();
								}
								else {
									ciimport = dataImport.getChildImports();
								}		
								
								// Each key is a number of steps to walk up (j == 0) or down (j ==
								// 1) from the CI, and its value is the set of tab names to load
								// from the CI reached. Every step must find at most one relative,
								// otherwise the whole display fails; with none (or for a new CI)
								// the key is left out.
								for(Integer p : ciimport.keySet()) {
									Connectable start = ci;
									for(int i = 0; i < p.intValue() && start != null; i++) {
										HashSet<Connectable> list;
										if(j == 0) {
											list = start.getParents();
										}
										else {
											list = start.getChildren();
										}										
										if(list.size() > 1)
											throw new Exception("more parents");

										// toArray into a length-one array leaves element 0 null
										// for an empty set, so start becomes null and the walk
										// stops.
										Connectable con[] = list.toArray(new Connectable[1]);
										start = con[0];
									}
									if(start == null)
										continue;
									HashMap<String, Object> dataMap = new HashMap<String, Object>();
									// Only the tabs named for this step count are loaded from the
									// relative, and no element map is filled. Imported values
									// therefore reach templates but not the edit components.
									buildDataMap(dao, (CI)start,
											dataMap, null, ciimport.get(p));
									
									String relative;
									if(j== 0) 
										relative = "parent";
									else
										relative = "child";
									// One step keeps the plain key. More steps add the count, so
									// two steps up is stored as "parent2" and three down as
									// "child3".
									if(p.intValue() > 1)
										relative += p;
									
									nameDataMap.put(relative, dataMap);
								}
							}
						}
				
						name = share.getIstring(dao, tab.getCaption());
						// A tab without a caption in the UI language takes the CI's name, "???"
						// for a new CI.
						if (name == null) {							
							if(newCI)
								name = "???";
							else if(info != null)
								name = info.getName(dao, ci);
							else
								name = ci.getName();
						}

						res = null;

						// An icon type not listed here leaves res null, so the tab gets no icon.
						switch (tab.getIconType()) {
						case CITYPE:
							if (newCI)
								res = MediaLoader.loadIcon(dao, type.getIcon());
							else {
								if(info != null)
									res = MediaLoader.loadIcon(dao, info.getIcon(dao, ci));
								else
									res = MediaLoader.loadIcon(dao, ci);
							}
							break;
						case SYSTEM:
							res = MediaLoader.loadSystemPNGicon(tab
									.getIconName());
							break;
						case ICON:
							res = MediaLoader.loadIcon(dao, tab.getIcon());
							break;
						}

						UItab.TabType ttype = tab.getTabType();
						switch (ttype) {
						case WIKI:
							// A wiki tab gets two tabs: an HTML label for viewing, then the
							// WikiEdit component.
							Label label = new Label();
							label.setContentMode(ContentMode.HTML);
							tabList.add(tabsheet.addTab(label, name, res));

							WikiEdit wikiEdit = new WikiEdit(dao, share, share
									.getGroup().get("edit"), MediaLoader
									.loadSystemPNGicon("edit"), useCKEditor,
									this, tab, label, writeRight);

							if(dataImport != null && wikiEdit != null)
								dataImportList.add(wikiEdit);

							TabSheet.Tab utab = tabsheet.addTab(
									wikiEdit.getComponent(), wikiEdit.getName(),
									wikiEdit.getResource());
							tabList.add(utab);
							wikiEdit.setOuterTab(utab);							
							break;

						case UIELEMENTS:
							
							String template = share.getIstringWithFallback(dao,
									tab.getTemplate());

							// UIELEMENTS tabs add a view tab only when the tab is displayed, and
							// an edit tab only with write right, so either, both or neither may
							// appear.
							if (tab.isDisplayed()) {
								VerticalLayout verticalLayout = buildContent(
										dao, template, tab, ci);
								tabList.add(tabsheet.addTab(verticalLayout,
										name, res));
							}

							if (writeRight) {
								DefaultEdit defaultEdit = new DefaultEdit(dao,
										tab, name, res, share, this, template);

								defaultEditList.add(defaultEdit);

								// With a template the edit tab gets the system "edit" icon,
								// telling it apart from the view tab. Without one it keeps the
								// tab's own icon.
								if (template != null)
									res = MediaLoader.loadSystemPNGicon("edit");

								if(dataImport != null)
									dataImportList.add(defaultEdit);

								TabSheet.Tab ttab = tabsheet.addTab(
										defaultEdit.getComponent(), name, res);
								tabList.add(ttab);
								defaultEdit.setOuterTab(ttab);

								// For a new CI the first edit tab is selected and registered as a
								// pending change; later edit tabs are not.
								if (newCI && selectedTab == null) {
									selectedTab = ttab;
									tabsheet.setSelectedTab(ttab);
									share.addPendingChanges(ttab);
								}
							}
							break;

						}
					}
				}
				catch(Exception e ) {
					dao.rollback();
					throw e;
				}
				finally {
					dao.endTransaction();
				}
				
				// Runs after the transaction has ended; info.getName is given no DAO here.
				String ciName;
				if (newCI)
					ciName = "???";
				else {				
					if(info != null)
						ciName = info.getName(null, ci);
					else
						ciName = ci.getName();
				}

				// Only an existing CI sets the fragment, as domain, hist id and name joined by
				// ":::", e.g. domain 3, hist id 42, name "Server" gives "3:::42:::Server". A new
				// CI leaves the previous fragment as it was.
				if (!newCI) {
					StringBuffer buf = new StringBuffer();
					buf.append(ci.getDomain());
					buf.append(":::");
					buf.append(ci.getHistId());
					buf.append(":::");
					buf.append(ciName);
					actualCIname = ciName;
					actualURIfragment = buf.toString();
					share.getWindowManager().setActualURIfragment(actualURIfragment);
					setURIFragement();
				}				
			}
		} catch (Exception e) {
			SharedComponents.showStackTrace(e);
		} catch (Error err) {
			SharedComponents.showStackTrace(err);
		}
	}

	/**
	 * Writes the stored fragment to the current page only when the page's fragment is null or
	 * differs from it.
	 */
	public void setURIFragement() {
		String frag = Page.getCurrent().getUriFragment();
		if (frag == null || !frag.equals(actualURIfragment))
			Page.getCurrent().setUriFragment(actualURIfragment);
	}

	/**
	 * Null while a new CI is shown; display sets it for an existing CI.
	 */
	public CI getActualCI() {
		return actualCI;
	}
	
	public void setActualCI(CI ci) {
		actualCI = ci;
	}
	
	/**
	 * Set only while a new CI is shown and cleared when an existing CI is displayed.
	 */
	public CItype getNewCItype() {
		return newCItype;
	}
	
	public void setNewCItype(CItype ciType) {
		newCItype = ciType;
	}
}
