/*
 * Builds, signs and records fiscal events for a document key. addEvent fills a TEvento from a
 * property table, taking the sequence from stored authorised events, the environment from the
 * CNPJ's group in the configuration file, a generated id, and a detail element from createInfo. It
 * passes the event to send for marshalling and signing, then stores an EventInfo marked GERADO.
 * The constructor has to run first, because it loads the configuration that findAmbiente and
 * getCertificates read and prepares the marshaller, signer, DAO and date format. getCNPJ and
 * getCertificates read the configuration file again on each call.
 */
package br.com.ixdeno.cterec.eventmanager;

import br.com.ixdeno.classes.consultaevento.TEvento;
import br.com.ixdeno.cterec.persistence.EventInfo;
import br.com.ixdeno.sefaz.log.MyLogger;
import br.com.ixdeno.sefaz.manager.ManagerAdapter;
import br.com.ixdeno.sefaz.persistence.dao.DAO;
import br.com.ixdeno.sefaz.persistence.dao.DaoFactory;
import br.com.ixdeno.sefaz.remote.CNPJData;
import br.com.ixdeno.sefaz.remote.CertificatesConfig;
import br.com.ixdeno.sefaz.signer.Signer;
import br.com.ixdeno.sefaz.systemconfig.SystemProperties;
import br.com.ixdeno.sefaz.systemconfig.XMLConfigSystem;
import br.com.ixdeno.sefaz.systemconfig.schema.ArquivoConfiguracao;
import br.com.ixdeno.sefaz.systemconfig.schema.Cnpjinfo;
import br.com.ixdeno.sefaz.systemconfig.schema.Cnpjs;
import br.com.ixdeno.sefaz.util.Locator;
import br.com.ixdeno.sefaz.util.MainParameters;
import br.com.ixdeno.sefaz.xml.XMLGenerator;

import java.io.File;
import java.rmi.RemoteException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.List;
import java.util.UUID;
import java.util.Vector;
import java.util.logging.Level;

import javax.persistence.Query;
import javax.xml.bind.JAXBElement;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class EventManager extends ManagerAdapter {

    private DAO<EventInfo> daoevent;
    private SimpleDateFormat sdf;
    /**
     * Offset text that sdf appends as a literal; it is not derived from any time zone.
     */
    private String tzd = "-03:00";
    private ArquivoConfiguracao fileConfig;
    private XMLGenerator genevent;
    private Signer signer;
    
    /**
     * loadConfig runs before anything reads fileConfig, and the instance registers itself with
     * Locator before any event is made.
     */
    public EventManager() {
        loadConfig();
        Locator.setManager(this);
        genevent = new XMLGenerator("br.com.ixdeno.classes.consultaevento");
        signer = new Signer();
        daoevent = DaoFactory.createDAO(EventInfo.class);
        // The offset is quoted, so every formatted time ends in -03:00, while the hour fields come
        // from the JVM's default zone.
        sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'" + tzd + "'");
    }

    /**
     * The next sequence number is the count of AUTORIZADO events stored for the key, plus one: two
     * authorised events give 3. Events in any other status are not counted, and a failed query
     * yields 1.
     */
    public int getNSeq(String keyxml) {
        try {
            String sql = "SELECT e FROM EventInfo AS e WHERE e.evento.infEvento.chNFe = :k AND e.status = :s";

            final Query q = daoevent.createQuery(sql);
            q.setParameter("k", keyxml);
            q.setParameter("s", EventInfo.EVENTO_STATUS.AUTORIZADO);
            List result = q.getResultList();
            if (result == null) {
                return 1;
            } else {
                return result.size() + 1;
            }
        } catch (Exception e) {
            return 1;
        }
    }

    /**
     * The id is "ID", then tpEvento, then the key, then the sequence padded to two digits:
     * tpEvento 1234 with sequence "3" gives ID1234, the key, and 03. A non-numeric sequence throws
     * NumberFormatException, and a sequence above 99 keeps all of its digits.
     */
    private String genereteIdEvent(TEvento.InfEvento infevento) {
        String nseqs = String.format("%02d", Integer.parseInt(infevento.getNSeqEvento()));
        return "ID" + infevento.getTpEvento() + infevento.getChNFe() + nseqs;
    }

    /**
     * Reads the file named by MainParameters.getXml(). On any failure it only logs, so fileConfig
     * stays null and later calls to findAmbiente or getCertificates throw NullPointerException.
     */
    private void loadConfig() {
        final XMLGenerator genxmls = new XMLGenerator("br.com.ixdeno.sefaz.systemconfig.schema");
        final File f = new File(MainParameters.getXml());
        try {
            final JAXBElement<ArquivoConfiguracao> c = (JAXBElement<ArquivoConfiguracao>) genxmls.toObjectFromFile(f);
            fileConfig = c.getValue();
        } catch (final Exception e) {
            MyLogger.getLog().log(Level.INFO, e.getLocalizedMessage(), e);
        }
    }

    /**
     * Scans every group's CNPJ list in order and returns the tipo of the first group that holds an
     * exact string match, or null when no group has the CNPJ.
     */
    private String findAmbiente(final String cnpj) {
        new XMLGenerator("br.com.ixdeno.sefaz.systemconfig.schema");
        final List<Cnpjs> cnpjcadlist = fileConfig.getCnpjsCadastrados().getCadastro();
        for (final Cnpjs cnpjgroup : cnpjcadlist) {
            final List<Cnpjinfo> cnpjlist = cnpjgroup.getCnpjInfo();
            for (final Cnpjinfo cnpjinfo : cnpjlist) {
                if (cnpjinfo.getCnpj().equals(cnpj)) {
                    return cnpjgroup.getTipo();
                }
            }
        }
        return null;
    }

    /**
     * The "desc" and "just" entries are required: Hashtable.get returns null for a missing key,
     * and toString then throws NullPointerException. The method returns null if no DocumentBuilder
     * can be created.
     */
    public static Element createInfo(Hashtable<String, Object> props) {
        final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(false);
        try {
            final DocumentBuilder builder = factory.newDocumentBuilder();
            final Document document = builder.newDocument();
            // send removes this wrapper by its exact marshalled text, so renaming it here or there
            // leaves the wrapper in the signed XML.
            final Element root = document.createElement("rootElement");
            document.appendChild(root);
            
            final Element descNode = document.createElement("descEvento");
            descNode.setTextContent(props.get("desc").toString());

            root.appendChild(descNode);
            final Element justNode = document.createElement("xJust");
            justNode.setTextContent(props.get("just").toString());

            root.appendChild(justNode);

            return root;
        } catch (ParserConfigurationException e) {
            return null;
        }
    }
    
    /**
     * Required keys are chnfe, cnpj, uf, dhevento (a Date formatted by sdf), tpevento, versao,
     * desc and just. The sequence, environment and event type are set before genereteIdEvent runs,
     * because the id is built from them.
     */
    public void addEvent(Hashtable<String, Object> props) throws Exception {
        final TEvento.InfEvento infevent = new TEvento.InfEvento();
        final TEvento event = new TEvento();
        event.setInfEvento(infevent);
        infevent.setChNFe(props.get("chnfe").toString());
        infevent.setCNPJ(props.get("cnpj").toString());
        infevent.setCOrgao(props.get("uf").toString());
        infevent.setDhEvento(sdf.format(props.get("dhevento")));
        infevent.setNSeqEvento(getNSeq(event.getInfEvento().getChNFe()) + "");

        String tipoamb = findAmbiente(infevent.getCNPJ()); 
        // a CNPJ of no configured group has no ambiente nor certificate: no event is made
        if (tipoamb == null) {
            throw new Exception("CNPJ sem grupo configurado: " + infevent.getCNPJ());
        }
        // The test is a substring match: a group tipo of "producao" gives 1, and any tipo without
        // "prod" gives 2.
        if (tipoamb.contains("prod")) {
            tipoamb = "1";
        } else {
            tipoamb = "2";
        }
        infevent.setTpAmb(tipoamb);
        infevent.setTpEvento(props.get("tpevento").toString());
        infevent.setVerEvento(props.get("versao").toString());
        infevent.setId(genereteIdEvent(infevent));
        final TEvento.InfEvento.DetEvento detevent = new TEvento.InfEvento.DetEvento();
        detevent.setVersao("1.00");
        final Element element = EventManager.createInfo(props);
        detevent.setAny(element);
        infevent.setDetEvento(detevent);

        EventInfo eventinfo = new EventInfo();
        // A new random id on each call means every call records a separate EventInfo.
        eventinfo.setId(UUID.randomUUID().toString());
        eventinfo.setEvento(event);
        eventinfo.setDataGerada(Calendar.getInstance().getTime());
        eventinfo.setEvento(event);
        eventinfo.setStatus(EventInfo.EVENTO_STATUS.GERADO);
        // send catches and logs its own failures, so the record below is stored as GERADO whether
        // or not signing succeeded.
        send(event);

        final EventInfo exist = daoevent.findEntity(eventinfo.getId());
        if (exist == null) {
            daoevent.saveEntity(eventinfo);
        } else {
            daoevent.updateEntity(eventinfo);
        }
    }
 
    /**
     * Marshals the event, strips the text listed below, and signs the result for the event's CNPJ
     * under the event-reception service id. Exceptions are logged at INFO and not rethrown.
     */
    public void send(TEvento evento){
        try {
            // strip the wrapper element, XML declaration and ns2 prefixes before signing
            String xmlevento = genevent.toXMLString(evento);
            // Each replace is an exact text match: if the marshaller writes the attributes in
            // another order or form, that piece stays in the XML.
            xmlevento = xmlevento.replace("<rootElement xmlns=\"\" xmlns:ns3=\"http://www.portalfiscal.inf.br/nfe\">","");
            xmlevento = xmlevento.replace("</rootElement>","");
            xmlevento = xmlevento.replace("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>","");
            xmlevento = xmlevento.replace("ns2:","");
            xmlevento = xmlevento.replace("xmlns:ns2=\"http://www.w3.org/2000/09/xmldsig#\" ","");
            
            System.out.println(xmlevento);
            signer.signForCNPJ(evento.getInfEvento().getCNPJ(), xmlevento, SystemProperties.ID_SERVICO_RECEPCAO_EVENTO);
            
        } catch (Exception ex) {
            MyLogger.getLog().log(Level.INFO, ex.getLocalizedMessage(), ex);
        }
    }
    
    /**
     * Builds a new XMLConfigSystem from the configuration file on each call and returns its CNPJ
     * table.
     */
    public Hashtable<String, CNPJData> getCNPJ() throws RemoteException{
        final XMLConfigSystem config = new XMLConfigSystem(MainParameters.getXml());
        config.make();
        return config.getCnpjsData();
    }
    
    /**
     * Returns a one-element Vector: a single CertificatesConfig with every configured CNPJ and the
     * transmission PFX path. The CNPJ list comes from a fresh read of the file, while the PFX path
     * comes from the configuration loaded in the constructor. If there is no CNPJ data, the CNPJ
     * list is empty.
     */
    public Vector<CertificatesConfig> getCertificates() throws RemoteException{
        final CertificatesConfig cert = new CertificatesConfig();
    	final XMLConfigSystem config = new XMLConfigSystem(MainParameters.getXml());
    	config.make();
        final Vector<String> cnpjs = new Vector<String>();
        final Hashtable<String, CNPJData> cnpjdata = config.getCnpjsData();
    	
        if (cnpjdata != null) {
            for (String cnpj : cnpjdata.keySet()) {
                cnpjs.add(cnpj);
            }
        }
    	String pfxFile = this.fileConfig.getConfiguracaoSistema().getConf().getPfxDeTransmissao();
    	cert.setPfxFile(pfxFile);
    	cert.setCnpjs(cnpjs);
    	
		Vector<CertificatesConfig> allcerts = new Vector<CertificatesConfig>();
		allcerts.add(cert);
		
		return allcerts;
    }
    
    /**
     * Manual run: processes the arguments, builds a sample property table, prints the detail
     * element, then creates a manager and adds one event, printing any error.
     */
    public static void main(String[] args) {
        MainParameters.processArguments(args);
        final Hashtable<String, Object> props = new Hashtable<String, Object>();
        props.put("chnfe", "35120123456789012345678901234567890123456789");
        props.put("cnpj", "12345678000195");
        props.put("uf", "35");
        props.put("dhevento", Calendar.getInstance().getTime());
        props.put("tpevento", "1234");
        props.put("versao", "1.00");
        props.put("just", "1324");
        props.put("desc", "desc");
        final Element ele = EventManager.createInfo(props);
        System.out.println(ele.toString());
        // Constructed after processArguments, because loadConfig reads the file path from
        // MainParameters.
        final EventManager man = new EventManager();
        try {
            man.addEvent(props);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
