/*
 * Copies stored XML documents from the XMLInfo table into the XML store returned by
 * XMLDBProviderFactory, and records the returned key back on each source row. The constructor
 * loads database settings from the XML file named in the arguments. process opens a plain JDBC
 * connection with them and picks a driver-specific query. It then repeatedly selects rows whose
 * EMAILID is still null, trims each document to its nfeProc or cteProc element, saves it, and
 * writes the key into EMAILID so the next pass no longer selects that row.
 */
package br.com.ixdeno.cterec.tool;

import br.com.taragona.nfe.util.PropriedadesMain;
import br.com.ixdeno.cterec.persistence.XMLDBInfo;
import br.com.ixdeno.sefaz.persistence.dao.DAO;
import br.com.ixdeno.sefaz.persistence.dao.DaoFactory;
import br.com.ixdeno.sefaz.remote.DBConfig;
import br.com.ixdeno.sefaz.systemconfig.XMLConfigSystem;
import br.com.ixdeno.sefaz.util.MainParameters;
import br.com.ixdeno.xmldb.XMLDBInterfaceProvider;
import br.com.ixdeno.xmldb.XMLDBProviderFactory;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

public class ImportToXMLDB {

	private DBConfig dbconfig;
	
	private XMLDBInterfaceProvider provider;
	
	private DAO<XMLDBInfo> daoinfo;
	
	public ImportToXMLDB(){
		
		XMLConfigSystem config = new XMLConfigSystem(MainParameters.getXml());
		
		config.make();
		
		dbconfig = config.getDbConfig();
		
		daoinfo = DaoFactory.createDAO(XMLDBInfo.class);
		
	}
	
	public void process(){
		
		Connection cx = null;
		
		try{
			
			Class.forName(dbconfig.getDriver());
			
			cx = DriverManager.getConnection(dbconfig.getUrl()+"?autocommit=true",dbconfig.getUser(), dbconfig.getPassword());
			
		}catch(Exception e){

			e.printStackTrace();
			
		}
		
		provider = XMLDBProviderFactory.createProvider();
		
		String sqlquery = "";
		
		String sqlupdateorig = "";
		
		// Which query runs depends on the driver: MySQL reads all rows not yet copied newest first,
		// jTDS the 50 oldest per pass; any other driver leaves the query empty.
		if(dbconfig.getDriver().contains("mysql.jdbc")){
			
			sqlquery = "SELECT ID,XMLSTRING FROM XMLInfo i WHERE EMAILID IS NULL AND NOT EXISTS (SELECT 1 FROM XMLDBInfo x WHERE x.KEYXML = i.ID) ORDER BY DATARECEBIDA DESC";
			
			sqlupdateorig = "UPDATE XMLInfo SET EMAILID = ? WHERE ID = ?";

		}
		
		if(dbconfig.getDriver().contains("net.sourceforge.jtds.jdbc")){
			
			sqlquery = "SELECT TOP 50 ID,XMLSTRING FROM XMLInfo i WHERE EMAILID IS NULL AND NOT EXISTS (SELECT 1 FROM XMLDBInfo x WHERE x.KEYXML = i.ID) ORDER BY DATARECEBIDA ASC";
			
			sqlupdateorig = "UPDATE XMLInfo SET EMAILID = ? WHERE ID = ?";

		}
		
		// Passes repeat while the last query returned at least one row; hasmore is cleared before
		// reading and set again for each row read, and a failed pass ends the loop.
		boolean hasmore = true;
		
		while(hasmore){
					
			try{
	
				Statement stat = cx.createStatement();
							
				ResultSet res = stat.executeQuery(sqlquery);
	
				hasmore = false;
				
				while(res.next()){

					String ID = res.getString("ID");
					
					String XMLSTRING = res.getString("XMLSTRING");
					
					int pos1 = XMLSTRING==null ? -1 : XMLSTRING.indexOf("<nfeProc");
					
					int pos2 = XMLSTRING==null ? -1 : XMLSTRING.indexOf("</nfeProc>");
					
					// For "x<nfeProc a>..</nfeProc>y", pos1 is 1 and the substring ends just past
					// the closing tag, dropping x and y; when either tag is missing the string is
					// left as it is.
					if(pos1!=-1&&pos2!=-1){
						
						XMLSTRING = XMLSTRING.substring(pos1, pos2+"</nfeProc>".length());
						
					}
					
					// The cteProc search runs on the string already trimmed to nfeProc, so a
					// cteProc lying outside the kept nfeProc element is not found.
					pos1 = XMLSTRING==null ? -1 : XMLSTRING.indexOf("<cteProc");
					
					pos2 = XMLSTRING==null ? -1 : XMLSTRING.indexOf("</cteProc>");
					
					if(pos1!=-1&&pos2!=-1){
						
						XMLSTRING = XMLSTRING.substring(pos1, pos2+"</cteProc>".length());
						
					}
					
					hasmore = true;
						
					System.out.println("\n[NFe/CTe:]"+ID);
	
					// Rows with no XML keep this non-null marker as their key, so the update below
					// still fills EMAILID and the next pass skips them.
					String xmlkey = "NAO TEM";
	
					if(XMLSTRING!=null)
					
						xmlkey = provider.saveXMLDocument(ID, XMLSTRING, null);
											
					if(xmlkey!=null){
	
						sqlupdateorig = "UPDATE XMLInfo SET EMAILID = ? WHERE ID = ?";
												
						try{
														
							// Each update is committed on its own, so rows already marked stay
							// marked if a later row or pass fails.
							cx.setAutoCommit(true);
							
							PreparedStatement upstat = cx.prepareStatement(sqlupdateorig);
							
							upstat.setString(1, xmlkey);
							
							upstat.setString(2, ID);
							
							upstat.executeUpdate();
							
							upstat.close();
							
						}catch(Exception e){
							
							e.printStackTrace();
							
						}
	
						System.out.println("[KEY:]"+xmlkey);
	
					}
					
				}
						
				stat.close();
				
				res.close();
			
			}catch(Exception e){
				
				e.printStackTrace();
				
				hasmore = false;
				
			}
			
			try{
	
				System.gc();
				
			}catch(Exception e){
				
				e.printStackTrace();
				
			}
			
		}
		
	}

	public static void main(String[] args) {
		
		PropriedadesMain.processarComandos(args);
		
		MainParameters.processArguments(args);

		ImportToXMLDB importer = new ImportToXMLDB();
		importer.process();
		
	}

}
