/*
 * Stores one received XML document under a caller-set string id. It holds the XML text, dates,
 * CNPJ fields, serie and numero, and the email it arrived with: subject, message, sender and
 * recipient lists, and up to three attachments with their names. It also keeps protocol XMLs, a
 * processing state, a type (CTE or NFE) and a report status. Being Serializable lets it travel as
 * an RMI argument, as ListenerXMLInfo.notify and NotifierXMLInfo.notifyListeners take it. equals
 * and hashCode use only id.
 */
package br.com.ixdeno.cterec.persistence;

import java.io.Serializable;
import java.util.Date;
import java.util.Vector;

import javax.persistence.Basic;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

@Entity
public class XMLInfo implements Serializable{

	private static final long serialVersionUID = 1L;

	public static enum REPORT_STATUS {NOT_PUT, PUT, AGAIN}
	public static enum XML_TYPE {CTE, NFE}
	
	public static enum ESTADO_XML {	BAIXADA, RECEBIDA, PROCESSADA, VALIDADA, NAO_VALIDADA, CANCELADA, ERRO_ASSINATURA, XML_ALTERADO, VALIDADA_SEMXML, CANCELADA_SEMXML, NAO_VALIDADA_SEMXML, CHECADA_NA_LEITORA, XML_DOWNLOADED};

	/**
	 * Natural string key with no generator, so it must be set before the entity is persisted.
	 */
	@Id
	private String id;
	private String namefile;
	/**
	 * The large text is stored as a lob. Lazy fetch is only a hint to the provider, so the text
	 * may still load with the row.
	 */
	@Lob
	@Basic(fetch=FetchType.LAZY)
	private String xmlString;
	@Temporal(TemporalType.TIMESTAMP)
	private Date dataRecebida;
	/**
	 * Kept as text, unlike the timestamp fields around it, so the value is stored exactly as given
	 * with no date conversion.
	 */
	private String dataAutorizacaoSefaz;
	@Temporal(TemporalType.TIMESTAMP)
	private Date dataProcessada;	
	private String cnpjEmitente;
	private String cnpjRemitente;
	private String cnpjDestinatario;
	private int serie;
	private int numero;
	private int other;
	private String protocolo;
	private String aditionalData;
	private String subject;
	@Lob
	private String message;
	@Lob
	private Vector<String> fromEmail;
	@Lob
	private Vector<String> toEmails;
	private String messageSefaz;
	@Lob
	private String xmlProtocolo;
	@Lob
	private String xmlProtCancel;
	private ESTADO_XML estado;
	private String emailid;
	/**
	 * Three fixed slots for attachment bytes. attachedNameFiles holds names as a serialized
	 * Vector, and nothing in this class ties name order to slot number.
	 */
	@Lob
	private byte[] attachedFile1;
	@Lob
	private byte[] attachedFile2;
	@Lob
	private byte[] attachedFile3;
	@Lob
	private Vector<String> attachedNameFiles;
	
	/**
	 * Ordinal storage under JPA defaults: CTE is 0 and NFE is 1.
	 */
	private XML_TYPE type;
	/**
	 * Initialized here, so each new instance, including one built by the provider's no-arg
	 * constructor, starts as NOT_PUT until a stored value is applied.
	 */
	private REPORT_STATUS relatoriostatus = REPORT_STATUS.NOT_PUT;
	
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getXmlString() {
		return xmlString;
	}
	public void setXmlString(String xmlString) {
		this.xmlString = xmlString;
	}
	public Date getDataRecebida() {
		return dataRecebida;
	}
	public void setDataRecebida(Date dataRecebida) {
		this.dataRecebida = dataRecebida;
	}
	public String getDataAutorizacaoSefaz() {
		return dataAutorizacaoSefaz;
	}
	public void setDataAutorizacaoSefaz(String dataAutorizacaoSefaz) {
		this.dataAutorizacaoSefaz = dataAutorizacaoSefaz;
	}		
	public Date getDataProcessada() {
		return dataProcessada;
	}
	public void setDataProcessada(Date dataProcessada) {
		this.dataProcessada = dataProcessada;
	}
	public String getCnpjEmitente() {
		return cnpjEmitente;
	}
	public void setCnpjEmitente(String cnpjEmitente) {
		this.cnpjEmitente = cnpjEmitente;
	}
	public String getCnpjRemitente() {
		return cnpjRemitente;
	}
	public void setCnpjRemitente(String cnpjRemitente) {
		this.cnpjRemitente = cnpjRemitente;
	}
	public String getCnpjDestinatario() {
		return cnpjDestinatario;
	}
	public void setCnpjDestinatario(String cnpjDestinatario) {
		this.cnpjDestinatario = cnpjDestinatario;
	}
	public int getSerie() {
		return serie;
	}
	public void setSerie(int serie) {
		this.serie = serie;
	}
	public int getNumero() {
		return numero;
	}
	public void setNumero(int numero) {
		this.numero = numero;
	}
	public int getOther() {
		return other;
	}
	public void setOther(int other) {
		this.other = other;
	}
	public String getProtocolo() {
		return protocolo;
	}
	public void setProtocolo(String protocolo) {
		this.protocolo = protocolo;
	}
	public String getXmlProtocolo() {
		return xmlProtocolo;
	}
	public void setXmlProtocolo(String xmlProtocolo) {
		this.xmlProtocolo = xmlProtocolo;
	}	
	public ESTADO_XML getEstado() {
		return estado;
	}
	public void setEstado(ESTADO_XML estado) {
		this.estado = estado;
	}	
	public String getEmailid() {
		return emailid;
	}
	public void setEmailid(String emailid) {
		this.emailid = emailid;
	}
	public byte[] getAttachedFile1() {
		return attachedFile1;
	}
	public void setAttachedFile1(byte[] attachedFile1) {
		this.attachedFile1 = attachedFile1;
	}
	public byte[] getAttachedFile2() {
		return attachedFile2;
	}
	public void setAttachedFile2(byte[] attachedFile2) {
		this.attachedFile2 = attachedFile2;
	}
	public byte[] getAttachedFile3() {
		return attachedFile3;
	}
	public void setAttachedFile3(byte[] attachedFile3) {
		this.attachedFile3 = attachedFile3;
	}
	public Vector<String> getAttachedNameFiles() {
		return attachedNameFiles;
	}
	public void setAttachedNameFiles(Vector<String> attachedNameFiles) {
		this.attachedNameFiles = attachedNameFiles;
	}	
	public String getAditionalData() {
		return aditionalData;
	}
	public void setAditionalData(String aditionalData) {
		this.aditionalData = aditionalData;
	}	
	public String getSubject() {
		return subject;
	}
	public void setSubject(String subject) {
		this.subject = subject;
	}
	public String getMessage() {
		return message;
	}
	public void setMessage(String message) {
		this.message = message;
	}
	public Vector<String> getFromEmail() {
		return fromEmail;
	}
	public void setFromEmail(Vector<String> fromEmail) {
		this.fromEmail = fromEmail;
	}
	public Vector<String> getToEmails() {
		return toEmails;
	}
	public void setToEmails(Vector<String> toEmails) {
		this.toEmails = toEmails;
	}
	public String getNamefile() {
		return namefile;
	}
	public void setNamefile(String namefile) {
		this.namefile = namefile;
	}
	public String getMessageSefaz() {
		return messageSefaz;
	}
	public void setMessageSefaz(String messageSefaz) {
		this.messageSefaz = messageSefaz;
	}		
	public String getXmlProtCancel() {
		return xmlProtCancel;
	}
	public void setXmlProtCancel(String xmlProtCancel) {
		this.xmlProtCancel = xmlProtCancel;
	}
	public XML_TYPE getType() {
		return type;
	}
	public void setType(XML_TYPE type) {
		this.type = type;
	}
	public void setRelatoriostatus(REPORT_STATUS relatoriostatus) {
		this.relatoriostatus = relatoriostatus;
	}
	
	/**
	 * Compares only id. Any argument that is not an XMLInfo, null included, gives false.
	 */
	@Override
	public boolean equals(Object obj){
		if(obj instanceof XMLInfo){
			XMLInfo info = (XMLInfo) obj;
			return id.equals(info.id);
		}else{
			return false ;
		}
	}

	@Override
	public int hashCode() {
		// only the id, as in equals
		return id == null ? 0 : id.hashCode();
	}
	
}
