/*
 * Edits the value array of a class's @JavaScript or @StyleSheet annotation at run time by reaching
 * into the invocation handler behind the annotation proxy and rewriting its memberValues map, so
 * later reads of that annotation through the same proxy see the new paths.
 */
package at.alletec.jslib.util;

import com.vaadin.annotations.JavaScript;
import com.vaadin.annotations.StyleSheet;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.LinkedHashMap;

public class ChangeJsAnnotation {

	public static void main(String[] args) throws Exception {
	}
	
	// add a JS path to the value of the annotation of the class 
	public static void addJSpathToJavaScriptAnno(Class<?> clazz, String[] jsPathList) throws Exception {
		
			Annotation annot = clazz.getAnnotation(JavaScript.class);
			
			Object invocationHandler = Proxy.getInvocationHandler(annot);
			
			// Relies on the annotation handler having a private field named memberValues; a
			// handler without it makes getDeclaredField throw NoSuchFieldException.
			Field f = invocationHandler.getClass().getDeclaredField("memberValues");
				
			f.setAccessible(true);
				
			LinkedHashMap<String, String[]> memberValues = (LinkedHashMap<String, String[]>) f.get(invocationHandler);
	     	
			String[] paths = memberValues.get("value");
			
			ArrayList<String>pathList = new ArrayList<String>();
			
			// Existing entries come first and the new ones follow, so adding ["b.js"] to ["a.js"]
			// yields ["a.js", "b.js"].
			for (String s: paths) 
				pathList.add(s);
			
			for (String s: jsPathList)
				pathList.add(s);
			
			memberValues.put("value", pathList.toArray(new String[pathList.size()]));
			
			f.set(invocationHandler, memberValues);
		
	}


	// change the css path to the value of the annotation of the class 
	public static void setStyleSheet(Class<?> clazz, String[] cssPathList) throws Exception {
		
			Annotation annot = clazz.getAnnotation(StyleSheet.class);
			
			Object invocationHandler = Proxy.getInvocationHandler(annot);
			
			Field f = invocationHandler.getClass().getDeclaredField("memberValues");
				
			f.setAccessible(true);
				
			LinkedHashMap<String, String[]> memberValues = (LinkedHashMap<String, String[]>) f.get(invocationHandler);
	     	
			// Replaces rather than appends to the stylesheet list.
			memberValues.put("value", cssPathList);
			
			f.set(invocationHandler, memberValues);
		
	}
}
