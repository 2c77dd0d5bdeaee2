/*
 * Polls one directory every 3 seconds on its own thread and sends the NFe, cancellation and CTe
 * XML found in its .xml or .XML files to XMLController. Each file is deleted after it is read.
 */
package br.com.ixdeno.cterec.emailcheck;

import br.com.ixdeno.cterec.manager.XMLController;
import br.com.ixdeno.cterec.persistence.XMLInfo;
import br.com.ixdeno.sefaz.log.MyLogger;
import br.com.ixdeno.sefaz.util.ReadFile;

import java.io.File;
import java.util.logging.Level;

public class FileChecker implements Runnable, Checker {

	private File directory;

	/**
	 * A null path starts nothing and returns null; otherwise the returned checker is already
	 * running.
	 */
	public static FileChecker startup(String filepath) {

		if (filepath == null)
			return null;

		FileChecker checker = new FileChecker(filepath);

		Thread t = new Thread(checker);

		t.start();

		return checker;
	}

	public FileChecker(String dir) {

		this.directory = new File(dir);

	}

	private void check() {

		File[] files = this.directory.listFiles();

		// directory missing or unreadable: try again on the next poll
		if (files == null)
			return;

		for (File file : files) {

			// a file written to since the last poll may still be being copied: it waits for the next
			if (file.isFile() && System.currentTimeMillis() - file.lastModified() >= 3000)

				if (file.getName().endsWith(".xml")
						|| file.getName().endsWith(".XML")

				) {
					MyLogger.getLog().info(
							"Processing file:" + file.getAbsolutePath());

					readFile(file);
				}

		}

	}

	/**
	 * Cuts from the first "<NFe" through the first "</NFe>". For example, "<x><NFe a>1</NFe></x>"
	 * gives "<NFe a>1</NFe>"; without both tags, the text is returned unchanged.
	 */
	private String extractXML(String xml) {

		int pos1 = xml.indexOf("<NFe");

		int pos2 = xml.indexOf("</NFe>");

		if (pos1 != -1 && pos2 != -1) {

			return xml.substring(pos1, pos2 + "</NFe>".length());

		}

		return xml;

	}

	/**
	 * One file can lead to several controller calls, because the NFe, infCanc and CTe tests are
	 * independent. The delete runs even after an exception, so a failed file is not retried.
	 */
	private void readFile(File file) {

		try {

			String xml = ReadFile.readFile(file.getAbsolutePath());

			// ReadFile gives the file's UTF-8 text; it is kept in that charset.
			xml = new String(xml.getBytes("UTF-8"), "UTF-8");

			if (xml.contains("<NFe")) {

				XMLInfo info = new XMLInfo();

				info.setXmlString(xml);

				info.setNamefile(file.getName());

				info.setSubject("Nota lida da pasta:"
						+ this.directory.getAbsolutePath());

				info.setType(XMLInfo.XML_TYPE.NFE);

				XMLController.getControllerInstance().processXMLInfo(info);
			}
			if (xml.contains("infCanc"))
				XMLController.getControllerInstance().processXMLCanc(xml);

			if (xml.contains("<CTe")) {

				XMLInfo info = new XMLInfo();

				info.setXmlString(xml);

				info.setNamefile(file.getName());

				info.setSubject("Nota lida da pasta:"
						+ this.directory.getAbsolutePath());

				info.setType(XMLInfo.XML_TYPE.CTE);

				XMLController.getControllerInstance().processXMLInfo(info);
			}

		} catch (Exception e) {
			MyLogger.getLog().log(Level.INFO, e.getLocalizedMessage(), e);
		}

		file.delete();
	}

	@Override
	public void run() {

		for (;;) {

			check();

			try {

				Thread.sleep(3000);

			} catch (InterruptedException e) {
				MyLogger.getLog().log(Level.INFO, e.getLocalizedMessage(), e);
			}

		}

	}
}
