/*
 * Keeps a table of issuer/recipient CNPJ pairs and answers lookups over it. makeRelation fills the
 * table from the distinct issuer and recipient columns of XMLInfo, and saveRelation adds a single
 * pair when it is absent. The lookup methods turn relation rows into Empresa entities through
 * daoEmp. The findAll methods keep only pairs whose recipient is in the configured allowed list.
 * The native-query methods share one EntityManager, which is rebuilt whenever it is null or
 * closed; listing and saving go through the two DAOs built in the constructor.
 */
package br.com.ixdeno.cterec.util;

import br.com.ixdeno.cterec.config.XMLConfiguration;
import br.com.ixdeno.cterec.persistence.CNPJRelation;
import br.com.ixdeno.cterec.persistence.Empresa;
import br.com.ixdeno.sefaz.persistence.dao.DAO;
import br.com.ixdeno.sefaz.persistence.dao.DaoFactory;
import br.com.ixdeno.sefaz.persistence.dao.MyEntityManagerFactory;
import br.com.ixdeno.sefaz.remote.DBConfig;
import br.com.ixdeno.sefaz.systemconfig.XMLConfigSystem;
import br.com.ixdeno.sefaz.util.MainParameters;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;

import javax.persistence.EntityManager;
import javax.persistence.Query;

public class CNPJRelationManager {

	/**
	 * Created on the first getInstance call and returned unchanged afterwards.
	 */
	private static CNPJRelationManager INSTANCE = null;
	/**
	 * Used by the native-query methods; it starts null and is built on demand by
	 * createEntityManager.
	 */
	private EntityManager entitymanager;
	private DAO<CNPJRelation> daoRel;
	private DAO<Empresa> daoEmp;
	private XMLConfiguration conf;
	
	
	
	public static CNPJRelationManager getInstance(){
		if (INSTANCE==null)
			INSTANCE = new CNPJRelationManager();
		return INSTANCE;
	}
	
	/**
	 * Reads the XML path from MainParameters, which main fills by calling Configurator.configure
	 * before constructing the manager.
	 */
	private CNPJRelationManager() {
		daoRel = DaoFactory.createDAO(CNPJRelation.class);
		daoEmp = DaoFactory.createDAO(Empresa.class);
		conf = new XMLConfiguration(MainParameters.getXml());
	}
	
	/**
	 * Builds a new EntityManager from the database settings in the XML configuration, setting the
	 * create-tables property on them before passing them to MyEntityManagerFactory.
	 */
	private EntityManager createEntityManager(){
		XMLConfigSystem config = new XMLConfigSystem(MainParameters.getXml());
		config.make();
		DBConfig dbConfig = config.getDbConfig();
		dbConfig.setProp("create-tables");
		return MyEntityManagerFactory.createEntityManager(dbConfig); 
	}
	
	
	/**
	 * Returns the first row for the exact issuer/recipient pair, or null if there is none; when
	 * several rows match, the rest are ignored. Parameters are bound by position to ?1 and ?2.
	 */
	public CNPJRelation findCNPJRelation(String cnpjemit, String cnpjdest){
		if (entitymanager==null || !entitymanager.isOpen()){
			entitymanager=createEntityManager();
		}
		
		String sql = "SELECT * FROM CNPJRELATION where cnpjEmit = ?1 and cnpjDest = ?2";
		Query query = entitymanager.createNativeQuery(sql, CNPJRelation.class);
		query.setParameter(1, cnpjemit);
		query.setParameter(2, cnpjdest);
		List<CNPJRelation> result = query.getResultList();
		
		if (result.size()>=1){
			return result.get(0);
		}
		return null;
	}
	
	/**
	 * Adds one findEntity result per relation row with this issuer, looked up by the row's
	 * recipient CNPJ and kept in row order.
	 */
	public List<Empresa> findRelatedDest(String cnpjemit){
		if (entitymanager==null || !entitymanager.isOpen()){
			entitymanager=createEntityManager();
		}
		
		String sql = "SELECT * FROM CNPJRelation where cnpjEmit = ?1";
		Query query = entitymanager.createNativeQuery(sql, CNPJRelation.class);
		query.setParameter(1, cnpjemit);
		List<Empresa> emp = new ArrayList<Empresa>();
		
		List<CNPJRelation> result = query.getResultList();
		for (CNPJRelation rel : result) {
			
			emp.add(daoEmp.findEntity(rel.getCnpjDest()));
		}	
		
		return emp;
	}
	
	/**
	 * Retorna uma lista de empresas emitentes, validadas!
	 */
	public List<Empresa> findAllEmits(){
		daoEmp.clean();
		daoRel.clean();
		
		List<Empresa> empresas = new ArrayList<Empresa>();
		List<CNPJRelation> relations = daoRel.listAllElements();
		Vector<String> cnpjsadded = new Vector<String>();
		
		// Keeps relations whose recipient is allowed and adds each issuer only once, tracked in
		// cnpjsadded. For example, rows (A,X), (A,Y) and (B,X) with X and Y allowed give the
		// issuers A and B.
		for (CNPJRelation rel : relations) {
			
			if (conf.getAllowedCNPJ().contains(rel.getCnpjDest())){
				if (!cnpjsadded.contains(rel.getCnpjEmit())){
					empresas.add(daoEmp.findEntity(rel.getCnpjEmit()));
					cnpjsadded.add(rel.getCnpjEmit());
				}
			}
		}	
		
		//order it!
		Comparator<Empresa> comparator = new Comparator<Empresa>() {
			
			@Override
			public int compare(Empresa o1, Empresa o2) {
				// Orders by name, ignoring case; a null name on either Empresa throws here.
				return o1.getNome().toLowerCase().compareTo(o2.getNome().toLowerCase());
			}
		};
		
		Collections.sort(empresas, comparator);
		return empresas;
	}
	
	/**
	 * Uses the same filter as findAllEmits, but collects each allowed recipient once, in relation
	 * order, without sorting.
	 */
	public List<Empresa> findAllDests(){
		daoEmp.clean();
		daoRel.clean();
		
		List<Empresa> empresas = new ArrayList<Empresa>();
		List<CNPJRelation> relations = daoRel.listAllElements();
		Vector<String> cnpjsadded = new Vector<String>();
		
		for (CNPJRelation rel : relations) {
			
			if (conf.getAllowedCNPJ().contains(rel.getCnpjDest())){
				if (!cnpjsadded.contains(rel.getCnpjDest())){
					empresas.add(daoEmp.findEntity(rel.getCnpjDest()));
					cnpjsadded.add(rel.getCnpjDest());
				}
			}
		}			
		
		return empresas;
	}
	
	/**
	 * Lists the issuer Empresa for each relation row with the given recipient, one entry per row.
	 */
	public List<Empresa> findRelatedEmit(String cnpjdest){
		if (entitymanager==null || !entitymanager.isOpen()){
			entitymanager=createEntityManager();
		}
		
		String sql = "SELECT * FROM CNPJRelation where cnpjDest = ?1";
		Query query = entitymanager.createNativeQuery(sql, CNPJRelation.class);
		query.setParameter(1, cnpjdest);
		List<Empresa> emp = new ArrayList<Empresa>();
		
		List<CNPJRelation> result = query.getResultList();
		for (CNPJRelation rel : result) {
			
			emp.add(daoEmp.findEntity(rel.getCnpjEmit()));
		}	
		
		return emp;
	}
	
	/**
	 * Inserts the pair only when findCNPJRelation finds no row, then flushes the DAO; an existing
	 * pair is left as it is.
	 */
	public void saveRelation(String cnpjemit, String cnpjdest){
		CNPJRelation rel = findCNPJRelation(cnpjemit, cnpjdest);
		if (rel==null){
			rel = new CNPJRelation();
			rel.setCnpjDest(cnpjdest);
			rel.setCnpjEmit(cnpjemit);
			
			daoRel.saveEntity(rel);
			daoRel.flush();
		}
	}
	
	public void makeRelation(){
		if (entitymanager==null || !entitymanager.isOpen()){
			entitymanager=createEntityManager();
		}
		String sql = "SELECT DISTINCT cnpjEmitente, cnpjDestinatario FROM XMLInfo";
		
		Query q = entitymanager.createNativeQuery(sql);
		List results = q.getResultList();
		
		for (Object object : results) {
			// Each native row arrives as a Vector whose index 0 is cnpjEmitente and index 1 is
			// cnpjDestinatario, in SELECT order; null columns are passed on as null.
			Vector v = (Vector)object;
			String cnpjemit=null;
			String cnpjdest=null;
			
			if (v.get(0)!=null)
				cnpjemit=v.get(0).toString();
			
			if (v.get(1)!=null)
				cnpjdest=v.get(1).toString();
				
			CNPJRelation relation = findCNPJRelation(cnpjemit, cnpjdest);
			if (relation==null){
				relation = new CNPJRelation();
				relation.setCnpjDest(cnpjdest);
				relation.setCnpjEmit(cnpjemit);
				
				// Unlike saveRelation, this loop does not flush after saving.
				daoRel.saveEntity(relation);
			}	
		}
	}

	
	/**
	 * Manual run: sets the parameters, rebuilds the relations, stores a sample pair and prints the
	 * recipients of one issuer.
	 */
	public static void main(String[] args) {
		Configurator.configure();
		
		CNPJRelationManager mang = new CNPJRelationManager();
		mang.makeRelation();
		
		mang.saveRelation("123", "345");
		List<Empresa> emps = mang.findRelatedDest("11222333000181");
		for (Empresa e : emps) {
			System.out.println(e.getNome());
		}
		
		
	}
	
}
