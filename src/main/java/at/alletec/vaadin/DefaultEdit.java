/*
 * Builds the editing view for one tab of a configuration item: the constructor walks the tab's UI
 * element definitions in order, creates one Vaadin widget per element, fills it from the loaded
 * data, and lays the widgets out in a vertical list, inside panels or one-row tables, or on a
 * grid. Each widget's change listener records the new value in a shared UpdateCIdata object and
 * enables Save and Discard. Save validates, compares widgets against a snapshot of saved values,
 * writes inside a DAO transaction, runs the tree item callbacks and rebuilds the rendered content.
 * When a template is given, a second tab holds an Ace editor for it with its own save, discard and
 * snapshot. The widget maps are filled during construction and read by listeners later, so they
 * are complete before any button can be clicked.
 */
package at.alletec.vaadin;

import at.alletec.ci.CI;
import at.alletec.db.ClassID;
import at.alletec.db.DAOhelper;
import at.alletec.db.DAOiface;
import at.alletec.db.DAOtransaction;
import at.alletec.db.UpdateCIdata;
import at.alletec.db.UpdateMap;
import at.alletec.ui.Import;
import at.alletec.ui.UIcheckbox;
import at.alletec.ui.UIdateField;
import at.alletec.ui.UIelement;
import at.alletec.ui.UIgoogleMap;
import at.alletec.ui.UIgrouping;
import at.alletec.ui.UIgroupingEnd;
import at.alletec.ui.UIoption;
import at.alletec.ui.UIselect;
import at.alletec.ui.UIslider;
import at.alletec.ui.UItab;
import at.alletec.ui.UItextArea;
import at.alletec.ui.UItextField;
import at.alletec.util.SharedComponents;

import bsh.Interpreter;

import com.vaadin.data.Property;
import com.vaadin.data.util.converter.Converter;
import com.vaadin.event.FieldEvents;
import com.vaadin.server.Resource;
import com.vaadin.server.Sizeable;
import com.vaadin.server.UserError;
import com.vaadin.shared.ui.combobox.FilteringMode;
import com.vaadin.shared.ui.datefield.Resolution;
import com.vaadin.shared.ui.label.ContentMode;
import com.vaadin.ui.AbstractComponent;
import com.vaadin.ui.AbstractField;
import com.vaadin.ui.AbstractSelect;
import com.vaadin.ui.AbstractTextField;
import com.vaadin.ui.Button;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.FormLayout;
import com.vaadin.ui.GridLayout;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.ListSelect;
import com.vaadin.ui.NativeSelect;
import com.vaadin.ui.OptionGroup;
import com.vaadin.ui.Panel;
import com.vaadin.ui.PasswordField;
import com.vaadin.ui.PopupDateField;
import com.vaadin.ui.Slider;
import com.vaadin.ui.TabSheet;
import com.vaadin.ui.Table;
import com.vaadin.ui.TextArea;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.vaadin.aceeditor.AceEditor;
import org.vaadin.aceeditor.AceMode;

public class DefaultEdit implements EditIface, DataImport {

	/**
	 * Root layout of the data tab, assigned at the end of the constructor and added to the tab
	 * sheet there.
	 */
	private Component tabContent = null;
	/**
	 * Tab sheet returned by getComponent; it always holds the data tab and, when a template was
	 * passed, the template tab.
	 */
	private TabSheet tabsheet;
	/**
	 * Maps each input widget to the UI element that defined it; validate walks this map to find
	 * each widget's mandatory and error settings.
	 */
	private final HashMap<AbstractField, UIelement> abstractMap = new HashMap<>();
	private String name;
	private Resource resource;
	private Button save;
	private Button discard;
	private Button discardNewCI;
	private Button saveTemplate;
	private Button discardTemplate;
	private final SharedComponents share;
	private TabSheet.Tab outerTab;
	private TabSheet.Tab dataTab;
	private TabSheet.Tab templateTab;
	private UItab tab;
	private Import dataImport;
	private DataTabSheetComponent tabSheetComponent;
	/**
	 * Snapshot of the last saved value of each data widget: save compares widgets against it to
	 * detect changes, discard writes it back, and a successful save refreshes it.
	 */
	private HashMap<Object, Object> valueList;
	/**
	 * Same kind of snapshot for the template tab: the Ace editor and the text processor and
	 * content mode selects.
	 */
	private HashMap<Object, Object> valueListTemplate;
	/**
	 * Field name to value for the data shown in this tab; it is handed to the tree item callbacks
	 * before and after saving, and after saving it also receives the saved updates.
	 */
	private HashMap<String, Object> dataMap;
	/**
	 * Entries for the template editor's insert menu, in element order, each "fieldName (display
	 * name)"; insertMap maps every entry back to the bare field name that gets inserted.
	 */
	private ArrayList<String> insertList;
	private HashMap<String, String> insertMap;

	@Override
	public void setOuterTab(TabSheet.Tab tab) {
		outerTab = tab;
	}

	@Override
	public TabSheet.Tab getOuterTab() {
		return outerTab;
	}

	/**
	 * Counts invalid inputs and marks empty mandatory ones with a UserError carrying the element's
	 * mandatory message. A mandatory empty text field adds two, because the error set just before
	 * is counted again; save only tests for more than zero. Checkboxes, sliders, list selects and
	 * option groups are not examined.
	 */
	private int validate() throws Exception {

		int problems = 0;

		for (AbstractField af : abstractMap.keySet()) {

			// Also matches password fields, which extend TextField. An error left by the
			// value-change validation counts as a problem, so a value a validator rejected blocks
			// the save.
			if (af instanceof TextField) {
				UItextField utf = (UItextField) abstractMap.get(af);
				TextField tf = (TextField) af;
				if (utf.isMandatory() && tf.getValue().trim().isEmpty()) {
					tf.setComponentError(new UserError(share.getCheckedIstring(utf.getMandatoryError())));
					problems++;
				}
				if (tf.getComponentError() != null) {
					problems++;
				}
				continue;
			}

			// For a mandatory date only a null value is checked, and an existing error, such as
			// the unparsable-date message, is kept rather than overwritten; optional dates rely on
			// the field's own isValid.
			if (af instanceof PopupDateField) {
				UIdateField udf = (UIdateField) abstractMap.get(af);
				PopupDateField date = (PopupDateField) af;
				if (udf.isMandatory()) {
					if (date.getValue() == null) {
						if (date.getComponentError() == null) {
							date.setComponentError(new UserError(share.getCheckedIstring(udf.getMandatoryError())));
						}
						problems++;
					}
				} else {
					if (!date.isValid()) {
						problems++;
					}
				}
				continue;
			}

			if ((af instanceof ComboBox) || (af instanceof NativeSelect)) {
				UIselect sel = (UIselect) abstractMap.get(af);
				AbstractSelect abs = (AbstractSelect) af;
				if (sel.isMandatory() && abs.getValue() == null) {
					abs.setComponentError(new UserError(share.getCheckedIstring(sel.getMandatoryError())));
					problems++;
				}
				continue;
			}


			if (af instanceof TextArea) {

				UItextArea ta = (UItextArea) abstractMap.get(af);
				TextArea t = (TextArea) af;
				if (ta.isMandatory()) {
					if (t.getValue().trim().isEmpty()) {
						t.setComponentError(new UserError(share.getCheckedIstring(ta.getMandatoryError())));
						problems++;
					}
				}

				continue;

			}

			// Last branch of the loop body, so it needs no continue.
			if (af instanceof AceEditor) {

				UItextArea ta = (UItextArea) abstractMap.get(af);
				AceEditor t = (AceEditor) af;
				if (ta.isMandatory()) {
					if (t.getValue().trim().isEmpty()) {
						t.setComponentError(new UserError(share.getCheckedIstring(ta.getMandatoryError())));
						problems++;
					}
				}
			}


		}


		return problems;

	}


	/**
	 * Switches Save and Discard together and registers or removes a pending change for this outer
	 * tab and the data tab in the shared components, which therefore know whether unsaved edits
	 * exist.
	 */
	private void enableButtons(boolean flag) {
		save.setEnabled(flag);
		discard.setEnabled(flag);
		if (flag) {
			share.addPendingChanges(outerTab, dataTab);
		} else {
			share.removePendingChanges(outerTab, dataTab);
		}
	}

	/**
	 * Template-tab counterpart of enableButtons, keyed by the template tab instead of the data
	 * tab.
	 */
	private void enableTemplateButtons(boolean flag) {
		saveTemplate.setEnabled(flag);
		discardTemplate.setEnabled(flag);
		if (flag) {
			share.addPendingChanges(outerTab, templateTab);
		} else {
			share.removePendingChanges(outerTab, templateTab);
		}
	}

	/**
	 * The discard-new button is only created when the view is built for a CI that does not exist
	 * yet.
	 */
	public void disableDiscardNewCIbutton() {
		discardNewCI.setEnabled(false);
	}


	/**
	 * The dao is used only while building, to resolve display strings, descriptions and icons; a
	 * non-null template adds the template tab at the end.
	 */
	public DefaultEdit(DAOiface dao, UItab tab, String name, Resource resource, SharedComponents share, DataTabSheetComponent tabSheetComp, String template) throws Exception {

		this.share = share;
		this.resource = resource;
		this.name = name;
		tabSheetComponent = tabSheetComp;
		this.tab = tab;
		// Grouping state: a grouping start opens a panel with a form layout or a one-row table,
		// and every following element is added there until the matching grouping end clears the
		// flag.
		Panel panel = null;
		boolean inPanel = false;
		Table table = null;
		boolean inTable = false;

		boolean isNewCI = false;
		FormLayout formLayout = null;
		ArrayList<Object> tableRow = null;
		ArrayList<Component> verticalLayout = new ArrayList<>();

		dataImport = tab.getDataImport();

		// Collects every change made in the widgets; it targets the new CI type when no CI is
		// loaded, otherwise the loaded CI, and it is shared by all listeners and by save.
		final UpdateCIdata up;
		if (tabSheetComp.getActualCI() == null) {
			up = new UpdateCIdata(tabSheetComp.getNewCItype(), tab, share.getLanguage());
			isNewCI = true;
		} else {
			up = new UpdateCIdata(tabSheetComp.getActualCI(), tab, share.getLanguage());
		}

		valueList = new HashMap<>();
		valueListTemplate = new HashMap<>();
		dataMap = new HashMap<>();


		save = new Button();
		discard = new Button();
		// Only a CI that is still new can be thrown away, so only then does the third button
		// exist.
		if (isNewCI) {
			discardNewCI = new Button();
			discardNewCI.setIcon(MediaLoader.loadSystemPNGicon("delete"));
			share.addButtonStyle(discardNewCI);
			discardNewCI.addClickListener(new Button.ClickListener() {
				@Override
				public void buttonClick(Button.ClickEvent event) {
					// Drops pending changes, removes tree node 0 and selects whatever CI the tree
					// item info names for the discarded new type.
					share.clearPendingChanges();
					share.getTree().removeNode(0, false);
					share.getTree().select(share.getAlleTec().getTreeItemInfo().getSelectionCIafterDiscardingNewCI(tabSheetComp.getNewCItype()));
				}
			});

		}

		save.setIcon(MediaLoader.loadSystemPNGicon("save"));
		share.addButtonStyle(save);
		save.addClickListener(new Button.ClickListener() {
			@Override
			public void buttonClick(Button.ClickEvent event) {
				try {
					// Saving silently does nothing unless the window manager reports this domain
					// as open only once.
					if (!share.getWindowManager().isOnlyOneOpenDomainOpen(share.getDomain())) {
						return;
					}
					int problems = validate();
					if (problems > 0) {
						SharedComponents.showWarning(share.getUItext("invalidData"));
						return;
					}

					TreeItemInfo treeItemInfo = share.getAlleTec().getTreeItemInfo();
					boolean changes = false;
					// Stops at the first differing widget. A null snapshot counts as a change only
					// for a non-blank new string, so null to "  " is no change. Text fields are
					// compared trimmed, so "abc" to "abc " is no change either; multi-selects
					// compare as sets.
					for (Object o : valueList.keySet()) {
						Object oldValue = valueList.get(o);
						Object newValue = ((AbstractField) o).getValue();
						if (oldValue == null) {
							if (newValue == null || ((String) newValue).trim().isEmpty()) {
								continue;
							} else {
								// data was added
								changes = true;
								break;
							}
						} else {
							if (o instanceof TextField) {
								oldValue = ((String) oldValue).trim();
								newValue = ((String) newValue).trim();
							}
							if (!oldValue.equals(newValue)) {
								changes = true;
								break;
							}
						}
					}

					// Nothing to store: tell the user and disable the buttons, which also clears
					// the pending-change mark.
					if (!changes) {
						// abort saving if no changes
						SharedComponents.showNotification(share.getUItext("noChanges"));
						enableButtons(false);
						return;
					}

					// Everything up to endTransaction runs in one transaction; any exception rolls
					// back and is rethrown to the outer catch, which shows the stack trace, and
					// the finally block always ends the transaction.
					DAOhelper dao = new DAOhelper(share.getDomain(), share.getUser());

					String template = null;

					CI updateCI;

					try {
						dao.beginTransaction();

						// Resolved inside the transaction because the content is rebuilt from it
						// after the data is stored.
						template = share.getIstringWithFallback(dao.getDAOiface(), tab.getTemplate());

						String msg;
						if (treeItemInfo != null) {
							up.setDataTabSheetComponent(tabSheetComponent);
							// The callback can veto the save by returning a message; returning
							// here still passes through the finally block that ends the
							// transaction.
							msg = treeItemInfo.callbackBeforeSave(dao.getDAOiface(), up, dataMap);
							if (msg != null) {
								SharedComponents.showWarning(msg);
								return;
							}
						}


						// For a new CI, the CI is created with a name from the callback, connected
						// to the given parent or through the callback, and the tree's new node is
						// updated; up then points at the created CI and is flagged new.
						if (tabSheetComponent.getActualCI() == null) {
							updateCI = dao.createCI(tabSheetComponent.getNewCItype(), treeItemInfo.callbackCreateCIname(dao.getDAOiface(), up), null);
							up.setCI(updateCI);
							up.setIsNewCI(true);
							CI parent = treeItemInfo.getParentOfCreatedCI();
							if (parent != null) {
								dao.connect(updateCI, parent);
							} else {
								treeItemInfo.connectCreatedCI(dao, updateCI);
							}
							share.getTree().updateNewNode(updateCI);
						} else {
							updateCI = tabSheetComponent.getActualCI();
						}

						// Writes all values collected in up to the CI.
						dao.saveOrUpdateCIdata(updateCI, up);
						// After the first save of a new CI the component switches from new-type
						// mode to the created CI, so pending changes are cleared and the
						// discard-new buttons are disabled.
						if (tabSheetComponent.getActualCI() == null) {
							tabSheetComponent.setActualCI(updateCI);
							tabSheetComponent.setNewCItype(null);
							share.clearPendingChanges();
							tabSheetComponent.disableAllDiscardNewCIbuttons();
							up.setCI(updateCI);
						}

						if (treeItemInfo != null) {
							// Updates are merged first so the after-save callback sees the values
							// as saved.
							dataMap.putAll(up.getUpdates());
							up.setDataTabSheetComponent(tabSheetComponent);
							treeItemInfo.callbackAfterSave(dao, up, dataMap);
						}

						// before template is built change buttons
						enableButtons(false);
						// set new default values
						for (Object o : valueList.keySet()) {
							// Refreshing the snapshot makes the saved values the baseline for the
							// next change check and for discard.
							valueList.put(o, ((AbstractField) o).getValue());
						}

						// set data to map and widgets
						HashMap<String, Object> umap = up.getUpdates();
						// Pushes each saved value into the component's name and element maps;
						// select values also get their option caption set through setOptionText.
						for (String name : umap.keySet()) {
							DataTabSheetComponent.putData(dao.getDAOiface(), share, tab.getInternalName(), up.getUIelement(name), umap.get(name), tabSheetComponent.getNameDataMap(), tabSheetComponent.getUIelementDataMap());
							if (up.getUIelement(name) instanceof UIselect) {
								DataTabSheetComponent.setOptionText(dao.getDAOiface(), share, (UIselect) up.getUIelement(name), tabSheetComponent.getNameDataMap(), tab.getInternalName(), (String) umap.get(name));
							}
						}


						// Rebuilds the rendered content from the template and the now saved data,
						// then updates the component for this tab.
						tabSheetComponent.buildContent(dao.getDAOiface(), template, tab, tabSheetComponent.getActualCI());
						tabSheetComponent.update(dao.getDAOiface(), tab.getInternalName());

					} catch (Exception e) {
						dao.rollback();
						throw e;
					} finally {
						dao.endTransaction();
					}
					// Runs only after a committed transaction, so the tree is resorted with the
					// final CI.
					share.getTree().resort(updateCI);
					SharedComponents.showNotification(share.getUItext("changesSaved"));

				} catch (Exception e) {
					SharedComponents.showStackTrace(e);
				}


			}
		});

		discard.setIcon(MediaLoader.loadSystemPNGicon("discard"));
		share.addButtonStyle(discard);
		discard.setDescription(share.getUItext("discardWIKI"));
		discard.addClickListener(new Button.ClickListener() {
			@Override
			public void buttonClick(Button.ClickEvent event) {
				// Setting the snapshot values fires each widget's change listener, which
				// re-records the value in up and enables the buttons; disabling them therefore has
				// to come after the loop.
				try {
					for (Object o : valueList.keySet()) {
						((AbstractField) o).setValue(valueList.get(o));
					}
					enableButtons(false);
					SharedComponents.showNotification(share.getUItext("changesDiscarded"));

				} catch (Exception e) {
					SharedComponents.showStackTrace(e);
				}
			}
		});
		// A freshly built view starts with both buttons disabled and no pending change.
		enableButtons(false);


		insertList = new ArrayList<>();
		insertMap = new HashMap<>();

		int gridWidth = 0;
		int gridHeight = 0;
		HashMap<UIelement, Object> uiMap = tabSheetComp.getUIelementDataMap();
		HashMap<UIgrouping, Component> gridMap = new HashMap<>();

		// Elements are processed in their defined order, because grouping starts and ends bracket
		// the elements between them.
		for (UIelement ue : tab.getUIelements()) {

			// The leading non-breaking space is part of captions; text-field table columns strip
			// it with substring(1).
			String displayName = "\u00A0" + share.getCheckedIstring(dao, ue.getDisplayName());

			// insert fields
			if (ue.getFieldName() != null) {
				String dn = share.getIstring(dao, ue.getDisplayName());
				String item = ue.getFieldName();
				if (dn != null) {
					item += (" (" + dn + ")");
				}
				insertMap.put(item, ue.getFieldName());
				insertList.add(item);

			}

			if (ue instanceof UItextArea) {
				// text area
				UItextArea utf = (UItextArea) ue;
				AbstractComponent component;
				TextArea nativeArea;
				AceEditor aceEditor;
				boolean nativeEditor;
				// Ace variant: rows are used as pixel height and columns as pixel width, with 100%
				// for zero or less; rows 300 gives "300px". The native area takes rows and columns
				// as text dimensions.
				if (utf.getTextArea() == UItextArea.TextArea.ACEEEDITOR) {
					aceEditor = new AceEditor();
					if (utf.getAceMode() != null) {
						aceEditor.setMode(AceMode.valueOf(utf.getAceMode()));
					}
					component = aceEditor;
					aceEditor.setFontSize("12px");
					nativeArea = null;
					nativeEditor = false;
					abstractMap.put(aceEditor, ue);
					aceEditor.setHeight(utf.getRows() + "px");
					int c = utf.getColumns();
					if (c <= 0) {
						aceEditor.setWidth("100%");
					} else {
						aceEditor.setWidth(c + "px");
					}

				} else {

					nativeArea = new TextArea(displayName);
					component = nativeArea;
					nativeEditor = true;
					abstractMap.put(nativeArea, ue);
					nativeArea.setColumns(utf.getColumns());
					nativeArea.setRows(utf.getRows());
					aceEditor = null;
				}
				component.setImmediate(true);
				// The loaded value is set before the listener is attached, so filling the widget
				// does not count as a user change; with no loaded value the snapshot is the
				// widget's initial value.
				String ta = (String) uiMap.get(ue);
				if (ta != null) {
					if (nativeEditor) {
						nativeArea.setValue(ta);
					} else {
						aceEditor.setValue(ta);
					}
					dataMap.put(ue.getFieldName(), ta);
				} else {
					if (nativeEditor) {
						ta = nativeArea.getValue();
					} else {
						ta = aceEditor.getValue();
					}
				}
				if (nativeEditor) {
					valueList.put(nativeArea, ta);
				} else {
					valueList.put(aceEditor, ta);
				}

				// Only the native area shows a required marker; a mandatory Ace editor is enforced
				// by validate alone.
				if (utf.isMandatory() && nativeEditor) {
					nativeArea.setRequired(true);
				}

				String description = share.getCheckedIstring(dao, ue.getDescription());
				component.setDescription(description);
				if (nativeEditor) {
					// Records the raw text in up, clears an error left from validation, and
					// enables the buttons.
					nativeArea.addValueChangeListener(new Property.ValueChangeListener() {
						@Override
						public void valueChange(Property.ValueChangeEvent event) {
							try {
								up.addString(ue.getFieldName(), nativeArea.getValue());
								if (nativeArea.getComponentError() != null) {
									nativeArea.setComponentError(null);
								}
								enableButtons(true);
							} catch (Exception e) {
								SharedComponents.showStackTrace(e);
							}

						}
					});
				} else {
					aceEditor.addValueChangeListener(new Property.ValueChangeListener() {
						@Override
						public void valueChange(Property.ValueChangeEvent event) {
							try {
								up.addString(ue.getFieldName(), aceEditor.getValue());
								if (aceEditor.getComponentError() != null) {
									aceEditor.setComponentError(null);
								}
								enableButtons(true);
							} catch (Exception e) {
								SharedComponents.showStackTrace(e);
							}

						}
					});
				}

				// Placement follows the grouping state: the open panel's form, the open table's
				// row with a column registered under the caption, or the top-level list.
				if (inPanel) {
					formLayout.addComponent(component);
				} else if (inTable) {
					table.addContainerProperty(displayName, TextArea.class, null);
					tableRow.add(component);

				} else {
					verticalLayout.add(component);

				}

			} else if (ue instanceof UIgoogleMap) {

				TextField tfLatitude = new TextField("Breitengrad");
				tfLatitude.setDescription("Breitengrad in Dezimalgrad");
				formLayout.addComponent(tfLatitude);
				TextField tfLongitude = new TextField("Längengrad");
				tfLongitude.setDescription("Längengrad in Dezimalgrad");
				formLayout.addComponent(tfLongitude);

			} else if (ue instanceof UItextField) {
				AbstractTextField tf;

				// text field or password field
				UItextField utf = (UItextField) ue;
				// The loaded value is turned into text by data type, so Long 42 becomes "42" and
				// Double 1.5 becomes "1.5" in Double's own format.
				ClassID dtype = utf.getDataType();

				String value = null;
				if (dtype == ClassID.CISTRING) {
					value = (String) uiMap.get(ue);
				} else if (dtype == ClassID.CILONG) {
					Long l = (Long) uiMap.get(ue);
					if (l != null) {
						value = l + "";
					}
				} else if (dtype == ClassID.CIDOUBLE) {
					Double d = (Double) uiMap.get(ue);
					if (d != null) {
						value = d + "";
					}

				}

				if (!utf.isPassword()) {
					tf = new TextField(displayName);
				} else {
					tf = new PasswordField(displayName);
				}

				// Width in em taken from the column count.
				tf.setWidth(utf.getColumns(), Sizeable.Unit.EM);
				abstractMap.put(tf, ue);
				tf.setImmediate(true);

				tf.setDescription(share.getCheckedIstring(dao, ue.getDescription()));

				// Only a loaded value enters dataMap; otherwise the snapshot holds the field's
				// initial value.
				if (value != null) {
					tf.setValue(value);
					dataMap.put(ue.getFieldName(), value);
					valueList.put(tf, value);
				} else {
					valueList.put(tf, tf.getValue());
				}

				if (utf.isMandatory()) {
					tf.setRequired(true);
				}

				tf.addValueChangeListener(new Property.ValueChangeListener() {
					@Override
					public void valueChange(Property.ValueChangeEvent event) {

						try {
							// validate and store the changed value inside a transaction
							new DAOtransaction() {
								@Override
								public void doWork(DAOiface dao) throws Exception {
									boolean setError = false;
									ClassID dtype = utf.getDataType();
									// Validation works on the trimmed text; values stored by the
									// validator cases are trimmed too.
									String value = tf.getValue().trim();
									boolean storeData = false;

									if (utf.getValidator() != null) {
										switch (utf.getValidator()) {

											// Length limits are cast to int; with limits 3 and 10,
											// "ab" fails and anything from 3 to 10 characters is
											// stored and clears an earlier error.
											case LENGTH: {
												if (value.length() < (int) utf.getLowerLimit() || value.length() > (int) utf.getUpperLimit()) {
													setError = true;
													tf.setComponentError(new UserError(share.getCheckedIstring(dao, utf.getValidationError())));
												}
												if (tf.getComponentError() != null && !setError) {
													tf.setComponentError(null);
												}
												if (!setError) {
													up.addString(ue.getFieldName(), value);
												}
												break;
											}

											// An empty value skips the pattern check and is stored
											// as it is. Matching uses matches(), so the whole
											// value must fit; REGEX takes its pattern from the
											// element's validation expression.
											case EMAIL:
											case IPADRESS:
											case REGEX: {
												if (!value.isEmpty()) {
													String expr;
													if (utf.getValidator() == UItextField.VALIDATOR.EMAIL) {
														expr = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
													} else if (utf.getValidator() == UItextField.VALIDATOR.IPADRESS) {
														expr = "\\b(?:(?:25[0-5]|2[0-4]\\d|[01]?\\d?\\d)\\.){3}(?:25[0-5]|2[0-4]\\d|[01]?\\d?\\d)\\b";
													} else {
														expr = share.getCheckedIstring(dao, utf.getValidationRegExpr());
													}

													Pattern pattern = Pattern.compile(expr);
													Matcher matcher = pattern.matcher(value);

													if (!matcher.matches()) {
														setError = true;
														tf.setComponentError(new UserError(share.getCheckedIstring(dao, utf.getValidationError())));
													}
												}
												if (!setError) {
													up.addString(ue.getFieldName(), value);
												}
												break;
											}

											// Unparsable text sets the conversion error with l at
											// 0, and the range check that follows can replace it:
											// with limits 1 to 10, "12a" ends with the validation
											// message because 0 is below 1.
											case INTEGER: {
												long l;
												try {
													l = Long.parseLong(value);
												} catch (Exception e) {
													l = 0;
													setError = true;
													tf.setComponentError(new UserError(share.getUItext("conversionError")));
												}

												if (l < (int) utf.getLowerLimit() || l > (int) utf.getUpperLimit()) {
													setError = true;
													tf.setComponentError(new UserError(share.getCheckedIstring(dao, utf.getValidationError())));
												}
												if (tf.getComponentError() != null && !setError) {
													tf.setComponentError(null);
												}
												if (!setError) {
													up.addLong(ue.getFieldName(), l);
												}
												break;

											}


											// NumberFormat.parse reads the leading number and
											// ignores trailing text, so in a locale with a dot
											// decimal "1.5abc" yields 1.5. The negated comparisons
											// also reject NaN, which fails both tests.
											case DOUBLE: {
												double d;
												try {
													NumberFormat nf = NumberFormat.getInstance(new Locale(share.getLanguage().name()));
													d = nf.parse(value).doubleValue();
												} catch (Exception e) {
													d = 0;
													setError = true;
													tf.setComponentError(new UserError(share.getUItext("conversionError")));
												}

												if (!(d >= utf.getLowerLimit()) || !(d <= utf.getUpperLimit())) {
													setError = true;
													tf.setComponentError(new UserError(share.getCheckedIstring(dao, utf.getValidationError())));
												}

												if (tf.getComponentError() != null && !setError) {
													tf.setComponentError(null);
												}

												if (!setError) {
													up.addDouble(ue.getFieldName(), d);
												}

												break;

											}


											// The script comes from the validation expression and
											// sees value, language and error; a null result
											// accepts the value, any string becomes the field's
											// error. Empty text is neither stored nor rejected.
											case BEANSHELL: {

												Interpreter i = share.getBeanShell();

												if (!value.isEmpty()) {

													i.set("value", value);
													i.set("language", share.getLanguage());
													i.set("error", share.getCheckedIstring(dao, utf.getValidationError()));

													String result;

													result = (String) i.eval(share.getCheckedIstring(dao, utf.getValidationRegExpr()));

													if (result != null) {
														// error occured
														setError = true;
														tf.setComponentError(new UserError(result));
														// Leaves the switch with storeData still false, so
														// nothing is stored.
														break;
													} else {
														// value is valid
														storeData = true;

													}
												}
												break;
											}

										}

									} else {
										storeData = true;
									}

									// Reached only after a BeanShell success or when no validator
									// is set; strings are stored untrimmed, numbers are parsed
									// with the same rules as above.
									if (storeData) {
										if (dtype == ClassID.CISTRING) {
											up.addString(ue.getFieldName(), tf.getValue());

										} else if (dtype == ClassID.CILONG) {

											try {
												long l = Long.parseLong(value);
												up.addLong(ue.getFieldName(), l);
											} catch (Exception e) {
												setError = true;
												tf.setComponentError(new UserError(share.getUItext("conversionError")));
											}

										} else if (dtype == ClassID.CIDOUBLE) {
											try {
												NumberFormat nf = NumberFormat.getInstance(new Locale(share.getLanguage().name()));
												double d = nf.parse(value).doubleValue();
												up.addDouble(ue.getFieldName(), d);
											} catch (Exception e) {
												setError = true;
												tf.setComponentError(new UserError(share.getUItext("conversionError")));
											}
										}
									}

									// Clears an error left from an earlier edit once the current
									// value passed.
									if (tf.getComponentError() != null && !setError) {
										tf.setComponentError(null);
									}

									// The buttons are enabled even after a rejected value;
									// validate then finds the field's error and blocks the save.
									enableButtons(true);
								}
							};
						} catch (Exception e) {
							SharedComponents.showStackTrace(e);
						}
					}
				});

				// Table columns use the caption without its leading space.
				if (inPanel) {
					formLayout.addComponent(tf);
				} else if (inTable) {
					table.addContainerProperty(displayName.substring(1), AbstractTextField.class, null);
					tableRow.add(tf);

				} else {
					verticalLayout.add(tf);
				}

			} else if (ue instanceof UIgrouping) {
				// In a grid layout the grid grows to cover each grouping: x 1 with width 2 needs 3
				// columns, y 0 with height 1 needs 1 row.
				UIgrouping uip = (UIgrouping) ue;
				if (tab.getLayout() == UItab.Layout.GRID) {
					gridWidth = Math.max(gridWidth, uip.getX() + uip.getGridWidth());
					gridHeight = Math.max(gridHeight, uip.getY() + uip.getGridHeight());
				}
				// The panel icon is either a named system icon or an icon loaded from the
				// database.
				panel = new Panel(displayName);
				if (uip.getIconType() != null) {
					switch (uip.getIconType()) {
						case SYSTEM:
							panel.setIcon(MediaLoader.loadSystemPNGicon(uip.getIconName()));
							break;
						case ICON:
							panel.setIcon(MediaLoader.loadIcon(dao, uip.getIcon()));
							break;
					}
				}

				String width = share.getIstringWithFallback(dao, uip.getWidth());
				if (width != null) {
					panel.setWidth(width);
				}


				// A PANEL grouping opens a spaced form layout; any other grouping opens an
				// editable table that shows a single row.
				if (uip.getGrouping() == UIgrouping.Grouping.PANEL) {
					formLayout = new FormLayout();
					inPanel = true;
					formLayout.setSpacing(true);
					panel.setContent(formLayout);
					table = null;
				} else {
					table = new Table();
					table.setEditable(true);
					table.setPageLength(1);
					tableRow = new ArrayList<>();
					panel.setContent(table);
					inTable = true;
					formLayout = null;
				}


				// The panel goes into the vertical list or the grid map depending on the tab
				// layout.
				if (tab.getLayout() == UItab.Layout.VERTICAL) {
					verticalLayout.add(panel);
				} else if (tab.getLayout() == UItab.Layout.GRID) {
					gridMap.put(uip, panel);
				}

			} else if (ue instanceof UIgroupingEnd) {
				// Closing a TABLE grouping adds the collected widgets as the table's only row,
				// with item id 0.
				UIgroupingEnd uge = (UIgroupingEnd) ue;
				if (uge.getGrouping() == UIgrouping.Grouping.PANEL) {
					inPanel = false;
				}

				if (uge.getGrouping() == UIgrouping.Grouping.TABLE) {
					inTable = false;
					table.addItem(tableRow.toArray(new Object[tableRow.size()]), new Integer(0));
				}

			} else if (ue instanceof UIdateField) {
				UIdateField uidf = (UIdateField) ue;
				// The subclass turns unparsable input into a ConversionException with the
				// configured message, or the invalidDate text; the old error is cleared first so
				// this message is the one shown.
				PopupDateField datetime = new PopupDateField(share.getCheckedIstring(dao, ue.getDisplayName())) {
					String error;

					{
						error = share.getCheckedIstring(dao, uidf.getValidationError(), share.getUItext("invalidDate"));
					}

					@Override
					protected Date handleUnparsableDateString(String dateString) throws Converter.ConversionException {
						if (getComponentError() != null) {
							setComponentError(null);
						}
						throw new Converter.ConversionException(error);
					}

				};
				abstractMap.put(datetime, ue);
				// A missing date is replaced by the current time in the widget, in dataMap and in
				// the snapshot.
				Date date = (Date) uiMap.get(ue);
				if (date == null) {
					date = new Date();
				}
				datetime.setValue(date);
				dataMap.put(ue.getFieldName(), date);
				valueList.put(datetime, date);

				datetime.setImmediate(true);

				// Dates are picked to the day.
				datetime.setResolution(Resolution.DAY);

				if (uidf.isMandatory()) {
					datetime.setRequired(true);
				}

				datetime.setDescription(share.getCheckedIstring(dao, ue.getDescription()));

				datetime.addValueChangeListener(new Property.ValueChangeListener() {
					@Override
					public void valueChange(Property.ValueChangeEvent event) {
						try {
							up.addDate(ue.getFieldName(), datetime.getValue());
							if (datetime.getComponentError() != null) {
								datetime.setComponentError(null);
							}
							enableButtons(true);
						} catch (Exception e) {
							SharedComponents.showStackTrace(e);
						}

					}
				});

				if (inPanel) {
					formLayout.addComponent(datetime);
				} else if (inTable) {
					// no date field inside tables

				} else {
					verticalLayout.add(datetime);
				}

			} else if (ue instanceof UIcheckbox) {
				// Loaded value, when present, is set before the listener so loading is not seen as
				// a change.
				Boolean value = (Boolean) uiMap.get(ue);
				final CheckBox checkbox = new CheckBox(share.getCheckedIstring(dao, ue.getDisplayName()));
				abstractMap.put(checkbox, ue);
				if (value != null) {
					checkbox.setValue((boolean) value);
					dataMap.put(ue.getFieldName(), value);
					valueList.put(checkbox, value);
				} else {
					valueList.put(checkbox, checkbox.getValue());
				}
				checkbox.setImmediate(true);
				checkbox.setDescription(share.getCheckedIstring(dao, ue.getDescription()));
				checkbox.addValueChangeListener(new Property.ValueChangeListener() {
					@Override
					public void valueChange(Property.ValueChangeEvent event) {
						try {
							up.addBoolean(ue.getFieldName(), checkbox.getValue());
							enableButtons(true);

						} catch (Exception e) {
							SharedComponents.showStackTrace(e);
						}

					}
				});
				if (inPanel) {
					formLayout.addComponent(checkbox);
				} else if (inTable) {
					// no checkbox inside tables
				} else {
					verticalLayout.add(checkbox);
				}

			} else if (ue instanceof UIslider) {

				UIslider uis = (UIslider) ue;
				// Maximum and minimum come from the element; the width defaults to 80% when none
				// resolves.
				Double value = (Double) uiMap.get(ue);
				final Slider slider = new Slider(share.getCheckedIstring(dao, ue.getDisplayName()));
				slider.setMax(uis.getMax());
				slider.setMin(uis.getMin());

				abstractMap.put(slider, ue);
				if (value != null) {
					slider.setValue((double) value);
					dataMap.put(ue.getFieldName(), value);
					valueList.put(slider, value);
				} else {
					valueList.put(slider, slider.getValue());
				}
				slider.setImmediate(true);

				String width = share.getIstringWithFallback(dao, uis.getWidth());
				if (width == null) {
					slider.setWidth("80%");
				} else {
					slider.setWidth(width);
				}

				// A resolution is only applied when it is above 1.
				if (uis.getResoltion() > 1) {
					slider.setResolution(uis.getResoltion());
				}

				slider.setDescription(share.getCheckedIstring(ue.getDescription()));

				slider.addValueChangeListener(new Property.ValueChangeListener() {
					@Override
					public void valueChange(Property.ValueChangeEvent event) {
						try {
							up.addDouble(ue.getFieldName(), slider.getValue());
							enableButtons(true);
						} catch (Exception e) {
							SharedComponents.showStackTrace(e);
						}

					}
				});

				if (inPanel) {
					formLayout.addComponent(slider);
				} else if (inTable) {
					// no slider inside tables
				} else {
					verticalLayout.add(slider);
				}


			} else if (ue instanceof UIselect) {
				UIselect uis = (UIselect) ue;
				String dn = share.getCheckedIstring(dao, ue.getDisplayName());
				final AbstractSelect select;
				// COMBOMOX gives a combo box that filters by substring, NATIVE a drop-down, LIST a
				// list with rows and optional multi-select, OPTIONS an option group with optional
				// multi-select.
				if (uis.getSelectType() == UIselect.SelectType.COMBOMOX) {
					ComboBox cb = new ComboBox(dn);
					select = cb;
					cb.setFilteringMode(FilteringMode.CONTAINS);
				} else if (uis.getSelectType() == UIselect.SelectType.NATIVE) {
					select = new NativeSelect(dn);
				} else if (uis.getSelectType() == UIselect.SelectType.LIST) {
					ListSelect ls = new ListSelect(dn);
					ls.setRows(uis.getRows());
					ls.setMultiSelect(uis.isMultiSelect());
					select = ls;
				} else if (uis.getSelectType() == UIselect.SelectType.OPTIONS) {
					OptionGroup og = new OptionGroup(dn);
					og.setMultiSelect(uis.isMultiSelect());
					select = og;
				} else {
					select = null;
				}

				abstractMap.put(select, ue);
				select.setNullSelectionAllowed(uis.isNullSelectionAllowed());
				select.setDescription(share.getCheckedIstring(dao, ue.getDescription()));
				select.setImmediate(true);
				if (uis.isMandatory()) {
					select.setRequired(true);
				}
				UIoption[] options = uis.getOptions();
				if (options != null) {
					// Options whose caption does not resolve are not added at all; an icon id of 0
					// means no icon.
					for (UIoption uo : options) {
						String s = share.getIstringWithFallback(dao, uo.getOption());
						if (s != null) {
							select.addItem(uo.getValue());
							select.setItemCaption(uo.getValue(), s);
							if (uo.getIcon() != 0) {
								select.setItemIcon(uo.getValue(), MediaLoader.loadIcon(dao, uo.getIcon()));
							}


						}

					}

				}

				// include contents from database
				String s = (String) uiMap.get(ue);
				// A loaded value must be one of the option values added above to show as selected.
				// A multi-select stores its option values joined by commas.
				if (s != null) {
					dataMap.put(ue.getFieldName(), s);
					// For a multi-select "a,b" becomes the set {"a","b"}, and the snapshot takes
					// the select's own value so save compares set with set.
					select.setValue(uis.isMultiSelect() ? new HashSet<Object>(Arrays.asList(s.split(","))) : s);
					valueList.put(select, uis.isMultiSelect() ? select.getValue() : s);
				} else {
					valueList.put(select, select.getValue());
				}


				// A multi-select value is joined back with commas, an empty selection becomes
				// null; the error is only cleared once something is selected.
				select.addValueChangeListener(new Property.ValueChangeListener() {
					@Override
					public void valueChange(Property.ValueChangeEvent event) {
						try {
							Object value = select.getValue();
							if (value instanceof Collection) {
								value = ((Collection<?>) value).isEmpty() ? null : String.join(",", (Collection<String>) value);
							}
							up.addString(ue.getFieldName(), (String) value);
							if (select.getComponentError() != null) {
								if (select.getValue() != null) {
									select.setComponentError(null);
								}
							}
							enableButtons(true);
						} catch (Exception e) {
							SharedComponents.showStackTrace(e);
						}


					}
				});

				if (inPanel) {
					formLayout.addComponent(select);
				} else if (inTable) {
					// no select inside tables
				} else {
					verticalLayout.add(select);
				}

			}

		}

		// add buttons
		HorizontalLayout hLayout = new HorizontalLayout();
		// Button row: spacer, Save, Discard and, for a new CI, the discard-new button.
		hLayout.addComponent(SharedComponents.createHSpacer(1));
		hLayout.addComponent(save);
		hLayout.addComponent(discard);
		if (discardNewCI != null) {
			hLayout.addComponent(discardNewCI);
		}

		hLayout.setSpacing(true);

		VerticalLayout vLayout = null;
		VerticalLayout slayout;
		GridLayout gridLayout = null;
		// Grid layout: only the grouping panels are placed, each from (x, y) to (x + width - 1, y
		// + height - 1), so x 0 with width 2 covers columns 0 and 1.
		if (tab.getLayout() == UItab.Layout.GRID) {
			slayout = new VerticalLayout();
			slayout.addComponent(SharedComponents.createVSpacer(2));
			slayout.addComponent(hLayout);
			slayout.addComponent(SharedComponents.createVSpacer(2));
			gridLayout = new GridLayout(gridWidth, gridHeight);
			gridLayout.setSpacing(true);
			for (UIgrouping p : gridMap.keySet()) {
				gridLayout.addComponent(gridMap.get(p), p.getX(), p.getY(), p.getX() + p.getGridWidth() - 1, p.getY() + p.getGridHeight() - 1);
			}
			slayout.addComponent(gridLayout);
			tabContent = new HorizontalLayout(SharedComponents.createHSpacer(4), slayout);
		} else {
			vLayout = new VerticalLayout();
			vLayout.addComponent(SharedComponents.createVSpacer(2)); // space at top
			vLayout.addComponent(hLayout);
			vLayout.addComponent(SharedComponents.createVSpacer(2));
			// Vertical layout: all top-level components follow the buttons. A single Ace editor is
			// shown without the left spacer so it gets the whole width.
			int index = 0;
			Component last = null;
			for (Component c : verticalLayout) {
				last = c;
				index++;
				vLayout.addComponent(c);
			}

			if (index == 1 && last instanceof AceEditor) {
				tabContent = vLayout;
			} else {
				tabContent = new HorizontalLayout(SharedComponents.createHSpacer(4), vLayout);
			}
		}


		tabsheet = new TabSheet();
		share.addTabStyle(tabsheet);
		// The data tab always exists; the template tab is added only for a non-null template.
		dataTab = tabsheet.addTab(tabContent, share.getGroup().get("data"), MediaLoader.loadSystemPNGicon("data"));
		if (template != null) {
			addTemplateEditor(template, tab);
		}
	}

	/**
	 * Builds the template tab: the template in an Ace editor, locked text processor and content
	 * mode selects, save and discard buttons and an optional field insert menu. Select changes are
	 * collected in an UpdateMap that saving extends with the edited template before updating the
	 * tab, after which the snapshot is refreshed and the content rebuilt.
	 */
	private void addTemplateEditor(String template, final UItab tab) {

		final VerticalLayout vlayoutEditor = new VerticalLayout();
		final HorizontalLayout hlayoutEditor = new HorizontalLayout();

		final AceEditor editor = new AceEditor();
		editor.setFontSize("12px");
		editor.setValue(template);
		// The cursor starts at the end of the template.
		editor.setCursorPosition(template.length());
		editor.setWidth("100%");
		editor.setHeight("400px");
		valueListTemplate.put(editor, template);
		// Editor mode follows the text processor, falling back to HTML when the content mode is
		// HTML.
		if (tab.getTextProcessor() == UItab.TextProcessor.RESIN_QUERCUS) {
			editor.setMode(AceMode.php);
		} else if (tab.getTextProcessor() == UItab.TextProcessor.BEANSHELL) {
			editor.setMode(AceMode.java);
		} else if (tab.getTextProcessor() == UItab.TextProcessor.CLASS) {
			editor.setMode(AceMode.java);
		} else if (tab.getContentMode() == UItab.ContentMode.HTML) {
			editor.setMode(AceMode.html);
		}


		editor.setImmediate(true);

		saveTemplate = new Button();
		discardTemplate = new Button();

		final UpdateMap map = new UpdateMap(UItab.Fields.class);

		// Both typing and value changes mark the template tab as changed.
		editor.addTextChangeListener(new FieldEvents.TextChangeListener() {
			@Override
			public void textChange(FieldEvents.TextChangeEvent event) {
				enableTemplateButtons(true);
			}
		});

		editor.addValueChangeListener(new Property.ValueChangeListener() {
			@Override
			public void valueChange(Property.ValueChangeEvent event) {
				enableTemplateButtons(true);
			}
		});


		// Starts disabled behind the lock checkbox; its value is set before the listener, so the
		// initial fill is not a change.
		final NativeSelect textProcessor = new NativeSelect(share.getGroup().get("textProcessor"));
		textProcessor.setNullSelectionAllowed(false);
		textProcessor.setEnabled(false);
		textProcessor.setImmediate(true);
		for (UItab.TextProcessor tp : UItab.TextProcessor.values()) {
			textProcessor.addItem(tp.toString());
		}

		String value = tab.getTextProcessor().toString();

		textProcessor.setValue(value);
		valueListTemplate.put(textProcessor, value);
		textProcessor.addValueChangeListener(new Property.ValueChangeListener() {
			@Override
			public void valueChange(Property.ValueChangeEvent event) {
				enableTemplateButtons(true);
				try {
					map.addEnum(UItab.Fields.textProcessor, UItab.TextProcessor.valueOf((String) textProcessor.getValue()));
				} catch (Exception e) {
					SharedComponents.showStackTrace(e);
				}
			}
		});

		final NativeSelect contentMode = new NativeSelect(share.getGroup().get("content"));
		contentMode.setNullSelectionAllowed(false);
		for (UItab.ContentMode cm : UItab.ContentMode.values()) {
			contentMode.addItem(cm.toString());
		}

		value = tab.getContentMode().toString();

		// The content mode select is likewise filled before its listener and kept disabled until
		// unlocked.
		valueListTemplate.put(contentMode, value);
		contentMode.setValue(value);
		contentMode.setEnabled(false);
		contentMode.setImmediate(true);
		contentMode.addValueChangeListener(new Property.ValueChangeListener() {
			@Override
			public void valueChange(Property.ValueChangeEvent event) {
				enableTemplateButtons(true);
				try {
					map.addEnum(UItab.Fields.contentMode, UItab.ContentMode.valueOf((String) contentMode.getValue()));
				} catch (Exception e) {
					SharedComponents.showStackTrace(e);
				}
			}
		});

		saveTemplate.setIcon(MediaLoader.loadSystemPNGicon("save"));
		share.addButtonStyle(saveTemplate);
		saveTemplate.setEnabled(false);
		saveTemplate.addClickListener(new Button.ClickListener() {
			@Override
			public void buttonClick(Button.ClickEvent event) {
				try {
					if (!share.getWindowManager().isOnlyOneOpenDomainOpen(share.getDomain())) {
						return;
					}
					// Stores the editor text as the template in the current language, updates the
					// tab for the current user, refreshes the snapshot and rebuilds the content
					// from the new text.
					map.addIstring(UItab.Fields.template, editor.getValue(), share.getLanguage(), null);
					UItab.update(share.getUser(), tab, map);
					for (Object o : valueListTemplate.keySet()) {
						valueListTemplate.put(o, ((AbstractField) o).getValue());
					}
					enableTemplateButtons(false);
					tabSheetComponent.buildContent(null, editor.getValue(), tab, tabSheetComponent.getActualCI());
				} catch (Exception e) {
					SharedComponents.showStackTrace(e);
				}

			}
		});
		discardTemplate.setIcon(MediaLoader.loadSystemPNGicon("discard"));
		share.addButtonStyle(discardTemplate);
		discardTemplate.setEnabled(false);
		discardTemplate.setDescription(share.getUItext("discardWIKI"));
		discardTemplate.addClickListener(new Button.ClickListener() {
			@Override
			public void buttonClick(Button.ClickEvent event) {
				try {
					// Only widgets that differ from the snapshot are reset, and the editor cursor
					// moves to the end of the restored text. The resets fire the listeners that
					// enable the buttons, so they are disabled afterwards.
					for (Object o : valueListTemplate.keySet()) {
						AbstractField<Object> af = (AbstractField) o;
						Object value = valueListTemplate.get(o);
						if (!value.equals(af.getValue())) {
							af.setValue(value);
							if (o == editor) {
								editor.setCursorPosition(((String) value).length());
							}
						}
					}
					enableTemplateButtons(false);
					SharedComponents.showNotification(share.getGroup().get("discardChanges"));

				} catch (Exception e) {
					SharedComponents.showStackTrace(e);
				}
			}
		});

		hlayoutEditor.addComponent(new Label("&nbsp;", ContentMode.HTML));
		hlayoutEditor.addComponent(saveTemplate);
		hlayoutEditor.addComponent(new Label("&nbsp;", ContentMode.HTML));
		hlayoutEditor.addComponent(discardTemplate);
		hlayoutEditor.addComponent(new Label("&nbsp;", ContentMode.HTML));
		// Locked by default; unchecking it enables the text processor and content mode selects.
		final CheckBox locked = new CheckBox(share.getGroup().get("fieldLocked"));
		locked.setValue(true);
		locked.addValueChangeListener(new Property.ValueChangeListener() {
			@Override
			public void valueChange(Property.ValueChangeEvent event) {
				textProcessor.setEnabled(!locked.getValue());
				contentMode.setEnabled(!locked.getValue());
			}
		});
		hlayoutEditor.addComponent(textProcessor);
		hlayoutEditor.addComponent(new Label("&nbsp;", ContentMode.HTML));
		hlayoutEditor.addComponent(contentMode);
		hlayoutEditor.addComponent(new Label("&nbsp;", ContentMode.HTML));
		hlayoutEditor.addComponent(locked);

		vlayoutEditor.addComponent(hlayoutEditor);


		// The insert menu appears only when at least one element has a field name.
		if (insertList.size() > 0) {
			HorizontalLayout control = new HorizontalLayout();

			final NativeSelect fieldList = new NativeSelect(share.getGroup().get("insertField"));

			control.addComponent(fieldList);
			for (String f : insertList) {
				fieldList.addItem(f);
			}
			fieldList.setNullSelectionAllowed(false);
			fieldList.setImmediate(true);
			fieldList.addValueChangeListener(new Property.ValueChangeListener() {
				@Override
				public void valueChange(Property.ValueChangeEvent event) {
					// Inserts the bare field name at the cursor and moves the cursor past it:
					// buffer "ab", position 1 and insert "x" give "axb" with the cursor at 2.
					String sel = (String) fieldList.getValue();
					if (sel == null || sel.isEmpty()) {
						return;
					}
					int pos = editor.getCursorPosition();
					String buffer = editor.getValue();
					String insert = insertMap.get(sel);
					editor.setValue(buffer.substring(0, pos) + insert + buffer.substring(pos));
					editor.setCursorPosition(pos + insert.length());
				}
			});

			vlayoutEditor.addComponent(control);
		}

		vlayoutEditor.addComponent(editor);

		templateTab = tabsheet.addTab(vlayoutEditor, "Template", MediaLoader.loadSystemPNGicon("template"));
	}

	@Override
	public Component getComponent() {
		return tabsheet;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public Resource getResource() {
		return resource;
	}

	/**
	 * True when the tab's import settings accept all tabs through "*" or this tab by name; a tab
	 * without import settings is never an import target.
	 */
	@Override
	public boolean isDataImport(String tabInternalName) {
		if (dataImport != null) {
			if (dataImport.checkUpdate("*") || dataImport.checkUpdate(tabInternalName)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Rebuilds the rendered content from the tab's template resolved with the given DAO, for the
	 * currently loaded CI.
	 */
	@Override
	public void update(DAOiface dao) throws Exception {
		String template = share.getIstring(dao, tab.getTemplate());
		tabSheetComponent.buildContent(dao.getDAOiface(), template, tab, tabSheetComponent.getActualCI());
	}
}
