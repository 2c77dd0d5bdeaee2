// Stand-in for the maker's SEFAZ library: generic JPA data access for one entity class.
package br.com.ixdeno.sefaz.persistence.dao;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.EntityTransaction;
import javax.persistence.Query;

/**
 * One entity manager per DAO; each change runs in its own transaction. Calls are serialised because
 * the server's threads share the DAOs.
 */
public class DAO<T> {

	private Class<T> type;
	private EntityManager em;

	DAO(Class<T> type, EntityManager em) {
		this.type = type;
		this.em = em;
	}

	/**
	 * null when absent, or for a null id (PSGeneratorPrinter.main: a row without emitter).
	 */
	public synchronized T findEntity(Object id) {
		return id == null ? null : em.find(type, id);
	}

	public void saveEntity(T entity) {
		execute(entity, 0);
	}

	public void updateEntity(T entity) {
		execute(entity, 1);
	}

	public void removeEntity(T entity) {
		execute(entity, 2);
	}

	private synchronized void execute(T entity, int op) {
		EntityTransaction t = em.getTransaction();
		t.begin();
		if (op == 0) {
			em.persist(entity);
		} else if (op == 1) {
			em.merge(entity);
		} else if (op == 2) {
			em.remove(em.contains(entity) ? entity : em.merge(entity));
		} else {
			em.flush();
		}
		t.commit();
	}

	public synchronized void reLoadEntity(T entity) {
		em.refresh(entity);
	}

	public void flush() {
		execute(null, 3);
	}

	public synchronized void clean() {
		em.clear();
	}

	public synchronized List<T> listAllElements() {
		return em.createQuery("SELECT e FROM " + type.getSimpleName() + " e").getResultList();
	}

	public synchronized Query createQuery(String jpql) {
		return em.createQuery(jpql);
	}
}
