// Stand-in for SEFAZ's status query web service (NfeConsultaProtocolo): the answer is computed from the key.
package br.com.ixdeno.sefaz.querier;

import br.com.ixdeno.sefaz.log.MyLogger;
import br.com.ixdeno.sefaz.tools.InitStandIns;
import br.com.ixdeno.sefaz.util.ReadFile;
import br.com.ixdeno.sefaz.xmlgenerate.XMLWrapperQuery;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.logging.Level;

public class QuerierRemoteImpl implements QuerierRemote {

	public static final String NAME = "querier";
	private static final String VERAPLIC = "TTIRec-standin";

	@Override
	public XMLWrapperQuery makeQueryComplete(String key) throws RemoteException {
		return consultar(key);
	}

	/**
	 * The querier bound at localhost:1099, or null when there is none.
	 */
	public static QuerierRemote getQuerierReference() {
		try {
			return (QuerierRemote) LocateRegistry.getRegistry("localhost", Registry.REGISTRY_PORT).lookup(NAME);
		} catch (NotBoundException e) {
			return null;
		} catch (RemoteException e) {
			return null;
		}
	}

	/**
	 * Binds the querier as "querier" (creating the registry on 1099 if absent); the JVM stays up.
	 */
	public static void main(String[] args) {
		try {
			InitStandIns.exportar(new QuerierRemoteImpl(), new String[] { NAME });
		} catch (Exception e) {
			MyLogger.getLog().log(Level.INFO, e.getLocalizedMessage(), e);
		}
	}

	/**
	 * The answer for a key, with or without NFe/CTe prefix: 236 when not 44 digits or the check digit
	 * is wrong, 101 when listed in the file of system property querier.canceladas (default
	 * canceladas.txt, one key a line), else 100. Events in <querier.eventos>/<key>.xml (default
	 * folder eventos) go into the retConsSitNFe.
	 */
	public static XMLWrapperQuery consultar(String key) {
		String chave = semPrefixo(key.trim());
		String dh = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date());
		XMLWrapperQuery q = new XMLWrapperQuery();
		q.setDhSefaz(dh);
		boolean valida = chaveValida(chave);
		if (!valida) {
			q.setCStat("236");
			q.setXMotivo("Rejeicao: Chave de Acesso com digito verificador invalido");
		} else if (cancelada(chave)) {
			q.setCStat("101");
			q.setXMotivo("Cancelamento de NF-e homologado");
			q.setProt(protocolo(chave, "101"));
		} else {
			q.setCStat("100");
			q.setXMotivo("57".equals(chave.substring(20, 22)) ? "Autorizado o uso do CT-e" : "Autorizado o uso da NF-e");
			q.setProt(protocolo(chave, "100"));
		}
		StringBuilder xml = new StringBuilder("<retConsSitNFe versao=\"2.01\" xmlns=\"http://www.portalfiscal.inf.br/nfe\"><tpAmb>2</tpAmb><verAplic>")
				.append(VERAPLIC).append("</verAplic><cStat>").append(q.getCStat()).append("</cStat><xMotivo>").append(q.getXMotivo())
				.append("</xMotivo><cUF>").append(chave.length() >= 2 ? chave.substring(0, 2) : "").append("</cUF><chNFe>")
				.append(chave.replace("&", "&amp;").replace("<", "&lt;")).append("</chNFe>");
		if (valida) {
			q.setXmlProtocol(new StringBuilder("<protNFe versao=\"2.00\" xmlns=\"http://www.portalfiscal.inf.br/nfe\"><infProt><tpAmb>2</tpAmb><verAplic>")
					.append(VERAPLIC).append("</verAplic><chNFe>").append(chave).append("</chNFe><dhRecbto>").append(dh)
					.append("</dhRecbto><nProt>").append(q.getProt()).append("</nProt><digVal>").append(digVal(chave))
					.append("</digVal><cStat>").append(q.getCStat()).append("</cStat><xMotivo>").append(q.getXMotivo())
					.append("</xMotivo></infProt></protNFe>").toString());
			xml.append(q.getXmlProtocol()).append(eventos(chave));
		}
		q.setXml(xml.append("</retConsSitNFe>").toString());
		return q;
	}

	private static String semPrefixo(String key) {
		return key.startsWith("NFe") || key.startsWith("CTe") ? key.substring(3) : key;
	}

	/**
	 * 44 digits whose last is the mod-11 check digit of the first 43 (weights 2..9 from the right).
	 */
	static boolean chaveValida(String chave) {
		if (!chave.matches("\\d{44}")) {
			return false;
		}
		int soma = 0;
		int peso = 2;
		for (int i = 42; i >= 0; i--) {
			soma += (chave.charAt(i) - '0') * peso;
			peso = peso == 9 ? 2 : peso + 1;
		}
		int dv = 11 - soma % 11;
		return chave.charAt(43) - '0' == (dv >= 10 ? 0 : dv);
	}

	private static boolean cancelada(String chave) {
		File file = new File(System.getProperty("querier.canceladas", "canceladas.txt"));
		try {
			if (file.exists()) {
				BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "ISO-8859-1"));
				try {
					String linha;
					while ((linha = in.readLine()) != null) {
						if (semPrefixo(linha.trim()).equals(chave)) {
							return true;
						}
					}
				} finally {
					in.close();
				}
			}
			return false;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * The procEventoNFe elements of <querier.eventos>/<chave>.xml, without an XML declaration; "" when absent.
	 */
	private static String eventos(String chave) {
		File file = new File(System.getProperty("querier.eventos", "eventos"), chave + ".xml");
		try {
			if (!file.exists()) {
				return "";
			}
			return ReadFile.readFile(file.getPath()).replaceFirst("^\\s*<\\?xml[^>]*\\?>", "").trim();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * 15 digits: 1, cUF, year of the key, 10 digits from a hash of the key and cStat.
	 */
	private static String protocolo(String chave, String cStat) {
		return "1" + chave.substring(0, 4) + String.format("%010d", Math.floorMod((chave + cStat).hashCode(), 10000000000L));
	}

	private static String digVal(String chave) {
		try {
			return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(chave.getBytes("US-ASCII")));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
