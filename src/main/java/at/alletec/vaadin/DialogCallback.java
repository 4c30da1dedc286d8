package at.alletec.vaadin;

/**
 * Called by a confirm dialog (SharedComponents.confirmDialog) when the user answers yes.
 */
public interface DialogCallback {

	void doWork(boolean confirmed);
}
