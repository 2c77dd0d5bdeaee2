/*
 * Puts save, remove and list methods in front of three DAOs, for emails, users and XML records,
 * which the constructor creates once. Email saving chooses update or insert by id. Removals look
 * the entity up first and do nothing when it is absent. List methods copy DAO results into new
 * Vectors.
 */
package br.com.ixdeno.cterec.manager;

import br.com.ixdeno.cterec.persistence.Emails;
import br.com.ixdeno.cterec.persistence.Usuario;
import br.com.ixdeno.cterec.persistence.XMLInfo;
import br.com.ixdeno.cterec.util.Configurator;
import br.com.ixdeno.sefaz.persistence.dao.DAO;
import br.com.ixdeno.sefaz.persistence.dao.DaoFactory;

import java.io.File;
import java.util.List;
import java.util.Vector;

public class PersistenceControler {

	private DAO<Emails> daoEmail;

	private DAO<Usuario> daoUsuario;

	private DAO<XMLInfo> daoInfo;

	public PersistenceControler() {
		daoEmail = DaoFactory.createDAO(Emails.class);
		daoUsuario = DaoFactory.createDAO(Usuario.class);
		daoInfo = DaoFactory.createDAO(XMLInfo.class);
	}

	/**
	 * A known id updates the stored row, an unknown id inserts it.
	 */
	public void persistEmail(Emails email) {
		Emails exists = daoEmail.findEntity(email.getId());
		if (exists != null) {
			daoEmail.updateEntity(email);
		} else {
			daoEmail.saveEntity(email);
		}
	}

	/**
	 * Removing an id that is not stored does nothing and raises no error.
	 */
	public void removeEmail(int id) {
		Emails em = daoEmail.findEntity(id);
		if (em != null) {
			daoEmail.removeEntity(em);
		}
	}

	public void removeUser(String id) {
		Usuario user = daoUsuario.findEntity(id);
		if (user != null) {
			daoUsuario.removeEntity(user);
		}
	}

	public void persistUsuario(Usuario usuario) {
		daoUsuario.saveEntity(usuario);
	}

	/**
	 * A new Vector is filled on every call; an empty table gives an empty Vector.
	 */
	public Vector<Emails> getEmailList() {
		Vector<Emails> v = new Vector<Emails>();
		List<Emails> result = daoEmail.listAllElements();
		for (Emails e : result) {
			v.add(e);
		}
		return v;
	}

	public Vector<XMLInfo> getXMLs() {
		Vector<XMLInfo> v = new Vector<XMLInfo>();
		
		List<XMLInfo> result = daoInfo.listAllElements();
		for (XMLInfo info : result) {
			v.add(info);
		}
		return v;
	}

	/**
	 * mkdirs also creates missing parent directories; its boolean result is not checked, so an
	 * existing or uncreatable path passes silently.
	 */
	public void createDirectory(String cnpj, String path) {

		File f = new File(path);
		f.mkdirs();

	}

	/**
	 * Standalone run that configures the application, then builds the DAOs and reads the email
	 * list.
	 */
	public static void main(String[] args) {
		Configurator.configure();

		PersistenceControler pc = new PersistenceControler();
		pc.getEmailList();

	}

}
