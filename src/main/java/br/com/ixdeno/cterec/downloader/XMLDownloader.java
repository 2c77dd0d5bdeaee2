package br.com.ixdeno.cterec.downloader;

import br.com.ixdeno.sefaz.listeners.TTIEventListener;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * The SEFAZ portal downloader, one per PFX, bound as "xmldownloader"+pfx. It answers through
 * NewCaptchaEvents sent to its listeners: first the captcha, then the download result.
 */
public interface XMLDownloader extends Remote {

	void addListener(TTIEventListener listener) throws RemoteException;

	void downloadPrioryXML(String keyxml) throws RemoteException;

	void setupXMLCaptcha(String keyxml, String captcha) throws RemoteException;
}
