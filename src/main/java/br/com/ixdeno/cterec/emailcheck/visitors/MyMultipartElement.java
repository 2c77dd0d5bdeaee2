package br.com.ixdeno.cterec.emailcheck.visitors;

import br.com.ixdeno.cterec.tool.MimeMessageReader;
import br.com.ixdeno.sefaz.log.MyLogger;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.logging.Level;

import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;

/**
 * Wraps one multipart and hands each of its parts to a visitor. Nested multiparts recurse through
 * the visitor.
 */
public class MyMultipartElement {

	protected MimeMultipart multipart;

	/**
	 * A MessagingException or IOException from getCount or getBodyPart stops all remaining parts.
	 * A failure inside one visit only skips that part.
	 */
	public void accept(MyMessageVisitor v) {
		int bodies = 0;

		try {

			// Returns number of BodyParts.

			bodies = multipart.getCount();
			for (int i = 0; i < bodies; i++) {
				// Process each body part as separate object.
				// Each body part can be a multipart object so
				// it could recurse.

				BodyPart bdp = multipart.getBodyPart(i);
				Object cont = null;
				try {
					cont = bdp.getContent();
				} catch (UnsupportedEncodingException e) {
					MyLogger.getLog().log(Level.INFO, e.getLocalizedMessage(),
							e);
					try {
						String enconding = MimeUtility.getEncoding(bdp
								.getDataHandler());
						MyLogger.getLog().info(
								"&&&&&&&&& encoding:" + enconding);
						InputStream is = MimeUtility.decode(
								bdp.getInputStream(), enconding);
						Message message = MimeMessageReader.readFileIS(is);
						cont = message.getContent();
					} catch (Exception ex) {
						MyLogger.getLog().log(Level.INFO,
								ex.getLocalizedMessage(), ex);
					}
				}
				// Parts with null content are neither visited nor counted.
				if (cont != null) {

					if (cont instanceof MimeMessage) {
						MimeMessage message = (MimeMessage) cont;
					}

					// If it has its own multipart it is not BodyPart but
					// itself an
					// instance of MimeMultipart so we recursively call
					// our visit method here. Eventually we reach a
					// case where the parts are BodyPart objects.

					try {

						MyLogger.getLog().info(
								"Content: " + multipart.getContentType()
										+ " Acept: " + cont.getClass()
												.toString() + " type: "
										+ bdp.getContentType() + " content: "
										+ cont);

						if (cont instanceof MimeMultipart) {

							System.out
									.println("cont instanceof MimeMultipart");

							// prop is always passed as null, so visitors must not rely on it.
							v.visit((MimeMultipart) cont, null);
						} else {
							System.out
									.println("!!cont instanceof MimeMultipart");

							v.visit(bdp, null);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Counted even when the visit above threw, as long as the content was read.
					v.addCounter();
				}
			}

		} catch (MessagingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public MimeMultipart getMultipart() {
		return multipart;
	}

	public void setMultipart(MimeMultipart multipart) {
		this.multipart = multipart;
	}
}
