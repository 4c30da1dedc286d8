/*
 * Starts a GreenMail SMTP server on a free port and, as admin, fills the settings window to send
 * mail through it, to mail stack traces and to print PDFs. It saves and checks the dummy domain's
 * stored settings. It then sends the test e-mail from the window and a stack trace mail through
 * Mail, waits for both and checks their subjects. The finally block stops the server and deletes
 * the mail and PDF settings.
 */
package at.alletec.vaadin;

import static at.alletec.vaadin.UserComponentTest.click;
import static at.alletec.vaadin.UserComponentTest.fill;
import static org.junit.Assert.*;

import at.alletec.ci.KeyValuePair;
import at.alletec.db.Base;
import at.alletec.domain.Domain;
import at.alletec.util.Mail;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

import java.util.Arrays;

import org.junit.Test;

public class SettingsComponentTest {

	@Test
	public void savedMailSettingsSendTheTestMailAndTheStackTraceMail() throws Exception {
		// dynamicPort picks a free port, which is read back below for the Port field.
		GreenMail smtp = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
		smtp.start();
		try {
			SettingsComponent sc = new SettingsComponent(UserComponentTest.admin());
			sc.openWindow();
			fill("SMTP server", "localhost");
			fill("Port", String.valueOf(smtp.getSmtp().getPort()));
			// Check boxes take a Boolean value, text fields a String.
			fill("Send stack traces by e-mail", true);
			fill("Stack trace recipient", "dev@alletec.test");
			fill("Print CI pages as PDF (wkhtmltopdf)", true);
			// checkChanges reports unsaved edits: true before saving, false after.
			assertTrue(sc.checkChanges());
			sc.getSaveButton().click();
			assertFalse(sc.checkChanges());
			assertTrue(KeyValuePair.serarchValue(Domain.getDummyDomain(), "mail.smtp.enable").getBoolean());
			// No security field was filled, so NONE is the value stored by default.
			assertEquals("NONE", KeyValuePair.serarchValue(Domain.getDummyDomain(), "mail.smtp.security").getString());
			assertTrue(KeyValuePair.serarchValue(Domain.getDummyDomain(), "program.wkhtmltopdf.enable").getBoolean());
			// DISCARD shows the stored values again
			fill("SMTP server", "elsewhere");
			// restoreData drops the unsaved host, so the mails below still go to the local test
			// server.
			sc.restoreData();
			// Opens the test mail dialog; fill and click act on the newest window, which is now
			// this dialog.
			click("Test e-mail");
			fill("From", "admin@alletec.test");
			fill("To", "someone@alletec.test");
			click("Send e-mail");
			// Sent straight through Mail, which has to use the saved SMTP settings.
			new Mail().sendMail("dev@alletec.test", "server@alletec.test", "Stack trace", "trace");
			// Waits up to 5000 ms for both messages to arrive.
			assertTrue(smtp.waitForIncomingEmail(5000, 2));
			assertEquals("Test E-Mail", smtp.getReceivedMessagesForDomain("someone@alletec.test")[0].getSubject());
			assertEquals("Stack trace", smtp.getReceivedMessagesForDomain("dev@alletec.test")[0].getSubject());
		} finally {
			smtp.stop();
			// Keys that were never filled in are listed too, and any that do not exist are skipped
			// by the null check.
			for (String key : Arrays.asList("mail.smtp.host", "mail.smtp.port", "mail.smtp.security", "mail.smtp.user", "mail.smtp.password",
					"mail.smtp.enable", "dev.smtp.from", "dev.smtp.to", "program.wkhtmltopdf.enable")) {
				KeyValuePair kv = KeyValuePair.serarchValue(Domain.getDummyDomain(), key);
				if (kv != null)
					Base.delete(null, kv);
			}
		}
	}
}
