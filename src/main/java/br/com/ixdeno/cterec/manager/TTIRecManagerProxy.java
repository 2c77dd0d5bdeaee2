package br.com.ixdeno.cterec.manager;

import br.com.ixdeno.cterec.persistence.XMLInfo;

/**
 * Static access to the running manager, so validators can notify the client listeners.
 */
public class TTIRecManagerProxy {

	private static TTIRecManager manager;

	public static void setManager(TTIRecManager manager) {
		TTIRecManagerProxy.manager = manager;
	}

	/**
	 * Hands info to the listeners registered on the manager. Tools that run without the server
	 * (CheckCancelJob, MimeMessageReader, EmailChecker) have no manager: then nothing happens.
	 */
	public static void notify(XMLInfo info) throws Exception {
		if (manager != null) {
			manager.notifyListeners(info);
		}
	}
}
