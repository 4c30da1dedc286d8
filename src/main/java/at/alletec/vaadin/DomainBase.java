/*
 * Base class for the domain tree classes, which share one SharedComponents and its domain.
 */
package at.alletec.vaadin;

import at.alletec.domain.Domain;
import at.alletec.util.SharedComponents;

/**
 * Base of the tree interface classes of the domains.
 */
public abstract class DomainBase implements TreeDBiface {

	protected SharedComponents share;
	protected Domain domain;
	protected SearchComponentInfo searchComponentInfo;

	protected DomainBase(SharedComponents share) {
		this.share = share;
		this.domain = share.getDomain();
		// share points at this object before any subclass constructor body runs.
		share.setAlleTec(this);
	}

	@Override
	public TreeItemInfo getTreeItemInfo() {
		return new TreeItemInfo(share.getLanguage());
	}

	@Override
	public SearchComponentInfo getSearchComponentInfo() {
		// This stays null unless a subclass sets it.
		return searchComponentInfo;
	}

	@Override
	public SharedComponents getSharedComponents() {
		return share;
	}
}
