/*
 * Contract for a tab-level hook that can process a CI value before and after it is handled, each
 * step returning a string, and can build its own component for a parent CI from a DAO and a data
 * map; two flags report whether each is in use.
 */
package at.alletec.vaadin;

import at.alletec.ci.CI;
import at.alletec.db.DAOiface;

import com.vaadin.ui.AbstractComponent;

import java.util.HashMap;

public interface UItabIface
{
   
   public boolean isProcessing();
   
   public boolean isCreatingComponent();
   
   public String preProcessing(CI ci, String value, HashMap<String, Object> dataMap);
   
   public String postProcessing(CI ci, String value, HashMap<String, Object> dataMap);
   
   public AbstractComponent createComponent(DAOiface dao, CI parent, HashMap<String, Object> dataMap) throws Exception;
   
}
