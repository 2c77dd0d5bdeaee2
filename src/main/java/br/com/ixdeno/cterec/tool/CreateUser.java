/*
 * Creates or updates a single user record from the command line. main parses the arguments and
 * initialises Configurator, then builds the tool from the XML file path. The constructor reads
 * that file twice: once for database settings and once for the list of allowed CNPJs. createDB
 * combines both into one entity and saves it in its own transaction.
 */
package br.com.ixdeno.cterec.tool;

import br.com.ixdeno.cterec.config.XMLConfiguration;
import br.com.ixdeno.cterec.persistence.Usuario;
import br.com.ixdeno.cterec.util.Configurator;
import br.com.ixdeno.sefaz.log.MyLogger;
import br.com.ixdeno.sefaz.persistence.dao.MyEntityManagerFactory;
import br.com.ixdeno.sefaz.remote.DBConfig;
import br.com.ixdeno.sefaz.systemconfig.XMLConfigSystem;
import br.com.ixdeno.sefaz.util.MainParameters;

import java.util.Hashtable;
import java.util.Vector;
import java.util.logging.Level;

import javax.persistence.EntityManager;
import javax.persistence.EntityTransaction;

/**
 * Command-line tool that writes one fixed user, holding every permission key below, into the
 * database named by the XML configuration; its password is the system property createuser.senha.
 */
public class CreateUser {
	
	private XMLConfigSystem config;
	private XMLConfiguration conf;
	
	public CreateUser(String fileXml)  {
		
		config = new XMLConfigSystem(fileXml);
		config.make();
		
		conf = new XMLConfiguration(fileXml);
	}
	
	public void createDB()  {

		DBConfig dbConfig = config.getDbConfig();

		EntityManager em = MyEntityManagerFactory.createEntityManager(dbConfig);

		Usuario user = new Usuario();
		user.setId("acme");
		user.setDefaultaccount("default");
		user.setLogin("acme");
		user.setNome("Acme Sistemas");
		// Without the system property, the literal fallback becomes the password.
		user.setSenha(System.getProperty("createuser.senha", "CHANGE_ME"));
		Vector<String> cnpjs = conf.getAllowedCNPJ();
		// An array sized exactly to the vector lets toArray fill it in place instead of allocating
		// a new one.
		String []  cnpjsss = new String [cnpjs.size()];
		cnpjs.toArray(cnpjsss);
		user.setCnpjs(cnpjsss);
		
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
		t.begin();
		// This uses merge rather than persist, so with the fixed id a second run updates the
		// existing row instead of inserting a duplicate.
		em.merge(user);
		t.commit();
		
	}

	
	public static void main(String[] args) {
		
		try {
			
			MainParameters.processArguments(args);
			
			Configurator.configure();

			CreateUser dbc = new CreateUser(MainParameters.getXml());
			
			dbc.createDB();

		} catch (Exception e) {
			
			// Any failure, including a bad argument or a database error, is only logged at INFO
			// level, and main still returns normally.
			MyLogger.getLog().log(Level.INFO,"Problems in table creation!", e);

		}

	}


}
