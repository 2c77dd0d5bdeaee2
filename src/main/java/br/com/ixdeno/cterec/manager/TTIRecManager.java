/*
 * Declares the remote manager interface, extending NotifierXMLInfo. Clients use it to query and
 * reprocess stored XML documents, manage companies, email recipients, directories, users and SMTP
 * accounts, download files, build reports and archives, and log client operations. Every method
 * throws RemoteException, so any call can fail in transport as well as in its own logic. Arguments
 * and results such as XMLInfo, Empresa, Hashtable, Vector and File are passed by value between
 * client and server, so they must be serializable for RMI.
 */
package br.com.ixdeno.cterec.manager;

import br.com.ixdeno.cterec.emailsender.SMTPMessage;
import br.com.ixdeno.cterec.notifier.NotifierXMLInfo;
import br.com.ixdeno.cterec.persistence.Diretorios;
import br.com.ixdeno.cterec.persistence.Emails;
import br.com.ixdeno.cterec.persistence.Empresa;
import br.com.ixdeno.cterec.persistence.OpClientLog;
import br.com.ixdeno.cterec.persistence.SMTPInfo;
import br.com.ixdeno.cterec.persistence.Usuario;
import br.com.ixdeno.cterec.persistence.XMLInfo;
import br.com.ixdeno.cterec.persistence.XMLLogHistory;
import br.com.ixdeno.sefaz.remote.CNPJData;

import java.io.File;
import java.rmi.RemoteException;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

public interface TTIRecManager extends NotifierXMLInfo {

	/**
	 * Filters by emitter and recipient CNPJ within a date range, with extra criteria passed
	 * untyped in the filtros map.
	 */
	public List<XMLInfo> findXMLInfo(String cnpjEmt, String cnpjDest, Date initDate, Date finalDate, Hashtable<String, Object> filtros)throws RemoteException;
	
	/**
	 * Adds serie and the nini and nfim bounds, all given as strings, to the emitter, recipient and
	 * date filters of the shorter overload.
	 */
	public List<XMLInfo> findXMLInfo(String emitente, String destinatario, String serie, String nini, String nfim, Date initDate, Date finalDate, Hashtable<String, Object> filtros)throws RemoteException;
	
	public void saveDirectory(Diretorios dir) throws RemoteException;
	
	public List<Empresa> getAllEmpresas() throws RemoteException;

	public List<Empresa> getAllEmitEmpresas() throws RemoteException;

	public List<Empresa> getAlphabetialEmitEmpresas(String filtro) throws RemoteException;

	public List<Empresa> getAlphabetialDestEmpresas(String filtro) throws RemoteException;

	public List<String> getSets() throws RemoteException;

	public List<Empresa> getAllDestEmpresas() throws RemoteException;

	public List<Empresa> getEmpresasAssoc(Empresa emit) throws RemoteException;

	public void saveEmail(Emails em) throws RemoteException;

	public void removeEmail(Emails em) throws RemoteException;

	public List<Emails> getAllEmails() throws RemoteException;

	public void reQueryXML(XMLInfo info) throws RemoteException;

	public List<XMLLogHistory> findHistory(XMLInfo info) throws RemoteException;

	public void saveUser(Usuario user) throws RemoteException;

	public Usuario findUser(String login, String senha) throws RemoteException;

	public void reprocess(String keyNFe) throws RemoteException;
	
	/**
	 * Declared without public, but interface methods are implicitly public, so this and the next
	 * method are remote like the rest.
	 */
	Vector<String> getAllowedCNPJ() throws RemoteException;
	
	Hashtable<String, CNPJData> getAllCNPJData() throws RemoteException;	

	public List<SMTPInfo> getAllSMTPAccounts() throws RemoteException;

	public void sendMessage(String name, SMTPMessage msg) throws RemoteException;

	public void saveSMTPInfo(SMTPInfo info) throws RemoteException;

	public Vector<XMLInfo> findXML(String cnpj, Hashtable<String, String> p) throws RemoteException;
	
	/**
	 * The protocol is returned as plain text for the given key.
	 */
	public String findXMLProtocol(String key) throws RemoteException;

	/**
	 * Overload of findXML: a single key returns a String, whereas the CNPJ and parameter map form
	 * returns a Vector of records.
	 */
	public String findXML(String keyNFe) throws RemoteException;
		
	public byte[] downloadPDF(String keyNFe) throws RemoteException;
	
	/**
	 * A File crosses RMI only as a path name, so it names a file on the machine where the
	 * implementation runs, not on the client.
	 */
	public byte[] downloadFile(File file) throws RemoteException;
	
	public String makeQuery(String id, String ambient, Hashtable<String, String> parametros) throws RemoteException;
		
	public List<OpClientLog> getLastsOps(String login,Date diaBase) throws RemoteException;
		
	public void saveOpLog(OpClientLog log) throws RemoteException; 
		
	/**
	 * Takes and returns an untyped map, so the compiler does not check which keys each side
	 * expects.
	 */
	public Hashtable<String, Object> genericCall(Hashtable<String, Object> params) throws RemoteException;

	/**
	 * The returned File reaches the client as a path only, not as the file's contents; the same
	 * holds for createZipFile.
	 */
	public File createRelatorio(Hashtable<String, Object> params) throws RemoteException;

	public File createZipFile(Vector<String> cnpjsemit, Vector<String> cnpjsdest, Date ini, Date fim, Hashtable<String, String> props)  throws RemoteException;
	
	public List<Empresa> empresasLFU(String login)  throws RemoteException;
	
	public void registerEmpresaLFU(String login, Empresa e)  throws RemoteException;
	
	public List<Empresa> findEmpresa(String cnpj, String razaosocial, Hashtable<String,Object> filtros)  throws RemoteException;

}
