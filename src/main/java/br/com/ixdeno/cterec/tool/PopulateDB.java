/*
 * Fills the database with test data: 2000 random issuer CNPJs, each stored both as a CNPJRelation
 * to one fixed recipient and as an issuer Empresa.
 */
package br.com.ixdeno.cterec.tool;

import br.com.ixdeno.cterec.persistence.CNPJRelation;
import br.com.ixdeno.cterec.persistence.Empresa;
import br.com.ixdeno.cterec.util.Configurator;
import br.com.ixdeno.sefaz.persistence.dao.MyEntityManagerFactory;
import br.com.ixdeno.sefaz.remote.DBConfig;
import br.com.ixdeno.sefaz.systemconfig.XMLConfigSystem;
import br.com.ixdeno.sefaz.util.MainParameters;

import java.util.UUID;

import javax.persistence.EntityManager;
import javax.persistence.EntityTransaction;

public class PopulateDB {

	public static void main(String[] args) {
		
		try {

			MainParameters.processArguments(args);
			
			Configurator.configure();
			
			XMLConfigSystem config = new XMLConfigSystem(MainParameters.getXml());
			
			config.make();
			
			DBConfig dbConfig = config.getDbConfig();
			
			
			EntityManager em = MyEntityManagerFactory.createEntityManager(dbConfig);

			for (int i = 0; i < 2000; i++) {
				
				// A UUID has 32 hex digits once the dashes are removed, so the first 14 give a
				// CNPJ-length value that may contain the letters a to f.
				String cnpj = UUID.randomUUID().toString().replace("-", "").substring(0, 14);
				
				
				// Each pair commits in its own transaction, so an exception stops the loop but
				// keeps all earlier pairs.
				EntityTransaction t = em.getTransaction();
				t.begin();
				
				CNPJRelation rel = new CNPJRelation();
				rel.setCnpjEmit(cnpj);
				rel.setCnpjDest("00000000000191");
				Empresa emp = new Empresa();
				emp.setCnpj(cnpj);
				emp.setNome("Teste Em "+i);
				emp.setTipo(Empresa.TIPO_EMPRESA.EMITENTE);
				
				em.persist(rel);
				em.persist(emp);

				t.commit();				
				
			}

		} catch (Exception e) {
			
			e.printStackTrace();
			
		}

	}

}
