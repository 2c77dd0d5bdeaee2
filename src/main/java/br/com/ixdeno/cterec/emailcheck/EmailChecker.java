/*
 * Reads each stored mail account, pulls XML documents out of its messages and hands them to
 * XMLController as XMLInfo records. It has two drivers. run() loops forever on the thread that
 * startup() creates, and execute() is the Quartz job that startQuartz() schedules from cron
 * expressions in the "email" bundle. Both go account by account through readEmails into
 * readAndProcessXMLMessages. That method gets a ReceivedMessage from EmailCheckerFactory, reads
 * the account, walks every message with MyReaderVistorImpl and closes the receiver. Keys of
 * messages already handled are kept in readed, which is loaded from list.txt by the constructor
 * and rewritten after each new key, so a message is skipped even after a restart.
 */
package br.com.ixdeno.cterec.emailcheck;

import br.com.ixdeno.cterec.emailcheck.visitors.MyMultipartElement;
import br.com.ixdeno.cterec.emailcheck.visitors.MyReaderVistorImpl;
import br.com.ixdeno.cterec.log.XMLInfoLogger;
import br.com.ixdeno.cterec.manager.XMLController;
import br.com.ixdeno.cterec.persistence.Emails;
import br.com.ixdeno.cterec.persistence.XMLInfo;
import br.com.ixdeno.cterec.tool.MessageMailSerializer;
import br.com.ixdeno.cterec.util.Configurator;
import br.com.ixdeno.sefaz.log.MyLogger;
import br.com.ixdeno.sefaz.persistence.dao.DAO;
import br.com.ixdeno.sefaz.persistence.dao.DaoFactory;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;

import javax.mail.Address;
import javax.mail.BodyPart;
import javax.mail.Flags;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.MimeMultipart;

import org.quartz.CronTrigger;
import org.quartz.InterruptableJob;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.Scheduler;
import org.quartz.SchedulerFactory;
import org.quartz.StatefulJob;
import org.quartz.UnableToInterruptJobException;
import org.quartz.impl.StdSchedulerFactory;

public class EmailChecker implements Runnable, Checker, StatefulJob, InterruptableJob {

	/**
	 * 60 * 1000 ms is one minute. The code sleeps this long after each account and, in run(), once
	 * more after each full pass, so a pass over 3 accounts lasts at least 4 minutes plus reading
	 * time.
	 */
	private static long TIME_CHECK = 60 * 1000;

	/**
	 * Replaced on every readAndProcessXMLMessages call and closed at the end of it, so it only
	 * holds the receiver of the account being read.
	 */
	private ReceivedMessage receiver;
	

	/**
	 * Set once in the constructor; a null DAO ends the process there, so the other methods can use
	 * it without a check.
	 */
	private DAO<Emails> daoEmail;

	/**
	 * Quartz creates a new EmailChecker through the no-arg constructor for each firing, so the DAO
	 * and list.txt are loaded again every time. The one-minute pauses make one firing last at
	 * least a minute per account.
	 */
	@Override
	public void execute(JobExecutionContext context) throws JobExecutionException {

		MyLogger.getLog().info(
				"Starting task: " + context.getJobDetail().getFullName());

		List<Emails> emails = daoEmail.listAllElements();

		for (Emails email : emails) {

			daoEmail.reLoadEntity(email);
			MyLogger.getLog().info(
					"**************************** Checking account:"
							+ email.getServidorpop3());
			readEmails(email);

			try {
				Thread.sleep(TIME_CHECK);
			} catch (InterruptedException e) {
				MyLogger.getLog().log(Level.INFO, e.getLocalizedMessage(),
						e);
			}

		}
		try {
		// Only a hint to the JVM; the catches keep a failure here from reaching Quartz as a job
		// error.
		System.gc();
		} catch (Exception e1) {
			MyLogger.getLog().log(Level.INFO,
					e1.getLocalizedMessage(), e1);
		}
		catch (Throwable t) {
			MyLogger.getLog().log(Level.INFO,
					t.getLocalizedMessage(), t);
		}
		
		MyLogger.getLog().info("Finish check email");	
	}

	/**
	 * Each key in the "email" bundle becomes the job name and group, and its value is the cron
	 * expression, giving one JobDetail and one CronTrigger per key. The scheduler starts first;
	 * jobs added afterwards still fire. Any failure, such as a bad cron expression or a missing
	 * bundle, is logged and ends the process, even if some jobs were already scheduled.
	 */
	public static void startQuartz() {
		try {

			SchedulerFactory schedFact = new StdSchedulerFactory();

			Scheduler scheduler = schedFact.getScheduler();

			scheduler.start();

			ResourceBundle emailcheck = ResourceBundle
					.getBundle("email");

			Set<String> keys = emailcheck.keySet();

			for (String taskname : keys) {

				MyLogger.getLog().info("Setting task:" + taskname);

				JobDetail jobDetail = new JobDetail(taskname, taskname,
						EmailChecker.class);

				CronTrigger trigger = new CronTrigger(taskname, taskname);

				String crons = emailcheck.getString(taskname);

				trigger.setCronExpression(crons);

				scheduler.scheduleJob(jobDetail, trigger);
			}

		} catch (Exception e) {
			MyLogger.getLog().log(Level.INFO, e.getLocalizedMessage(), e);
			System.exit(1000);
		}

	}

	/**
	 * The constructor runs on the calling thread, so the DAO and list.txt are loaded before the
	 * polling thread starts.
	 */
	public static void startup() {

		MyLogger.getLog().info("Initializing");
		
		EmailChecker checker = new EmailChecker();
		
		
		Thread t = new Thread(checker);

		t.start();
	}

	public EmailChecker() {
		
		this.daoEmail = DaoFactory
				.createDAO(br.com.ixdeno.cterec.persistence.Emails.class);

		if (daoEmail == null) {

			System.exit(1001);
		}

		loadlist();

	}

	
	


	/**
	 * The field initializer of readed runs before the constructor body calls this, so if list.txt
	 * is missing or unreadable, readed stays an empty vector and every message counts as new.
	 */
	private void loadlist() {
		try {
			ObjectInputStream inputStream = new ObjectInputStream(
					new FileInputStream("list.txt"));

			readed = (Vector<String>) inputStream.readObject();

			inputStream.close();

		} catch (FileNotFoundException e) {

			e.printStackTrace();
		} catch (IOException e) {

			e.printStackTrace();
		} catch (ClassNotFoundException e) {

			e.printStackTrace();
		}

	}

	
	
	/**
	 * Rewrites all of list.txt on every call. If the write fails, it is only logged, and the new
	 * keys exist only in memory until a later save succeeds.
	 */
	private void savelist() {

		ObjectOutputStream outputStream;
		try {
			outputStream = new ObjectOutputStream(
					new FileOutputStream("list.txt"));

			outputStream.writeObject(readed);

			outputStream.close();

		} catch (Exception e) {
			
			MyLogger.getLog().log(Level.INFO, e.getLocalizedMessage(), e);
					
		}

	}

	/**
	 * Catches everything, so a failing account does not stop the loop over the other accounts.
	 */
	private void readEmails(Emails email) {

		MyLogger.getLog().info("Checking mail box!");

	

		try {

			

			readAndProcessXMLMessages(email);
			
		} catch (Exception e) {

				MyLogger.getLog().log(Level.INFO, e.getLocalizedMessage(), e);
		}
	}

	// ids of messages already processed, persisted in list.txt
	private Vector<String> readed = new Vector<String>();

	/**
	 * The duplicate key is all Message-ID header values joined, followed by the subject. For
	 * example, ID "<a1@x>" and subject "CT-e 10" give "<a1@x>CT-e 10". Two messages with equal
	 * headers and subject therefore count as one.
	 */
	private Vector<XMLInfo> readAndProcessXMLMessages(Emails account) {

		this.receiver = EmailCheckerFactory.createReceived();
		
		this.receiver.read(account);

		Message[] msgs = this.receiver.getMessages();

		Vector<XMLInfo> messages = new Vector<XMLInfo>();

		MyLogger.getLog().info("Emails readed:" + msgs.length);

		for (int counter = 0; counter < msgs.length; counter++) {

			MyLogger.getLog().info("Read e-mail: " + counter);

			Message message = msgs[counter];

			try {
				MyLogger.getLog().info(message.getSubject());
			} catch (MessagingException e1) {
				MyLogger.getLog().log(Level.INFO, e1.getLocalizedMessage(), e1);
			}

			try {

				// Set before the duplicate check, so skipped messages are marked seen as well.
				message.setFlag(Flags.Flag.SEEN, true);

				String messageid = "";

				String[] header = message.getHeader("Message-ID");

				if (header != null) {

					for (String h1 : header) {
						if (h1 != null)
							messageid += h1;
					}
				}
				
				if (message!=null&&message.getSubject()!=null){
					messageid+=message.getSubject();
				}
					
				
				MyLogger.getLog().info("Message-ID:" + messageid);

				if (readed.contains(messageid)) {

					MyLogger.getLog().info(
							"***************************** skiping message:"
									+ messageid);
					continue;
				}

				// The key is recorded and saved before the content is processed. A message whose
				// processing then fails is not read again; it goes to MessageMailSerializer
				// instead.
				readed.add(messageid);
				savelist();

			} catch (Exception e) {

				// If header or subject access throws here, the message still goes on to
				// processing, but its key may not be recorded.
				e.printStackTrace();
			}

			try {

				if (account.isDeleteemail())
					message.setFlag(Flags.Flag.DELETED, true);
				else
					message.setFlag(Flags.Flag.SEEN, true);
				
				MyReaderVistorImpl visitor = new MyReaderVistorImpl();
                      
				MimeMultipart mm = null;
				
				// Only multipart content is given to the visitor; other message bodies are not
				// searched for XML.
				if (message.getContent() instanceof MimeMultipart) {

					mm = (MimeMultipart) message.getContent();

					MyMultipartElement mmt = new MyMultipartElement();

					mmt.setMultipart(mm);

					mmt.accept(visitor);
				}
				
				// Cancellation documents are sent to the controller before the regular XMLs of the
				// same message.
				Vector<String> xmlcancel = visitor.getXmlcancel();

				if (xmlcancel != null) {

					for (String xml : xmlcancel) {

						XMLController.getControllerInstance().processXMLCanc(
								xml);
					}

				}

				Vector<XMLInfo> xmls = visitor.getXmls();

				for (XMLInfo info : xmls) {

					info.setSubject(message.getSubject());
					
					info.setMessage(visitor.getMessage());

					Vector<String> fromsv = new Vector<String>();

					Vector<String> tov = new Vector<String>();

					// If the address lookup fails, it is logged and the record goes on with
					// whatever addresses were collected up to that point.
					try {

						if (message.getFrom() != null) {

							for (Address address : message.getFrom()) {
								
								if (address!=null)
									fromsv.add(address.toString());
							}
						}
						
						if (message.getAllRecipients() != null) {

							for (Address address : message.getAllRecipients()) {
								if (address!=null)
								tov.add(address.toString());
							}
						}

					} catch (Exception e) {
						
						MyLogger.getLog().log(Level.INFO, e.getLocalizedMessage(), e);
					}

					info.setFromEmail(fromsv);

					info.setToEmails(tov);

					// The state is set before logging and before the controller call, so both see
					// it as downloaded.
					info.setEstado(XMLInfo.ESTADO_XML.BAIXADA);

					messages.add(info);
					
					XMLInfoLogger.getInstace().log(info);

					XMLController.getControllerInstance().processXMLInfo(info);

				}

			} catch (Exception e) {

				// On any failure, the message is logged and written out through
				// MessageMailSerializer; XMLInfo records already passed to the controller for this
				// message stay processed.
				MyLogger.getLog().info("***************************** MESSAGE ERROR PROCESSING: " + message.toString() + "**********************************************");
				MyLogger.getLog().log(Level.INFO, e.getLocalizedMessage(), e);
				MessageMailSerializer.writeMessage(message, null);

			}

			
		}

		MyLogger.getLog().info("close connection!!");

		this.receiver.close();

		return messages;
	}

	/**
	 * Returns the body only for text/xml or text/plain parts that contain both "<NFe" and
	 * "</NFe>"; otherwise it returns null.
	 */
	private String extractXML(BodyPart bp) throws MessagingException,
			IOException {

		String xml = "";

		if (!bp.getContentType().startsWith("text/xml")
				&& !bp.getContentType().startsWith("text/plain")

		)
			return null;

		xml = bp.getContent().toString();

		if (xml.contains("<NFe") && xml.contains("</NFe>"))
			return xml;

		return null;
	}

	/**
	 * Never returns. An exception while listing accounts is logged and the loop waits one minute
	 * before it tries again.
	 */
	@Override
	public void run() {

		for (;;) {

			try {
				MyLogger.getLog().info("Checking Email");

				List<Emails> emails = daoEmail.listAllElements();

				for (Emails email : emails) {

					daoEmail.reLoadEntity(email);

					MyLogger.getLog().info(
							"**************************** Cheking account:"
									+ email.getServidorpop3());

					readEmails(email);

					try {
						Thread.sleep(TIME_CHECK);
					} catch (InterruptedException e) {
						MyLogger.getLog().log(Level.INFO, e.getLocalizedMessage(),
								e);
					}

				}
			} catch (Exception e) {

				MyLogger.getLog().log(Level.INFO, e.getLocalizedMessage(), e);
			}

			try {
				Thread.sleep(TIME_CHECK);
			} catch (InterruptedException e) {
				MyLogger.getLog().log(Level.INFO, e.getLocalizedMessage(), e);
			}
		}
	}

	/**
	 * Loads configuration, starts the polling thread, then keeps the main thread alive in a
	 * 2-second sleep loop.
	 */
	public static void main(String[] args) {
		
		Configurator.configure();

		startup();
			
		for (;;)
		{
			
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				
				e.printStackTrace();
			}
			
		}
	}

	/**
	 * Does nothing, so an interrupt request from Quartz lets the running execute go on to its end.
	 */
	@Override
	public void interrupt() throws UnableToInterruptJobException {
		
	}

}
