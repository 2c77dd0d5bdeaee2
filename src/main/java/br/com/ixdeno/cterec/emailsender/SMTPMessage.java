/*
 * Holds the parts of one outgoing email: subject, body text, the To and Cc address lists, the
 * attachment file names, and the XMLInfo record the mail is about. The accessors only store and
 * hand back references, so each Vector is shared with the caller. No field is checked or
 * defaulted, so any of them can be null.
 */
package br.com.ixdeno.cterec.emailsender;

import br.com.ixdeno.cterec.persistence.XMLInfo;

import java.io.Serializable;
import java.util.Vector;

public class SMTPMessage implements Serializable {

    /**
     * A fixed serial version keeps stored or transferred instances readable as long as the field
     * layout stays compatible.
     */
    private static final long serialVersionUID = 1L;

    private String subject;
    private XMLInfo xmlInfo;
    private String message;
    private Vector<String> tos;
    private Vector<String> ccs;
    private Vector<String> attachedfiles;

    public String getSubject() {
        return subject;
    }

    public void setSubject(final String subject) {
        this.subject = subject;
    }

    public XMLInfo getXmlInfo() {
        return xmlInfo;
    }

    public void setXmlInfo(final XMLInfo xmlInfo) {
        this.xmlInfo = xmlInfo;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(final String message) {
        this.message = message;
    }

    public Vector<String> getTos() {
        return tos;
    }

    public void setTos(Vector<String> tos) {
        this.tos = tos;
    }

    public Vector<String> getCcs() {
        return ccs;
    }

    public void setCcs(Vector<String> ccs) {
        this.ccs = ccs;
    }

    public Vector<String> getAttachedfiles() {
        return attachedfiles;
    }

    public void setAttachedfiles(Vector<String> attachedfiles) {
        this.attachedfiles = attachedfiles;
    }

}
