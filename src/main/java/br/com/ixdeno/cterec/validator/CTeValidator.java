/*
 * Checks one document key against the remote query service and records the outcome. run calls
 * queryAndUpdate, which sets the JVM-wide SSL key and trust stores, queries with the key minus
 * "NFe", and updates the matching XMLInfo state. getXML and validate do no work and return false.
 */
package br.com.ixdeno.cterec.validator;

import br.com.ixdeno.cterec.persistence.XMLInfo;
import br.com.ixdeno.sefaz.persistence.dao.DAO;
import br.com.ixdeno.sefaz.persistence.dao.DaoFactory;
import br.com.ixdeno.sefaz.querier.QuerierInstance;

/**
 * CTe validador
 * 
 */
public class CTeValidator implements XMLValidator {

	private String key;
	/**
	 * Persistence access for XMLInfo, created in the constructor; queryAndUpdate looks up and
	 * updates the entity by the same key.
	 */
	private DAO<XMLInfo> daoInfo;
	private QuerierInstance querier;

	/**
	 * @param key
	 * @param querier
	 */
	public CTeValidator(String key, QuerierInstance querier) {
		super();
		this.key = key;
		daoInfo = DaoFactory.createDAO(XMLInfo.class);
		this.querier = querier;
	}

	@Override
	public boolean getXML() throws Exception {
		return false;
	}

	@Override
	public boolean validate() throws Exception {
		return false;
	}

	/**
	 * Define certificados a serem usados nas requisições https para/ssl
	 * 
	 * @param fileTrust
	 * @param fileKey
	 * @param passwordTrust
	 * @param passwordKey
	 */
	public static void setSSLCertificates(String fileTrust, String fileKey,
			String passwordTrust, String passwordKey) {

		// These are process-wide system properties, so every later HTTPS connection in the JVM
		// uses these stores; the key store is read as PKCS12.
		System.setProperty("javax.net.ssl.keyStore", fileKey);
		System.setProperty("javax.net.ssl.trustStore", fileTrust);
		System.setProperty("javax.net.ssl.keyStorePassword", passwordKey);
		System.setProperty("javax.net.ssl.trustStorePassword", passwordTrust);
		System.setProperty("javax.net.ssl.keyStoreType", "PKCS12");

	}

	/**
	 * Metodo para consultar status de autorização e atualizar no banco.
	 */
	private void queryAndUpdate() {
		setSSLCertificates("C:\\TTINFe\\certificados\\myroot.jks",
				"C:\\TTINFe\\certificados\\comm2.pfx", "<TRUST_PASSWORD>",
				"<KEY_PASSWORD>");

		// The match is case-sensitive; if the text holds both "Rejei" and "Auto", the second check
		// runs last and VALIDADA wins. If it holds neither, the entity is saved with its state
		// unchanged.
		String result = querier.makeQuery(key.replace("NFe", ""));
		XMLInfo xmli = daoInfo.findEntity(key);
		if (result.contains("Rejei"))
			xmli.setEstado(XMLInfo.ESTADO_XML.NAO_VALIDADA);
		if (result.contains("Auto"))
			xmli.setEstado(XMLInfo.ESTADO_XML.VALIDADA);
		daoInfo.updateEntity(xmli);
	}

	@Override
	public void run() {
		queryAndUpdate();
	}
}
