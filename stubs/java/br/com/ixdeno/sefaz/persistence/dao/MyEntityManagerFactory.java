// Stand-in for the maker's SEFAZ library: JPA (TopLink Essentials) entity managers for a database configuration.
package br.com.ixdeno.sefaz.persistence.dao;

import br.com.ixdeno.sefaz.remote.DBConfig;

import java.util.HashMap;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

public class MyEntityManagerFactory {

	private static Map<String, EntityManagerFactory> factories = new HashMap<String, EntityManagerFactory>();

	/**
	 * The prop "create-tables" makes the provider create the missing tables. H2 and PostgreSQL both
	 * run with TopLink's PostgreSQL platform.
	 */
	public static synchronized EntityManager createEntityManager(DBConfig config) {
		String key = config.getUrl() + "|" + config.getProp();
		EntityManagerFactory f = factories.get(key);
		if (f == null) {
			Map<String, String> p = new HashMap<String, String>();
			p.put("toplink.jdbc.driver", config.getDriver());
			p.put("toplink.jdbc.url", config.getUrl());
			p.put("toplink.jdbc.user", config.getUser());
			p.put("toplink.jdbc.password", config.getPassword());
			if (config.getDriver().contains("h2") || config.getDriver().contains("postgresql")) {
				p.put("toplink.target-database", "PostgreSQL");
			}
			if ("create-tables".equals(config.getProp())) {
				p.put("toplink.ddl-generation", "create-tables");
				p.put("toplink.ddl-generation.output-mode", "database");
			}
			f = Persistence.createEntityManagerFactory("ttirec", p);
			factories.put(key, f);
		}
		return f.createEntityManager();
	}
}
