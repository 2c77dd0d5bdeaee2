/*
 * Builds a class loader over jar files listed in the configure resource bundle, then checks which
 * JavaMail providers are installed. getMessages opens a session with empty properties and asks for
 * the mypop3 store and the mysmtp transport. It prints their class names and whether they match
 * the exJello Exchange classes. It returns null in every path, while close and read do nothing,
 * and main runs the check once.
 */
package br.com.ixdeno.cterec.smtp;

import br.com.ixdeno.cterec.emailcheck.ReceivedMessage;
import br.com.ixdeno.cterec.persistence.Emails;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.Transport;
import javax.mail.event.TransportEvent;
import javax.mail.event.TransportListener;

public class SMTPReceivedMessage implements ReceivedMessage {

  private JarFileLoader loader;

  /**
   * Loaded as the object is built, before the constructor body runs; a missing configure bundle
   * makes construction throw MissingResourceException.
   */
  private ResourceBundle rb = ResourceBundle.getBundle("configure");

  public SMTPReceivedMessage() {
    // The jars key holds a comma-separated list of paths; entries are not trimmed, so spaces
    // around commas stay in the paths.
    String[] jars = rb.getString("jars").split(",");
    URL[] urls = new URL[jars.length];
    int counter = 0;
    for (String jar : jars) {
      System.out.println("load:" + jar);

      try {
        // The "!/" suffix makes the URL refer to the whole jar file.
        URL url = new URL("jar", "", "file:" + jar + "!/");
        // A malformed entry is printed and skipped, leaving a null slot at the end of urls.
        urls[counter++] = url;
      } catch (MalformedURLException e) {
        e.printStackTrace();
      }
    }
    loader = new JarFileLoader(urls);
  }

  @Override
  public void close() {
  }

  @Override
  public Message[] getMessages() {
    try {
      Session session = Session.getInstance(new Properties());
      // getStore and getTransport throw when no provider is registered for the protocol name; the
      // exception is caught and printed below.
      Store store = session.getStore("mypop3");
      String storeClass = store.getClass().getName();
      System.out.println("POP3 Store provider class is \"" + storeClass + "\".");
      System.out.println("The exJello POP3 provider " + ("org.exjello.mail.ExchangeStore".equals(storeClass) ? "IS" : "is NOT") + " installed.");
      System.out.println();

      Transport transport = session.getTransport("mysmtp");
      transport.addTransportListener(new TransportListener() {
        @Override
        public void messagePartiallyDelivered(TransportEvent transportEvent) {
        }

        @Override
        public void messageNotDelivered(TransportEvent transportEvent) {
        }

        @Override
        public void messageDelivered(TransportEvent transportEvent) {
        }
      });
      String transportClass = transport.getClass().getName();
      System.out.println("SMTP Transport provider class is \"" + transportClass + "\".");
      System.out.println("The exJello SMTP provider " + ("org.exjello.mail.ExchangeTransport".equals(transportClass) ? "IS" : "is NOT") + " installed.");
    } catch (Exception e) {
      e.printStackTrace();
    }

    return null;
  }

  @Override
  public void read(Emails email) {
  }

  public static void main(String[] args) {
    SMTPReceivedMessage rcvr = new SMTPReceivedMessage();
    rcvr.getMessages();
  }
}
