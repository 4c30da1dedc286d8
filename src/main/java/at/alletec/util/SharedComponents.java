/*
 * Holds per-instance UI state for one user and domain, and provides static Vaadin helpers for
 * dialogs, notifications, windows, istring lookup and string handling. The constructor resolves
 * the locale from the domain and takes the text group from the WindowManager. The main components
 * (tab sheet, tree, domain, search and edit views) are attached later through setters, and a map
 * records which tabs have unsaved changes. Static dialog and stack-trace helpers fetch the
 * WindowManager by casting UI.getCurrent() to TreeDBui, so they must run inside a request of that
 * UI. Stack traces can be emailed through a form that reads SMTP addresses from key/value settings
 * of the dummy domain.
 */
package at.alletec.util;

import at.alletec.ci.KeyValuePair;
import at.alletec.db.DAOiface;
import at.alletec.db.Lock;
import at.alletec.db.LockException;
import at.alletec.domain.Domain;
import at.alletec.i18n.Istring;
import at.alletec.i18n.Locale;
import at.alletec.user.User;
import at.alletec.util.text.TextGroup;
import at.alletec.vaadin.AboutComponent;
import at.alletec.vaadin.DataTabSheetComponent;
import at.alletec.vaadin.DialogCallback;
import at.alletec.vaadin.DomainComponent;
import at.alletec.vaadin.MediaLoader;
import at.alletec.vaadin.SearchComponent;
import at.alletec.vaadin.SharedData;
import at.alletec.vaadin.TreeComponent;
import at.alletec.vaadin.TreeDBiface;
import at.alletec.vaadin.TreeDBservlet;
import at.alletec.vaadin.TreeDBui;
import at.alletec.vaadin.WindowManager;

import bsh.Interpreter;

import com.vaadin.server.FileResource;
import com.vaadin.server.Page;
import com.vaadin.server.Sizeable;
import com.vaadin.server.VaadinService;
import com.vaadin.shared.Position;
import com.vaadin.shared.ui.MarginInfo;
import com.vaadin.shared.ui.label.ContentMode;
import com.vaadin.ui.AbstractComponent;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Audio;
import com.vaadin.ui.Button;
import com.vaadin.ui.Button.ClickEvent;
import com.vaadin.ui.Button.ClickListener;
import com.vaadin.ui.Component;
import com.vaadin.ui.FormLayout;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Image;
import com.vaadin.ui.Label;
import com.vaadin.ui.Notification;
import com.vaadin.ui.Panel;
import com.vaadin.ui.TabSheet;
import com.vaadin.ui.TabSheet.Tab;
import com.vaadin.ui.TextArea;
import com.vaadin.ui.TextField;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.VerticalSplitPanel;
import com.vaadin.ui.Window;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.jsoup.Jsoup;

public class SharedComponents {

	/**
	 * The lower-cased constant name serves both as the UI text id for the dialog title and as the
	 * system icon name; CONFIRM gets yes/no buttons, every other kind gets a single OK button.
	 */
	public enum DIALOG {
		HINT, WARNING, CONFIRM
	}

	/**
	 * HTML template with $-delimited tokens; sendStackTrace passes it to
	 * AboutComponent.getServerInfo and shows the returned text in the email form.
	 */
	private static String infoHtml = 
		"optional data<br>" + 
		"Send this stack trace with following additional infos." +
        "<br>" +
 		"<table>" +
		"<tr><td><b>Version" + "</b></td><td>"             + "$alletecVersion$" + "</td></tr>" +
		"<tr><td><b>Vaadin"  + "</b></td><td>"             + "$vaadinVersion$" + "</td></tr>" +
		"<tr><td><b>Persistence layer"             + "</b></td><td>"   + "$persistenceLayer$" + "</td></tr>" +
		"<tr><td><b>Database"                      + "</b></td><td>"   + "$database$"         + "</td></tr>" +
		"<tr><td><b>Java"    + "</b></td><td>"             + "$java$"          + "</td></tr>" +
		"<tr><td><b>Server"  + "</b></td><td>"             + "$server$"        + "</td></tr>" +
        "</table>";

    /**
     * Plain-text counterpart of infoHtml, appended to the email body through
     * AboutComponent.getServerInfo.
     */
    private static final String infoText =
        "Version: $alletecVersion$\n" + 
		"Vaadin: $vaadinVersion$\n" +
		"Persistence layer: $persistenceLayer$\n" + 
        "Database: $database$\n" +
		"Java: $java$\n" +
		"Server: $server$\n";
	
	/**
	 * Separates the four fields of a URI fragment parsed by getUIfragment.
	 */
	public static final String FRAGMENT_SEPARATOR = ":::"; 				

	private static final String MAGIC_CONTEXT_REV = "!:TXETNOC:!"; // reverse context placeholder
	/**
	 * Suffix added to tab captions; the hint methods check endsWith first, so a caption never gets
	 * it twice.
	 */
	private static final String CHANGE_HINT = "(!)"; // indicates pending changes

	private final Domain domain;
	private DomainComponent domainComponent;
	private DataTabSheetComponent tabsheet;
	private TreeComponent treeComponent;
	/**
	 * These three stay null when the instance is built without a domain, and the istring lookups
	 * then pass nulls to Istring.load.
	 */
	private Locale.LOCALE locale;
	private Locale.LANGUAGE language;
	private Locale.COUNTRY country;
	private User user;
	private TextGroup group;
	private TreeDBiface alleTec;
	private WindowManager windowManager;
	/**
	 * Milliseconds since the epoch of the last setLastUsed call, or 0 if it was never called.
	 */
	private long lastUsed;
	private SearchComponent searchComponent;

	/**
	 * Maps a top-level tab to the sub-tabs with pending edits; a tab registered on its own is
	 * stored as a sub-tab of itself.
	 */
	private HashMap<Tab, HashSet<Tab>> pendingChanges;
	private Component editComponent; 	// current edit view (form) for domain objects
	
	/**
	 * Strip the HTML and shorten the text to a predefined length
	 * 
	 * @param description
	 * @param length
	 * @return
	 */
	public static String shortenHTMLdescription(String description, int length) {
		// Jsoup parses the fragment and text() returns only its visible text, so tags are dropped
		// and entities decoded before the length check.
		description = Jsoup.parse(description).text();
		// A negative length disables shortening; with "<b>Hello world</b>" and length 5 the result
		// is "Hello...", and length 0 turns any non-empty text into "...".
		if (length >= 0 && description.length() > length) {
			description = description.substring(0, length) + "...";
		}
		return description;
	}	
	
	public Lock createDomainLock() {
		// Casts the current UI to TreeDBui, so this must be called inside a request of that UI;
		// the lock is a WRITE lock on this instance's user and domain.
		return new Lock(getUser(), Lock.LockLevel.WRITE, getDomain(), (TreeDBui) UI.getCurrent());
	}
	
	/**
	 * Created lazily by getBeanShell; a single interpreter is kept per SharedComponents instance.
	 */
	private Interpreter beanShell;
	
	/**
	 * Synchronized so two concurrent first calls cannot create two interpreters.
	 */
	public synchronized Interpreter getBeanShell() {
		if (beanShell == null) {
			beanShell = new Interpreter();
		}
		return beanShell;
	}
	
	/**
	 * Set last used to current time
	 */
	public void setLastUsed() {
		lastUsed = System.currentTimeMillis();
	}
	
	public long getLastUsed() {
		return lastUsed;
	}
	
	public SharedComponents(User user, Domain domain, WindowManager windowManager) throws Exception {
		this.user = user;
		this.domain = domain;

		// The domain picks the locale nearest to the WindowManager locale, and language and
		// country are taken from that same Locale so they stay consistent.
		if (domain != null) {
			Locale nearest = domain.getNearestLocale(WindowManager.getLocale());
			locale = nearest.getLocale();
			language = nearest.getLanguage();
			country = nearest.getCountry();
		}
		
		// The text group is read from the windowManager argument before the field is set, so a
		// null manager fails here with a NullPointerException.
		group = windowManager.getGroup();
		
		this.windowManager = windowManager;
		pendingChanges = new HashMap<Tab, HashSet<Tab>>();
	}
 
	
	public WindowManager getWindowManager() {
		return windowManager;
	}
	
	public void addTabStyle(TabSheet tab) {
		if (getWindowManager().isValoTheme()) {
			tab.setStyleName(WindowManager.VALO_TABSHEET_STYLE);
		}
	}
	
	public void addButtonStyle(Button button) {
		// Valo theme buttons use "tiny", other themes "small".
		button.setStyleName(getWindowManager().isValoTheme() ? "tiny" : "small"); 
	}

	public void setVSplitPos(VerticalSplitPanel vsplit) {
		// Fixed pixel offset of the split, 31 for Valo and 27 otherwise, matching the button
		// styles above.
		vsplit.setSplitPosition(getWindowManager().isValoTheme() ? 31 : 27, Sizeable.Unit.PIXELS);
	}
	
	public Domain getDomain() {
		return domain;
	}

	public DataTabSheetComponent getTabSheet() {
		return tabsheet;
	}

	public void setTabsheet(DataTabSheetComponent tabsheet) {
		this.tabsheet = tabsheet;
	}

	public TreeComponent getTree() {
		return treeComponent;
	}

	public void setTreeComponent(TreeComponent tree) {
		this.treeComponent = tree;
	}

	public void setDomainComponent(DomainComponent dc) {
		this.domainComponent = dc;
	}

	public DomainComponent getDomainComponent() {
		return domainComponent;
	}
	
	public Locale.LANGUAGE getLanguage() {
		return language;
	}

	public Locale.COUNTRY getCountry() {
		return country;
	}

	public TextGroup getGroup() {
		return group;
	}

	public String getUItext(String id) {
		// The id is looked up in the text group taken from the WindowManager at construction.
		return group.get(id);
	}
	
	public String formatUItext(String id, Object... args) {
		String s = group.get(id);
		// The group text is the format pattern; for a text "%d rows" and argument 3 the result is
		// "3 rows".
		return String.format(s, args);
	}

	public String getIstring(int id) throws Exception {
		// Id 0 is treated as "no istring" and never reaches the loader.
		if (id == 0) {
			return null;
		}

		// Passes a null DAO; the overload below lets the caller supply one.
		Istring is = Istring.load(null, id, language, country, null);
		if (is == null) {
			return null;
		}
		return is.getText();
	}	
	
	public String getIstring(DAOiface dao, int id) throws Exception {
		if (id == 0) {
			return null;
		}

		Istring is = Istring.load(dao, id, language, country, null);
		if (is == null) {
			return null;
		}
		return is.getText();
	}	

	public String getCheckedIstring(int id) throws Exception {
		return getCheckedIstring(null, id);
	}

	public String getCheckedIstring(DAOiface dao, int id) throws Exception {
		// First tries this instance's language and country, then the domain's language without
		// country; id 0 is not special here and goes through the same lookups.
		Istring istr = Istring.load(dao, id, language, country, null);
		if (istr == null) {
			istr = Istring.load(dao, id, domain.getLanguage(), null, null);
			if (istr == null) {
				// Neither lookup found a text, so a readable marker with the id and requested
				// language is returned instead of null.
				return "[Istring not found! id: " + id + " lang: " + language + "]";
			} else {
				// The leading "!" marks a text taken from the domain-language fallback rather than
				// the requested locale.
				return "!" + istr.getText();
			}
		}
		return istr.getText();
	}


	public String getCheckedIstring(int id, String alternate) throws Exception {
		return getCheckedIstring(null, id, alternate);
	}
	
	public String getCheckedIstring(DAOiface dao, int id, String alternate) throws Exception {
		
		// The alternate is used only for id 0; a missing istring still yields the "!" prefix or
		// the not-found marker below.
		if (id == 0) {
			return alternate;
		}
		
		Istring istr = Istring.load(dao, id, language, country, null);
		if (istr == null) {
			istr = Istring.load(dao, id, domain.getLanguage(), null, null);
			if (istr == null) {
				return "[Istring not found! id: " + id + " lang: " + language + "]";
			} else {
				return "!" + istr.getText();
			}
		}
		return istr.getText();
	}	
	

	/*
	 * Used by alletec components to retrieve an istring
	 */
	public static String getIstring(int id, Locale.LANGUAGE lang) throws Exception {
		// Static lookup by language only, with no country and no fallback; returns null for id 0
		// or a missing text.
		if (id == 0) {
			return null;
		}

		Istring istr = Istring.load(null, id, lang, null, null);
		if (istr == null) {
			return null;
		} else {
			return istr.getText();
		}
	}	
	
	public static String getIstring(DAOiface dao, int id, Locale.LANGUAGE lang) throws Exception {
			
		if (id == 0) {
			return null;
		}
			
		Istring istr = Istring.load(dao, id, lang, null, null);
		if (istr == null) {
			return null;
		} else {
			return istr.getText();
		}
	}	

	public static String getIstring(int id, Locale.LANGUAGE lang, String alternate) throws Exception {
		// Unlike the instance versions, this returns the alternate both for id 0 and when no text
		// is found.
		if (id == 0) {
			return alternate;
		}
			
		Istring istr = Istring.load(null, id, lang, null, null);
		if (istr == null) {
			return alternate;
		} else {
			return istr.getText();
		}
	}	
	
	public static String getIstring(DAOiface dao, int id, Locale.LANGUAGE lang, String alternate) throws Exception {
		
		if (id == 0) {
			return alternate;
		}
		
		Istring istr = Istring.load(dao, id, lang, null, null);
		if (istr == null) {
			return alternate;
		} else {
			return istr.getText();
		}
	}	

	public Locale.LOCALE getLocale() {
		return locale;
	}

	public String getIstringWithFallback(DAOiface dao, int id) throws Exception {
		// Same two-step lookup as getCheckedIstring, but without markers: the fallback text comes
		// back unprefixed and a miss returns null.
		Istring istr = Istring.load(dao, id, language, country, null);
		if (istr == null) {
			istr = Istring.load(dao, id, domain.getLanguage(), null, null);
			if (istr == null) {
				return null;
			} else {
				return istr.getText();
			}
		}
		return istr.getText();
	}

	public User getUser() {
		return user;
	}

	/**
	 * Replace the context placeholder with the current context URL.
	 * Call this static method for any dynamically generated embedded link.
	 * 
	 * @param str
	 * @return
	 */
	public static String expandContexRef(String str) {
		
		// With the root context "/" links are left as they are; otherwise each placeholder becomes
		// the servlet context URL.
		if (TreeDBservlet.getContextURL().equals("/")) {
			return str;
		} else {
			return str.replaceAll(MAGIC_CONTEXT_REV, TreeDBservlet.getContextURL());
		}
	}
	
	/**
	 * Convert to context reverse string. This string will be replaced with
	 * [TreeDBservlet.getContextURL()] later.
	 * 
	 * @return
	 */
	public static String collapseContextRef(String str) {
		// Inverse of expandContexRef: occurrences of the context URL are turned back into the
		// placeholder so stored text does not depend on the deployment path.
		if (TreeDBservlet.getContextURL().equals("/")) {
			return str;
		} else {
			return str.replaceAll(TreeDBservlet.getContextURL(), MAGIC_CONTEXT_REV);
		}
	}
	
	public static void showNotification(String notification) {

		// All three notification helpers show for 3000 ms at the bottom right and differ only in
		// type.
		Notification noti = new Notification(notification);
		noti.setDelayMsec(3000);
		noti.setPosition(Position.BOTTOM_RIGHT);
		noti.show(Page.getCurrent());
	}

	public static void showWarning(String warning) {

		Notification noti = new Notification(warning, Notification.Type.WARNING_MESSAGE);
		noti.setDelayMsec(3000);
		noti.setPosition(Position.BOTTOM_RIGHT);
		noti.show(Page.getCurrent());
	}

	public static void showError(String error) {

		Notification noti = new Notification(error, Notification.Type.ERROR_MESSAGE);
		noti.setDelayMsec(3000);
		noti.setPosition(Position.BOTTOM_RIGHT);
		noti.show(Page.getCurrent());
	}
	
	public static void showStackTrace(Error e) {
		Writer result = new StringWriter();
		PrintWriter printWriter = new PrintWriter(result);
		// The trace is rendered into a string so it can be shown as preformatted text in the
		// stack-trace window.
		e.printStackTrace(printWriter);
		String stacktrace = result.toString();
		showStackTrace(stacktrace, true);
	}
	
	public static void showStackTrace(Exception e) {

		// A lock conflict shows the lock details window instead of a trace; all other exceptions
		// show the trace with the email button requested.
		if (e instanceof LockException) {
			Lock lock = ((LockException)e).getLock();
			showLock(lock);
		} else {
			Writer result = new StringWriter();
			PrintWriter printWriter = new PrintWriter(result);
			e.printStackTrace(printWriter);
			String stacktrace = result.toString();
			showStackTrace(stacktrace, true);
		}
	}

	/**
	 * Same as the one-argument version, except that the caller decides whether the email button
	 * may be enabled.
	 */
	public static void showStackTrace(Exception e, boolean isEmailSupport) {

		if (e instanceof LockException) {
			Lock lock = ((LockException)e).getLock();
			showLock(lock);
		} else {
			Writer result = new StringWriter();
			PrintWriter printWriter = new PrintWriter(result);
			e.printStackTrace(printWriter);
			String stacktrace = result.toString();		
			showStackTrace(stacktrace, isEmailSupport);
		}
	}

	/**
	 * Confirm dialog with yes/no buttons
	 * @param dialogText
	 */
	public static void confirmDialog(String dialogText, Window win) {
		// Without a callback, "yes" only closes the dialog and the given window.
		dialog(DIALOG.CONFIRM, dialogText, win, null);
	}
	
	public static void confirmDialog(String dialogText, Window win, DialogCallback dc) {
		dialog(DIALOG.CONFIRM, dialogText, win, dc);
	}	
	
	public static void warningDialog(String dialogText) {
		dialog(DIALOG.WARNING, dialogText, null, null);
	}
	
	public static void hintDialog(String dialogText) {
		dialog(DIALOG.HINT, dialogText, null, null);
	}	
	
	/**
	 * Simple dialog: yes/no buttons for a confirmation, otherwise an ok button
	 * 
	 * @param dialogText
	 */
	private static void dialog(final DIALOG dialog, String dialogText, final Window win, final DialogCallback dc) {

		// Only the WindowManager is used from the current UI, for text, button styles and the
		// theme check.
		WindowManager wm = ((TreeDBui) UI.getCurrent()).getWindowManager();

		final Window window = new Window(wm.getUItext(dialog.name().toLowerCase()));
		window.center();

		// ok button size tweeking
		int width = 65 + WindowManager.getStringWidthInPixel(dialogText);
		width = Math.max(width, 120);
			
		window.setWidth(width + "px");
		window.setHeight("120px");

		window.setResizable(false);
		window.setEnabled(true);
		window.setDraggable(true);
		window.setModal(true);
		window.setClosable(false);

		VerticalLayout vlayout = new VerticalLayout();
		
		// The text goes into an HTML label, so callers may pass markup and must escape any plain
		// text themselves.
		Label label = new Label("<div style=\"margin-top:8px;margin-left:5px\">" + dialogText + "</div>", ContentMode.HTML);
		
		// icon, label
		HorizontalLayout hlayout = new HorizontalLayout();
		hlayout.setMargin(new MarginInfo(true, false, true, true));
		// Icon name is the lower-cased dialog kind, such as "warning" or "confirm".
		Image image = new Image(null, MediaLoader.loadSystemPNGicon(dialog.name().toLowerCase()));
		hlayout.addComponent(image);
		hlayout.addComponent(label);
		
		vlayout.addComponent(hlayout);
		
		HorizontalLayout hlayout2 = new HorizontalLayout();
		hlayout2.setSpacing(true);
		hlayout2.setWidth("100%");
		
		if (dialog == DIALOG.CONFIRM) {
			Button yes = new Button(wm.getUItext("yesUpper"));
			wm.addButtonStyle(yes);
			yes.addClickListener(new ClickListener() {
				@Override
				public void buttonClick(ClickEvent event) {
					// The callback runs before the windows are removed; afterwards the dialog is
					// removed and, if given, the parent window too.
					if (dc != null) {
						dc.doWork(true);
					}
					UI.getCurrent().removeWindow(window);
					if (win != null) {
						UI.getCurrent().removeWindow(win);
					}
				}
			});
			
			Button no = new Button(wm.getUItext("noUpper"));
			wm.addButtonStyle(no);
			no.addClickListener(new ClickListener() {
				@Override
				public void buttonClick(ClickEvent event) {
					// "No" only closes the dialog; the callback is not invoked with false.
					window.close();
				}
			});
			
			HorizontalLayout hlayout3 = new HorizontalLayout();
			hlayout3.addComponent(yes);
			hlayout3.addComponent(createHSpacer(18));
			hlayout3.addComponent(no);
			
			hlayout2.addComponent(hlayout3);
			hlayout2.setComponentAlignment(hlayout3, Alignment.TOP_CENTER);
		} else {
			Button ok = new Button(wm.getUItext("ok"));
			wm.addButtonStyle(ok);
			ok.addClickListener(new ClickListener() {
	
				@Override
				public void buttonClick(ClickEvent event) {
					window.close();
				}
			});

			hlayout2.addComponent(ok);
			hlayout2.setComponentAlignment(ok, Alignment.TOP_CENTER);
		}

		vlayout.addComponent(hlayout2);
		
		AbstractComponent ac;
		// Under Valo the layout is used directly, other themes wrap it in a full-size Panel.
		if (wm.isValoTheme()) {
			ac = vlayout;
		} else {
			Panel panel = new Panel();
			panel.setSizeFull();
			panel.setContent(vlayout);				
			ac = panel;
		}

	    window.setContent(ac);

	    UI.getCurrent().addWindow(window);
	}
	
	/**
	 * Form for sending a stack trace to a support email address
	 * 
	 * @param stacktrace
	 */
	public static void sendStackTrace(final String stacktrace) {

		WindowManager wm = ((TreeDBui) UI.getCurrent()).getWindowManager();
		
		// stacktrace window
		String title = "Send stack trace";
		final Window window = new Window(title);
		window.center();
		window.setHeight("430px");
		window.setWidth("375px");
		window.setResizable(true);
		window.setEnabled(true);
		window.setDraggable(true);
		window.setClosable(true);
		window.setModal(true);
		
		FormLayout formLayout = new FormLayout();
		formLayout.setSizeUndefined();
		
        final TextField name = new TextField("Name" + "\uFFFD");
        formLayout.addComponent(name);
        final TextField email = new TextField("E-Mail" + "\uFFFD");
        formLayout.addComponent(email);
        final TextArea remark = new TextArea("Remark" + "\uFFFD");
        remark.setRows(5);
        remark.setWidth("22em");
        formLayout.addComponent(remark);

		HorizontalLayout hlayout = new HorizontalLayout();
		hlayout.setSpacing(true);
		
		VerticalLayout vlayout = new VerticalLayout();
		vlayout.setMargin(new MarginInfo(false, false, false, true));
		vlayout.addComponent(createVSpacer(3));
		vlayout.addComponent(hlayout);
		vlayout.addComponent(formLayout);
		
		// server/version info's
		Label label = new Label();
		label.setContentMode(ContentMode.HTML);
		// Server and version details are shown as HTML so the user sees what will be sent along.
		String serverInfo = AboutComponent.getServerInfo(infoHtml);
		label.setValue(serverInfo);
		vlayout.addComponent(label);

		Button send = new Button();
		send.setDescription("Send email");
		

		if (wm != null) {
			wm.addButtonStyle(send);
		}
		
		send.setIcon(MediaLoader.loadSystemPNGicon("sendmail"));
		send.addClickListener(new ClickListener() {
			@Override
			public void buttonClick(ClickEvent event) {
				// email
				try {
					String fromMail = null;
					String toMail = null;

					// Both addresses are key/value settings of the dummy domain, not of the
					// current domain.
					KeyValuePair from = KeyValuePair.serarchValue(Domain.getDummyDomain(), "dev.smtp.from");
					if (from != null) {
						fromMail = from.getString();
					}

					KeyValuePair to = KeyValuePair.serarchValue(Domain.getDummyDomain(), "dev.smtp.to");
					if (to != null) {
						toMail = to.getString();
					}

					// A missing setting shows an error and returns early, leaving the form open so
					// the input is kept.
					if (from == null) {
						showError("Unable to send email: 'dev.smtp.from' not set");
						return;
					}

					if (to == null) {
						showError("Unable to send email: 'dev.smtp.to' not set");
						return;
					}

					Mail m = new Mail();
					
					StringBuffer buf = new StringBuffer();
					buf.append("Name: "); 
					buf.append(name.getValue());
					buf.append("\n");

					buf.append("Email: ");
					buf.append(email.getValue());
					buf.append("\n");					

					buf.append("Remark: ");
					buf.append(remark.getValue());
					buf.append("\n");	
					
					String serverInfo = AboutComponent.getServerInfo(infoText);
					buf.append(serverInfo);

					buf.append("Stack trace:\n");					
					buf.append(stacktrace);

					// The subject carries the AlleTec version from SharedData; the body holds the
					// form fields, server info and the full trace.
					m.sendMail(toMail, fromMail, "Stack trace: " + "AlleTec" + " " + SharedData.getInstance().getAlleTecVersion(), buf.toString());
				} catch (Exception e) {
					e.printStackTrace();
					showError("Unable to send email: " + e.getMessage());
					return;
				}
				
				// Reached only after a successful send.
				window.close();
			}
		});
		
		Button cancel = new Button();
		cancel.setDescription("Cancel sending email");
		if (wm != null) {
			wm.addButtonStyle(cancel);
		}

		cancel.setIcon(MediaLoader.loadSystemPNGicon("delete"));
		cancel.addClickListener(new ClickListener() {
			@Override
			public void buttonClick(ClickEvent event) {
				window.close();
			}
		});
		
		hlayout.addComponent(send);
		hlayout.addComponent(cancel);
		
		Panel panel = new Panel();
		panel.setSizeFull();
		panel.setContent(vlayout);			
	
		window.setContent(panel);
		UI.getCurrent().addWindow(window);
	}

	public static void showStackTrace(final String stacktrace, boolean isEmailSupport) {

		WindowManager wm = ((TreeDBui) UI.getCurrent()).getWindowManager();
		
		VerticalSplitPanel vsplit = new VerticalSplitPanel();
		// Locked split keeps a fixed 28-pixel strip for the email button above the trace panel.
		vsplit.setSplitPosition(28, Sizeable.Unit.PIXELS);
		vsplit.setLocked(true);
		vsplit.addStyleName("small");

		Button mail = new Button();
		mail.setIcon(MediaLoader.loadSystemPNGicon("email"));
		mail.setDescription("Send stacktrace as email");
		if (wm != null) {
			wm.addButtonStyle(mail);
		}

		mail.addClickListener(new ClickListener() {
			@Override
			public void buttonClick(ClickEvent event) {
				sendStackTrace(stacktrace);
			}
		});

		// Email stays possible only if the caller allowed it and "mail.smtp.enable" exists and is
		// true; a missing key or a failed lookup disables the button.
		try {
			KeyValuePair kp = KeyValuePair.serarchValue(Domain.getDummyDomain(), "mail.smtp.enable");
			if (kp == null) {
				isEmailSupport = false;
			} else {
				if (kp.getBoolean() == false) {
					isEmailSupport = false;
				}
			}
		} catch (Exception e) {
			isEmailSupport = false;
		}

		mail.setEnabled(isEmailSupport);
		
		HorizontalLayout hlayout = new HorizontalLayout();
		hlayout.setSpacing(true);
		hlayout.setMargin(new MarginInfo(false, false, false, true));
		hlayout.addComponent(mail);
		
		Label text = new Label();
		// Preformatted mode keeps the line breaks and indentation of the trace.
		text.setContentMode(ContentMode.PREFORMATTED);
		text.setValue(stacktrace);
		
		// stacktrace window
		String title = "Exception stacktrace";
		final Window window = new Window(title);
		window.setPositionX(50);
		window.setPositionY(50);
		window.setHeight("600px");
		window.setWidth("700px");
		window.setResizable(true);
		window.setEnabled(true);
		window.setDraggable(true);
		window.setClosable(true);
		// Modal, placed at 50,50 rather than centred.
		window.setModal(true);
		
		Panel panel = new Panel();
		panel.setContent(text);
		panel.setSizeFull();
		
		vsplit.setFirstComponent(hlayout);
		vsplit.setSecondComponent(panel);
		window.setContent(vsplit);

	    UI.getCurrent().addWindow(window);
	}

	public static void playSound(String title, String text) {
		
		// sound window
		final Window window = new Window(title);

		window.setPositionX(50);
		window.setPositionY(50);
		window.setHeight("160px");
		window.setWidth("300px");
		window.setResizable(true);
		window.setEnabled(true);
		window.setDraggable(true);
		window.setClosable(true);
		// Non-modal, so the user can keep working while the sound plays.
		window.setModal(false);

		Panel panel = new Panel();
		VaadinService serv = VaadinService.getCurrent();
        String basepath = serv.getBaseDirectory().getAbsolutePath();
		// Always plays the same mp3 under the servlet base directory's WEB-INF/sound folder; the
		// text argument only fills the label.
		FileResource resource=new FileResource(new File(basepath +"/WEB-INF/sound/firealarm.mp3"));
		Audio sample = new Audio();
		sample.setSource(resource);
		sample.setAutoplay(true);
		sample.setHtmlContentAllowed(true);
		sample.setAltText("Can't play media");

		VerticalLayout vl = new VerticalLayout(new Panel(createLabel(text)), sample);
		vl.setSpacing(true);
		
		panel.setContent(vl);
		panel.setSizeFull();
		
		window.setContent(panel);

	    UI.getCurrent().addWindow(window);
	}
	
	
	public static void showLock(Lock lock) {

		Label text = new Label();
		text.setContentMode(ContentMode.HTML);
		// Lock time is formatted as year-month-day hour:minute:second.
		String lockDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(lock.getLockDate()); 
		
		String message = "Das angeforderte Objekt %s  wurde durch den Benutzer %s um %s gesperrt!" +
						 "<br>" +
					     "Versuchen Sie es bitte etwas sp\u00e4ter noch einmal.";
		
		// The message is shown as HTML, so the user's display name is escaped before it is
		// inserted.
		message = String.format(message, lock.getClassID().name(), escapeHtml(lock.getUser().getDisplayName()), lockDate);
		
		text.setValue(message);
		
		// lock window
		String title = "Objekt " + lock.getClassID().name() + " ist gesperrt";
		final Window window = new Window(title);
		window.setPositionX(50);
		window.setPositionY(50);
		window.setHeight("300px");
		window.setWidth("400px");
		window.setResizable(true);
		window.setEnabled(true);
		window.setDraggable(true);
		window.setClosable(true);
		window.center();			// mittig positionieren
		window.setModal(true);		// modales Fenster
		
		Panel panel = new Panel();
		panel.setContent(text);
		panel.setSizeFull();
		
		window.setContent(panel);

		
	    UI.getCurrent().addWindow(window);
	}

	/**
	 * Replaces the five HTML-special characters with entities, for example "A<b>" becomes
	 * "A&lt;b&gt;"; null comes back as null.
	 */
	private static String escapeHtml(String s) {
		if (s == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Position 0,0 is passed on, so the overload below centres the window.
	 */
	public static void showModalWindow(int width, int height, String caption, com.vaadin.ui.AbstractComponent component) {
		showModalWindow(0, 0, width, height, caption, component);
	}

	public static void showModalWindow(int x, int y, int width, int height, String title, com.vaadin.ui.AbstractComponent component) {
		
		final Window window = new Window(title);

		// Both coordinates 0 mean "centre"; a window cannot be placed exactly at the origin, but
		// 0,10 is used as given.
		if (x == 0 && y == 0) {
			window.center();
		} else {
			window.setPositionX(x);
			window.setPositionY(y);
		}
		window.setWidth(width + "px");
		window.setHeight(height + "px");
		
		window.setResizable(true);
		window.setEnabled(true);
		window.setDraggable(true);
		window.setClosable(true);
		window.setModal(true);

		window.setContent(component);
		UI.getCurrent().addWindow(window);
	}	
	
	/*
	 * Layout utilities
	 */
	public TreeDBiface getAlleTec() {
		return alleTec;
	}

	public void setAlleTec(TreeDBiface alleTec) {
		this.alleTec = alleTec;
	}

	public static Label createVSpacer(int height) {
		// The label renders HTML, so "&nbsp;" gives it content that can be sized.
		Label vspace = new Label("&nbsp;", ContentMode.HTML);
		vspace.setHeight(height + "px");
		return vspace;
	}

	public static Label createHSpacer(int width) {
		Label hspace = new Label("&nbsp;", ContentMode.HTML);
		hspace.setWidth(width + "px");
		return hspace;
	}		
	
	/**
	 * The description id is looked up as UI text, and null leaves the button without a tooltip.
	 */
	public Button createButton(String iconName, String descrptionId) {
		Button button = new Button();
		button.setIcon(MediaLoader.loadSystemPNGicon(iconName));
		if (descrptionId != null) {
			button.setDescription(getUItext(descrptionId));
		}
		addButtonStyle(button);
		
		return button;
	}

	public Button createButton(String iconName, String captionId, String descrptionId) {
		Button button = new Button();
		button.setIcon(MediaLoader.loadSystemPNGicon(iconName));
		if (descrptionId != null) {
			button.setDescription(getUItext(descrptionId));
		}
		
		// A null caption id gives an icon-only button like the two-argument version.
		if (captionId != null) {
			button.setCaption(getUItext(captionId));
		}				
		
		addButtonStyle(button);
		
		return button;
	}	

	public static String addSQLwildcards(String s) {
		// Wraps the text for an SQL LIKE match: "abc" becomes "%abc%", "%abc" becomes "%abc%", and
		// an empty string becomes just "%".
		if (!s.startsWith("%")) {
			s = "%" + s;
		}		
		
		if (!s.endsWith("%")) {
			s = s + "%";
		}		
		return s;
	}
	
	public static void setURIFragement(String fragment) {
		String frag = Page.getCurrent().getUriFragment();
		// The fragment is set only when it differs from the current one, so the same value is not
		// set again.
		if (frag == null || !frag.equals(fragment)) {
			Page.getCurrent().setUriFragment(fragment);
		}
	}
	
	public static URIfragment getUIfragment(String frg) {
		if (frg == null) {
			return null;
		}
		
		// Fragments without a leading "!" are not application fragments and give null.
		if (!frg.startsWith("!")) {
			return null;
		} 
		
		try {
			frg = frg.substring(1);
			// A fragment such as "!12:::3:::7:::abc" yields internal id 12, domain 3, ci 7 and the
			// string "abc"; parts after the fourth are ignored.
			String[] parts = frg.split(SharedComponents.FRAGMENT_SEPARATOR);
			int internalId = Integer.parseInt(parts[0]);
			int domain = Integer.parseInt(parts[1]);
			int ci = Integer.parseInt(parts[2]);
			
			return new URIfragment(internalId, domain, ci, parts[3]);

		} catch (Exception e) {
			// A non-numeric field or fewer than four parts throws, and every such case ends as
			// null rather than an error.
			return null;
		}
	}		


	public SearchComponent getSearchComponent() {
		return searchComponent;
	}

	public void setSearchComponent(SearchComponent searchComponent) {
		this.searchComponent = searchComponent;
	}		

	
	/*
	 * Pending changes
	 */
	public boolean isPendingChanges() {
		// True as long as any top-level tab still has an entry; removePendingChanges drops entries
		// whose set became empty.
		if (pendingChanges.size() > 0) {
			return true;
		} else {
			return false;
		}
	}
	
	private void addPendingChangeHint(Tab tab) {
		String c = tab.getCaption();
		// Adds the suffix once, no matter how often showPendingChanges runs.
		if (!c.endsWith(CHANGE_HINT)) {
			tab.setCaption(c + CHANGE_HINT);
		}
	}
	
	private void removePendingChangeHint(Tab tab) {
		String c = tab.getCaption();
		if (c.endsWith(CHANGE_HINT)) {
			// Cuts exactly the suffix length, so "Data(!)" becomes "Data".
			tab.setCaption(c.substring(0, c.length() - CHANGE_HINT.length()));
		}		
	}
	
	public void showPendingChanges() {
		// Registering changes does not touch captions; this call marks every recorded sub-tab and
		// its parent.
		for (Tab tab : pendingChanges.keySet()) {
			HashSet<Tab> hset = pendingChanges.get(tab);
			
			for (Tab sub : hset) {
				addPendingChangeHint(sub);
			}
			addPendingChangeHint(tab);
		}	
	}
	
	public void addPendingChanges(Tab tab) {
		// A tab without sub-tabs is recorded as its own sub-tab, so removePendingChanges(tab)
		// clears it symmetrically.
		addPendingChanges(tab, tab);
	}	
	
	public void addPendingChanges(Tab tab, Tab subTab) {
		// Creates the set on first use; adding the same sub-tab twice leaves a single entry.
		HashSet<Tab> hset = pendingChanges.get(tab);
		if (hset == null) {
			hset = new HashSet<Tab>();
			pendingChanges.put(tab, hset);
		}
		hset.add(subTab);
	}

	public void clearPendingChanges() {
		// Only the tracking is reset; captions already marked by showPendingChanges keep their
		// hint.
		pendingChanges = new HashMap<Tab, HashSet<Tab>>();
	}	
	
	public void removePendingChanges(Tab tab) {
		removePendingChanges(tab, tab);
	}	

	public void removePendingChanges(Tab tab, Tab subTab) {
		HashSet<Tab> hset = pendingChanges.get(tab);
		if (hset == null) {		
			return;
		} else {
			// Removing an unknown tab is a no-op, but its caption hint is still stripped.
			hset.remove(subTab);
			
			removePendingChangeHint(subTab);
			// Once the last sub-tab is gone the parent leaves the map and loses its hint as well.
			if (hset.size() == 0) {
				pendingChanges.remove(tab);
				
				removePendingChangeHint(tab);
			}
		}
	}

	public Component getEditComponent() {
		return editComponent;
	}

	public void setEditComponent(Component editComponent) {
		this.editComponent = editComponent;
	}
	
	/**
	 * Format the stack trace as HTML
	 * 
	 * @param e
	 */
	public static String getHTMLformatedException(Exception e) {
		return getHTMLformatedException(e, null);
	}
	
	/**
	 * Add header title and format the stack trace as HTML
	 * 
	 * @param e
	 * @param header
	 */
	public static String getHTMLformatedException(Exception e, String header) {
		StringWriter trace = new StringWriter();
		e.printStackTrace(new PrintWriter(trace));

		StringBuffer buf = new StringBuffer();
		
		// With a header, the header and trace are wrapped in a margined div with the header in
		// bold red; without one only the pre block is returned.
		if (header != null) {
			buf.append("<div style=\"margin:10px;\"><b style=\"color:red\">");
			buf.append(header);
			buf.append("</b>");
		}
		
		buf.append("<pre><code>");
		buf.append(trace.toString());
		buf.append("</code></pre>");
		if (header != null) {
			buf.append("</div>");
		}
		return buf.toString();
	}
	
	public static <V, K> Map<V, K> invertHashMap(Map<K, V> map) {
		
		Map<V, K> inv = new HashMap<V, K>();

		// Values become keys; if two keys share a value only one survives, and which one depends
		// on the map's iteration order.
		for (Map.Entry<K, V> entry : map.entrySet())
			inv.put(entry.getValue(), entry.getKey());
		
		return inv;
	}		
	
	/**
	 * Add common margins
	 * 
	 * @param template
	 * @return
	 */
	public static String addMargin(String template) {
		
		StringBuffer sb = new StringBuffer();
		
		// Fixed 4-pixel side and 2-pixel top and bottom margins around the given HTML.
		sb.append("<div style=\"margin-left:4px;margin-top:2px;margin-right:4px;margin-bottom:2px\">");
		sb.append(template);
		sb.append("</div>");
		
		return sb.toString();
		
	}	

	public static Label createLabel(String text) {
		// The text is rendered as HTML, so plain text containing markup characters must be escaped
		// by the caller.
		return new Label(text, ContentMode.HTML);
	}		
}
