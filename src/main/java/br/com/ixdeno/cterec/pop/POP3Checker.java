/*
 * Polls every stored email account in an endless loop on its own thread and collects XML text
 * found in inbox messages into a shared cache keyed by account id. startup creates the instance
 * and starts the thread, whose run method calls readEmails and then sleeps TIME_CHECK
 * milliseconds. For each account, readEmails first rebuilds the session and store fields through
 * createStore, and readXMLMessages then connects that store, so the two must run in this order.
 * readXMLMessages marks each message as seen, keeps the first part that extractXML accepts, and
 * closes the folder and store. getXML exposes whatever the cache holds at that moment.
 */
package br.com.ixdeno.cterec.pop;

import br.com.ixdeno.cterec.persistence.Emails;
import br.com.ixdeno.cterec.persistence.XMLInfo;
import br.com.ixdeno.cterec.util.Configurator;
import br.com.ixdeno.cterec.xml.XMLCache;
import br.com.ixdeno.sefaz.log.MyLogger;
import br.com.ixdeno.sefaz.persistence.dao.DAO;
import br.com.ixdeno.sefaz.persistence.dao.DaoFactory;

import com.sun.mail.util.BASE64DecoderStream;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;

import javax.mail.Address;
import javax.mail.Authenticator;
import javax.mail.BodyPart;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.NoSuchProviderException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.MimeMultipart;

public class POP3Checker implements Runnable {

	/**
	 * Pause in milliseconds after each full pass over the accounts; with 4000 the period between
	 * passes is 4 seconds plus the time readEmails takes.
	 */
	private static long TIME_CHECK = 4000;
	private Session session;
	private Store store;
	/**
	 * Built when the instance is constructed; every pass reloads the whole account list through
	 * it.
	 */
	private DAO<Emails> daoEmail = DaoFactory.createDAO(Emails.class);

	/**
	 * Returns as soon as the thread is started, so the caller can read getXML while polling
	 * continues in the background.
	 */
	public static POP3Checker startup() {
		POP3Checker pop = new POP3Checker();
		Thread t = new Thread(pop);
		t.start();
		return pop;
	}

	private POP3Checker() {
		
	}

	/**
	 * The returned Authenticator hands back the same login and password each time the session asks
	 * for credentials.
	 */
	private Authenticator createAuthenticator(final String login,
			final String password) {
		final String loginf = login;
		final String passwordf = password;
		return new Authenticator() {
			@Override
			protected PasswordAuthentication getPasswordAuthentication() {
				return new PasswordAuthentication(loginf, passwordf);
			}
		};
	}

	/**
	 * Replaces the session and store fields on every call. The SSL switch sets the POP3 (port 995)
	 * and IMAP (port 993) socket properties.
	 */
	private void createStore(String login, String password, String protocol,
			boolean authenticator, boolean ssl) {
		Properties props = new Properties();
		if (ssl) {
			props.setProperty("mail.pop3.socketFactory.class",
					"javax.net.ssl.SSLSocketFactory");
			props.setProperty("mail.pop3.socketFactory.port", "995");
			props.setProperty("mail.imap.socketFactory.class",
					"javax.net.ssl.SSLSocketFactory");
			props.setProperty("mail.imap.socketFactory.port", "993");
		}
		// realiza Autenticao
		Authenticator auth = null;
		if (authenticator)
			auth = createAuthenticator(login, password);
		// a session of its own, with this account's properties and authenticator
		session = Session.getInstance(props, auth);
		try {
			this.store = session.getStore(protocol);
		} catch (NoSuchProviderException e) {
			MyLogger.getLog().log(Level.INFO, e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Verifica cada conta de email cadastrada
	 */
	private void readEmails() {

		List<Emails> emails = daoEmail.listAllElements();
		MyLogger.getLog().info("Email accounts:" + emails.size());
		for (Emails email : emails) {

			MyLogger.getLog().info("Creating account");
			// An exception here is only logged and the loop still goes on to check the account
			// with whatever the store field holds.
			try {
				createStore(email.getUsuario(), email.getSenha(),
						email.getProtocolo(), email.isAutenticador(),
						email.isSslconnection());
			} catch (Exception e) {
				MyLogger.getLog().log(Level.INFO, e.getLocalizedMessage(), e);
			}
			MyLogger.getLog().info("Checking");
			try {
				Vector<String> xmls = null;
				// A null result, from a missing server, user or password or from a mail error,
				// leaves xmls null so the cache is not touched for this account, while an empty
				// vector is still passed to addXML.
				Vector<XMLInfo> infos = readXMLMessages(email.getServidorpop3(), email.getUsuario(), email.getSenha());
				if (infos != null) {
					xmls = new Vector<String>();
					for (XMLInfo info : infos)
						xmls.add(info.getXmlString());
				}
				if (xmls != null)
					XMLCache.getInstance().addXML(email.getId(), xmls);
			} catch (Exception e) {
				MyLogger.getLog().log(Level.INFO, e.getLocalizedMessage(), e);
			}
		}
	}

	/**
	 * Reads the XMLCache singleton that readEmails fills from the polling thread.
	 */
	public Hashtable<String, Vector<String>> getXML() {
		return XMLCache.getInstance().getXML();
	}

	/**
	 * Returns at most one XMLInfo per message, or null when a credential is missing or a
	 * MessagingException or IOException is caught.
	 */
	private Vector<XMLInfo> readXMLMessages(String pop3server, String user,
			String password) {
		Folder folder = null;
		try {
			if (pop3server == null||(user==null)|(password==null))
				return null;

			// connects to the message store
			store.connect(pop3server, user, password);

			// acesss the inbox folder
			folder = store.getFolder("INBOX");

			// open it
			folder.open(Folder.READ_WRITE);
			// The folder was opened READ_WRITE because setting the SEEN flag below changes the
			// messages.
			Message[] msgs = folder.getMessages();
			Vector<XMLInfo>messages = new Vector<XMLInfo>();
			MyLogger.getLog().info("Emails read:" + msgs.length);
			for (Message message : msgs) {
				MyLogger.getLog().info("subject:" +message.getSubject());
				for(Address address:message.getFrom()){
					System.out.println(address.toString()	);
				}
				// marca como lida
				message.setFlag(Flags.Flag.SEEN, true);
				MimeMultipart mm = null;
				// Messages whose content is not multipart leave mm null and add nothing.
				if (message.getContent() instanceof MimeMultipart) {
					mm = (MimeMultipart) message.getContent();
				}
				
				if (mm != null) {
					int bodies = mm.getCount();
					String xml = null;
					// Parts are scanned in order and the break stops at the first accepted one, so
					// a message with two NFe parts yields one entry.
					for (int k = 0; k < bodies; k++) {
						BodyPart bdp = mm.getBodyPart(k);
						MyLogger.getLog().info("tipo:"+bdp.getContentType());
						MyLogger.getLog().info("content:"+bdp.getContent());
						BASE64DecoderStream decoder = null;
						if(bdp.getContent() instanceof BASE64DecoderStream){
							decoder = (BASE64DecoderStream) bdp.getContent();
							
							File file = new File("C:\\k.xml");
							FileOutputStream out = new FileOutputStream(file);
							int buf = -1;
							while( (buf=decoder.read()) != -1)
							{
								out.write(buf);
							}
							out.close();
							decoder.close();
						}
						
						xml = extractXML(bdp);
						XMLInfo info = new XMLInfo();
						if (xml != null) {
							System.out.println("Trating XML:" + xml);
							info.setXmlString(xml);
							messages.add(info);
							break;
						}
					}
				}
			}
			// Passing true expunges messages flagged as deleted; shown code flags them only as
			// seen.
			folder.close(true);
			store.close();
			return messages;
		} catch (MessagingException e) {
			MyLogger.getLog().log(Level.INFO, e.getLocalizedMessage(), e);
		} catch (IOException e) {
			MyLogger.getLog().log(Level.INFO, e.getLocalizedMessage(), e);
		} finally {
			// after an error the folder and the connection are still open
			try {
				if (folder != null && folder.isOpen())
					folder.close(false);
				if (store != null && store.isConnected())
					store.close();
			} catch (MessagingException e) {
				MyLogger.getLog().log(Level.INFO, e.getLocalizedMessage(), e);
			}
		}

		// Reached only after one of the exceptions above was caught.
		return null;
	}

	/*
	 * Extract xml from body part
	 */
	private String extractXML(BodyPart bp) throws MessagingException,
			IOException {
		// Only parts whose content type starts with text/xml or text/plain are read, so "text/xml;
		// charset=UTF-8" passes while "application/xml" returns null; the text must also contain
		// both "<NFe" and "</NFe>".
		String xml = "";
		if (bp.getContentType().startsWith("text/xml")
				|| bp.getContentType().startsWith("text/plain")) {
			xml = bp.getContent().toString();
			if ((xml.contains("<NFe") && xml.contains("</NFe>")))
				return xml;
		}

		return null;
	}

	

	@Override
	public void run() {
		// Never ends; an interrupt during the sleep is logged and the next pass starts at once.
		while (true) {
			MyLogger.getLog().info("Checking Email");
			readEmails();
			try {
				Thread.sleep(TIME_CHECK);
			} catch (InterruptedException e) {
				MyLogger.getLog().log(Level.INFO, e.getLocalizedMessage(), e);
			}
		}
	}

	public static void main(String[] args) {
		// Configuration is set up before startup constructs the instance, whose DAO field is
		// created at that moment.
		Configurator.configure();
		
		POP3Checker p = startup();
		// Prints the cache contents every 2 seconds, forever.
		while(true){
		System.out.println(p.getXML().toString());
		try {
			Thread.sleep(2000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		}

	}

}
