/*
 * Provides a bootstrap entry point: main parses arguments, runs Configurator, and hands the
 * configuration XML path to the constructor, which loads the system configuration at once.
 * createDB then marks the database config for table creation, opens an entity manager, assembles
 * the records, and takes the user's allowed CNPJs from the same XML via XMLConfiguration. Both
 * records are persisted in a single transaction.
 */
package br.com.ixdeno.cterec.tool;

import br.com.taragona.nfe.persistence.Propriedades;
import br.com.ixdeno.cterec.config.XMLConfiguration;
import br.com.ixdeno.cterec.persistence.Diretorios;
import br.com.ixdeno.cterec.persistence.Emails;
import br.com.ixdeno.cterec.persistence.OpClientLog;
import br.com.ixdeno.cterec.persistence.SMTPInfo;
import br.com.ixdeno.cterec.persistence.Usuario;
import br.com.ixdeno.cterec.persistence.XMLLogHistory;
import br.com.ixdeno.cterec.util.Configurator;
import br.com.ixdeno.sefaz.log.MyLogger;
import br.com.ixdeno.sefaz.persistence.dao.MyEntityManagerFactory;
import br.com.ixdeno.sefaz.remote.DBConfig;
import br.com.ixdeno.sefaz.systemconfig.XMLConfigSystem;
import br.com.ixdeno.sefaz.util.MainParameters;

import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;
import java.util.logging.Level;

import javax.persistence.EntityManager;
import javax.persistence.EntityTransaction;

/**
 * Opens an entity manager with the "create-tables" property and stores one Emails record and an
 * admin user built from fixed values; the admin password is the system property createdbrec.senha.
 */
public class CreateDBRec {

	private XMLConfigSystem config;

	/**
	 * make() must run here so that getDbConfig() returns a populated DBConfig when createDB is
	 * called.
	 */
	public CreateDBRec(String fileXml) {
		config = new XMLConfigSystem(fileXml);
		config.make();
	}

	public void createDB() {

		DBConfig dbConfig = config.getDbConfig();
		// The property is set on the config before the entity manager is created from it.
		dbConfig.setProp("create-tables");
		EntityManager em = MyEntityManagerFactory.createEntityManager(dbConfig);

		Emails e = new Emails();
		e.setServidorpop3("pop.gmail.com");
		e.setAutenticador(true);
		e.setSslconnection(true);
		e.setUsuario("receiver@mail.example");
		e.setSenha("<PASSWORD>");
		e.setProtocolo("pop3");
		e.setDeleteemail(false);
		e.setInboxname("INBOX");

		Propriedades p = new Propriedades();
		p.setArquivo("C:\\TTINFe\\certificados\\comm2.pfx");
		p.setSenha("<CERTIFICATE_PASSWORD>");

		Diretorios d = new Diretorios();
		d.setTipo("default");
		d.setPath("/home/user/ttirec/notas");

		XMLLogHistory h = new XMLLogHistory();
		h.setKeyXml("23");

		SMTPInfo info = new SMTPInfo();
		info.setAccountname("default");
		info.setAuthenticated(true);
		info.setDefaultaccount(true);
		info.setFromEmail("receiver@mail.example");
		info.setPassword("<PASSWORD>");
		info.setServername("smtp.gmail.com");
		info.setUseSSl(true);
		info.setUser("receiver@mail.example");

		OpClientLog log = new OpClientLog();
		log.setDateUpdate(new Date());
		log.setLogin("admin");

		Usuario user = new Usuario();
		user.setId("admin");
		user.setDefaultaccount("default");
		user.setLogin("admin");
		user.setNome("Acme Sistemas");
		// The system property wins when present; otherwise the fixed default is stored.
		user.setSenha(System.getProperty("createdbrec.senha", "<USER_PASSWORD>"));

		XMLConfiguration conf = new XMLConfiguration(MainParameters.getXml());
		Vector<String> cnpjs = conf.getAllowedCNPJ();
		// The array is sized exactly to the vector, so toArray fills it in place; an empty vector
		// gives the user an empty CNPJ array.
		String[] cnpjsss = new String[cnpjs.size()];

		cnpjs.toArray(cnpjsss);

		user.setCnpjs(cnpjsss);

		// Every listed module key is granted with the string "true".
		Hashtable<String, String> permiss = new Hashtable<String, String>();
		permiss.put("nfe", "true");
		permiss.put("cte", "true");
		permiss.put("extrator", "true");
		permiss.put("users", "true");
		permiss.put("barras", "true");
		permiss.put("email", "true");
		permiss.put("avanzada", "true");

		user.setProp(permiss);
		EntityTransaction t = em.getTransaction();
		try {
			t.begin();
			em.persist(e);
			em.persist(user);
			t.commit();
		} finally {
			if (t.isActive())
				t.rollback();
			em.close();
		}

	}

	public static void main(String[] args) {
		try {
			MainParameters.processArguments(args);
			Configurator.configure();
			CreateDBRec dbc = new CreateDBRec(MainParameters.getXml());
			dbc.createDB();
		} catch (Exception e) {

			// Failures in argument parsing, configuration or persistence are all logged with the
			// same message and not rethrown.
			MyLogger.getLog().log(Level.INFO,
					"Problems in table creation!", e);

		}
	}

}
