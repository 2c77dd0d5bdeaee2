/*
 * Builds a MIME message from an SMTPMessage and an SMTPInfo account and hands it to JavaMail. The
 * account gives host, SSL and credentials, and the message gives recipients, subject, body and
 * attachment paths. The mail goes out as a multipart with a UTF-8 text part first, then one part
 * per attached file.
 */
package br.com.ixdeno.cterec.emailsender;

import br.com.ixdeno.cterec.persistence.SMTPInfo;

import java.util.Date;
import java.util.Properties;
import java.util.Vector;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * Sends an SMTPMessage through the SMTP account of an SMTPInfo: port 465 with SSL, 25 without.
 */
public class EmailDispatch {

	public void send(SMTPInfo info, SMTPMessage msg) throws Exception {
		Properties props = new Properties();
		props.put("mail.smtp.host", info.getServername());
		props.put("mail.smtp.port", info.isUseSSl() ? "465" : "25");
		// This flag must agree with the Transport.send overload chosen at the end: when it is on,
		// the user and password passed there are used.
		props.put("mail.smtp.auth", String.valueOf(info.isAuthenticated()));
		props.put("mail.smtp.ssl.enable", String.valueOf(info.isUseSSl()));
		// Session.getInstance builds a new session on each call, so the settings of one account do
		// not carry over to another.
		Session session = Session.getInstance(props);

		MimeMessage mime = new MimeMessage(session);
		mime.setFrom(new InternetAddress(info.getFromEmail()));
		addRecipients(mime, Message.RecipientType.TO, msg.getTos());
		addRecipients(mime, Message.RecipientType.CC, msg.getCcs());
		mime.setSubject(msg.getSubject(), "UTF-8");
		mime.setSentDate(new Date());

		MimeMultipart multipart = new MimeMultipart();
		MimeBodyPart text = new MimeBodyPart();
		// A null body becomes an empty text part, so the multipart always has at least this one
		// part.
		text.setText(msg.getMessage() == null ? "" : msg.getMessage(), "UTF-8");
		multipart.addBodyPart(text);
		// getAttachedfiles must not be null; an empty list gives a mail with only the text part.
		for (String path : msg.getAttachedfiles()) {
			MimeBodyPart part = new MimeBodyPart();
			part.attachFile(path);
			multipart.addBodyPart(part);
		}
		mime.setContent(multipart);

		if (info.isAuthenticated()) {
			Transport.send(mime, info.getUser(), info.getPassword());
		} else {
			Transport.send(mime);
		}
	}

	/**
	 * InternetAddress.parse splits comma-separated lists, so one entry may add several recipients;
	 * an empty vector adds none.
	 */
	private void addRecipients(MimeMessage mime, Message.RecipientType type, Vector<String> addresses) throws Exception {
		for (String address : addresses) {
			mime.addRecipients(type, InternetAddress.parse(address));
		}
	}
}
