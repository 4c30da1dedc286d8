package at.alletec.vaadin;

import at.alletec.ci.CI;
import at.alletec.domain.Domain;
import at.alletec.util.SharedComponents;

import com.vaadin.server.Sizeable;
import com.vaadin.ui.CustomComponent;
import com.vaadin.ui.HorizontalSplitPanel;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * The view of one open domain: its tree next to its tab sheet.
 */
public class DomainComponent extends CustomComponent {

	/** hands out the internal ids 1, 2, ... (-1 means "no window" in URI fragments) */
	private static final AtomicInteger idCounter = new AtomicInteger();

	private final SharedComponents share;
	private final int internalId = idCounter.incrementAndGet();

	/**
	 * Builds the tree and the tab sheet of the domain class, fills the tree and selects rootNode,
	 * or the domain's root node when rootNode is null.
	 */
	public DomainComponent(TreeDBiface alleTec, CI rootNode) throws Exception {
		share = alleTec.getSharedComponents();
		share.setDomainComponent(this);
		TreeComponent tree = new TreeComponent(share, getDomainAlias());
		DataTabSheetComponent tabSheet = new DataTabSheetComponent(share, true);
		alleTec.buildRootTree(tree);

		HorizontalSplitPanel split = new HorizontalSplitPanel(tree.getRootComponent(), tabSheet);
		// wide enough for the tree's button bar
		split.setSplitPosition(370, Sizeable.Unit.PIXELS);
		split.setSizeFull();
		setCompositionRoot(split);
		setSizeFull();

		CI root = rootNode != null ? rootNode : alleTec.getRootNode();
		if (root != null) {
			tree.select(root);
		}
	}

	public SharedComponents getSharedComponents() {
		return share;
	}

	public Domain getDomain() {
		return share.getDomain();
	}

	public int getInternalId() {
		return internalId;
	}

	/**
	 * The domain's alias in the session language, else its name.
	 */
	public String getDomainAlias() throws Exception {
		Domain d = share.getDomain();
		return SharedComponents.getIstring(d.getAlias(), share.getLanguage(), d.getName());
	}
}
