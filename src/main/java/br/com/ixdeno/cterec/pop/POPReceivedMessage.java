/*
 * Reads one mail account through JavaMail for the ReceivedMessage interface: read connects to the
 * account's server, opens its inbox folder and keeps the message array, getMessages returns that
 * array, and close shuts the folder and store. Session, store, folder and messages are instance
 * state shared by these calls, so a caller runs read, then getMessages, then close. read reuses
 * the store while it is still connected and otherwise builds a new one from the account's
 * settings. main walks the messages with a visitor over multipart content and fills XMLInfo
 * entries with subject, senders, recipients and the state BAIXADA.
 */
package br.com.ixdeno.cterec.pop;

import br.com.ixdeno.cterec.emailcheck.ReceivedMessage;
import br.com.ixdeno.cterec.emailcheck.visitors.MyMultipartElement;
import br.com.ixdeno.cterec.emailcheck.visitors.MyReaderVistorImpl;
import br.com.ixdeno.cterec.persistence.Emails;
import br.com.ixdeno.cterec.persistence.XMLInfo;
import br.com.ixdeno.sefaz.log.MyLogger;
import br.com.ixdeno.sefaz.util.MainParameters;

import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;

import javax.mail.Address;
import javax.mail.Authenticator;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.NoSuchProviderException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.MimeMultipart;

public class POPReceivedMessage implements ReceivedMessage {

	private Session session;
	private Store store;
	/**
	 * Keeps the previous value, or null, when a later readXMLMessages call returns early or fails.
	 */
	private Message[] msgs;
	/**
	 * Left open after read so the messages can still load their content; close is what closes it.
	 */
	private Folder folder;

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
	 * Returns null after logging when no provider exists for the protocol.
	 */
	private Store createStore(String login, String password, String protocol,
			boolean authenticator, boolean ssl) {
		Properties props = new Properties();
		if (ssl) {
			props.setProperty("mail.pop3.socketFactory.class",
					"javax.net.ssl.SSLSocketFactory");
			props.setProperty("mail.pop3.socketFactory.port", "995");
			props.setProperty("mail.imap.socketFactory.port", "993");

		}
		// realiza Autenticao
		Authenticator auth = null;
		if (authenticator)
			auth = createAuthenticator(login, password);
		props.put("jp.gr.java_conf.roadster.net.pop.checkInterval", "1");
		props.put("jp.gr.java_conf.roadster.net.pop.checkActions",
				"open,hasNewMessages,<init>");
		// a session of its own, with this account's properties and authenticator
		session = Session.getInstance(props, auth);
		MyLogger.getLog().info("Session created!!...");
		try {
			return session.getStore(protocol);
		} catch (NoSuchProviderException e) {
			MyLogger.getLog().log(Level.INFO, e.getLocalizedMessage(), e);
		}
		return null;
	}

	/**
	 * Without authentic, connect uses no explicit credentials and relies on the session's
	 * properties and authenticator; a given inbox name is upper-cased, so "inbox" opens "INBOX".
	 */
	private void readXMLMessages(Store store, String server, String user, String password, String inboxname, boolean authentic, boolean delete) {

		try {
			if (server == null || (user == null) | (password == null))
				return;
			if (authentic)
				store.connect(server, user, password);
			else 
				store.connect();
			
			if(inboxname == null)
				folder = store.getFolder("INBOX");
			else
				folder = store.getFolder(inboxname.toUpperCase());
			
			// open it
			folder.open(Folder.READ_WRITE);
			MyLogger.getLog().info("Messages count: "+folder.getMessageCount());
			this.msgs = folder.getMessages();
		} catch (Exception e) {
			MyLogger.getLog().log(Level.INFO, e.getLocalizedMessage(), e);
			return;
		}
	}

	@Override
	public void read(Emails email) {// connects to the message store
		// A new session and store are created only when none exists or the previous one is
		// disconnected.
		if(store == null||(!store.isConnected())){
			store = createStore(email.getUsuario(), email.getSenha(),
					email.getProtocolo(), email.isAutenticador(),
					email.isSslconnection());
		}
		MyLogger.getLog().info("Store created!!"+store.getClass().getCanonicalName());
		// Server and password are trimmed but the user is not; the server and password must be
		// non-null here because trim is called on them.
		readXMLMessages(store, email.getServidorpop3().trim(), email.getUsuario(), email.getSenha().trim(), email.getInboxname() == null ? null : email.getInboxname().trim(), email.isAutenticador(), email.isDeleteemail());

	}

	@Override
	public void close() {
		try {
			// Passing true expunges messages flagged as deleted; the store is closed even when the
			// folder was never opened.
			if (folder != null && folder.isOpen())
				folder.close(true);
			store.close();
		} catch (Exception e) {
			MyLogger.getLog().log(Level.INFO, e.getLocalizedMessage(), e);
		}
	}

	@Override
	public Message[] getMessages() {
		// Returns the array itself, null before any successful read.
		return msgs;
	}
	
	public static void main(String[] args) throws Exception {
		
		MainParameters.processArguments(args);
		POPReceivedMessage m = new POPReceivedMessage();
		Emails e1 = new Emails();
		e1.setServidorpop3("pop.gmail.com");
		e1.setAutenticador(true);
		e1.setSslconnection(true);
		e1.setUsuario("receiver@mail.example");
		e1.setSenha("PASSWORD");
		e1.setProtocolo("pop3");
		e1.setInboxname("inbox");
		e1.setDeleteemail(false);
		Vector<Emails> es = new Vector<Emails>();
		es.add(e1);
		for(Emails e:es){
			
			
			m.read(e);
			Message[] msgs = m.getMessages();
			Vector<XMLInfo>messages = new Vector<XMLInfo>();
			MyLogger.getLog().info("Emails readed:" + msgs.length);
			for (Message message : msgs) {
				System.out.println(message.isSet(Flags.Flag.SEEN));
				// A new visitor per message keeps the XMLs and text from one message out of the
				// next.
				MyReaderVistorImpl visitor = new MyReaderVistorImpl();
				// marca como lida
				message.setFlag(Flags.Flag.SEEN, true);
				MimeMultipart mm = null;
				if (message.getContent() instanceof MimeMultipart) {
					mm = (MimeMultipart) message.getContent();
					MyMultipartElement mmt = new MyMultipartElement();
					mmt.setMultipart(mm);
					mmt.accept(visitor);
				}
				Vector<XMLInfo> xmls = visitor.getXmls();
				// Every XMLInfo from the same message gets the same subject, message text, sender
				// list and recipient list, rebuilt for each entry.
				for(XMLInfo info:xmls){
					info.setSubject(message.getSubject());
					info.setMessage(visitor.getMessage());
					Vector<String> fromsv = new Vector<String>();
					for (Address address : message.getFrom()) {
						fromsv.add(address.toString());
					}
					
					Vector<String> tov = new Vector<String>();
					for (Address address : message.getAllRecipients()) {
						tov.add(address.toString());
					}
					
					info.setFromEmail(fromsv);
					info.setToEmails(tov);
					info.setEstado(XMLInfo.ESTADO_XML.BAIXADA);
					messages.add(info);
				}

			}
			// Closing comes after all content reads because these messages load their content from
			// the open folder.
			m.close();
		}
	}

}
