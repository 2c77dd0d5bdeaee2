package br.com.ixdeno.cterec.downloader;

import br.com.ixdeno.sefaz.remote.events.TTIEvent;

/**
 * Sent by the portal downloader: filepatcha holds the captcha to type, or after setupXMLCaptcha
 * the result ("XML baixado com sucesso!" or the rejection text).
 */
public class NewCaptchaEvent extends TTIEvent {

	private static final long serialVersionUID = 1L;
	private String keyxml;
	private String filepatcha;

	public NewCaptchaEvent(String keyxml, String filepatcha) {
		this.keyxml = keyxml;
		this.filepatcha = filepatcha;
	}

	public String getKeyxml() {
		return keyxml;
	}

	public String getFilepatcha() {
		return filepatcha;
	}

	public void setFilepatcha(String filepatcha) {
		this.filepatcha = filepatcha;
	}
}
