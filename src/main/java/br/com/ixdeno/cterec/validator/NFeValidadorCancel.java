package br.com.ixdeno.cterec.validator;

import br.com.ixdeno.cterec.persistence.XMLInfo;
import br.com.ixdeno.sefaz.log.MyLogger;
import br.com.ixdeno.sefaz.querier.QuerierRemote;
import br.com.ixdeno.sefaz.querier.QuerierRemoteImpl;
import br.com.ixdeno.sefaz.xmlgenerate.XMLWrapperQuery;

import java.util.logging.Level;

/**
 * Validador de NFe que somente busca nota cancelada
 * 
 */
public class NFeValidadorCancel extends NFeValidatorXML {

	/**
	 * @param key
	 */
	public NFeValidadorCancel(String key) {
		super(key);
	}

	/**
	 * Metodo para consultar status de autorização e atualizar no banco. Este
	 * somente atualiza se estiver cancelada estado. Dessa forma, é possivel
	 * salvar a autorizada primeiro e depois atualizar se for cancelada
	 */
	@Override
	protected void queryAndUpdate() {
		try {
			XMLInfo info = daoInfo.findEntity(key);

			QuerierRemote q = QuerierRemoteImpl.getQuerierReference();
			if (q == null)
				return;

			XMLWrapperQuery resultwrapper = q.makeQueryComplete(key);

			String result = resultwrapper.getXMotivo();

			MyLogger.getLog().info(
					"Result in Requery WS:" + key + " result: " + result);
			info.setMessageSefaz(result);
			info.setProtocolo(resultwrapper.getProt() + " "
					+ resultwrapper.getDhSefaz());
			info.setXmlProtocolo(resultwrapper.getXmlProtocol());

			// Apenas irá tratar o caso de cancelada.
			if (result.toLowerCase().contains("canc")) {
				info.setEstado(XMLInfo.ESTADO_XML.CANCELADA);

				String xmlprot = info.getXmlString();
				// An XML without nfeProc is rebuilt with getXMLComplete before saving. A null XML
				// string fails here and is logged.
				if (!xmlprot.contains("<nfeProc"))
					xmlprot = getXMLComplete(info);

				// The cancelled XML is written through the rejected-file path.
				saveXMLRej(info.getCnpjEmitente(), info.getCnpjDestinatario(),
						info.getNamefile(), xmlprot, info.getDataRecebida());

				daoInfo.updateEntity(info);
				daoInfo.flush();
			}

		} catch (Exception e) {
			MyLogger.getLog().log(Level.INFO, e.getLocalizedMessage(), e);
		}
	}
}
