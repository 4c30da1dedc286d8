package at.alletec.vaadin;

import at.alletec.db.Base;
import at.alletec.db.Event;
import at.alletec.i18n.Locale;
import at.alletec.user.Group;
import at.alletec.user.User;
import at.alletec.util.SharedComponents;
import at.alletec.util.text.TextGroup;

import com.vaadin.event.ShortcutAction.KeyCode;
import com.vaadin.ui.Button;
import com.vaadin.ui.FormLayout;
import com.vaadin.ui.NativeSelect;
import com.vaadin.ui.PasswordField;
import com.vaadin.ui.TextField;
import com.vaadin.ui.UI;
import com.vaadin.ui.Window;

import java.util.Collections;

/**
 * The login dialog. It owns its window and adds it to the UI itself. A successful login sets the
 * session user, logs USER_LOGIN and closes the window; a failed one keeps the window open.
 */
public class Login {

	/** The login name of the first administrator, who logs in with the admin password. */
	public static final String ADMIN = "admin";

	private final Window window;
	private final Locale locale;
	private NativeSelect language;

	/**
	 * @param closable       the window may be closed without logging in
	 * @param languageChoice the dialog offers the languages of supportedLang
	 * @param locale         the preselected locale (used with languageChoice)
	 */
	public Login(boolean closable, boolean languageChoice, TextGroup group, Locale locale) {
		this.locale = locale;
		window = new Window(group.get("login"));
		window.setModal(true);
		window.setClosable(closable);
		window.setResizable(false);
		window.setWidth("340px");
		window.center();
		FormLayout form = new FormLayout();
		form.setMargin(true);
		final TextField name = new TextField(group.get("userName"));
		final PasswordField password = new PasswordField(group.get("password"));
		form.addComponents(name, password);
		if (languageChoice) {
			language = new NativeSelect(group.get("language"));
			language.setNullSelectionAllowed(false);
			for (String l : group.get("supportedLang").split(",")) {
				String[] s = l.split("\\|");
				language.addItem(s[1]);
				language.setItemCaption(s[1], s[0]);
			}
			if (locale != null)
				language.setValue(locale.getLanguage().name());
			form.addComponent(language);
		}
		Button ok = new Button(group.get("logon"));
		ok.setClickShortcut(KeyCode.ENTER);
		ok.addClickListener(new Button.ClickListener() {
			@Override
			public void buttonClick(Button.ClickEvent event) {
				try {
					User user = login(name.getValue(), password.getValue());
					if (user == null) {
						SharedComponents.showError(group.get("loginFailed"));
						return;
					}
					WindowManager.setUser(user);
					Event.logMessage(user, Event.EventType.USER_LOGIN);
					window.close();
				} catch (Exception x) {
					SharedComponents.showStackTrace(x);
				}
			}
		});
		form.addComponent(ok);
		window.setContent(form);
		UI.getCurrent().addWindow(window);
		name.focus();
	}

	/**
	 * The stored user with that name and password, or null. The first login of "admin" with the
	 * admin password creates the stored administrator.
	 */
	static User login(String name, String password) throws Exception {
		User user = User.load(null, name);
		String adminPassword = TreeDBservlet.getAdminPassword();
		if (user == null && ADMIN.equals(name) && adminPassword != null && adminPassword.equals(password))
			return Base.save(null, new User(ADMIN, "Administrator", password, Collections.singleton(Group.getAdmin().getHistId())));
		return user != null && user.checkPassword(password) ? user : null;
	}

	public Window getWindow() {
		return window;
	}

	/**
	 * The locale chosen in the dialog: the given locale while its language is chosen, else the
	 * preferred locale of the chosen language.
	 */
	public Locale getLocale() {
		if (language == null || language.getValue() == null
				|| (locale != null && locale.getLanguage().name().equals(language.getValue())))
			return locale;
		return new Locale(Locale.getPreferedLocale(Locale.LANGUAGE.valueOf((String) language.getValue())));
	}
}
