/*
 * Declares a visitor over the parts of a MIME message, with one callback for nested multiparts,
 * one for leaf body parts, and a counter hook.
 */
package br.com.ixdeno.cterec.emailcheck.visitors;

import java.util.Hashtable;

import javax.mail.BodyPart;
import javax.mail.internet.MimeMultipart;

public interface MyMessageVisitor {

	public void visit(MimeMultipart multipart, Hashtable<String, String> prop)
			throws Exception;

	public void visit(BodyPart element, Hashtable<String, String> prop)
			throws Exception;

	public void addCounter();
}
