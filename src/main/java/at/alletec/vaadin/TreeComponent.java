/*
 * Builds and maintains a Vaadin tree of CIs. The tree is backed by a HierarchicalContainer whose
 * items carry icon, name, id, ciType and treeItemType properties, and itemMap translates CI ids
 * into container item ids, a mapping that most methods rely on. Nodes are added recursively from
 * Connectable children, sorted by name or by id, and can later be updated, resorted or removed in
 * place. Selecting a node goes through the tree's value-change listener, which records navigation
 * history for the back and forward buttons and asks the tab sheet to display the CI. The
 * constructor also builds the toolbar and registers this instance with the shared components.
 */
package at.alletec.vaadin;

import at.alletec.ci.CI;
import at.alletec.ci.CItype;
import at.alletec.ci.Connectable;
import at.alletec.ci.KeyValuePair;
import at.alletec.db.DAOiface;
import at.alletec.db.DBkey;
import at.alletec.domain.Domain;
import at.alletec.util.SharedComponents;

import com.vaadin.data.Property;
import com.vaadin.data.util.HierarchicalContainer;
import com.vaadin.event.Action;
import com.vaadin.server.Resource;
import com.vaadin.ui.Button;
import com.vaadin.ui.CustomComponent;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Tree;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.VerticalSplitPanel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Objects;

public class TreeComponent {

	/**
	 * TREE marks regular items; SEARCH marks items whose context menu also offers the jump
	 * (select) action.
	 */
	public static enum TreeItemInternalType {TREE,SEARCH};
	
	private Tree tree;
	
	private final HierarchicalContainer treeContainer;
	
	/**
	 * Container ids of top-level items created by addNode with a null parent; the toolbar expand
	 * button expands or collapses each of them.
	 */
	private ArrayList<Integer> rootItemList = new ArrayList<Integer>();
		
	private SharedComponents share;
	
	/**
	 * Maps a CI id (the node's getId) to its container item id. Entries are added only when
	 * storeItem or storeNode is true, so unstored items cannot be selected, resorted or removed by
	 * CI id.
	 */
	private HashMap<Integer,Integer> itemMap = new HashMap<Integer,Integer>();
	
	private TreeItemInfo defaultTreeItemInfo;
	
	/**
	 * TreeItems that have a tab sheet component, keyed by id; filled by registerTabSheetComponent
	 * for root nodes added through addNode.
	 */
	private HashMap<Integer,TreeItem> treeItemMap = new HashMap<Integer,TreeItem>();
	
	private VerticalSplitPanel vsplit;
	
	private final Button toTab;
	
	/**
	 * CI ids in visiting order, with historyIndex pointing at the current entry. historyButton is
	 * true while back or forward navigates, so the value-change listener does not record that
	 * selection again.
	 */
	private ArrayList<Integer> history = new ArrayList<Integer>();
	private int historyIndex;
	private boolean historyButton = false;
	
	/**
	 * Maximum history length; once it is reached, the oldest entry is dropped before a new one is
	 * added.
	 */
	private int HISTORY_SIZE = 30;
	
	/**
	 * Set to true after windowToTab and to false after tabToWindow; each toTab click flips it.
	 */
	private boolean toTabButtonFlag = false;

	/**
	 * actualNode is the CI id treated as current. lastNode is the CI id the listener last
	 * displayed: it lets the listener skip repeat selections and restore the selection when
	 * pending changes block navigation.
	 */
	private int actualNode;
	private int lastNode; 
	
	private Button print;
	
	/**
	 * Adds a new parentless item and fills its properties. DUMMY nodes are cast to TreeItem and
	 * supply their own icon resource; other nodes load the icon named by the default TreeItemInfo.
	 * ciType stays null when no type is given. Callers must set the parent and childrenAllowed
	 * themselves.
	 */
	private Integer createContainer(DAOiface dao, Connectable node, CItype ciType, TreeItemInternalType iType) throws Exception {
		  Integer container = (Integer)treeContainer.addItem();
		  Resource res;
		  if (node.getConnectionType()==Connectable.TYPE.DUMMY) res = ((TreeItem)node).getResource();
		  else res = MediaLoader.loadIcon(dao, defaultTreeItemInfo.getIcon(dao, node));
		  String name = defaultTreeItemInfo.getName(dao, node);
		  treeContainer.getContainerProperty(container, "icon").setValue(res);
		  treeContainer.getContainerProperty(container, "name").setValue(name);
		  treeContainer.getContainerProperty(container, "id").setValue(node.getId());
		  if (ciType!=null) treeContainer.getContainerProperty(container, "ciType").setValue(ciType.getHistId());
		  treeContainer.getContainerProperty(container, "treeItemType").setValue(iType);
		  return container;
	}
	
	/**
	 * Enabling is honoured only when the key-value pair "program.wkhtmltopdf.enable" exists and is
	 * true; a missing pair or any lookup exception disables the button. Passing false skips the
	 * lookup, so dao may be null in that case.
	 */
	public void enablePrint(DAOiface dao, boolean enable) {
		if (enable) {
           try {
    		   KeyValuePair kp =KeyValuePair.serarchValue(dao, Domain.getDummyDomain(), "program.wkhtmltopdf.enable"); 
    		   if (kp==null) enable=false;
    		   else enable = kp.getBoolean();
           } 
           catch (Exception e) {
        	   e.printStackTrace();
        	   enable = false;
           }
		}
        print.setEnabled(enable);
	}

	/**
	 * The parent is first allowed to have children, then the new child is marked as a leaf. With
	 * storeItem false, the item cannot be reached through itemMap.
	 */
	public Integer addSingleNode(DAOiface dao, Connectable node, Integer parent, CItype ciType, TreeItemInternalType iType, boolean storeItem) throws Exception {
      treeContainer.setChildrenAllowed(parent, true);
	  Integer child =createContainer(dao, node, ciType, iType);
	  if (storeItem) itemMap.put(node.getId(), child);
	  treeContainer.setChildrenAllowed(child, false);
	  treeContainer.setParent(child, parent);
	  return child;
	}
	
	public Integer addSingleNode(DAOiface dao, Connectable node, Integer parent, CItype ciType) throws Exception {
		return  addSingleNode(dao, node, parent, ciType, TreeItemInternalType.TREE, true);
	}
	
	public Integer addSingleNode(DAOiface dao, Connectable node, Integer parent) throws Exception {
		return  addSingleNode(dao, node, parent, null, TreeItemInternalType.TREE, true);
	}
		
	/**
	 * The parent and the previous item in container order are read before removal. An emptied
	 * parent becomes a leaf. If the previous item is not one of the remaining siblings, the parent
	 * is reselected instead. Precondition: nodeID is in itemMap.
	 */
	public void removeNode(int nodeID, boolean reselect) {
		Integer container = itemMap.get(nodeID);
		Integer parent = (Integer)treeContainer.getParent(container);
		Integer previous = (Integer)treeContainer.prevItemId(container);
		treeContainer.removeItem(container);
		Collection<Integer> c = (Collection<Integer>)treeContainer.getChildren(parent);
		if (c==null) treeContainer.setChildrenAllowed(parent, false);
		else {
		 if (!c.contains(previous)) previous=parent;
		}
		itemMap.remove(nodeID);
		if (reselect) select(getCIid(previous));
	}
	

	/**
	 * Precondition: node is mapped and, unless it is a root item, one of its parent CI's children;
	 * every sibling must be in itemMap, or the unboxing fails.
	 */
	public void resort(Connectable node) throws Exception {	
		Integer id = itemMap.get(node.getId());
		Objects.requireNonNull(id, "TreeComponent.resort(): parameter node can not mapped to an item.");
		Integer parent = (Integer)treeContainer.getParent(id);
		// Root items have no parent, so children stays null; otherwise the siblings come from the
		// parent CI in the domain.
		HashSet<Connectable> children = parent == null ? null : share.getDomain().getCI(getCIid(parent)).getChildren();
		// A root item or a lone child cannot be out of order, so only the caption is refreshed.
		if (children == null || children.size()<=1) {
			treeContainer.getContainerProperty(id, "name").setValue(node.getCanonicalName());
			return;
		}
		// Sorts a copy of the sibling set with the same rule used when the nodes were added.
		Connectable list[] = children.toArray(new Connectable[children.size()]);
		sort(list, defaultTreeItemInfo.getSorting());

		// index becomes the node's position in the sorted order.
		int index=0;
		for (Connectable c:list) {
			if (c.getId()==node.getId()) break;
			index++;
		}

		treeContainer.getContainerProperty(id, "name").setValue(node.getCanonicalName());

		// When the node sorts first, every other sibling is re-placed in sorted order after it.
		// Example: sorted [N,A,B] moves A after N, then B after A.
		if (index<=0) {
			int moveId = list[index].getId();
			int after = itemMap.get(moveId);
			for (Connectable c:list) {
				if (c.getId()!=moveId) {
					treeContainer.moveAfterSibling(itemMap.get(c.getId()), after);
	 				after = itemMap.get(c.getId());
				}
			}
			return;
		}
		// Otherwise only the node is moved directly after its sorted predecessor; the other
		// siblings are assumed to be in order already. Example: sorted [A,N,B] moves N after A.
		treeContainer.moveAfterSibling(itemMap.get(list[index].getId()), itemMap.get(list[index-1].getId()));
	}
	
	/**
	 * Precondition: an item is mapped under key 0. It is relabelled with the node's name and id
	 * and rekeyed to the node's id. Setting lastNode makes the listener treat the node as already
	 * displayed.
	 */
	public void updateNewNode(Connectable node) throws Property.ReadOnlyException, Exception {
		Integer container = itemMap.get(0);
		treeContainer.getContainerProperty(container, "name").setValue(node.getCanonicalName());
		treeContainer.getContainerProperty(container, "id").setValue(node.getId());
		itemMap.put(node.getId(), container);
		itemMap.remove(0);
		actualNode = lastNode=node.getId();
	}
	
	public void updateItemName(Integer container, String name) throws Exception {
		treeContainer.getContainerProperty(container, "name").setValue(name);
	}
	
	public void updateItemIcon(Integer container, Resource resource) throws Exception {
		treeContainer.getContainerProperty(container, "icon").setValue(resource);
	}
	
	/**
	 * Sets the icon of the item mapped to actualNode, which must be in itemMap.
	 */
	public void updateItemIcon(Resource resource) throws Exception {
		treeContainer.getContainerProperty(itemMap.get(actualNode), "icon").setValue(resource);
	}
	
	/**
	 * NAME compares canonical names in lower case, for example "beta" and "Alpha" sort as
	 * "Alpha","beta"; any other setting sorts by ascending id.
	 */
	private void sort(Connectable[] list, TreeItemInfo.SORTING sorting) {
	  if (sorting==TreeItemInfo.SORTING.NAME)
	   Arrays.sort(list, new Comparator<Connectable>() {
		 @Override
		   public int compare(Connectable a, Connectable b) {
		      return a.getCanonicalName().toLowerCase().compareTo(b.getCanonicalName().toLowerCase());
		  }
	    });
	  
	  else Arrays.sort(list, new Comparator<Connectable>() {
			 @Override
			   public int compare(Connectable a, Connectable b) {
			      return ((Integer)a.getId()).compareTo((Integer)b.getId());
			  }
		  });
		
	}
	 
	/**
	 * Returns a sorted copy of the children and leaves the tree unchanged.
	 */
	public Connectable[] getSortedChildren(Connectable node) {
		 Connectable[] list = node.getChildren().toArray(new Connectable[node.getChildren().size()]);
		 if (list.length>1) sort(list, defaultTreeItemInfo.getSorting());
		 return list; 
	}
	
	/**
	 * With a null parent, the node itself becomes a new root item and is registered for the tab
	 * sheet; if it has no children it is made a leaf and the method returns. With a given parent,
	 * the node itself is not added, only its descendants under parent. Children are added
	 * depth-first in sorted order.
	 */
	public void addNode(DAOiface dao, Connectable node, Integer parent, TreeItemInternalType iType, boolean storeNode) throws Exception {
      if (parent==null) {
    	 parent=createContainer(dao, node, null, iType);
    	 rootItemList.add(parent);
     	 registerTabSheetComponent(node);
	     if (storeNode) itemMap.put(node.getId(), parent);
       	 if (node.getChildren().size()==0) {
       		 treeContainer.setChildrenAllowed(parent, false);
       		 return;
       	 }
      }
      Connectable[] list = node.getChildren().toArray(new Connectable[node.getChildren().size()]);
      if (list.length>1) sort(list, defaultTreeItemInfo.getSorting());
      
      for (Connectable c:list) {
 	    Integer child =createContainer(dao, c, null, iType);
 	    if (storeNode) itemMap.put(c.getId(), child);
    	treeContainer.setChildrenAllowed(parent, true);
    	treeContainer.setParent(child, parent);
     	if (c.getChildren().size()!=0) addNode(dao, c, child, iType, storeNode);
     	else treeContainer.setChildrenAllowed(child, false);
     }
	}
	
	public void addNode(DAOiface dao, Connectable node, Integer parent) throws Exception {
		addNode(dao, node, parent, TreeItemInternalType.TREE, true);
	}
	
	/**
	 * Adds only the descendants missing from itemMap and leaves existing items where they are; new
	 * items are always stored and typed TREE. A null info falls back to the default sorting, and a
	 * null parent means the node's own mapped item.
	 */
	public void updateNode(DAOiface dao, Connectable node, Integer parent, TreeItemInfo info) throws Exception {
      if (info==null) info=defaultTreeItemInfo;
      if (parent==null) parent=itemMap.get(node.getId());
    	 
       if (node.getChildren().size()==0) return;
      Connectable[] list = node.getChildren().toArray(new Connectable[node.getChildren().size()]);
      if (list.length>1) sort(list, info.getSorting());
      
      for (Connectable c:list) {
 	    Integer child = itemMap.get(c.getId());
 	    if (child==null) {
 	    	child=createContainer(dao, c, null, TreeItemInternalType.TREE);
     	    itemMap.put(c.getId(), child);
        	treeContainer.setChildrenAllowed(parent, true);
        	treeContainer.setParent(child, parent);
 	    }
     	// Childless children are marked as leaves, whether they already existed or were just
     	// created.
     	if (c.getChildren().size()!=0) updateNode(dao, c, child, info);
     	else treeContainer.setChildrenAllowed(child, false);
     }
	}
	
	/**
	 * Only TreeItems that carry a tab sheet component are registered.
	 */
	public void registerTabSheetComponent(Connectable p) {
		if (p instanceof TreeItem) {
			TreeItem ti = (TreeItem)p;
	    	if (ti.getTabSheetComponentIface()!=null) treeItemMap.put(ti.getId(),ti);	
		}
	}
	
	public TreeItem getTreeItem(int id) {
		return treeItemMap.get(id);
	}
	
	public Tree getTreeComponent() {
		return tree;
	}
	
	/**
	 * Reads the id property through the Tree; this fails with an exception if containerId is not
	 * an item.
	 */
	public @DBkey(CI.class) int getCIid(Integer containerId) {
	return (Integer)tree.getItem(containerId).getItemProperty("id").getValue();
	}
	
	/**
	 * Returns null when the container yields no property, for example for an unknown container id.
	 */
	public TreeItemInternalType getTreeItemType(int containerID) {
		Property prop = treeContainer.getContainerProperty(containerID, "treeItemType");
		if (prop!=null) return (TreeItemInternalType)prop.getValue();
		return null;
	}
	
	/**
	 * Returns the stored CI type id, or null when none was set or the item is unknown.
	 */
	public Integer getTreeItemCTIytpe(int containerID) {
		Property prop = treeContainer.getContainerProperty(containerID, "ciType");
		if (prop!=null) return (Integer)prop.getValue();
		return null;
	}

	/**
	 * Works on container ids and leaves itemMap unchanged; the parent becomes a leaf when it is
	 * emptied.
	 */
	public void removeItem(int itemId) {
		Integer parent = (Integer)treeContainer.getParent(itemId);
		treeContainer.removeItem(itemId);
		Collection<Integer> c = (Collection<Integer>)treeContainer.getChildren(parent);
		if (c==null) treeContainer.setChildrenAllowed(parent, false);
	}

	/**
	 * The children are copied to an array first, because removing items changes the live
	 * collection. Each child is removed with its whole subtree; itemMap and the parent's
	 * childrenAllowed are left as they are.
	 */
	public void removeChildren(Integer containerId) {
		 Collection<?> col = treeContainer.getChildren(containerId);	
		 if (col==null) return;
		 for (Object item:col.toArray(new Integer[col.size()])) treeContainer.removeItemRecursively(item);
	}
	
	/**
	 * Returns true after showing the pending changes and a warning; callers abort navigation when
	 * it does.
	 */
	public boolean checkChanges() {
		if (share.isPendingChanges()) {
			share.showPendingChanges();
			SharedComponents.showWarning(share.getUItext("pendingChanges"));
			return true;
		}
		return false;
	}
	
	/**
	 * With false, only the button switches to its tab-mode look (flag true, window icon) without
	 * calling the window manager. With true, tabToWindow is called and the flag returns to false.
	 */
	public void enableToTabButton(boolean flag) {
		toTabButtonFlag = flag;
		if (!toTabButtonFlag) {
			toTabButtonFlag=true;
			toTab.setIcon(MediaLoader.loadSystemPNGicon("window"));
			toTab.setDescription(share.getUItext("tabToWin"));
		}
		else {
			toTabButtonFlag=false;
			share.getWindowManager().tabToWindow(share);
			toTab.setIcon(MediaLoader.loadSystemPNGicon("tab"));
			toTab.setDescription(share.getUItext("winToTab"));
		}
	}
	
	public TreeComponent(final SharedComponents share, String treeName) throws Exception {
		this.share=share;
		// Falls back to a language-based TreeItemInfo when the application supplies none.
		defaultTreeItemInfo = share.getAlleTec().getTreeItemInfo();
		if (defaultTreeItemInfo==null) defaultTreeItemInfo = new TreeItemInfo(share.getLanguage());
	    treeContainer=new HierarchicalContainer();
		// These property ids are the keys that createContainer and the getters read and write.
		treeContainer.addContainerProperty("icon", Resource.class, null);
		treeContainer.addContainerProperty("name", String.class, null);
		treeContainer.addContainerProperty("id", Integer.class, null);
		treeContainer.addContainerProperty("ciType", Integer.class, null);
		treeContainer.addContainerProperty("treeItemType", TreeItemInternalType.class, null);
		tree = new Tree("\u00A0"+treeName, treeContainer);
		
		Resource plus=MediaLoader.loadSystemPNGicon("plus");
		Resource minus=MediaLoader.loadSystemPNGicon("minus");
		
		final Action expandMenu = new Action(share.getUItext("expand"));
		expandMenu.setIcon(plus);
		final Action collapseMenu = new Action(share.getUItext("collapse"));
		collapseMenu.setIcon(minus);
		
		final Action jumpCI = new Action(share.getUItext("select"));
		jumpCI.setIcon(MediaLoader.loadSystemPNGicon("jump"));
		
		tree.addActionHandler(new Action.Handler() {
			
		@Override
		public Action[] getActions(Object target, Object sender) {
		  	// Actions are offered only for actual items. Expand and collapse appear only when the
		  	// item has children, and jump only for SEARCH items; TreeItemInfo builds the final
		  	// array from this list.
		  	if (target !=null) {
		  		ArrayList<Action> al = new ArrayList<Action>();
		  		TreeItemInternalType itype = getTreeItemType((Integer)target);
		  		Collection<?> col = treeContainer.getChildren(target);
		  		if (col!=null) {
		  			 al.add(expandMenu);
			  		 al.add(collapseMenu);
		  		}
		  		if (itype==TreeItemInternalType.SEARCH) al.add(jumpCI);
		  		return defaultTreeItemInfo.getActions(getCIid((Integer)target), getTreeItemType((Integer)target), al.toArray(new Action[al.size()])); 
		  	}
			return null; 
		  }

         @Override
         public void handleAction(Action action, Object sender, Object target) {
	    	// After the built-in actions run, every action is also passed to
	    	// TreeItemInfo.handleAction for the item's CI.
	    	if (action == expandMenu) tree.expandItemsRecursively(target);
	    	else  if (action == collapseMenu) tree.collapseItemsRecursively(target);
	    	else if (action==jumpCI) select(getCIid((Integer)target));
	    	defaultTreeItemInfo.handleAction(getCIid((Integer)target),action);
		}
		});
		
		tree.setItemCaptionPropertyId("name");
		tree.setItemIconPropertyId("icon");
		// Immediate mode sends each selection to the server at once, so the value-change listener
		// runs on every click.
		tree.setImmediate(true);
		 
		HorizontalLayout hlayout = new HorizontalLayout();
		hlayout.setSpacing(true);
	    hlayout.addComponent(SharedComponents.createHSpacer(1));

	    
	    final Button expand = new Button();
	    expand.setDescription(share.getUItext("expandTree"));
		share.addButtonStyle(expand);
		expand.setIcon(plus);
        expand.addClickListener(new Button.ClickListener() {   
       	  // Per-listener state: true means the next click expands all root items.
       	  boolean flag =true;
        	
          @Override
          public void buttonClick(Button.ClickEvent event) {
           try {
	        if (flag) {
	        	for (Integer i:rootItemList) tree.expandItemsRecursively(i);
	        	expand.setIcon(minus);
	        	expand.setDescription(share.getUItext("collapseTree"));
	        	flag=false;
	        }
	        else {
	        	for (Integer i:rootItemList) tree.collapseItemsRecursively(i);
	        	expand.setIcon(plus);
	        	expand.setDescription(share.getUItext("expandTree"));
	        	flag=true;
	        }
	       }
	       catch (Exception e) {SharedComponents.showStackTrace(e);}
	     }
       });
       
       hlayout.addComponent(expand);
       
       toTab = new Button();
       share.addButtonStyle(toTab);
       toTab.setIcon(MediaLoader.loadSystemPNGicon("tab"));
       toTab.setDescription(share.getUItext("winToTab"));
       toTab.addClickListener(new Button.ClickListener() {   
           @Override
           public void buttonClick(Button.ClickEvent event) {
           try {
 	        // Flips between window and tab mode through the window manager and swaps the icon and
 	        // description.
 	        if (!toTabButtonFlag) {
 	        	toTabButtonFlag=true;
 	        	share.getWindowManager().windowToTab(share);
	        	toTab.setIcon(MediaLoader.loadSystemPNGicon("window"));
	        	toTab.setDescription(share.getUItext("tabToWin"));
 	        }
 	        else {
 	        	toTabButtonFlag=false;
 	        	share.getWindowManager().tabToWindow(share);
	        	toTab.setIcon(MediaLoader.loadSystemPNGicon("tab"));
	        	toTab.setDescription(share.getUItext("winToTab"));
 	        }
 	       }
 	       catch (Exception e){e.printStackTrace();}
 	     }
        });
        
       Button back = share.createButton("back", "historyBack");
       Button forward = share.createButton("forward", "historyForward");
       final Button search =share.createButton("search", "search");
       
       print=share.createButton("pdf", "pdf");
       // Starts disabled; enablePrint turns it on or off.
       print.setEnabled(false);
       print.addClickListener(new Button.ClickListener() {   
           @Override
           public void buttonClick(Button.ClickEvent event) {
        	 CustomComponent ac = new PdfComponent(share);  
        	 ac.setSizeFull();
        	 SharedComponents.showModalWindow(50,50,220,309, share.getUItext("createPDF"),ac);
           }
       });
       
       back.setEnabled(false);
       back.addClickListener(new Button.ClickListener() {   
           @Override
           public void buttonClick(Button.ClickEvent event) {
         	// Pending changes block navigation. historyButton wraps select so the listener does
         	// not record the step. Example: history [5,7,9] at index 2 goes back to index 1 and
         	// selects 7; back stays enabled and forward becomes enabled.
         	if (checkChanges()) return;
         	if (historyIndex>0) {
         		historyIndex--;
         		historyButton=true;
         		select(history.get(historyIndex));
         		historyButton=false;
         	}
         	if (historyIndex==0) back.setEnabled(false);
         	if (historyIndex<history.size()-1 & !forward.isEnabled()) forward.setEnabled(true);
           }
       });
       
       forward.setEnabled(false);
       forward.addClickListener(new Button.ClickListener() {   
           @Override
           public void buttonClick(Button.ClickEvent event) {
         	if (checkChanges()) return;
         	// Mirrors back: it advances historyIndex, and forward is disabled on reaching the last
         	// entry.
         	if (historyIndex<history.size()-1) {
         		historyIndex++;
         		historyButton=true;
         		select(history.get(historyIndex));
         		historyButton=false;
         	}
         	if (historyIndex==history.size()-1) forward.setEnabled(false);
         	if (historyIndex>0 & !back.isEnabled()) back.setEnabled(true);
           }
       });
      
       search.addClickListener(new Button.ClickListener() {   
           @Override
           public void buttonClick(Button.ClickEvent event) {
         	if (checkChanges()) return;
         	// Jumps to the search component's own tree item.
         	select(share.getSearchComponent().getTreeItem().getId());
           }
       });
       
	   Button info = share.createButton("info", "dbInfo");
	   info.addClickListener(new Button.ClickListener() {   
	        @Override
          	public void buttonClick(Button.ClickEvent event) {
	        	try {
	        	 DBinfo dbInfo = new DBinfo(share);
	         	 dbInfo.openWindow();
	        	}
	        	catch (Exception e) {SharedComponents.showStackTrace(e);}
	        }
	    });
       
       
       hlayout.addComponent(search);
       hlayout.addComponent(print);
       hlayout.addComponent(back);
       hlayout.addComponent(forward);
       hlayout.addComponent(toTab);
       hlayout.addComponent(info);  
	
       tree.addValueChangeListener(new Property.ValueChangeListener() {
		@Override
		public void valueChange(Property.ValueChangeEvent event) {
		  	Integer itemId = (Integer)event.getProperty().getValue();
		  	// A null value means the selection was cleared.
		  	if (itemId ==null) return;
		  	if (checkChanges()) {
		  		// Pending changes revert the selection to the last displayed CI.
		  		select(lastNode);
		  	    return;
		  	}
			// Each new selection disables printing first; the dao is unused when false is passed.
			enablePrint(null, false);
		    try {
		       int ciId = getCIid(itemId);
		    // Reselecting the CI already displayed does nothing more.
		    if (ciId==lastNode) return;
		       lastNode=actualNode=ciId; 
		   // Only positive ids are recorded, and only when not navigating by back or forward.
		   // Example: history [3,4,6] at index 0, then selecting 8 drops 4 and 6 and gives [3,8]
		   // at index 1.
		   if (ciId>0 && !historyButton) {
			   while (history.size()>historyIndex+1) history.remove(historyIndex+1);
			   if (history.size()==HISTORY_SIZE) history.remove(0);
		       history.add(ciId);
		       historyIndex=history.size()-1;
		       if (history.size()>1 && !back.isEnabled()) back.setEnabled(true);
		       if (forward.isEnabled()) forward.setEnabled(false);
		   } 
		       // Reset here in case select was not called through the history buttons.
		       historyButton=false;
	 	       share.getTabSheet().display(ciId);
		     } 
		     catch (Exception e){SharedComponents.showStackTrace(e);}
	    }
	   });
       
       // The toolbar sits above the tree in a locked split panel whose position the shared
       // components set.
       vsplit = new VerticalSplitPanel();
       VerticalLayout vlayout = new VerticalLayout();
       vlayout.addComponent(SharedComponents.createVSpacer(2));
       vlayout.addComponent(hlayout);
       vsplit.setFirstComponent(vlayout);
       vsplit.setSecondComponent(tree); 
       share.setVSplitPos(vsplit);
       vsplit.setLocked(true);
       vsplit.addStyleName("small");
       
       // Registers this instance so other components can reach the tree through the shared
       // components.
       share.setTreeComponent(this);	
	}
	
	public VerticalSplitPanel getRootComponent() {
		return vsplit;
	}
	
	/**
	 * Expands the CI's item, then recurses into each parent, so the whole ancestor chain opens;
	 * the recursion stops at CIs that are not in itemMap. Parents are cast to CI.
	 */
	public void expand(CI ci) {
	  if (ci==null) return;	
	  Integer id = itemMap.get(ci.getHistId());	
      if (id!=null) {		
         tree.expandItem(id);
         for (Connectable p:ci.getParents()) expand((CI)p);	  
	  }
	}
	
	public void select(CI ci) {
	  select(ci.getHistId());	
	}
	
	/**
	 * Unmapped ids are ignored. Selecting the item fires the value-change listener, and the CI's
	 * ancestors are then expanded so the item is visible.
	 */
	public void select(@DBkey(CI.class) int ciID) {
	  Integer id = itemMap.get(ciID);
	  if (id!=null) {
		  tree.select(id);
		  actualNode=ciID;
		  Domain d = share.getDomain();
		  expand(d.getCI(ciID));
	  }
	}
	
	public int getAcutalCI() {
		return actualNode;
	}
	
	public void setActualCI(int actualCI) {
		actualNode=actualCI;
	}
	
	/**
	 * Looks the CI up by name and does nothing when it is unknown or unmapped; actualNode is set
	 * by the value-change listener.
	 */
	public void select(String ciName) throws Exception {
	  Domain domain = share.getDomain();
	  CI ci = domain.getCI(ciName);
	  if (ci==null) return;
	  Integer id = itemMap.get(ci.getHistId());
	  if (id!=null) {
		  tree.select(id);
		  expand(ci);
	  }
	}
	
	public Button getDetachButton() {
		return toTab;
	}

    /**
     * Unboxing throws a NullPointerException when the id is not mapped.
     */
    public int getItemId(int id) {
    	return itemMap.get(id);
    }
    
    public HierarchicalContainer getTreeContainer() {
    	return treeContainer;
    }
}
