/*
 * Checks one invoice key against the remote status service and records the outcome. run calls
 * queryAndUpdate, which loads the stored XMLInfo for the key and asks the QuerierRemote for the
 * full status. It saves each returned event through processEventos, then sets state, protocol and
 * dates on the record from the status message. For rejected, cancelled or authorised results it
 * builds an nfeProc document with getXMLComplete and repare, writes it to a folder chosen by
 * Configurator, and passes authorised ones to DBIntegrator. The record is announced to
 * TTIRecManagerProxy before the query and again after it is updated and flushed.
 */
package br.com.ixdeno.cterec.validator;

import br.com.ixdeno.classes.consultaevento.TProcEvento;
import br.com.ixdeno.classes.consultaevento.TRetConsSitNFe;
import br.com.ixdeno.classes.consultaevento.TRetEvento;
import br.com.ixdeno.cterec.dbintegrator.DBIntegrator;
import br.com.ixdeno.cterec.log.XMLInfoLogger;
import br.com.ixdeno.cterec.manager.TTIRecManagerProxy;
import br.com.ixdeno.cterec.persistence.Empresa;
import br.com.ixdeno.cterec.persistence.XMLEventInfo;
import br.com.ixdeno.cterec.persistence.XMLInfo;
import br.com.ixdeno.cterec.util.Configurator;
import br.com.ixdeno.sefaz.log.MyLogger;
import br.com.ixdeno.sefaz.persistence.dao.DAO;
import br.com.ixdeno.sefaz.persistence.dao.DaoFactory;
import br.com.ixdeno.sefaz.querier.QuerierRemote;
import br.com.ixdeno.sefaz.querier.QuerierRemoteImpl;
import br.com.ixdeno.sefaz.util.KeyXmlManager;
import br.com.ixdeno.sefaz.xml.XMLGenerator;
import br.com.ixdeno.sefaz.xmlgenerate.XMLWrapperQuery;

import java.io.File;
import java.io.FileWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.logging.Level;

import javax.xml.bind.JAXBElement;

public class NFeValidatorXML implements XMLValidator
{
	/**
	 * Id of the XMLInfo record to load and the key sent to the status query.
	 */
	protected String           key;
	protected DAO<XMLInfo>          daoInfo;
	protected DAO<XMLEventInfo>     daoEvent;
	protected XMLGenerator     xmlg;
	/**
	 * Holds the most recently parsed status response; processEventos overwrites it on each call.
	 */
	protected TRetConsSitNFe   consulta;
	protected SimpleDateFormat sdf;
	private SimpleDateFormat   sdf2;
	private   DAO<Empresa>     daoEmp;
	private   DBIntegrator     integrator;

	public NFeValidatorXML(String key) 
	{
		this.key = key;
		daoInfo  = DaoFactory.createDAO(XMLInfo.class);
		daoEvent = DaoFactory.createDAO(XMLEventInfo.class);
		daoEmp   = DaoFactory.createDAO(Empresa.class);
		xmlg     = XMLGenerator.createXMLGenerator("br.com.ixdeno.classes.consultaevento"); 
		// Parses the dhSefaz timestamp in queryAndUpdate, while sdf2 parses event registration
		// times.
		sdf      = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		sdf2     = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		integrator = DBIntegrator.getInstance();
	}
	
	/**
	 * Always returns false here.
	 */
	public boolean getXML() throws Exception 
	{
		return false;
	}

	/**
	 * Always returns false here.
	 */
	public boolean validate() throws Exception 
	{
		return false;
	}

	protected void processEventos(XMLWrapperQuery result)
	{
		try
		{
			// The response XML is unmarshalled into a JAXBElement whose value is expected to be a
			// TRetConsSitNFe; any other type throws ClassCastException, which the outer catch
			// logs, so no events are saved.
			consulta = (TRetConsSitNFe)((JAXBElement)xmlg.toObject(result.getXml())).getValue();
			List<TProcEvento> events = consulta.getProcEventoNFe();
			
			if (events == null || events.size() < 1) return; 

			for (TProcEvento tevent: events)  
			{
				TRetEvento rett = tevent.getRetEvento();
				XMLEventInfo evento = new XMLEventInfo();
				evento.setEvento(rett);
				try
				{
					// The pattern has no zone, so a trailing "-02:00" or "-03:00" is stripped
					// first. Any other offset makes the parse throw; that is logged and the event
					// is still saved without an authorised date.
					evento.setDataautorizada(sdf2.parse(tevent.getRetEvento().getInfEvento().getDhRegEvento().replace("-02:00", "").replace("-03:00", "")));
				}
				catch (Exception x) {MyLogger.getLog().log(Level.INFO, x.getLocalizedMessage(), x);}
				// cStat 135 or 136 marks the event VALIDADA; every other value, including a null
				// cStat that throws before this check, leaves it RECEBIDA or skips the event.
				if (rett.getInfEvento().getCStat().equals("135") || rett.getInfEvento().getCStat().equals("136"))
					evento.setEstado(XMLInfo.ESTADO_XML.VALIDADA);
				else 
					evento.setEstado(XMLInfo.ESTADO_XML.RECEBIDA);
				
				daoEvent.saveEntity(evento);
			}
		}
		catch (Exception  n) {MyLogger.getLog().log(Level.INFO, n.getLocalizedMessage(), n);}
	}

	protected void queryAndUpdate()
	{
		try
		{
			XMLInfo info = daoInfo.findEntity(key);
			// First notification happens before the query. If no querier is available the method
			// returns here, and the record is left unchanged.
			TTIRecManagerProxy.notify(info);
			QuerierRemote q = QuerierRemoteImpl.getQuerierReference();
			if (q==null)
				return;

			// Make Query
			XMLWrapperQuery resultwrapper = q.makeQueryComplete(key);
			// Events are stored before the main record, so they stay saved even if a later step
			// throws.
			processEventos(resultwrapper);
			String result = resultwrapper.getXMotivo();
			
			MyLogger.getLog().info("Result Query WS:"+key+" result: "+result);
			
			info.setMessageSefaz(result);
			// Stored as protocol number and SEFAZ timestamp joined by one space.
			info.setProtocolo(resultwrapper.getProt()+ " " + resultwrapper.getDhSefaz()); 

			if(resultwrapper.getXmlProtocol() != null) 
				info.setXmlProtocolo(resultwrapper.getXmlProtocol());
			else
				info.setXmlProtocolo(resultwrapper.getXml());
				
			// The id minus its "NFe" or "CTe" prefix is the bare key used to read the number and
			// series.
			KeyXmlManager key = new KeyXmlManager(info.getId().replace("NFe", "").replace("CTe", ""));
			
			// Only fills a number or series that is still 0; parse failures are ignored and leave
			// it at 0.
			if (info.getNumero() == 0)
				try{info.setNumero(Integer.parseInt(key.getNumeroNota()));}catch (Exception ex){}
				
			if (info.getSerie() == 0)
				try{info.setSerie(Integer.parseInt(key.getSerie()));}catch (Exception ex){}
			
			// The three checks are substring matches and are not exclusive. A message containing
			// more than one word runs each matching block in order, and the last one sets the
			// state.
			if (result.toLowerCase().contains("rejei"))
			{
				//Update estado e dados 
				if (info.getXmlString() == null)
					info.setEstado(XMLInfo.ESTADO_XML.NAO_VALIDADA_SEMXML);
				else 
					info.setEstado(XMLInfo.ESTADO_XML.NAO_VALIDADA);

				String xmlprot = info.getXmlString();
				
				// Stored XML already wrapped in nfeProc is written as is. Otherwise it is rebuilt,
				// and getXMLComplete returns null when the note or protocol is missing.
				if (xmlprot != null && !xmlprot.contains("<nfeProc"))
					xmlprot = getXMLComplete(info);
					
				String id = info.getId();
				id = id.replace("NFe", "");
				id = id.replace("CTe", "");
				saveXMLRej(info.getCnpjDestinatario(), info.getNamefile(), xmlprot);
			}
			if (result.toLowerCase().contains("canc"))
			{
				//Update estado e dados
				if (info.getXmlString() == null)
					info.setEstado(XMLInfo.ESTADO_XML.CANCELADA_SEMXML);
				else 
					info.setEstado(XMLInfo.ESTADO_XML.CANCELADA);

				String xmlprot = info.getXmlString();
				
				if (xmlprot != null && !xmlprot.contains("<nfeProc"))
					xmlprot = getXMLComplete(info);
					
				info.setXmlProtCancel(xmlprot);
				info.setDataProcessada(sdf.parse(resultwrapper.getDhSefaz()));
				String id = info.getId();
				id = id.replace("NFe", "");
				id = id.replace("CTe", "");
				saveXMLRej(info.getCnpjDestinatario(), info.getNamefile(), xmlprot);
			}
			if (result.toLowerCase().contains("auto"))
			{
				//Update estado e dados
				if (info.getXmlString() == null)
					info.setEstado(XMLInfo.ESTADO_XML.VALIDADA_SEMXML);
				else				
					info.setEstado(XMLInfo.ESTADO_XML.VALIDADA);

				String xmlprot = info.getXmlString();
				
				if (xmlprot != null && !xmlprot.contains("<nfeProc"))
					xmlprot = getXMLComplete(info);
					
				info.setDataProcessada(sdf.parse(resultwrapper.getDhSefaz()));
				String id = info.getId();
				id = id.replace("NFe", "");
				id = id.replace("CTe", "");
				saveXMLAutorizada(info.getCnpjDestinatario(), info.getNamefile(), xmlprot);
				try{
					integrator.process(xmlprot);
				}catch(Exception ex)
				{
					MyLogger.getLog().log(Level.INFO, ex.getLocalizedMessage(), ex);
				}
			}
			
			// Logging failures are caught separately so they cannot stop the update below.
			try{XMLInfoLogger.getInstace().log(info);}catch(Exception ex){MyLogger.getLog().log(Level.INFO, ex.getLocalizedMessage(), ex);}
			
			// Any exception above skips the update and the second notification; it is only logged.
			daoInfo.updateEntity(info);
			daoInfo.flush();
			TTIRecManagerProxy.notify(info);
		}
		catch (Exception er){MyLogger.getLog().log(Level.INFO, er.getLocalizedMessage(), er);}
	}

	private static String PROTOCOL_TAG_OPEN  = "<retConsSitNFe";
	private static String PROTOCOL_TAG_CLOSE = "</retConsSitNFe>";
	
	/**
	 * Returns the text from the first opening tag through the end of the first closing tag, or
	 * null if either tag is absent.
	 */
	private String extractProtocol(String xml)
	{
		int pos1 = xml.indexOf(PROTOCOL_TAG_OPEN);
		int pos2 = xml.indexOf(PROTOCOL_TAG_CLOSE);
		String protocol = null;
		if (pos1 != -1 && pos2 != -1) 
			protocol = xml.substring(pos1, pos2+PROTOCOL_TAG_CLOSE.length());
		
		return protocol;
	}
	
	/**
	 * Renames protocol elements to protNFe and removes the signature namespace declaration and
	 * both XML declaration forms, so the text can sit inside the nfeProc wrapper.
	 */
	private String repareProtocol(String xml)
	{
		xml = xml.replace("TProtNFe", "protNFe");
		xml = xml.replace("tProtNFe", "protNFe");
		xml = xml.replace("xmlns:ns2=\"http://www.w3.org/2000/09/xmldsig#\"", "");
		xml = xml.replace("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>", "");
		xml = xml.replace("<?xml version=\"1.0\" encoding=\"UTF-8\"?>", "");		
		return xml;
	}
	
	public String getXMLComplete(XMLInfo info)
	{
		try
		{
			if (info == null)
				return null;
			
			String xmlNota     = info.getXmlString();
			String xmlProtocol = info.getXmlProtocolo();
			
			if (xmlNota == null || xmlNota.isEmpty())
				return null;
			
			if (xmlProtocol == null || xmlProtocol.isEmpty())
				return null;
						
			if (xmlProtocol != null)
				xmlProtocol = repareProtocol(xmlProtocol);
			
			// The stored note and the cleaned protocol become children of one nfeProc root with a
			// single XML declaration.
			String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>"+
						 "<nfeProc xmlns=\"http://www.portalfiscal.inf.br/nfe\" versao=\"1.10\">" +
						 xmlNota + xmlProtocol +"</nfeProc>";
			return repare(xml);
		}
		catch (Exception er)
		{
			MyLogger.getLog().log(Level.INFO, er.getLocalizedMessage(), er);
			return null;
		}
	}
	
	/**
	 * Replaces an embedded retConsSitNFe element with a protNFe rebuilt from its values. Input
	 * without that element is returned unchanged.
	 */
	public String repare(String xml)
	{
		String protocol = extractProtocol(xml);
		if (protocol == null) return xml;
		
		ReadXML read = new ReadXML();
		read.parseXML(protocol);
		// Uses only the first value set that ReadXML collects.
		String newProtocol = makeNewProtocol(read.getValues().get(0));
		return xml.replace(protocol, newProtocol);
	}

	/**
	 * Hashtable.get returns null for a missing key, so an absent field appears as the text "null"
	 * inside its element.
	 */
	private String makeNewProtocol(Hashtable<String, String> prop)
	{
		return "<protNFe versao=\"1.10\" xmlns=\"http://www.portalfiscal.inf.br/nfe\">"+
		              "<infProt><tpAmb>"+prop.get("tpAmb")+"</tpAmb>"+
	                  "<verAplic>"+prop.get("verAplic")+"</verAplic><chNFe>"+prop.get("chNFe")+"</chNFe><dhRecbto>"+prop.get("dhRecbto")+"</dhRecbto><nProt>"+
	                  prop.get("nProt")+"</nProt><digVal>"+prop.get("digVal")+"</digVal><cStat>"+prop.get("cStat")+
	                  "</cStat><xMotivo>"+prop.get("xMotivo")+"</xMotivo></infProt></protNFe>";
	}
	
	/**
	 * Builds year, then month, then day folders; the MMM part depends on the default locale.
	 */
	private SimpleDateFormat sdfpath = new SimpleDateFormat("yyyy/MM-MMM_yyyy'/'dd-MM_yyyy");
	private String createFilePath(String cnpjemit, String cnpjdest, String name, Date dataemiss, String xml, boolean isautho)
	{
		try
		{
			String destpath = null;
			
			if (isautho)
				destpath = Configurator.pastaAutorizada(cnpjdest);
			else
				destpath = Configurator.pastaRejeitada(cnpjdest);
			
			destpath = destpath+"/NFe/"+cnpjdest;
			Empresa  emit     = daoEmp.findEntity(cnpjemit);
			String   nomeemit = extractXNomeEmit(xml);
						
			// Falls back to the stored company name when the XML has no emit/xNome. If no Empresa
			// is found, the call throws, and the method logs and returns null.
			if (nomeemit == null) nomeemit = emit.getNome() ;
			
			
			
			if (nomeemit != null)	
			{
				nomeemit = nomeemit.replace("\\", "");
				nomeemit = nomeemit.replace("/" , "");
				nomeemit = nomeemit.replace("\\", "");
				nomeemit = nomeemit.replace("&" , "");
				nomeemit = nomeemit.replace("%" , "");
				try{nomeemit = new String(nomeemit.getBytes("UTF-8"), "UTF-8");}catch (Exception ee){}
				
				// Keeps the first two space-separated words. For example, "ALFA BETA GAMA" with
				// emitter 123 becomes "ALFA_BETA_123"; a single-word name is kept whole.
				String[] spliter = nomeemit.split(" ");
				if (spliter.length >= 2)
				{
					nomeemit=spliter[0]+"_"+spliter[1];
				}
				nomeemit = nomeemit + "_" + cnpjemit;
			}
						
			KeyXmlManager key      = new KeyXmlManager(name);
			String        filename = nomeemit + "_" + key.getNumeroNota() + ".xml";
			String root = destpath+"/"+sdfpath.format(dataemiss);
			File f = new File(root);
			// Creates missing folders so the FileWriter can open the file.
			if (!f.exists()) f.mkdirs();
			
			return root+"/"+filename;
		}
		catch (Exception er) {MyLogger.getLog().log(Level.INFO, er.getLocalizedMessage(), er); return null;}
	}

	private SimpleDateFormat sdfemiss = new SimpleDateFormat("yyyy-MM-dd");
	
	private String extractXNomeEmit(String xml)
	{
		try
		{
			int pos1 = xml.indexOf("<emit>");
			int pos2 = xml.indexOf("</emit>");
			
			// If either emit tag is missing, substring throws and the method returns null.
			String emit = xml.substring(pos1, pos2);
			int pos12 = emit.indexOf("<xNome>");
			int pos22 = emit.indexOf("</xNome>");
			
			return emit.substring(pos12+"<xNome>".length(), pos22);
		}
		catch (Exception er){return null;}
	}
		
	private String tago = "<dEmi>";
	private String tagc = "</dEmi>";
	
	private Date extractDataEmiss(String xml)
	{
		int pos1 = xml.indexOf(tago);
		int pos2 = xml.indexOf(tagc);
		// Defaults to the current time when the dEmi tags are missing or the date does not parse.
		Date demiss = Calendar.getInstance().getTime();
		if (pos1 != -1 && pos2 != -1) 
		{
			String demisss = xml.substring(pos1+tago.length(), pos2);
			try
			{
				demiss = sdfemiss.parse(demisss);
			}
			catch (ParseException er){er.printStackTrace();}
		}
		
		return demiss;
	}

	/**
	 * Writes to the authorised folder of the given CNPJ under the given file name, and closes the
	 * writer even if the write fails.
	 */
	protected void saveXMLAutorizada(String cnpj, String name, String xml)
	{
		try
		{
			String filepath = Configurator.pastaAutorizada(cnpj);
			FileWriter fw = new FileWriter(filepath+"/"+name);
			try
			{
				fw.write(xml);
			}
			finally
			{
				fw.close();
			}
		}
		catch (Exception er){MyLogger.getLog().log(Level.INFO, er.getLocalizedMessage(), er);}
	}
	
	protected void saveXMLAutorizada(String cnpjemit, String cnpjdest, String name, String xml, Date dataemiss)
	{
		try
		{
			// The dataemiss argument is replaced by the date read from the XML.
			dataemiss = extractDataEmiss(xml);
			String filepath1 = createFilePath(cnpjemit, cnpjdest, name, dataemiss, xml, true);
			MyLogger.getLog().info("Saving path:"+filepath1);
			FileWriter fw = new FileWriter(filepath1);
			fw.write(xml);
			fw.close();
		}catch (Exception er){MyLogger.getLog().log(Level.INFO, er.getLocalizedMessage(), er);}
	}

	/**
	 * Same as saveXMLAutorizada but writes to the rejected folder; cancelled results are saved
	 * here too.
	 */
	protected void saveXMLRej(String cnpj, String name, String xml)
	{
		try
		{
			String filepath = Configurator.pastaRejeitada(cnpj);
			FileWriter fw = new FileWriter(filepath+"/"+name);
			try
			{
				fw.write(xml);
			}
			finally
			{
				fw.close();
			}
		}
		catch (Exception er){MyLogger.getLog().log(Level.INFO, er.getLocalizedMessage(), er);}
	}
	
	protected void saveXMLRej(String cnpjemit, String cnpjdest, String name, String xml, Date dataemiss)
	{
		try
		{
			dataemiss = extractDataEmiss(xml);
			String filepath1 = createFilePath(cnpjemit, cnpjdest, name, dataemiss, xml, false);
			MyLogger.getLog().info("Saving path:"+filepath1);
			FileWriter fw = new FileWriter(filepath1);
			fw.write(xml);
			fw.close();
		}catch (Exception er){MyLogger.getLog().log(Level.INFO, er.getLocalizedMessage(), er);}
	}

	/**
	 * Runs the whole query and update cycle when used as a Runnable.
	 */
	public void run() 
	{
		try
		{
			queryAndUpdate();
		}catch (Exception er){}
	}
	
	/**
	 * Prints a fixed sample timestamp parsed with a 12-hour pattern and shown in GMT.
	 */
	public static void main(String[] args)
	{
		SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd'T'hh:mm:ss");
		try
		{
			System.out.println(sdf1.parse("2012-03-15T07:48:19").toGMTString());
		}
		catch (ParseException e)
		{
			e.printStackTrace();
		}
	}
}
