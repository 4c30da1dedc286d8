/*
 * Builds the About dialog's content from a fixed HTML table in two passes. First String.format
 * puts the UI language's texts into the three translated row labels, then getServerInfo replaces
 * each $name$ token with live version and server details. getServerInfo is public and static, so
 * any template that uses the same tokens can be filled without the dialog.
 */
package at.alletec.vaadin;

import at.alletec.db.DAO;
import at.alletec.util.text.TextGroup;

import com.vaadin.server.VaadinServlet;
import com.vaadin.shared.Version;
import com.vaadin.shared.ui.label.ContentMode;
import com.vaadin.ui.CustomComponent;
import com.vaadin.ui.Label;
import com.vaadin.ui.Panel;

/**
 * The content of the About dialog: server and version information.
 */
@SuppressWarnings("serial")
public class AboutComponent extends CustomComponent {

	/**
	 * The three %s placeholders are filled by String.format in the constructor, the $...$ tokens
	 * later by getServerInfo, so a literal % in this text would break the format call.
	 */
	private static final String TEMPLATE = "<table style=\"margin:8px\"><tr><td><b>AlleTec</b></td><td>$alletecVersion$</td></tr>"
			+ "<tr><td><b>Vaadin</b></td><td>$vaadinVersion$</td></tr>"
			+ "<tr><td><b>%s</b></td><td>$persistenceLayer$</td></tr>"
			+ "<tr><td><b>%s</b></td><td>$database$</td></tr>"
			+ "<tr><td><b>Java</b></td><td>$java$</td></tr>"
			+ "<tr><td><b>%s</b></td><td>$server$</td></tr></table>";

	/**
	 * The labels come from the texts of the UI's language.
	 */
	public AboutComponent(WindowManager wm, TextGroup group) throws Exception {
		String template = String.format(TEMPLATE, group.get("persistenceLayer"), group.get("database"), group.get("server"));
		Panel panel = new Panel(new Label(getServerInfo(template), ContentMode.HTML));
		panel.setSizeFull();
		setCompositionRoot(panel);
	}

	/**
	 * Replaces the $name$ tokens of the template with the server information.
	 */
	public static String getServerInfo(String template) {
		VaadinServlet servlet = VaadinServlet.getCurrent();
		// Outside a servlet request there is no current servlet, so the server cell then shows
		// "null" instead of failing.
		String server = servlet == null ? null : servlet.getServletContext().getServerInfo();
		return template.replace("$alletecVersion$", SharedData.getInstance().getAlleTecVersion())
				.replace("$vaadinVersion$", Version.getFullVersion())
				.replace("$persistenceLayer$", String.valueOf(DAO.getPersistenceLayer()))
				.replace("$database$", String.valueOf(DAO.getDatabase()))
				.replace("$java$", System.getProperty("java.version") + " (" + System.getProperty("java.vendor") + ")")
				.replace("$server$", String.valueOf(server));
	}
}
