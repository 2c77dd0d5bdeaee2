// Stand-in for the SEFAZ portal XML downloader (captcha-driven): answers from the same folder as DownloaderImpl.
package br.com.ixdeno.sefaz.downloader;

import br.com.ixdeno.cterec.downloader.NewCaptchaEvent;
import br.com.ixdeno.cterec.downloader.XMLDownloader;
import br.com.ixdeno.sefaz.listeners.TTIEventListener;
import br.com.ixdeno.sefaz.log.MyLogger;

import java.io.IOException;
import java.rmi.RemoteException;
import java.util.Vector;
import java.util.logging.Level;

public class PortalDownloaderImpl implements XMLDownloader {

	/**
	 * The file the server reads after a successful download (TTIRecManagerImpl.XML_FILE), in the
	 * working directory.
	 */
	public static final String XML_FILE = "C:\\xml_prot.xml";
	private final Vector<TTIEventListener> listeners = new Vector<TTIEventListener>();

	@Override
	public void addListener(TTIEventListener listener) {
		listeners.add(listener);
	}

	/**
	 * Asks for the captcha: any code is accepted by setupXMLCaptcha.
	 */
	@Override
	public void downloadPrioryXML(String keyxml) {
		enviar(new NewCaptchaEvent(keyxml, "Captcha: digite qualquer codigo"));
	}

	/**
	 * Writes the XML to XML_FILE and reports "XML baixado com sucesso!", or reports the rejection.
	 */
	@Override
	public void setupXMLCaptcha(String keyxml, String captcha) throws RemoteException {
		try {
			String xml = DownloaderImpl.lerXML(keyxml);
			if (xml == null) {
				enviar(new NewCaptchaEvent(keyxml, DownloaderImpl.REJEICAO));
				return;
			}
			DownloaderImpl.gravarXML(XML_FILE, xml);
			enviar(new NewCaptchaEvent(keyxml, "XML baixado com sucesso!"));
		} catch (IOException e) {
			throw new RemoteException(e.getLocalizedMessage(), e);
		}
	}

	private void enviar(NewCaptchaEvent event) {
		for (TTIEventListener l : listeners) {
			try {
				l.processEvent(event);
			} catch (RemoteException e) {
				MyLogger.getLog().log(Level.INFO, e.getLocalizedMessage(), e);
			}
		}
	}
}
