/*
 * Contract for a tree data source: it supplies the item and search info, the shared components,
 * fills a TreeComponent with its root tree and returns the root CI.
 */
package at.alletec.vaadin;

import at.alletec.ci.CI;
import at.alletec.util.SharedComponents;

public interface TreeDBiface
{
   
   public TreeItemInfo getTreeItemInfo();
   
   public SearchComponentInfo getSearchComponentInfo();
   
   public SharedComponents getSharedComponents();
   
   public void buildRootTree(TreeComponent t) throws Exception;
   
   public CI getRootNode() throws Exception;
   
}
