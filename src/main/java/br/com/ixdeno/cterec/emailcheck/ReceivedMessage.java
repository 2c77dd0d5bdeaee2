/*
 * Mail source contract: EmailChecker calls read, then getMessages, then close.
 */
package br.com.ixdeno.cterec.emailcheck;

import br.com.ixdeno.cterec.persistence.Emails;

import javax.mail.Message;

public interface ReceivedMessage {


	public abstract void read(Emails email);

	public abstract void close();

	public abstract Message[] getMessages();

}
