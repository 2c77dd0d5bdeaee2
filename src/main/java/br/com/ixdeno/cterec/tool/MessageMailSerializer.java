package br.com.ixdeno.cterec.tool;

import br.com.ixdeno.cterec.persistence.Emails;
import br.com.ixdeno.cterec.util.Configurator;
import br.com.ixdeno.sefaz.log.MyLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;
import java.util.logging.Level;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

/**
 * Stores MIME messages as files under the configured output directory; write and delete failures
 * are logged at INFO, not thrown.
 */
public class MessageMailSerializer {

	/**
	 * With an id the name is maildir<id>.txt in the output directory, so removeMessage finds what
	 * writeMessage stored under that id. Without one, each call creates a new temporary file and
	 * returns a path in the output directory with that file's name, so two calls give different names.
	 */
	public static String getMessageFileName(String id) {
		if (id != null)
			return Configurator.getOutputdir() + "/maildir" + id + ".txt";
		File tmp = null;
		try {
			tmp = File.createTempFile("maildir", ".txt");
		} catch (IOException e) {

			e.printStackTrace();
		}
		return Configurator.getOutputdir() + "/" + tmp.getName();
	}

	public static void removeMessage(String id) {

		try {
			File f = new File(getMessageFileName(id));
			// Up to three delete attempts, sleeping one second after each failure, so at most
			// about three seconds pass; returns on the first success.
			for (int i = 0; i < 3; i++) {
				if (f.delete())
					return;
				else
					Thread.sleep(1000);
			}
		} catch (Exception e) {

			MyLogger.getLog().log(Level.INFO, e.getLocalizedMessage(), e);

		}

	}

	public static void writeMessage(Message message, String id) {

		try {
			OutputStream file = new FileOutputStream(new File(getMessageFileName(id)));

			message.writeTo(file);
		} catch (Exception e) {

			MyLogger.getLog().log(Level.INFO, e.getLocalizedMessage(), e);

		}

	}

	// writes under the given id as file name, not a temporary one
	public static void writeMessageOwnName(Message message, String id) {

		try {
			OutputStream file = new FileOutputStream(new File(Configurator.getOutputdir() + "/" + id));

			message.writeTo(file);
		} catch (Exception e) {

			MyLogger.getLog().log(Level.INFO, e.getLocalizedMessage(), e);

		}

	}

	public static Message readMessage(Emails account, String filepath) throws Exception {

		File f = new File(filepath);

		String host = "host.com";
		if (account != null)
			host = account.getServidorpop3();

		// These are the JVM-wide system properties, so the host set here is seen by every later
		// reader of mail.smtp.host.
		Properties properties = System.getProperties(); // get the
														// System
														// Properties
		properties.setProperty("mail.smtp.host", host); // set
														// the
														// SMTP
														// server

		Session session = Session.getDefaultInstance(properties, null);

		FileInputStream fis = new FileInputStream(f);

		return new MimeMessage(session, fis);

	}

}
