/*
 * Picks the mail reader named by "protocolo" in the "configure" bundle: "smtp" gives
 * SMTPReceivedMessage, "pop" gives POPReceivedMessage.
 */
package br.com.ixdeno.cterec.emailcheck;

import br.com.ixdeno.cterec.pop.POPReceivedMessage;
import br.com.ixdeno.cterec.smtp.SMTPReceivedMessage;

import java.util.ResourceBundle;

public class EmailCheckerFactory {

	public static ReceivedMessage createReceived() {
		
				
		ResourceBundle rb = null;
		
		String protocol = null;
		
		// If the bundle or the key is missing, the exception is printed and POP is used.
		try {
		
		rb = ResourceBundle
				.getBundle("configure");		
		
		protocol = rb.getString("protocolo");
		
		
		} catch (Exception e) {
			e.printStackTrace();
			
			return new POPReceivedMessage ();
			
				
		}
		
		
		ReceivedMessage rsvr = null;
		
		// The comparison ignores case, so "POP" also selects POP; any other value leaves rsvr
		// null.
		if (protocol.toLowerCase().equals("smtp"))
		rsvr = new SMTPReceivedMessage ();
		if (protocol.toLowerCase().equals("pop"))
		rsvr = new POPReceivedMessage ();
		
		
		
	
		return rsvr;
	}
	
	

}
