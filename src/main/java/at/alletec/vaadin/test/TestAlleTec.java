/*
 * Test domain for a tree-based UI that puts a search node and the "Information" item at the top of
 * the tree. It also shows the entered data as a label instead of running pre- or post-processing
 * steps. The constructor swaps in a search info whose searchCI only returns what the inherited
 * search finds. The tree item info is created on first request and kept for later calls.
 */
package at.alletec.vaadin.test;

import at.alletec.ci.CI;
import at.alletec.db.DAOiface;
import at.alletec.db.DAOtransaction;
import at.alletec.util.SharedComponents;
import at.alletec.vaadin.DomainBase;
import at.alletec.vaadin.SearchComponent;
import at.alletec.vaadin.SearchComponentInfo;
import at.alletec.vaadin.TreeComponent;
import at.alletec.vaadin.TreeDBiface;
import at.alletec.vaadin.TreeItemInfo;
import at.alletec.vaadin.UItabIface;

import com.vaadin.ui.AbstractComponent;
import com.vaadin.ui.Label;

import java.util.HashMap;
import java.util.HashSet;

public class TestAlleTec extends DomainBase implements TreeDBiface, UItabIface {
	
    public TestAlleTec (SharedComponents share) throws Exception {
        super(share);
        // The override returns the parent's result unchanged, so search behaves exactly as the
        // base SearchComponentInfo.
        this.searchComponentInfo = new SearchComponentInfo(share){
        	@Override
        	public HashSet<CI> searchCI(String search) throws Exception {
        		HashSet<CI> list = new HashSet<CI>();
        		list = super.searchCI(search);
        		return list;
        	}
        };
    }
    
    @Override
    public void buildRootTree(final TreeComponent tree) throws Exception {
    new DAOtransaction(){
    	public void doWork(DAOiface dao) throws Exception {
	    	SearchComponent search = new SearchComponent(share,searchComponentInfo);
	        // Both nodes get a null parent, so they become top-level entries, with the search node
	        // added before "Information".
	        tree.addNode(dao,search.getTreeItem(),null);
	    	tree.addNode(dao,domain.getCI("Information"),null);
    	}
    };
    }
    
    private TreeItemInfo treeItemInfo;
    
    /**
     * One instance per window, so the tree and the editors share its actions.
     */
    @Override
    public TreeItemInfo getTreeItemInfo() {
        // Created lazily and cached, so every later call returns the same instance.
        if (treeItemInfo == null) treeItemInfo = new TestAlleTecTreeItemInfo(share);
        return treeItemInfo;
    }
    
    @Override
    public CI getRootNode () throws Exception {
        // The same CI that buildRootTree adds as the second top-level node.
        return domain.getCI("Information");
    }
    
    @Override
    public boolean isProcessing() {
        return false;
    }
    
    @Override
    public boolean isCreatingComponent () {
        return true;
    }
    
    @Override
    public String preProcessing(CI selectedCI,String method,HashMap<String,Object> nameDataMap) {
        return null;
    }
    
    @Override
    public String postProcessing(CI selectedCI,String method,HashMap<String,Object> nameDataMap) {
        return null;
    }
    
    @Override
    public AbstractComponent createComponent(DAOiface dao,CI ci,HashMap<String,Object> nameDataMap) {
        // Needs a map under "java"; if that key is absent the cast yields null and get throws
        // NullPointerException, while a missing name prints "null". Example:
        // java={firstName:X,lastName:Y} gives "Java Code: X Y".
        return new Label("Java Code: " + ((HashMap)nameDataMap.get("java")).get("firstName")+" "+((HashMap)nameDataMap.get("java")).get("lastName"));
    }
    
}
