/*
 * Runs database cross-checks between XMLINFO records and rows of LF.LF_NF_ENTRADA@ttihom, each
 * bounded by the range d1 to d2 given to the constructor. The constructor loads the database
 * settings through Configurator and XMLConfigSystem and registers the JDBC driver; every query
 * method then opens or reuses the shared connection cx. makeQueryNotInTTIRec and
 * makeQueryNotInAbbottTable use plain JDBC with one lookup per row in the other table, while the
 * other three run native queries through a JPA EntityManager. makeQueryNFeRecived,
 * makeQueryQQNFeValidaded and makeQueryQQNFeDownloaded all write nferecived, so its getter shows
 * whichever of them ran last.
 */
package br.com.ixdeno.cterec.comparator;

import br.com.ixdeno.cterec.persistence.XMLInfo;
import br.com.ixdeno.cterec.util.Configurator;
import br.com.ixdeno.sefaz.log.MyLogger;
import br.com.ixdeno.sefaz.persistence.dao.MyEntityManagerFactory;
import br.com.ixdeno.sefaz.remote.DBConfig;
import br.com.ixdeno.sefaz.systemconfig.XMLConfigSystem;
import br.com.ixdeno.sefaz.util.MainParameters;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;

import javax.persistence.EntityManager;
import javax.persistence.Query;

/**
 * Cross-checks documents in XMLINFO against LF.LF_NF_ENTRADA for the range d1 to d2 and the
 * destination CNPJs in cnpjabbott. Each query method fills a result field read through the
 * getters, or sets it to null when the query fails.
 */
public class NFeCheckerExist {

    /**
     * Opened by createConnection at the start of every query method; only the two JDBC methods run
     * statements on it directly.
     */
    private Connection cx;

    private XMLConfigSystem config;
    /**
     * Supplies the driver, URL and credentials from the system configuration, and is also passed
     * to MyEntityManagerFactory for the JPA queries.
     */
    private DBConfig dbinfo;
    /**
     * Bound as text parameters, so the database does the conversion; main passes values such as
     * "01-JAN-02".
     */
    private String d1, d2;
    /**
     * Destination CNPJs; in the queries built with buildOrClause each becomes one OR alternative.
     * An empty list leaves an empty parenthesised condition, which the database rejects, so the
     * result field ends up null.
     */
    private Vector<String> cnpjabbott;
    /**
     * Every LF_NF_ENTRADA row in the range, each given the matching XMLINFO key when one is found.
     */
    private Vector<NFAbbottInfo> withoutabbott;
    /**
     * XMLINFO entities that have no matching LF_NF_ENTRADA row.
     */
    private Vector<XMLInfo> withoutttirec;
    /**
     * Shared result of three query methods; null after any failure.
     */
    private Vector<XMLInfo> nferecived;

    /**
     * If the driver class fails to load, the error is only logged and construction continues.
     */
    public NFeCheckerExist(Vector<String> cnpjabbott, String d1, String d2) {

        this.cnpjabbott = cnpjabbott;
        this.d1 = d1;
        this.d2 = d2;

        Configurator.configure();
        config = new XMLConfigSystem(MainParameters.getXml());
        config.make();

        dbinfo = config.getDbConfig();

        try {
            Class.forName(dbinfo.getDriver());
        } catch (Exception e) {
            MyLogger.getLog().log(Level.INFO, e.getLocalizedMessage(), e);
        }

    }

    /**
     * Appends one parameter per value to params and returns the matching OR conditions. With
     * params already [d1, d2] and values [x, y], numbered mode returns " C=?3 OR C=?4 " and leaves
     * params as [d1, d2, x, y]; unnumbered mode returns " C=? OR C=? ". Callers bind params in
     * list order, so the calls must come in the same order as the clauses appear in the SQL.
     */
    private static String buildOrClause(String column, Vector<String> values,
            List<String> params, boolean numbered) {
        StringBuilder sb = new StringBuilder();
        for (String value : values) {
            if (sb.length() > 0) {
                sb.append(" OR");
            }
            params.add(value);
            sb.append(" ").append(column).append("=")
                    .append(numbered ? "?" + params.size() : "?");
        }
        sb.append(" ");
        return sb.toString();
    }

    /**
     * Reconnects only when there is no connection yet or the last one has been closed.
     */
    private void createConnection() throws Throwable {
        if (cx == null || cx.isClosed()) {
            cx = DriverManager.getConnection(dbinfo.getUrl(),
                    dbinfo.getUser(), dbinfo.getPassword());
        }

    }

    public void makeQueryNFeRecived(Vector<String> cnpjemit) {
        // createConnection declares Throwable, hence the second catch. A failure is logged and
        // leaves nferecived null.
        try {
            this.createConnection();
            // Starts as an empty vector; it is replaced by the query result, or by null if
            // anything below throws.
            nferecived = new Vector<XMLInfo>();

            // Each call creates a new EntityManager.
            EntityManager em = MyEntityManagerFactory.createEntityManager(dbinfo);

            List<String> params = new ArrayList<String>();
            params.add(d1);
            params.add(d2);

            String cnpjdestss = buildOrClause("CNPJDESTINATARIO",
                    this.cnpjabbott, params, true);

            String cnpjemitss = buildOrClause("CNPJEMITENTE", cnpjemit,
                    params, true);

            // ?1 and ?2 are the two dates at the head of params; the CNPJ placeholders continue
            // from ?3, destinations first and then emitters.
            String sqlttirec = "SELECT ID, DATARECEBIDA, NUMERO, SERIE, CNPJEMITENTE, CNPJDESTINATARIO  FROM XMLINFO "
                    + " WHERE DATARECEBIDA >= ?1"
                    + " AND DATARECEBIDA <= ?2"
                    + " AND ("
                    + cnpjdestss
                    + ") "
                    + " AND ("
                    + cnpjemitss
                    + ") "
                    + " ORDER BY DATARECEBIDA DESC";

            MyLogger.getLog().info("makeQueryNFeRecived: " + sqlttirec);

            Query q = em.createNativeQuery(sqlttirec, XMLInfo.class);
            // Positions are one-based, so list index 0 binds ?1.
            for (int i = 0; i < params.size(); i++) {
                q.setParameter(i + 1, params.get(i));
            }

            nferecived = (Vector<XMLInfo>) q.getResultList();

        } catch (Exception e) {
            MyLogger.getLog().log(Level.INFO, e.getLocalizedMessage(), e);
            nferecived = null;
        } catch (Throwable e) {
            MyLogger.getLog().log(Level.INFO, e.getLocalizedMessage(), e);
            nferecived = null;
        }

    }

    /**
     * Selects XMLINFO rows in the range for the destination CNPJs and keeps only those with no
     * model 55 LF_NF_ENTRADA row that has the same number and series and a CGC_CPF equal to the
     * destination CNPJ.
     */
    public void makeQueryNotInTTIRec() {

        try {
            this.createConnection();
            withoutttirec = new Vector<XMLInfo>();

            EntityManager em = MyEntityManagerFactory.createEntityManager(dbinfo);

            List<String> params = new ArrayList<String>();
            params.add(d1);
            params.add(d2);
            String cnpjs = buildOrClause("CNPJDESTINATARIO", cnpjabbott,
                    params, false);

            String sqlttirec = "SELECT ID, DATARECEBIDA, NUMERO, SERIE, CNPJEMITENTE, CNPJDESTINATARIO  FROM XMLINFO "
                    + " WHERE DATARECEBIDA >= ?"
                    + " AND DATARECEBIDA <= ?"
                    + " AND ("
                    + cnpjs
                    + ") "
                    + " ORDER BY DATARECEBIDA DESC";

            MyLogger.getLog().info("sqllttirec:" + sqlttirec);
            // Unnumbered placeholders are used here, because JDBC binds plain ? markers by
            // position.
            PreparedStatement stat = this.cx.prepareStatement(sqlttirec);
            for (int i = 0; i < params.size(); i++) {
                stat.setString(i + 1, params.get(i));
            }
            ResultSet res = stat.executeQuery();

            while (res.next()) {

                String sqlabbott = "SELECT DT_EMISSAO,DT_ENTRADA,DOCNUM,NUM_NF,SERIE,CGC_CPF,TOTAL_DA_NOTA "
                        + " FROM LF.LF_NF_ENTRADA@ttihom "
                        + " WHERE COD_MODELO ='55' AND DOCNUM = ?"
                        + " AND SERIE= ?"
                        + " AND CGC_CPF= ?"
                        + " ORDER BY DT_EMISSAO DESC";

                PreparedStatement stat1 = this.cx.prepareStatement(sqlabbott);
                // NUMERO and SERIE are read as integers and sent as text, so 123 goes out as
                // "123"; a SQL NULL reads as 0 and goes out as "0".
                stat1.setString(1, String.valueOf(res.getInt("NUMERO")));
                stat1.setString(2, String.valueOf(res.getInt("SERIE")));
                stat1.setString(3, res.getString("CNPJDESTINATARIO"));
                ResultSet res1 = stat1.executeQuery();

                if (!res1.next()) {
                    // Only unmatched rows are loaded as full entities, by ID, through the
                    // EntityManager.
                    XMLInfo info = em.find(XMLInfo.class, res.getString("ID"));
                    withoutttirec.add(info);
                }

                res1.close();
                stat1.close();
            }
            res.close();
            stat.close();

        } catch (Exception e) {
            MyLogger.getLog().log(Level.INFO, e.getLocalizedMessage(), e);
            withoutttirec = null;
        } catch (Throwable e) {
            MyLogger.getLog().log(Level.INFO, e.getLocalizedMessage(), e);
            withoutttirec = null;
        }

    }

    /**
     * Lists every model 55 LF_NF_ENTRADA row whose DT_EMISSAO falls in the range and looks up
     * XMLINFO for each by emitter CNPJ, series and number.
     */
    public void makeQueryNotInAbbottTable() {

        try {
            this.createConnection();
            withoutabbott = new Vector<NFAbbottInfo>();

            String cnpjs = "";
            for (String abbottcnpj : cnpjabbott) {
                cnpjs += " CGC_CPF='" + abbottcnpj + "' OR";
            }
            cnpjs += "@";
            cnpjs = cnpjs.replace("OR@", "");

            // Filters on model and issue date only.
            String sqlabbott = "SELECT DT_EMISSAO,DT_ENTRADA,DOCNUM,NUM_NF,SERIE,CGC_CPF,TOTAL_DA_NOTA "
                    + " FROM LF.LF_NF_ENTRADA@ttihom "
                    + " WHERE COD_MODELO ='55' AND DT_EMISSAO >= ?"
                    + " AND DT_EMISSAO <= ?"
                    + " "
                    + " ORDER BY DT_EMISSAO DESC";

            MyLogger.getLog().info("SQL Norvale:" + sqlabbott);

            PreparedStatement stat = this.cx.prepareStatement(sqlabbott);
            stat.setString(1, d1);
            stat.setString(2, d2);
            ResultSet res = stat.executeQuery();

            while (res.next()) {

                NFAbbottInfo info = new NFAbbottInfo();
                info.setDT_EMISSAO(res.getDate("DT_EMISSAO"));
                info.setDT_ENTRADA(res.getDate("DT_ENTRADA"));
                info.setDOCNUM(res.getString("DOCNUM"));
                info.setNUM_NF(res.getString("NUM_NF"));
                info.setSERIE(res.getString("SERIE"));
                info.setCGC_CPF(res.getString("CGC_CPF"));
                info.setTOTAL_DA_NOTA(res.getFloat("TOTAL_DA_NOTA"));

                String ssserie = info.getSERIE();
                String ssnumber = info.getNUM_NF();

                ssserie = ssserie == null ? null : ssserie.trim();
                ssnumber = ssnumber == null ? null : ssnumber.trim();

                // Blank series or number become -1 so the parse below succeeds. Other non-numeric
                // text throws and ends the loop, and the list is set to null.
                if (ssserie == null || ssserie.isEmpty()) {
                    ssserie = "-1";
                }

                if (ssnumber == null || ssnumber.isEmpty()) {
                    ssnumber = "-1";
                }

                // Parsed after trimming, so " 12 " becomes 12.
                int inumber = Integer.parseInt(ssnumber);
                int iseries = Integer.parseInt(ssserie);

                String sqlttirec = "SELECT * FROM XMLINFO WHERE CNPJEMITENTE= ?"
                        + " AND SERIE = ?"
                        + " AND NUMERO = ?";
                MyLogger.getLog().info("SQL TTIRec:" + sqlttirec);

                PreparedStatement stat1 = this.cx.prepareStatement(sqlttirec);
                // Here CGC_CPF is compared with the emitter column, whereas makeQueryNotInTTIRec
                // compares it with the destination column.
                stat1.setString(1, info.getCGC_CPF());
                stat1.setInt(2, iseries);
                stat1.setInt(3, inumber);
                ResultSet res1 = stat1.executeQuery();

                // Only the first matching XMLINFO row is used; NUM_NF is rewritten from the
                // integer NUMERO, so "00123" becomes "123".
                if (res1.next()) {
                    info.setChave(res1.getString("ID"));
                    info.setCnpjdest(res1.getString("CNPJDESTINATARIO"));
                    info.setNUM_NF(res1.getInt("NUMERO") + "");

                }

                // Added whether or not a match was found; unmatched entries are added without
                // chave or cnpjdest being set.
                withoutabbott.add(info);
                res1.close();
                stat1.close();

            }
            res.close();
            stat.close();

        } catch (Exception e) {
            MyLogger.getLog().log(Level.INFO, e.getLocalizedMessage(), e);
            withoutabbott = null;
        } catch (Throwable e) {
            MyLogger.getLog().log(Level.INFO, e.getLocalizedMessage(), e);
            withoutabbott = null;
        }

    }

    /**
     * Null before makeQueryNotInAbbottTable has run, or after it fails.
     */
    public Vector<NFAbbottInfo> getWithoutabbott() {
        return withoutabbott;
    }

    /**
     * Null before makeQueryNotInTTIRec has run, or after it fails.
     */
    public Vector<XMLInfo> getWithoutttirec() {
        return withoutttirec;
    }

    /**
     * Holds the result of whichever of the three nferecived queries ran last.
     */
    public Vector<XMLInfo> getNferecived() {
        return nferecived;
    }

    /**
     * Runs the model 55 check for a single CNPJ, using the same date as both bounds; the result is
     * never read.
     */
    public static void main(String[] args) {
        Vector<String> cnpjabbott = new Vector<String>();
        cnpjabbott.add("123456");
        NFeCheckerExist exister = new NFeCheckerExist(cnpjabbott, "01-JAN-02", "01-JAN-02");
        exister.makeQueryNotInAbbottTable();
    }

    /**
     * Same query shape and parameter order as makeQueryNFeRecived, but selects all columns and
     * only rows with ESTADO = 3, storing them in nferecived.
     */
    public void makeQueryQQNFeValidaded(Vector<String> cnpjemit) {

        try {
            this.createConnection();
            nferecived = new Vector<XMLInfo>();

            EntityManager em = MyEntityManagerFactory.createEntityManager(dbinfo);

            List<String> params = new ArrayList<String>();
            params.add(d1);
            params.add(d2);

            String cnpjdestss = buildOrClause("CNPJDESTINATARIO", cnpjabbott,
                    params, true);

            String cnpjemitss = buildOrClause("CNPJEMITENTE", cnpjemit,
                    params, true);

            // ESTADO is compared with a literal, so params still holds only the dates and CNPJs.
            String sqlttirec = "SELECT *  FROM XMLINFO "
                    + " WHERE DATARECEBIDA >= ?1"
                    + " AND DATARECEBIDA <= ?2"
                    + " AND ("
                    + cnpjdestss
                    + ") "
                    + " AND ("
                    + cnpjemitss
                    + ") "
                    + " AND ESTADO = 3"
                    + " ORDER BY DATARECEBIDA DESC";

            MyLogger.getLog().info("makeQueryQQNFeValidaded com 3: " + sqlttirec);

            Query q = em.createNativeQuery(sqlttirec, XMLInfo.class);
            for (int i = 0; i < params.size(); i++) {
                q.setParameter(i + 1, params.get(i));
            }

            nferecived = (Vector<XMLInfo>) q.getResultList();

        } catch (Exception e) {
            MyLogger.getLog().log(Level.INFO, e.getLocalizedMessage(), e);
            nferecived = null;
        } catch (Throwable e) {
            MyLogger.getLog().log(Level.INFO, e.getLocalizedMessage(), e);
            nferecived = null;
        }

    }

    /**
     * Like makeQueryQQNFeValidaded but with ESTADO = 12; it overwrites the same nferecived field.
     */
    public void makeQueryQQNFeDownloaded(Vector<String> cnpjemit) {
        try {
            this.createConnection();
            nferecived = new Vector<XMLInfo>();

            EntityManager em = MyEntityManagerFactory.createEntityManager(dbinfo);

            List<String> params = new ArrayList<String>();
            params.add(d1);
            params.add(d2);

            String cnpjdestss = buildOrClause("CNPJDESTINATARIO", cnpjabbott,
                    params, true);

            String cnpjemitss = buildOrClause("CNPJEMITENTE", cnpjemit,
                    params, true);

            String sqlttirec = "SELECT *  FROM XMLINFO "
                    + " WHERE DATARECEBIDA >= ?1"
                    + " AND DATARECEBIDA <= ?2"
                    + " AND ("
                    + cnpjdestss
                    + ") "
                    + " AND ("
                    + cnpjemitss
                    + ") "
                    + " AND ESTADO = 12"
                    + " ORDER BY DATARECEBIDA DESC";

            MyLogger.getLog().info("makeQueryQQNFeValidaded com 12: " + sqlttirec);

            Query q = em.createNativeQuery(sqlttirec, XMLInfo.class);
            for (int i = 0; i < params.size(); i++) {
                q.setParameter(i + 1, params.get(i));
            }

            nferecived = (Vector<XMLInfo>) q.getResultList();

        } catch (Exception e) {
            MyLogger.getLog().log(Level.INFO, e.getLocalizedMessage(), e);
            nferecived = null;
        } catch (Throwable e) {
            MyLogger.getLog().log(Level.INFO, e.getLocalizedMessage(), e);
            nferecived = null;
        }
    }

}
