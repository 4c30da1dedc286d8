/*
 * Placeholder tree node that carries a name, an icon resource and the tab component to open, with
 * an id the constructor keeps non-positive. createTreeItemId hands out the next such id, and
 * parents and children are mutable sets returned to callers directly.
 */
package at.alletec.vaadin;

import at.alletec.ci.Connectable;

import com.vaadin.server.Resource;

import java.util.HashSet;

public class TreeItem implements Connectable
{
   /**
    * Counter shared by all items; it starts at 0 and only ever decreases.
    */
   private static int              treeItemId   = 0;
   private String                  name;
   private Resource                resource;
   private int                     id;
   private TabSheetComponentIface  tabIface;
   private HashSet<Connectable>    children     = new HashSet<Connectable>();
   private HashSet<Connectable>    parents      = new HashSet<Connectable>();
   
   public TreeItem(int id, String name, Resource res, TabSheetComponentIface tabIface) throws Exception
   {
      // Positive ids are rejected; zero is allowed, although createTreeItemId never returns it.
      if (id > 0)
         throw new Exception("TreeItem(): parameter id must be a negativ value");
      this.id = id;
      this.name = name;
      this.resource = res;
      this.tabIface = tabIface;
   }
   
   @Override
   public HashSet<Connectable> getChildren()
   {
      return children;
   }
   
   @Override
   public HashSet<Connectable> getParents()
   {
      return parents;
   }
   
   @Override
   public String getCanonicalName()
   {
      return name;
   }
   
   @Override
   public Connectable.TYPE getConnectionType()
   {
      // Reported as DUMMY, with icon 0 and no parent.
      return Connectable.TYPE.DUMMY;
   }
   
   @Override
   public int getId()
   {
      return id;
   }
   
   @Override
   public int getIcon()
   {
      return 0;
   }
   
   public Resource getResource()
   {
      return resource;
   }
   
   /**
    * Synchronized on the class so concurrent callers get distinct ids: the first call returns -1,
    * the next -2.
    */
   public synchronized static int createTreeItemId()
   {
      return --treeItemId;
   }
   
   public TabSheetComponentIface getTabSheetComponentIface()
   {
      return tabIface;
   }
   
   public Connectable getParent() throws Exception
   {
      return null;
   }
   
}
