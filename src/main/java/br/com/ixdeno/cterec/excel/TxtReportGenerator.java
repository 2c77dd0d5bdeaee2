/*
 * Writes fixed-layout text lines about CT-e records into timestamped files in the configured
 * return folder, and marks the written rows in the database. The public generateFile variants
 * write either a query result filtered by date range and CNPJ lists or a given list, and return
 * the file. The private generateFile writes every row with report status 0 and sets each to PUT.
 * The private one is reached in three ways: when addInfo has buffered SIZE_FILE entries, when run
 * finds TIME_OUT_MIN minutes have passed, and on each Quartz firing. The entity manager field is
 * reused while it is open and is otherwise rebuilt from the system XML configuration.
 */
package br.com.ixdeno.cterec.excel;

import br.com.ixdeno.cterec.persistence.XMLInfo;
import br.com.ixdeno.cterec.util.Configurator;
import br.com.ixdeno.sefaz.log.MyLogger;
import br.com.ixdeno.sefaz.persistence.dao.MyEntityManagerFactory;
import br.com.ixdeno.sefaz.remote.DBConfig;
import br.com.ixdeno.sefaz.systemconfig.XMLConfigSystem;
import br.com.ixdeno.sefaz.util.KeyXmlManager;
import br.com.ixdeno.sefaz.util.MainParameters;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;

import javax.persistence.EntityManager;
import javax.persistence.EntityTransaction;
import javax.persistence.Query;

import org.quartz.CronTrigger;
import org.quartz.InterruptableJob;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.Scheduler;
import org.quartz.SchedulerFactory;
import org.quartz.StatefulJob;
import org.quartz.UnableToInterruptJobException;
import org.quartz.impl.StdSchedulerFactory;

public class TxtReportGenerator implements StatefulJob,InterruptableJob, Runnable {
	/**
	 * Minutes between timed flushes in run: 3*60*1000 = 180,000 ms.
	 */
	private static long TIME_OUT_MIN = 3;
	private static int SIZE_FILE = 30;
	private static TxtReportGenerator INSTANCE = null;
	private List<XMLInfo> currentinfos;
	private SimpleDateFormat sdf = new SimpleDateFormat("ddMMyyyy_HHmmss");
	/**
	 * Set at construction, so the first timed flush in run comes about three minutes after the
	 * instance is made.
	 */
	private Long lasttime =  Calendar.getInstance().getTimeInMillis();
	private EntityManager em;
	/**
	 * Returns the shared instance and creates it on the first call; Quartz builds its own instance
	 * for each firing, apart from this one.
	 */
	public static TxtReportGenerator createInstance(){
		if(INSTANCE == null){
			INSTANCE = new TxtReportGenerator();
		}
		return INSTANCE;
	}
	
	@SuppressWarnings("unchecked")
	public static TxtReportGenerator startQuartz() {
		try{
			SchedulerFactory schedFact = new StdSchedulerFactory();
	        Scheduler scheduler = schedFact.getScheduler();
	        scheduler.start();
			ResourceBundle bundle = ResourceBundle.getBundle("gerar_arquivo");
			Set<String> keys = bundle.keySet();
			for(String taskname: keys){
				MyLogger.getLog().info("Setting task:"+taskname);
	            JobDetail jobDetail = new JobDetail(taskname, taskname, TxtReportGenerator.class);
	            CronTrigger trigger = new CronTrigger(taskname, taskname);
	            String crons = bundle.getString(taskname);
	            trigger.setCronExpression(crons);
	            scheduler.scheduleJob(jobDetail, trigger);
			}
			return createInstance();
		}catch (Exception e) {
			MyLogger.getLog().log(Level.INFO, e.getLocalizedMessage(),e);
			System.exit(1000);
		}
		return null;
	}

	public TxtReportGenerator() {
		currentinfos = new ArrayList<XMLInfo>();
	}

	public void addInfo(XMLInfo info){
		// Locking the list also serialises this flush with the timed one in run. The buffered
		// entries are not written themselves: the flush writes the database rows with status 0,
		// and the list is then emptied.
		synchronized (currentinfos) {
			MyLogger.getLog().info("adicionando xml:"+info.getId());
			currentinfos.add(info);
			if(currentinfos.size() == SIZE_FILE){
				generateFile();
				currentinfos.clear();
			}			
		}
	}
	

	private File getFileName() {
		String path = Configurator.getRetorno();
		String filename = "EXEMPLO_CTE_";
		// Gives return folder + "/EXEMPLO_CTE_" + ddMMyyyy_HHmmss + ".txt"; calls within the same
		// second get the same name.
		String filenamepath = path +"/"+filename+ sdf.format(Calendar.getInstance().getTime())+".txt";
		return new File(filenamepath);
	}

	private EntityManager createEntityManager() {
		XMLConfigSystem config = new XMLConfigSystem(MainParameters.getXml());
		config.make();
		DBConfig dbConfig = config.getDbConfig();
		return MyEntityManagerFactory.createEntityManager(dbConfig);
	}

	private boolean existFile(File currentfile) {
		if(currentfile.exists()==true && currentfile.canRead()==true)
			return true;
		return false;
	}

	public File generateFile (Vector<String> cnpjemit, Vector<String> cnpjdest, String d1, String d2, Hashtable<String, Object> props) throws Exception
	{
		// Positional parameters are numbered in the order they are added: ?1 and ?2 are the dates,
		// then come the emitter CNPJs, then the recipient CNPJs.
		List<Object> params = new ArrayList<Object>();
		params.add(d1);
		params.add(d2);
		
		String cnpjemitlist = "";
		for(String abbottcnpj: cnpjemit){
			params.add(abbottcnpj);
			// For two emitter CNPJs this builds " CNPJEMITENTE=?3 OR CNPJEMITENTE=?4 OR@", and the
			// replace then drops the trailing "OR@".
			cnpjemitlist += " "+"CNPJEMITENTE=?"+params.size()+" OR";
		}
		cnpjemitlist+="@";
		cnpjemitlist = cnpjemitlist.replace("OR@","");
		
		String cnpjdestlist = "";
		for(String abbottcnpj: cnpjdest){
			params.add(abbottcnpj);
			cnpjdestlist += " "+"CNPJDESTINATARIO=?"+params.size()+" OR";
		}
		cnpjdestlist+="@";
		cnpjdestlist = cnpjdestlist.replace("OR@","");
		String sqlttirec = "SELECT ID, DATARECEBIDA, NUMERO, SERIE, CNPJEMITENTE, CNPJDESTINATARIO  FROM XMLINFO "+ 
							" WHERE DATARECEBIDA >= ?1 AND DATARECEBIDA <= ?2 AND ("+cnpjemitlist+") AND ("+ cnpjdestlist +")"+
				 			" ORDER BY DATARECEBIDA DESC"; 
		if(em==null || em.isOpen()==false )
			em = createEntityManager();
		// Detaching cached entities makes the query read current row values instead of values
		// loaded earlier.
		em.clear();
		Query q = em.createNativeQuery(sqlttirec,XMLInfo.class);
		for(int i = 0; i < params.size(); i++){
			q.setParameter(i + 1, params.get(i));
		}
		return generateFile(q.getResultList()); 
	}
	
	public File generateFile(List<XMLInfo> infoslist) throws Exception {
		File currentfile = getFileName();
		// Opens in append mode, so a file that already has this second's name gets the new lines
		// added to its end.
		FileWriter fw = new FileWriter(currentfile,true);
			for(XMLInfo info: infoslist){				
				KeyXmlManager key = new KeyXmlManager(info.getId());
				// Layout: "CTe", the emitter, sender and recipient CNPJs, the number taken from
				// the key, the series left-aligned in three characters ("1" becomes "1  "), then
				// the id without its "CTe" prefix.
				String line = "CTe"+info.getCnpjEmitente()+info.getCnpjRemitente()+info.getCnpjDestinatario()+key.getNumeroNota()+String.format("%-3s", info.getSerie())+info.getId().replace("CTe", "")+"\n";
				// Null fields were joined in as the text "null"; this blanks them.
				line = line.replace("null", "");
				fw.write(line);
			}
			fw.close();
			MyLogger.getLog().info("generating txt file:"+currentfile.getAbsolutePath());
			// An empty list still leaves a zero-length file on disk, but the method returns null.
			if(currentfile.exists() && currentfile.length()!=0)
				return currentfile;
			return null;
	}

	private void generateFile() {
		try{
			File currentfile = getFileName();
			// The temp file is made in the report's folder, so the renames below stay on one file system.
			File f = File.createTempFile("exemplo", ".txt", currentfile.getParentFile());
			FileWriter fw=null;
	
			// An earlier file with this name is moved into the temp file, so the new lines follow
			// its content before the file is renamed back.
			if(existFile(currentfile))
				currentfile.renameTo(f);
	
			fw = new FileWriter(f,true);
			if(em==null || em.isOpen()==false )
				em = createEntityManager();
			em.clear();
			// Each row written here is set to PUT so that later flushes, which select status 0,
			// skip it.
			String sql = "SELECT ID,CNPJEMITENTE,CNPJREMITENTE,CNPJDESTINATARIO FROM XMLInfo WHERE relatoriostatus = 0";
			Query q = em.createNativeQuery(sql.toUpperCase(),XMLInfo.class);
			@SuppressWarnings("unchecked")
			List<XMLInfo> infoslist = q.getResultList();
			for(XMLInfo info: infoslist){				
				KeyXmlManager key = new KeyXmlManager(info.getId());
				String line = "CTe"+info.getCnpjEmitente()+info.getCnpjRemitente()+info.getCnpjDestinatario()+key.getNumeroNota()+String.format("%-3s", info.getSerie())+info.getId().replace("CTe", "")+"\n";
				line = line.replace("null", "");
				fw.write(line);
				info.setRelatoriostatus(XMLInfo.REPORT_STATUS.PUT);
				// Each row is merged and committed in its own transaction right after its line is
				// written.
				EntityTransaction t = em.getTransaction();
				t.begin();
				em.merge(info);
				t.commit();
			}
			fw.close();
			f.renameTo(currentfile);
			EntityTransaction t = em.getTransaction();
			t.begin();
			em.flush();
			t.commit();

		}catch(Exception e){
			MyLogger.getLog().log(Level.INFO,e.getLocalizedMessage(),e);
		}
	}

	@Override
	public void run() {
		MyLogger.getLog().info("txt generator inicializado!");
		// Loops for as long as the thread lives, checking every 10 seconds whether TIME_OUT_MIN
		// minutes have passed since the last flush ended.
		while(true){
			long currenttime = Calendar.getInstance().getTimeInMillis();
			if( (currenttime - lasttime) >  (TIME_OUT_MIN*60*1000)){
				synchronized (currentinfos) {
					generateFile();
					currentinfos.clear();
				}
				lasttime = Calendar.getInstance().getTimeInMillis();
			}else{
				try {
					Thread.sleep(1000*10);
				} catch (InterruptedException e) {
					MyLogger.getLog().log(Level.INFO, e.getLocalizedMessage(),e);
				}
			}
		}
	}
	
	public static void main(String[] args) {
		// "%-3s" left-aligns in three characters and prints "1  @"; "%-9s" with 1755 prints "1755
		// @".
		System.out.println(String.format("%-3s", 1)+"@");
		System.out.println(String.format("%-9s", 1755)+"@");
	}

	public void execute(JobExecutionContext arg0) throws JobExecutionException {
		generateFile();
		// Quartz makes a new instance for each firing, so its entity manager ends with it.
		if(em!=null && em.isOpen())
			em.close();
	}

	public void interrupt() throws UnableToInterruptJobException {
		
		
	}
}
