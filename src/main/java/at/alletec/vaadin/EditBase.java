package at.alletec.vaadin;

import at.alletec.db.UpdateMap;
import at.alletec.util.SharedComponents;

import com.vaadin.data.Property;
import com.vaadin.ui.AbstractOrderedLayout;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Panel;
import com.vaadin.ui.Table;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;

/**
 * Base of the edit views with control buttons above a main table. Subclasses display
 * getMainLayout() themselves. MODIFY and DELETE act on the selection of the main table, SAVE and
 * DISCARD are enabled while changes are pending (setButtons).
 */
public abstract class EditBase {

	public enum ButtonType {
		ADD("plus"), SAVE("save"), DISCARD("discard"), MODIFY("edit"), DELETE("delete");

		private final String icon;

		ButtonType(String icon) {
			this.icon = icon;
		}
	}

	protected WindowManager windowManager;
	private final boolean multiSelect;
	private final VerticalLayout mainLayout;
	private final HorizontalLayout controlButtons;
	private final EnumMap<ButtonType, Button> buttons = new EnumMap<>(ButtonType.class);
	private final HashMap<Table, Object> sortColumns = new HashMap<>();
	private Table mainTable;
	private boolean changes;

	/**
	 * @param multiSelect whether the tables registered by setMainTableProperties and
	 *            setTableProperties select several rows (their value is then a Collection)
	 */
	public EditBase(WindowManager wm, EnumSet<ButtonType> buttonTypes, boolean multiSelect) {
		this.windowManager = wm;
		this.multiSelect = multiSelect;
		controlButtons = new HorizontalLayout();
		controlButtons.setSpacing(true);
		for (ButtonType type : buttonTypes) {
			Button button = new Button();
			button.setIcon(MediaLoader.loadSystemPNGicon(type.icon));
			wm.addButtonStyle(button);
			button.setEnabled(type == ButtonType.ADD);
			button.addClickListener(new Button.ClickListener() {
				@Override
				public void buttonClick(Button.ClickEvent event) {
					EditBase.this.buttonClick(type);
				}
			});
			buttons.put(type, button);
			controlButtons.addComponent(button);
		}
		mainLayout = new VerticalLayout(controlButtons);
		mainLayout.setMargin(true);
	}

	private void buttonClick(ButtonType type) {
		try {
			switch (type) {
			case ADD:
				addData();
				break;
			case SAVE:
				saveData();
				break;
			case DISCARD:
				restoreData();
				break;
			case MODIFY:
				modifyData(getSelection().iterator().next());
				break;
			case DELETE:
				SharedComponents.confirmDialog(windowManager.getUItext("deleteQuestion"), null, new DialogCallback() {
					@Override
					public void doWork(boolean confirmed) {
						if (!confirmed)
							return;
						try {
							deleteData();
						} catch (Exception e) {
							SharedComponents.showStackTrace(e);
						}
						updateSelectionButtons();
					}
				});
				break;
			}
		} catch (Exception e) {
			SharedComponents.showStackTrace(e);
		}
	}

	/** ADD button: creates a row. */
	protected void addData() throws Exception {
	}

	/** SAVE button. */
	protected void saveData() throws Exception {
		setButtons(false);
	}

	/** DELETE button (after confirmation); the subclass reads the table selection itself. */
	protected abstract void deleteData() throws Exception;

	/** DISCARD button. */
	protected void restoreData() throws Exception {
		setButtons(false);
	}

	/** MODIFY button, with the selected row id of the main table. */
	protected void modifyData(Object tableRowId) throws Exception {
	}

	/** A change of the notifier's value marks pending changes. */
	public void addValueChangeListener(Property.ValueChangeNotifier notifier) {
		notifier.addValueChangeListener(new Property.ValueChangeListener() {
			@Override
			public void valueChange(Property.ValueChangeEvent event) {
				setButtons(true);
			}
		});
	}

	/** The layout holding the control buttons; subclasses add their tables below them. */
	protected VerticalLayout getMainLayout() {
		return mainLayout;
	}

	/**
	 * Opens a window showing getMainLayout() (in a full-size panel unless the theme is valo) that
	 * asks before it closes while changes are pending.
	 */
	protected Window showWindow(String captionId, String width, String height, boolean modal) {
		Window win = new Window(windowManager.getUItext(captionId)) {
			@Override
			public void close() {
				if (checkChanges())
					SharedComponents.confirmDialog(windowManager.getUItext("discardChangesQuestion"), this);
				else
					super.close();
			}
		};
		win.setWidth(width);
		win.setHeight(height);
		win.setModal(modal);
		if (windowManager.isValoTheme()) {
			win.setContent(mainLayout);
		} else {
			Panel panel = new Panel(mainLayout);
			panel.setSizeFull();
			win.setContent(panel);
		}
		UI.getCurrent().addWindow(win);
		return win;
	}

	protected AbstractOrderedLayout getControlButtons() {
		return controlButtons;
	}

	/** Registers the table that MODIFY and DELETE act on. */
	protected void setMainTableProperties(Table table, String sortPropertyId) {
		setTableProperties(table, sortPropertyId);
		mainTable = table;
		table.addValueChangeListener(new Property.ValueChangeListener() {
			@Override
			public void valueChange(Property.ValueChangeEvent event) {
				updateSelectionButtons();
			}
		});
	}

	protected void setTableProperties(Table table, String sortPropertyId) {
		table.setSelectable(true);
		table.setMultiSelect(multiSelect);
		table.setImmediate(true);
		table.setWidth("100%");
		sortColumns.put(table, sortPropertyId);
	}

	protected void fixMainTableSizeAndSort(int n) {
		fixTableSizeAndSort(mainTable, n);
	}

	/** Shows up to n rows without scrolling and sorts by the column registered for the table. */
	protected void fixTableSizeAndSort(Table table, int n) {
		table.setPageLength(Math.max(1, Math.min(table.size(), n)));
		Object column = sortColumns.get(table);
		if (column != null)
			table.sort(new Object[] { column }, new boolean[] { true });
	}

	/** Enables or disables SAVE and DISCARD, i.e. sets the pending-change state. */
	protected void setButtons(boolean enabled) {
		changes = enabled;
		for (ButtonType type : EnumSet.of(ButtonType.SAVE, ButtonType.DISCARD))
			if (buttons.containsKey(type))
				buttons.get(type).setEnabled(enabled);
	}

	protected Button getSaveButton() {
		return buttons.get(ButtonType.SAVE);
	}

	/** True while there are unsaved changes. */
	protected boolean checkChanges() {
		return changes;
	}

	@SuppressWarnings("unchecked")
	protected UpdateMap getUpdateMap(Class<?> fieldsEnum) {
		return new UpdateMap((Class<? extends Enum<?>>) fieldsEnum);
	}

	private Collection<?> getSelection() {
		Object value = mainTable == null ? null : mainTable.getValue();
		if (value instanceof Collection)
			return (Collection<?>) value;
		return value == null ? Collections.emptySet() : Collections.singleton(value);
	}

	/** MODIFY needs exactly one selected row of the main table, DELETE at least one. */
	private void updateSelectionButtons() {
		int n = getSelection().size();
		if (buttons.containsKey(ButtonType.MODIFY))
			buttons.get(ButtonType.MODIFY).setEnabled(n == 1);
		if (buttons.containsKey(ButtonType.DELETE))
			buttons.get(ButtonType.DELETE).setEnabled(n > 0);
	}
}
