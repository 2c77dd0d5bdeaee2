/*
 * Records each state change of an XML document as a history row. log copies the record's id, state
 * and file name plus the current time into a new XMLLogHistory and saves it through the DAO, which
 * the single lazily built instance creates once.
 */
package br.com.ixdeno.cterec.log;

import br.com.ixdeno.cterec.persistence.XMLInfo;
import br.com.ixdeno.cterec.persistence.XMLLogHistory;
import br.com.ixdeno.sefaz.log.MyLogger;
import br.com.ixdeno.sefaz.persistence.dao.DAO;
import br.com.ixdeno.sefaz.persistence.dao.DaoFactory;

import java.util.Calendar;
import java.util.logging.Level;

public class XMLInfoLogger {

	public static XMLInfoLogger INSTANCE = null;
	
	public static XMLInfoLogger getInstace(){
		if(INSTANCE == null){
			INSTANCE = new XMLInfoLogger();
		}
		return INSTANCE;
	}

	private DAO<XMLLogHistory> daoLog;

	private XMLInfoLogger() {
		daoLog = DaoFactory.createDAO(XMLLogHistory.class);
	}

	/**
	 * synchronized, so concurrent calls save their rows one at a time through the shared DAO.
	 */
	public synchronized void log(XMLInfo info) {
		try {
			XMLLogHistory log = new XMLLogHistory();
			log.setKeyXml(info.getId());
			log.setDate(Calendar.getInstance().getTime());
			log.setEstado(info.getEstado());
			log.setFileName(info.getNamefile());
			daoLog.saveEntity(log);
		} catch (Exception e) {
			MyLogger.getLog().log(Level.INFO, e.getLocalizedMessage(), e);
		}
	}
}
