/*
 * Default per-tree hooks that a tree calls for naming, icons, save callbacks, context actions and
 * sorting. Every method here is a no-op or a pass-through, so a subclass overrides only the hooks
 * it needs.
 */
package at.alletec.vaadin;

import at.alletec.ci.CI;
import at.alletec.ci.CItype;
import at.alletec.ci.Connectable;
import at.alletec.ci.Image;
import at.alletec.db.DAOhelper;
import at.alletec.db.DAOiface;
import at.alletec.db.DBkey;
import at.alletec.db.UpdateCIdata;
import at.alletec.i18n.Locale;

import com.vaadin.event.Action;

import java.util.HashMap;

public class TreeItemInfo
{
   public enum SORTING
   {
      NAME, ID
   }
   
   /**
    * Language given at construction; these defaults don't read it, but subclasses can.
    */
   protected Locale.LANGUAGE lang;
   
   public TreeItemInfo(Locale.LANGUAGE lang)
   {
      this.lang = lang;
   }
   
   public String getName(DAOiface dao, Connectable c) throws Exception
   {
      // By default the name and icon come straight from the Connectable itself.
      return c.getCanonicalName();
   }
   
   public @DBkey(Image.class) int getIcon(DAOiface dao, Connectable c) throws Exception
   {
      return c.getIcon();
   }
   
   public String callbackBeforeSave(DAOiface dao, UpdateCIdata map, HashMap<String, Object> dataMap) throws Exception
   {
      return null;
   }
   
   public void callbackAfterSave(DAOhelper dao, UpdateCIdata map, HashMap<String, Object> dataMap) throws Exception
   {
   }
   
   public String callbackCreateCIname(DAOiface dao, UpdateCIdata map)
   {
      return null;
   }
   
   public void connectCreatedCI(DAOhelper dapHelper, CI ci)
   {
   }
   
   public CI getParentOfCreatedCI()
   {
      return null;
   }
   
   public Action[] getActions(int ciID, TreeComponent.TreeItemInternalType type, Action[] actions)
   {
      // Returns the given actions unchanged, so by default the tree keeps its own action list.
      return actions;
   }
   
   public void handleAction(int ciID, Action action)
   {
   }
   
   public CI getSelectionCIafterDiscardingNewCI(CItype type)
   {
      return null;
   }
   
   public SORTING getSorting()
   {
      // The default ordering is by name.
      return SORTING.NAME;
   }
   
}
