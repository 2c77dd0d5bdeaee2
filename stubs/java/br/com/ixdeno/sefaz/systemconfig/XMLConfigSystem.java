// Stand-in for the maker's SEFAZ library: reads the -xml configuration file (CNPJs, PFX files, database).
package br.com.ixdeno.sefaz.systemconfig;

import br.com.ixdeno.sefaz.log.MyLogger;
import br.com.ixdeno.sefaz.remote.CNPJData;
import br.com.ixdeno.sefaz.remote.CertificatesConfig;
import br.com.ixdeno.sefaz.remote.DBConfig;
import br.com.ixdeno.sefaz.systemconfig.schema.ArquivoConfiguracao;
import br.com.ixdeno.sefaz.systemconfig.schema.ArquivoConfiguracao.ConfiguracaoSistema.Conf;
import br.com.ixdeno.sefaz.systemconfig.schema.Cnpjinfo;
import br.com.ixdeno.sefaz.systemconfig.schema.Cnpjs;
import br.com.ixdeno.sefaz.xml.XMLGenerator;

import java.io.File;
import java.util.Hashtable;
import java.util.Vector;
import java.util.logging.Level;

import javax.xml.bind.JAXBElement;

public class XMLConfigSystem {

	private String file;
	private ArquivoConfiguracao config;

	public XMLConfigSystem(String xmlConfigPath) {
		this.file = xmlConfigPath;
	}

	/**
	 * A missing or unreadable file is logged and leaves the configuration empty.
	 */
	public void make() {
		try {
			XMLGenerator gen = new XMLGenerator("br.com.ixdeno.sefaz.systemconfig.schema");
			config = ((JAXBElement<ArquivoConfiguracao>) gen.toObjectFromFile(new File(file))).getValue();
		} catch (Exception e) {
			MyLogger.getLog().log(Level.INFO, "Configuration not read: " + file, e);
		}
	}

	private Conf getConf() {
		return config.getConfiguracaoSistema().getConf();
	}

	public DBConfig getDbConfig() {
		Conf c = getConf();
		return new DBConfig(c.getDriver(), c.getUrl(), c.getUsuario(), c.getSenha());
	}

	public Hashtable<String, CNPJData> getCnpjsData() {
		Hashtable<String, CNPJData> data = new Hashtable<String, CNPJData>();
		for (Cnpjs group : config.getCnpjsCadastrados().getCadastro()) {
			for (Cnpjinfo info : group.getCnpjInfo()) {
				data.put(info.getCnpj(), new CNPJData(info.getCnpj()));
			}
		}
		return data;
	}

	/**
	 * One entry per PFX file, with the CNPJs that use it.
	 */
	public Vector<CertificatesConfig> getCertificates() {
		Vector<CertificatesConfig> certs = new Vector<CertificatesConfig>();
		Hashtable<String, CertificatesConfig> byPfx = new Hashtable<String, CertificatesConfig>();
		for (Cnpjs group : config.getCnpjsCadastrados().getCadastro()) {
			for (Cnpjinfo info : group.getCnpjInfo()) {
				CertificatesConfig cert = byPfx.get(info.getPfx());
				if (cert == null) {
					cert = new CertificatesConfig();
					cert.setPfxFile(info.getPfx());
					cert.setCnpjs(new Vector<String>());
					byPfx.put(info.getPfx(), cert);
					certs.add(cert);
				}
				cert.getCnpjs().add(info.getCnpj());
			}
		}
		return certs;
	}

	public SenderConfig getSenderConfig() {
		return new SenderConfig(getConf().getPfxDeTransmissao());
	}

	public static class SenderConfig {

		private String pfxTransmission;

		public SenderConfig(String pfxTransmission) {
			this.pfxTransmission = pfxTransmission;
		}

		public String getPfxTransmission() {
			return pfxTransmission;
		}
	}
}
