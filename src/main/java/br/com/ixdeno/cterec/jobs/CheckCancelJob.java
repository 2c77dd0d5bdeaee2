/*
 * Reprocesses XMLInfo records in VALIDADA state whose processed date falls within the last
 * DAYS_TO_CHECK_CANCEL days, and passes each one to XMLController without UI updates. process runs
 * either from a java.util.Timer every HOURS_INTERVAL_CHECK hours, through start and run, or from
 * Quartz cron triggers read from the checagem bundle, through execute.
 */
package br.com.ixdeno.cterec.jobs;

import br.com.ixdeno.cterec.manager.XMLController;
import br.com.ixdeno.cterec.persistence.XMLInfo;
import br.com.ixdeno.cterec.util.Configurator;
import br.com.ixdeno.sefaz.log.MyLogger;
import br.com.ixdeno.sefaz.persistence.dao.DAO;
import br.com.ixdeno.sefaz.persistence.dao.DaoFactory;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;

import javax.persistence.Query;

import org.quartz.CronTrigger;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.Scheduler;
import org.quartz.SchedulerFactory;
import org.quartz.StatefulJob;
import org.quartz.impl.StdSchedulerFactory;

public class CheckCancelJob extends TimerTask implements StatefulJob{
	public  static int DAYS_TO_CHECK_CANCEL = 7;
	public  static int HOURS_INTERVAL_CHECK = 2;
	private DAO<XMLInfo> daoinfo;
	
	public static  void start(){
		Timer timer = new Timer();
		// The first run happens at once, and the period is 2*60*60*1000 = 7,200,000 ms. At a fixed
		// rate, a late run is followed by catch-up runs. The timer's thread is not a daemon, so it
		// keeps the JVM alive.
		timer.scheduleAtFixedRate(new CheckCancelJob(), Calendar.getInstance().getTime(), HOURS_INTERVAL_CHECK*60 *60 *1000L);
	}

	public void execute(JobExecutionContext context) throws JobExecutionException {
		MyLogger.getLog().info("Starting task: "+context.getJobDetail().getFullName());
		try {
			MyLogger.getLog().info("///////////////////// Checking old NF-e ///////////////////////");
			process();
		} catch (Exception e) {
			MyLogger.getLog().log(Level.INFO,e.getLocalizedMessage(),e);
		}
		
		try {
			System.gc();
		} catch (Exception e) {
			MyLogger.getLog().log(Level.INFO,e.getLocalizedMessage(),e);
		}
		catch (Throwable t) {
			MyLogger.getLog().log(Level.INFO,t.getLocalizedMessage(),t);
		}

		MyLogger.getLog().info("Finish check canceladas");
	}
	@SuppressWarnings("unchecked")
	public static  void startQuartz(){
		try{
			SchedulerFactory schedFact = new StdSchedulerFactory();
	        Scheduler scheduler = schedFact.getScheduler();
	        scheduler.start();
			ResourceBundle bundle = ResourceBundle.getBundle("checagem");
			Set<String> keys = bundle.keySet();
			for(String taskname: keys){
				MyLogger.getLog().info("Setting task:"+taskname);
	            JobDetail jobDetail = new JobDetail(taskname, taskname, CheckCancelJob.class);
	            CronTrigger trigger = new CronTrigger(taskname, taskname);
	            String crons = bundle.getString(taskname);
	            trigger.setCronExpression(crons);
	            scheduler.scheduleJob(jobDetail, trigger);
			}
		}catch (Exception e) {
			MyLogger.getLog().log(Level.INFO,e.getLocalizedMessage(),e);
			System.exit(1002);
		}
	}
	
	@SuppressWarnings("unchecked")
	public  void process(){
		// A new DAO is made on each call.
		this.daoinfo = DaoFactory.createDAO(XMLInfo.class);
		String sql = "SELECT a FROM XMLInfo AS a WHERE a.estado = :e AND a.dataProcessada >= :d1 AND a.dataProcessada <= :d2";
		Query q = daoinfo.createQuery(sql);
		q.setParameter("e", XMLInfo.ESTADO_XML.VALIDADA);
		
		//Calculando o intervalo de busca que é padrão 7 dias
		Date today = Calendar.getInstance().getTime();
		//Tempos por milisegundos e multiplicando o número de dias...
		long millis = today.getTime() - DAYS_TO_CHECK_CANCEL * 24 * 60 * 60 * 1000L;
		// With 7 days the window starts 604,800,000 ms before now. The long literal keeps the
		// product in long arithmetic, so day counts above 24 do not overflow int.
		Date daysAgo = new Date(millis);
		q.setParameter("d1", daysAgo);
		q.setParameter("d2", today);	
		
		List<XMLInfo> result = q.getResultList();
		for(XMLInfo info: result)
		{
			// Each record has its own try, so a failure is logged and the remaining records are
			// still processed.
			try {
				MyLogger.getLog().info("key xml: "+ info.getId());
				XMLController.getControllerInstance().processXMLInfoWithoutUpdateUI(info);
			} catch (Exception e) {
				MyLogger.getLog().log(Level.INFO,e.getLocalizedMessage(),e);
			}
		}
		
	}

	
	@Override		
	public void run() {
		try {
			MyLogger.getLog().info("///////////////////// Cheking old NF-e ///////////////////////");
			process();
		} catch (Exception e) {
			MyLogger.getLog().log(Level.INFO,e.getLocalizedMessage(),e);
		}
	}
	
	public static void main(String[] args) {
		// Configuration is loaded before the timer's first run, which starts immediately.
		Configurator.configure();
		CheckCancelJob.start();
	}

}
