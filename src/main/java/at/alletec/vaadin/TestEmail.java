/*
 * Opens a modal Vaadin window for sending a test e-mail with the mail settings held in the shared
 * FieldInfo map. openWindow builds four fields and prefills each from the mailValues map, or from
 * a default when no value is stored. Closing the window writes the fields back into that map, so a
 * later window built on the same map starts from them. The send button checks the recipient and
 * then the sender, reads the connection settings, and passes everything to Mail.sendMail; any
 * exception is shown through SharedComponents.
 */
package at.alletec.vaadin;

import at.alletec.util.Mail;
import at.alletec.util.SharedComponents;

import com.vaadin.server.UserError;
import com.vaadin.ui.Button;
import com.vaadin.ui.FormLayout;
import com.vaadin.ui.TextArea;
import com.vaadin.ui.TextField;
import com.vaadin.ui.UI;
import com.vaadin.ui.Window;

import java.util.HashMap;

public class TestEmail {
    private Window mailWin;
    private WindowManager windowManager;
    /**
     * Must hold entries for "user", "host", "password", "security" and "port"; a missing key
     * causes a NullPointerException that the surrounding catch reports.
     */
    private HashMap<String, FieldInfo> mailFieldInfo;
    /**
     * Shared with the caller and changed by the window's close override.
     */
    private HashMap<String, String> mailValues;
    private TextField from;
    private TextField mailTo;
    private TextField subject;
    private TextArea text;

    public TestEmail(final WindowManager windowManager, HashMap<String, FieldInfo> mailFieldInfo, HashMap<String, String> mailValues) {
        this.windowManager = windowManager;
        this.mailFieldInfo = mailFieldInfo;
        this.mailValues = mailValues;
    }

    /**
     * A present key wins even if its value is null; for example, with no "mailTo" key,
     * getValue("mailTo", "") returns "".
     */
    private String getValue(String key, String def) {
        if (mailValues.containsKey(key))
            return mailValues.get(key);
        return def;
    }

    public void openWindow() {
        try {
            // The configured user is the fallback sender address when no earlier value is stored.
            String user = (String) mailFieldInfo.get("user").getValue();
            // Overriding close saves the fields no matter how the window is closed.
            mailWin = new Window(windowManager.getUItext("testEmail")) {
                @Override
                public void close() {
                    // remember the entered values for the next time the window is opened
                    mailValues.put("from", from.getValue());
                    mailValues.put("mailTo", mailTo.getValue());
                    mailValues.put("subject", subject.getValue());
                    mailValues.put("text", text.getValue());
                    super.close();
                }
            };
            mailWin.setWidth("350px");
            mailWin.setHeight("230px");
            mailWin.setResizable(true);
            mailWin.setDraggable(true);
            mailWin.setModal(true);

            FormLayout layout = new FormLayout();
            layout.setMargin(true);
            from = new TextField(windowManager.getUItext("emailFrom"));
            from.setValue(getValue("from", user));
            mailTo = new TextField(windowManager.getUItext("emailTo"));
            mailTo.setValue(getValue("mailTo", ""));
            subject = new TextField(windowManager.getUItext("subject"));
            subject.setValue(getValue("subject", "Test E-Mail"));
            text = new TextArea("Text");
            text.setValue(getValue("text", windowManager.getUItext("blindText")));
            text.setWidth("250px");
            text.setHeight("50px");
            layout.addComponent(from);
            layout.addComponent(mailTo);
            layout.addComponent(subject);
            layout.addComponent(text);
            Button send = new Button(windowManager.getUItext("sendEmail"));
            send.addClickListener(new Button.ClickListener() {
                @Override
                public void buttonClick(Button.ClickEvent event) {
                    try {
                        // The input is trimmed first, so a value of only spaces counts as empty
                        // and stops the send with the mandatory error.
                        String mail = mailTo.getValue().trim();
                        if (mail.isEmpty()) {
                            mailTo.setComponentError(new UserError(windowManager.getUItext("mailToMandatory")));
                            return;
                        } else if (!Mail.checkEmail(mail)) {
                            mailTo.setComponentError(new UserError(windowManager.getUItext("invalidEmail")));
                            return;
                        } else if (mailTo.getComponentError() != null) {
                            mailTo.setComponentError(null);
                        }

                        String mailFrom = from.getValue().trim();
                        if (mailFrom.isEmpty()) {
                            from.setComponentError(new UserError(windowManager.getUItext("mailFromMandatory")));
                            return;
                        } else if (!Mail.checkEmail(mailFrom)) {
                            from.setComponentError(new UserError(windowManager.getUItext("invalidEmail")));
                            return;
                        } else if (from.getComponentError() != null) {
                            from.setComponentError(null);
                        }
                        // Settings are read at click time, so the current values of the settings
                        // fields are used rather than those at opening.
                        String host = (String) mailFieldInfo.get("host").getFieldValue();
                        String user = (String) mailFieldInfo.get("user").getFieldValue();
                        String password = (String) mailFieldInfo.get("password").getValue();
                        // valueOf throws for a name that is not a constant, and parseInt throws
                        // for text such as "abc". Both reach the catch below and no mail is sent.
                        Mail.TransportSecurity sec = Mail.TransportSecurity.valueOf((String) mailFieldInfo.get("security").getFieldValue());
                        int port = Integer.parseInt((String) mailFieldInfo.get("port").getFieldValue());

                        // Host, user and password are trimmed, while subject and text are sent
                        // exactly as entered.
                        Mail.sendMail(host.trim(), port, sec, user.trim(), password.trim(), mail, mailFrom, subject.getValue(), text.getValue());
                    } catch (Exception e) {
                        SharedComponents.showStackTrace(e, false);
                    }
                }
            });
            layout.addComponent(send);
            mailWin.setContent(windowManager.add2Panel(layout));
            // UI.getCurrent() needs a request or access thread where the current UI is set.
            UI.getCurrent().addWindow(mailWin);
        } catch (Exception e) {
            SharedComponents.showStackTrace(e);
        }
    }
}
