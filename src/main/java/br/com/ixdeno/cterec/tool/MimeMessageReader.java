/*
 * Turns raw e-mail data into JavaMail messages, from an open stream or a file path, using a
 * session whose SMTP host is a fixed placeholder. readFileIS also stores a copy of the parsed
 * message through MessageMailSerializer. main is a manual run: it parses one fixed file, collects
 * the XMLInfo items that MyReaderVistorImpl gathers from its parts, and hands each one to
 * XMLController.
 */
package br.com.ixdeno.cterec.tool;

import br.com.ixdeno.cterec.emailcheck.visitors.MyReaderVistorImpl;
import br.com.ixdeno.cterec.manager.XMLController;
import br.com.ixdeno.cterec.persistence.XMLInfo;
import br.com.ixdeno.cterec.util.Configurator;
import br.com.ixdeno.sefaz.log.MyLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public class MimeMessageReader {
	
	public static Message readFileIS(InputStream fis) throws Exception {
		
		MyLogger.getLog().info("%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%% creating file EML:"+fis.toString());
		
		String host = "host.com";

		// These are the live JVM-wide properties, so setting the host here changes it for the
		// whole process, not just for this session.
		Properties properties = System.getProperties(); 				// get the
																		// System
																		// Properties
		properties.setProperty("mail.smtp.host", host); 				// set
																		// the
																		// SMTP
																		// server

		Session session = Session.getInstance(properties);

		// The constructor reads the whole message from the stream before the copy is written.
		MimeMessage email = new MimeMessage(session, fis);

		// write original message
		MessageMailSerializer.writeMessageOwnName(email, fis.toString());

		return email;

	}

	public static Message readFile(String filepath) throws Exception {

		MyLogger.getLog().info("%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%% creating file EML:"+filepath);

		File f = new File(filepath);

		String host = "host.com";

		Properties properties = System.getProperties(); 				// get the
																		// System
																		// Properties
		properties.setProperty("mail.smtp.host", host); 				// set
																		// the
																		// SMTP
																		// server

		Session session = Session.getInstance(properties);

		FileInputStream fis = new FileInputStream(f);

		return new MimeMessage(session, fis);

	}

	public static void main(String args[]) {

		Configurator.configure();
		try {


			Message mm = readFile("G:\\mail.google.com");
			
			MyReaderVistorImpl visitor = new MyReaderVistorImpl();
			
			Hashtable<String,String> prop = new Hashtable<String, String>();

			// The cast assumes a multipart message; a single-part one throws ClassCastException,
			// which is caught and printed below.
			visitor.visit((MimeMultipart) mm.getContent(),prop);
			
			Vector<XMLInfo> xmls = visitor.getXmls();
			
			System.out.println(xmls.size());
			
			for (Iterator iterator = xmls.iterator(); iterator.hasNext();) {

				XMLInfo info = (XMLInfo) iterator.next();
				
				System.out.println(info.getId());

				XMLController.getControllerInstance().processXMLInfo(info);
				
			}
			

		} catch (Exception e) {

			e.printStackTrace();

		}

	}

}
