/*
 * Walks the current UI's windows, component trees and menu items to find what a test should click
 * or check. Each search is depth-first, checking a node before its children, and returns the first
 * match.
 */
package at.alletec.vaadin;

import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.HasComponents;
import com.vaadin.ui.MenuBar;
import com.vaadin.ui.UI;
import com.vaadin.ui.Window;

import java.util.List;
import java.util.function.Predicate;

/**
 * Finds the components of the current UI's windows and menu, as a user sees them.
 */
class WindowFinder {

	static Window window(String caption) {
		for (Window w : UI.getCurrent().getWindows())
			if (caption.equals(w.getCaption()))
				return w;
		// Fails the test with the missing caption instead of returning null.
		throw new AssertionError("no window " + caption);
	}

	static Component find(Component root, Predicate<Component> p) {
		if (p.test(root))
			return root;
		// Only containers are descended into, and a child's subtree is searched fully before its
		// next sibling.
		if (root instanceof HasComponents)
			for (Component c : (HasComponents) root) {
				Component f = find(c, p);
				if (f != null)
					return f;
			}
		return null;
	}

	static <T extends Component> T find(Component root, Class<T> type, String caption) {
		// type.cast(null) yields null, so no match returns null rather than throwing.
		return type.cast(find(root, c -> type.isInstance(c) && (caption == null || caption.equals(c.getCaption()))));
	}

	/** The button with that system icon. */
	static Button button(Component root, String icon) {
		// The icon resource is loaded again for every visited component and compared with equals.
		return (Button) find(root, c -> c instanceof Button && MediaLoader.loadSystemPNGicon(icon).equals(c.getIcon()));
	}

	static MenuBar.MenuItem menuItem(List<MenuBar.MenuItem> items, String text) {
		for (MenuBar.MenuItem i : items) {
			if (text.equals(i.getText()))
				return i;
			// Leaf items report null children, which would otherwise fail the recursion.
			MenuBar.MenuItem f = i.getChildren() == null ? null : menuItem(i.getChildren(), text);
			if (f != null)
				return f;
		}
		return null;
	}
}
