// Stand-in for the SEFAZ XML download web service (NfeDownloadNF): answers from a folder of XML files named by key.
package br.com.ixdeno.sefaz.downloader;

import br.com.ixdeno.sefaz.util.ReadFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.rmi.RemoteException;
import java.util.Hashtable;

public class DownloaderImpl implements DownloaderInterface {

	public static final String REJEICAO = "Rejeicao: NF-e inexistente para o CNPJ";

	@Override
	public String downloadNFe(String keyxml, Hashtable<String, Object> props) throws RemoteException {
		try {
			String xml = lerXML(keyxml);
			if (xml == null) {
				return REJEICAO;
			}
			if (props != null && props.get("fileout") != null) {
				gravarXML(props.get("fileout").toString(), xml);
			}
			return xml;
		} catch (IOException e) {
			throw new RemoteException(e.getLocalizedMessage(), e);
		}
	}

	/**
	 * The text of <downloader.pasta>/<key>.xml (system property, default folder "downloads"); the
	 * file name may carry the NFe/CTe prefix or not. Null when there is no such file.
	 */
	public static String lerXML(String keyxml) throws IOException {
		String chave = keyxml.trim().replace("NFe", "").replace("CTe", "");
		File pasta = new File(System.getProperty("downloader.pasta", "downloads"));
		for (String nome : new String[] { chave, "NFe" + chave, "CTe" + chave }) {
			File f = new File(pasta, nome + ".xml");
			if (f.isFile()) {
				return ReadFile.readFile(f.getPath());
			}
		}
		return null;
	}

	/**
	 * Writes xml to the file arquivo in UTF-8.
	 */
	static void gravarXML(String arquivo, String xml) throws IOException {
		OutputStream out = new FileOutputStream(arquivo);
		try {
			out.write(xml.getBytes("UTF-8"));
		} finally {
			out.close();
		}
	}
}
