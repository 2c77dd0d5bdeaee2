/*
 * Runs raw SQL on a JDBC connection that is opened lazily from the url, user, pass and driver keys
 * of the integrator resource bundle. Each execute method reopens the connection when it is null or
 * closed, then creates, runs and closes one Statement.
 */
package br.com.ixdeno.cterec.dbintegrator;

import br.com.ixdeno.sefaz.log.MyLogger;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ResourceBundle;

public class DBConnection {
	
	private Connection connection;
	
	private String url;
	
	private String user;
	
	private String pass;
	
	/**
	 * Loading and instantiating the named driver class lets it register with DriverManager before
	 * getConnection. Any failure is printed and rethrown.
	 */
	private void createConnection() throws Exception {
		try {
			ResourceBundle bundle = ResourceBundle.getBundle("integrator");
			this.url = bundle.getString("url");
			this.user = bundle.getString("user");
			this.pass = bundle.getString("pass");
			String driver = bundle.getString("driver");
			
			Class.forName(driver).newInstance();
			connection = DriverManager.getConnection(this.url, this.user, this.pass);  
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}
	
	/**
	 * Uses execute, so any kind of statement is accepted and its result is ignored.
	 */
	public void executeInsert(String sql) throws Exception {
		if ((connection == null) || connection.isClosed())
			createConnection();
	
		MyLogger.getLog().info("insert:" + sql);
		Statement stat = connection.createStatement();
		stat.execute(sql);
		stat.close();
	}
	
	public void executeUpdate(String sql) throws Exception {
		if ((connection == null) || connection.isClosed())
			createConnection();
		
		MyLogger.getLog().info("update:" + sql);
		Statement stat = connection.createStatement();
		stat.executeUpdate(sql);
		stat.close();
	}
}
