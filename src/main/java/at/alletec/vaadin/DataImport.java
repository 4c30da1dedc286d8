package at.alletec.vaadin;

import at.alletec.db.DAOiface;

/**
 * An editor whose content shows data imported from a tab, refreshed when that tab is saved.
 */
public interface DataImport {

	/** True when the content imports the data of the tab with this internal name. */
	boolean isDataImport(String tabInternalName);

	/** Rebuilds the content. */
	void update(DAOiface dao) throws Exception;
}
