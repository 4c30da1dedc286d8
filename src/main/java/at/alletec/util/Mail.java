package at.alletec.util;

import at.alletec.ci.KeyValuePair;
import at.alletec.domain.Domain;

import java.util.Date;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Sends plain-text mails over SMTP.
 */
public class Mail {

	/** How the connection to the SMTP server is secured. */
	public enum TransportSecurity {
		NONE, SSL, STARTTLS
	}

	public Mail() {
	}

	/**
	 * Sends with the server's stored mail settings: the KeyValuePairs mail.smtp.host, .port,
	 * .security (a TransportSecurity name), .user and .password of the dummy domain.
	 */
	public void sendMail(String to, String from, String subject, String body) throws Exception {
		String host = getSetting("mail.smtp.host");
		if (host == null || host.isEmpty())
			throw new Exception("Unable to send email: 'mail.smtp.host' not set");
		String security = getSetting("mail.smtp.security");
		TransportSecurity sec = (security == null || security.isEmpty()) ? TransportSecurity.NONE
				: TransportSecurity.valueOf(security);
		String port = getSetting("mail.smtp.port");
		int p;
		if (port != null && !port.isEmpty())
			p = Integer.parseInt(port);
		else
			p = (sec == TransportSecurity.SSL) ? 465 : (sec == TransportSecurity.STARTTLS) ? 587 : 25;
		sendMail(host, p, sec, getSetting("mail.smtp.user"), getSetting("mail.smtp.password"), to, from, subject, body);
	}

	private static String getSetting(String key) throws Exception {
		KeyValuePair kv = KeyValuePair.serarchValue(Domain.getDummyDomain(), key);
		if (kv == null || kv.getString() == null)
			return null;
		return kv.getString().trim();
	}

	/**
	 * Sends one plain-text mail; an empty user means no authentication. to may hold several
	 * comma-separated addresses.
	 */
	public static void sendMail(String host, int port, TransportSecurity sec, String user, String password, String to,
			String from, String subject, String text) throws Exception {
		Properties props = new Properties();
		props.put("mail.smtp.host", host);
		props.put("mail.smtp.port", Integer.toString(port));
		boolean auth = user != null && !user.isEmpty();
		props.put("mail.smtp.auth", Boolean.toString(auth));
		if (sec == TransportSecurity.SSL) {
			props.put("mail.smtp.ssl.enable", "true");
		} else if (sec == TransportSecurity.STARTTLS) {
			props.put("mail.smtp.starttls.enable", "true");
			props.put("mail.smtp.starttls.required", "true");
		}
		Session session = Session.getInstance(props);
		MimeMessage msg = new MimeMessage(session);
		msg.setFrom(new InternetAddress(from, true));
		msg.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to, true));
		msg.setSubject(subject, "UTF-8");
		msg.setText(text == null ? "" : text, "UTF-8");
		msg.setSentDate(new Date());
		if (auth)
			Transport.send(msg, user, password);
		else
			Transport.send(msg);
	}

	/**
	 * True for a syntactically valid address whose domain part holds a dot, e.g. "a@b.at".
	 */
	public static boolean checkEmail(String address) {
		if (address == null)
			return false;
		try {
			InternetAddress ia = new InternetAddress(address.trim(), true);
			ia.validate();
			String a = ia.getAddress();
			int at = a.lastIndexOf('@');
			if (at <= 0)
				return false;
			String domain = a.substring(at + 1);
			int dot = domain.indexOf('.');
			return dot > 0 && !domain.endsWith(".");
		} catch (AddressException e) {
			return false;
		}
	}
}
