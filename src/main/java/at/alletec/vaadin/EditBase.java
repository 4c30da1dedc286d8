package at.alletec.vaadin;

import at.alletec.db.UpdateMap;

import com.vaadin.data.Property;
import com.vaadin.ui.AbstractOrderedLayout;
import com.vaadin.ui.Button;
import com.vaadin.ui.Table;
import com.vaadin.ui.VerticalLayout;

import java.util.EnumSet;

/**
 * Base of the edit views with control buttons above a main table. Subclasses display
 * getMainLayout() themselves.
 */
public abstract class EditBase {

	private static final String TODO = "Not implemented yet: issue \"Images and uploads\"";

	public enum ButtonType {
		SAVE, DISCARD, MODIFY, DELETE
	}

	protected WindowManager windowManager;

	public EditBase(WindowManager wm, EnumSet<ButtonType> buttons, boolean flag) {
		throw new UnsupportedOperationException(TODO);
	}

	/** SAVE button. */
	protected void saveData() throws Exception {
		throw new UnsupportedOperationException(TODO);
	}

	/** DELETE button; the subclass reads the table selection itself. */
	protected abstract void deleteData() throws Exception;

	/** DISCARD button. */
	protected void restoreData() throws Exception {
		throw new UnsupportedOperationException(TODO);
	}

	/** MODIFY button, with the selected row id of the main table. */
	protected void modifyData(Object tableRowId) throws Exception {
		throw new UnsupportedOperationException(TODO);
	}

	public void addValueChangeListener(Property.ValueChangeNotifier notifier) {
		throw new UnsupportedOperationException(TODO);
	}

	protected VerticalLayout getMainLayout() {
		throw new UnsupportedOperationException(TODO);
	}

	protected AbstractOrderedLayout getControlButtons() {
		throw new UnsupportedOperationException(TODO);
	}

	protected void setMainTableProperties(Table table, String sortPropertyId) {
		throw new UnsupportedOperationException(TODO);
	}

	protected void setTableProperties(Table table, String sortPropertyId) {
		throw new UnsupportedOperationException(TODO);
	}

	protected void fixMainTableSizeAndSort(int n) {
		throw new UnsupportedOperationException(TODO);
	}

	protected void fixTableSizeAndSort(Table table, int n) {
		throw new UnsupportedOperationException(TODO);
	}

	protected void setButtons(boolean enabled) {
		throw new UnsupportedOperationException(TODO);
	}

	protected Button getSaveButton() {
		throw new UnsupportedOperationException(TODO);
	}

	protected boolean checkChanges() {
		throw new UnsupportedOperationException(TODO);
	}

	protected UpdateMap getUpdateMap(Class<?> fieldsEnum) {
		throw new UnsupportedOperationException(TODO);
	}
}
