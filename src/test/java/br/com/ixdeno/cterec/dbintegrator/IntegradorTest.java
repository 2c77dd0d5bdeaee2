/*
 * Checks that NF-e documents reach the integration database both ways: dropped into entrada and
 * picked up by the running server, or through DBIntegrator.main run directly. The tables
 * NFE_CABECALHO and NFE_ITEM are read back over JDBC using the url, user and pass of the
 * integrator bundle, one fresh connection per query. The querier service is started in this JVM
 * only when no reference exists yet. Both tests expect the same two item rows, because documento
 * changes only the key and the number of the sample NF-e.
 */
package br.com.ixdeno.cterec.dbintegrator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import br.com.ixdeno.cterec.Servidor;
import br.com.ixdeno.cterec.persistence.XMLInfo;
import br.com.ixdeno.sefaz.persistence.dao.DaoFactory;
import br.com.ixdeno.sefaz.querier.QuerierRemoteImpl;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ResourceBundle;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The integration database (integrator bundle, conf/integrator.sql) filled by DBIntegrator through
 * conf/map_header.txt and conf/map_prod.txt.
 */
public class IntegradorTest {

	/**
	 * The item rows in the format linhas produces: columns joined by | and each row ended by ;.
	 */
	private static final String ITENS = "1|MED001|DIPIRONA SODICA 500MG CX 10 COMP|10.0000|125.00;2|LUV002|LUVA PROCEDIMENTO M CX 100|2.0000|40.00;";

	@BeforeAll
	public static void iniciar() throws Exception {
		Servidor.iniciar();
		// Guarded so that a second test class in the same JVM does not start the querier twice.
		if (QuerierRemoteImpl.getQuerierReference() == null)
			QuerierRemoteImpl.main(null);
	}

	@Test
	public void notaAutorizadaNaEntradaVaiParaIntegracao() throws Exception {
		String autorizada = "NFe" + Servidor.chave("nfe", 8001), cancelada = "NFe" + Servidor.chave("nfe", 8003);
		// The cancelled key is appended to canceladas.txt (created if missing) before its document
		// arrives; 8003 must end CANCELADA and never reach the integration tables.
		Files.writeString(Paths.get("canceladas.txt"), cancelada + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		entrada(8001);
		entrada(8003);
		// Polls for up to 30 s (60 polls of 500 ms) until the item rows are as long as expected.
		for (int i = 0; i < 60 && linhas(itens(autorizada)).length() < ITENS.length(); i++)
			Thread.sleep(500);
		// The number column reads 8001 because documento rewrote nNF.
		assertEquals("11222333000181|DISTRIBUIDORA EXEMPLO LTDA|1|8001|2012-03-20|165.00|168.00;", linhas(cabecalho(autorizada)));
		assertEquals(ITENS, linhas(itens(autorizada)));

		// a cancelled NF-e is not integrated
		for (int i = 0; i < 60 && estado(cancelada) != XMLInfo.ESTADO_XML.CANCELADA; i++)
			Thread.sleep(500);
		assertEquals(XMLInfo.ESTADO_XML.CANCELADA, estado(cancelada));
		// The concatenation is empty only when neither a header row nor an item row exists.
		assertEquals("", linhas(cabecalho(cancelada)) + linhas(itens(cancelada)));
	}

	@Test
	public void mainIntegraArquivoFixo() throws Exception {
		// the quote in the name is doubled in the SQL
		String xml = Servidor.documento("nfe", 8002).replace("DISTRIBUIDORA EXEMPLO", "DISTRIBUIDORA D'AVILA");
		// A fixed path that DBIntegrator.main, given no arguments, is expected to read; outside
		// Windows the backslash name is just a file in the working directory.
		Files.writeString(Paths.get("C:\\NFe35130111245802000188550020000104751010791918.xml"), xml);
		DBIntegrator.main(new String[0]);
		String chave = "NFe" + Servidor.chave("nfe", 8002);
		assertEquals("11222333000181|DISTRIBUIDORA D'AVILA LTDA|1|8002|2012-03-20|165.00|168.00;", linhas(cabecalho(chave)));
		assertEquals(ITENS, linhas(itens(chave)));
	}

	private static void entrada(int numero) throws Exception {
		// Written as .tmp and then moved atomically to .xml, so the folder never shows a
		// half-written .xml.
		Files.writeString(Paths.get("entrada/nfe" + numero + ".tmp"), Servidor.documento("nfe", numero));
		Files.move(Paths.get("entrada/nfe" + numero + ".tmp"), Paths.get("entrada/nfe" + numero + ".xml"), StandardCopyOption.ATOMIC_MOVE);
	}

	private static XMLInfo.ESTADO_XML estado(String id) {
		// null while the document is not yet stored, which keeps the polling loop going.
		XMLInfo info = DaoFactory.createDAO(XMLInfo.class).findEntity(id);
		return info == null ? null : info.getEstado();
	}

	private static String cabecalho(String chave) {
		return "SELECT CNPJ_EMITENTE, NOME_EMITENTE, SERIE, NUMERO, DATA_EMISSAO, VALOR_PRODUTOS, VALOR_TOTAL FROM NFE_CABECALHO WHERE CHAVE = '" + chave + "'";
	}

	private static String itens(String chave) {
		return "SELECT ITEM, CODIGO, DESCRICAO, QUANTIDADE, VALOR FROM NFE_ITEM WHERE CHAVE = '" + chave + "' ORDER BY ITEM";
	}

	/** The rows of a query on the integration database, columns joined by | and rows ended by ;. */
	private static String linhas(String sql) throws Exception {
		ResourceBundle b = ResourceBundle.getBundle("integrator");
		StringBuilder s = new StringBuilder();
		try (Connection c = DriverManager.getConnection(b.getString("url"), b.getString("user"), b.getString("pass"));
				ResultSet rs = c.createStatement().executeQuery(sql)) {
			while (rs.next()) {
				// A SQL NULL comes out as the text "null", since StringBuilder appends it that
				// way.
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
					s.append(i > 1 ? "|" : "").append(rs.getString(i));
				s.append(';');
			}
		}
		return s.toString();
	}
}
