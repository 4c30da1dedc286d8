/*
 * Keeps nine settings as UI fields in a LinkedHashMap whose insertion order is also the form
 * order. load reads each setting's KeyValuePair of the dummy domain under the key from storedKey,
 * fills the field and records the value in mailFieldInfo. saveData writes every field back in one
 * DAO transaction and then calls load again. The test button opens TestEmail with the
 * mailFieldInfo of the last load and with mailValues.
 */
package at.alletec.vaadin;

import at.alletec.ci.KeyValuePair;
import at.alletec.db.Base;
import at.alletec.db.DAOiface;
import at.alletec.db.DAOtransaction;
import at.alletec.domain.Domain;
import at.alletec.util.Mail;
import at.alletec.util.SharedComponents;

import com.vaadin.shared.ui.label.ContentMode;
import com.vaadin.ui.AbstractField;
import com.vaadin.ui.Button;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.FormLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.NativeSelect;
import com.vaadin.ui.PasswordField;
import com.vaadin.ui.TextField;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * The server settings, among them the mail settings: KeyValuePairs of the dummy domain, saved
 * with SAVE and reset with DISCARD.
 */
public class SettingsComponent extends EditBase {

	/** The UI fields by setting name; the names host, port, security, user and password are those TestEmail reads. */
	private final LinkedHashMap<String, AbstractField<?>> fields = new LinkedHashMap<>();
	/**
	 * Replaced by each load, so a TestEmail window opened later gets the values of the latest
	 * load.
	 */
	private HashMap<String, FieldInfo> mailFieldInfo;
	private final HashMap<String, String> mailValues = new HashMap<>();

	public SettingsComponent(WindowManager wm) throws Exception {
		super(wm, EnumSet.of(ButtonType.SAVE, ButtonType.DISCARD), false);
		NativeSelect security = new NativeSelect(wm.getUItext("smtpSecurity"));
		// The choices are the enum constant names, which is also the form in which the setting is
		// saved and loaded.
		for (Mail.TransportSecurity s : Mail.TransportSecurity.values())
			security.addItem(s.name());
		security.setNullSelectionAllowed(false);
		fields.put("host", new TextField(wm.getUItext("smtpHost")));
		fields.put("port", new TextField(wm.getUItext("smtpPort")));
		fields.put("security", security);
		fields.put("user", new TextField(wm.getUItext("userName")));
		fields.put("password", new PasswordField(wm.getUItext("password")));
		fields.put("enable", new CheckBox(wm.getUItext("mailEnable")));
		fields.put("from", new TextField(wm.getUItext("stackTraceFrom")));
		fields.put("to", new TextField(wm.getUItext("stackTraceTo")));
		fields.put("pdf", new CheckBox(wm.getUItext("pdfEnable")));
		FormLayout form = new FormLayout();
		for (AbstractField<?> f : fields.values()) {
			form.addComponent(f);
			addValueChangeListener(f);
		}
		Button test = new Button(wm.getUItext("testEmail"), new Button.ClickListener() {
			@Override
			public void buttonClick(Button.ClickEvent event) {
				new TestEmail(windowManager, mailFieldInfo, mailValues).openWindow();
			}
		});
		wm.addButtonStyle(test);
		form.addComponent(test);
		getMainLayout().addComponent(new Label("<b>" + wm.getUItext("mailSettings") + "</b>", ContentMode.HTML));
		getMainLayout().addComponent(form);
		// load runs last because it iterates the fields, which must all be registered by then.
		load();
	}

	/** The KeyValuePair key of a setting. */
	private static String storedKey(String name) {
		// Other names are prefixed: "host" is stored as "mail.smtp.host", "from" as
		// "dev.smtp.from", "to" as "dev.smtp.to".
		if (name.equals("pdf"))
			return "program.wkhtmltopdf.enable";
		return (name.equals("from") || name.equals("to") ? "dev.smtp." : "mail.smtp.") + name;
	}

	/** Shows the stored settings and takes them as the values TestEmail falls back on. */
	@SuppressWarnings("unchecked")
	private void load() throws Exception {
		mailFieldInfo = new HashMap<>();
		for (String name : fields.keySet()) {
			KeyValuePair kv = KeyValuePair.serarchValue(Domain.getDummyDomain(), storedKey(name));
			AbstractField<?> f = fields.get(name);
			// A missing entry, or one without a string, defaults to NONE for security, "false" for
			// check boxes and "" for text fields, so a fresh installation shows no nulls.
			String value = kv != null && kv.getString() != null ? kv.getString()
					: name.equals("security") ? Mail.TransportSecurity.NONE.name() : f instanceof CheckBox ? "false" : "";
			// Boolean.valueOf returns true only for "true" in any case; every other stored text
			// unchecks the box.
			if (f instanceof CheckBox)
				((CheckBox) f).setValue(Boolean.valueOf(value));
			else
				((AbstractField<Object>) f).setValue(value);
			mailFieldInfo.put(name, new FieldInfo(value, f));
		}
		// The buttons are reset once the fields are filled, both on first display and after save
		// or discard.
		setButtons(false);
	}

	@Override
	protected void saveData() throws Exception {
		new DAOtransaction() {
			public void doWork(DAOiface dao) throws Exception {
				for (String name : fields.keySet()) {
					// Check box values are saved as "true" or "false" and every other field as its
					// text, so the port is stored as a string.
					String value = String.valueOf(fields.get(name).getValue());
					KeyValuePair kv = KeyValuePair.serarchValue(dao, Domain.getDummyDomain(), storedKey(name));
					// A setting without a stored entry gets a new KeyValuePair; an existing one
					// only gets its value replaced.
					if (kv == null)
						kv = new KeyValuePair(Domain.getDummyDomain(), storedKey(name), value);
					else
						kv.setValue(value);
					Base.save(dao, kv);
				}
			}
		};
		// Reloading refreshes mailFieldInfo with what was just saved and resets the buttons.
		load();
		SharedComponents.showNotification(windowManager.getUItext("changesSaved"));
	}

	@Override
	protected void restoreData() throws Exception {
		// Discarding reads the stored values again and drops any unsaved edits.
		load();
	}

	@Override
	protected void deleteData() throws Exception {
	}

	public void openWindow() throws Exception {
		showWindow("settings", "480px", "460px", true).center();
	}
}
