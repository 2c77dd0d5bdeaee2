package br.com.ixdeno.cterec.tool;

import static org.junit.jupiter.api.Assertions.assertEquals;

import br.com.ixdeno.cterec.Servidor;
import br.com.ixdeno.cterec.persistence.CNPJRelation;
import br.com.ixdeno.cterec.persistence.Empresa;
import br.com.ixdeno.sefaz.persistence.dao.DaoFactory;

import org.junit.jupiter.api.Test;

/**
 * PopulateDB, which the test support starts in its own process with the server (it takes minutes),
 * so this class runs late: junit-platform.properties orders the classes by name.
 */
public class PopulateDBTest {

	@Test
	public void populateDBAdiciona2000EmpresasEmitentes() throws Exception {
		Servidor.iniciar();
		assertEquals(0, Servidor.populateDB.waitFor());
		assertEquals(2000, DaoFactory.createDAO(Empresa.class)
				.createQuery("SELECT e FROM Empresa e WHERE e.nome LIKE 'Teste Em %' AND e.tipo = :t")
				.setParameter("t", Empresa.TIPO_EMPRESA.EMITENTE).getResultList().size());
		assertEquals(2000, DaoFactory.createDAO(CNPJRelation.class)
				.createQuery("SELECT r FROM CNPJRelation r WHERE r.cnpjDest = '00000000000191'").getResultList().size());
	}
}
