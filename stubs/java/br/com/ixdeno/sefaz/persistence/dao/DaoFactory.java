// Stand-in for the maker's SEFAZ library: creates DAOs on the database named by the -xml configuration.
package br.com.ixdeno.sefaz.persistence.dao;

import br.com.ixdeno.sefaz.systemconfig.XMLConfigSystem;
import br.com.ixdeno.sefaz.util.MainParameters;

public class DaoFactory {

	public static <T> DAO<T> createDAO(Class<T> type) {
		XMLConfigSystem config = new XMLConfigSystem(MainParameters.getXml());
		config.make();
		return new DAO<T>(type, MyEntityManagerFactory.createEntityManager(config.getDbConfig()));
	}
}
