/*
 * Decides whether a Milestone installation matches a required version by reading the version from
 * its database. isInstalled keeps the listed config files that exist; getVersion parses the XML
 * and takes the database and data source names from the appSettings entry keyed ConnectionString.
 * It then connects to SQL Server on localhost through the jTDS driver and reads the version column
 * from the System table. The required "version" parameter must be a prefix of that result; with no
 * usable file, connection or row the result is "", which fails the check for any non-empty
 * required version.
 */
package com.elnoto.v2.discovery.vms.milestonecorp;

import com.cysalio.utils.XmlUtils;
import com.sun.org.apache.xerces.internal.parsers.DOMParser;
import com.elnoto.libraries.utils.VmsConfigSetup;
import com.elnoto.platform.application.installed.InstallStrategy;
import com.elnoto.platform.application.installed.Strategy;
import com.elnoto.platform.application.installed.file.FilePath;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class MilestoneVersionDatabaseInstallStrategy extends InstallStrategy {

	private Logger log = Logger.getLogger(MilestoneVersionDatabaseInstallStrategy.class) ;

	@Override
	public boolean isInstalled(Strategy strategy, Map<String, String> parameters) {
		
		List<String> files = new ArrayList<String>() ;
		for (FilePath f : strategy.files()) {
			try {
				File file = new File(f.path()) ;
				if (file.exists()) {
					files.add(f.path()) ;
				}
			}
			catch (Exception e) {
				log.warn("Could not check file" + f.path(), e) ;
			}
		}
		if (files.isEmpty()) 
			return false ;
		try {
			// Prefix match: a database version of 11.2.15 passes for a required 11.2 or 11. An
			// SQLException from the query counts as not installed.
			return getVersion(files).startsWith(parameters.get("version")) ;
		} catch (SQLException e) {
			return false ;
		}
	}
	
	private String getVersion(List<String> files ) throws SQLException {
		try {
	        // Registers the jTDS driver with DriverManager. If the class is missing, only a log
	        // entry results, and the later getConnection call fails and is caught.
	        Class.forName("net.sourceforge.jtds.jdbc.Driver") ;
		}
		catch (ClassNotFoundException ex) {
			log.debug("<<<<Exception in the ClassNotFound>>>> "+ex.getMessage());
			log.error("", ex) ;
		}

		String databaseName = null, domainName = null; 
		Connection conn = null; 
		
		DOMParser parser = null ;
		// Each existing file is parsed in turn, and only the parser from the last one is kept. If
		// that file fails to parse, parser ends up null and no names are read.
		for (String file : files) {
			File configFile = new File(file);
			try {
				parser = new DOMParser();
				// do not resolve external entities from the config file
				parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
				parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			    parser.parse(configFile.getAbsolutePath());
			}
			catch (SAXException ex) {
				parser = null ;
			}
			catch (IOException ex) {
				parser = null ;
			}
		}
		
		log.debug("Got parser: "+(parser!=null)) ;
		if (parser!=null) {
		    Document doc = parser.getDocument();
		    doc.getDocumentElement().normalize();

		    //////////////////////////
		    //Start parsing XML file
		    NodeList nodes = doc.getChildNodes();
		    NodeList configurationChildren = XmlUtils.getChildrenOfNode("configuration",nodes) ;
		    NodeList appSettingsChildren = XmlUtils.getChildrenOfNode("appSettings",configurationChildren) ;
		    for (int i = 0; i < appSettingsChildren.getLength(); i++) {
		    	Node keyValue = appSettingsChildren.item(i) ;
		    	// Text nodes and other nodes without a local name that lie between the entries are
		    	// skipped.
		    	if (keyValue.getLocalName()!=null) {
		    		String key = XmlUtils.getNodeAttr("key",keyValue) ;
		    		if (key!=null && key.equals("ConnectionString")) {
				    	String value = XmlUtils.getNodeAttr("value",keyValue) ;
			    		// The catalog name must be in single quotes. The catalog keyword may be in
			    		// any case, the data source keyword is case-sensitive. For example, "Data
			    		// Source=SRV01;Initial Catalog='VideoDb'" gives database VideoDb and domain
			    		// SRV01. Because \w+ stops at punctuation, names containing hyphens or dots
			    		// are cut short.
			    		Pattern p = Pattern.compile("initial catalog=\\'(\\w+)\\'", Pattern.CASE_INSENSITIVE);
						Matcher m = p.matcher(value);
						if (m.find() && m.groupCount()>0)
							databaseName = m.group(1);					
			    		p = Pattern.compile("Data Source=(\\w+)");
						m = p.matcher(value);
						if (m.find() && m.groupCount()>0)
							domainName = m.group(1);					
		    		}
		    	}
		    }
		    
		}
		
		log.debug("Got database: "+(databaseName!=null)+", Got domain: "+(domainName!=null)) ;
		if (databaseName != null && domainName!=null) {
			String url="jdbc:jtds:sqlserver://localhost/" + databaseName + ";domain=" + domainName + ";integratedSecurity=sspi";
			log.debug("Attempting with connection string:" + url) ;
			try {
				conn = DriverManager.getConnection(url);
			} catch (SQLException defaultLoginEx) {
				log.debug("<<<<Exception Logging in with default>>>> " + defaultLoginEx.getMessage());                                                     
				// If the integrated-security login fails, the same URL is retried with the VMS
				// login and the decrypted password from VmsConfigSetup; a second failure leaves
				// conn null.
				try {
					conn = DriverManager.getConnection(url, VmsConfigSetup.getVmsLogin(), VmsConfigSetup.getDecryptedVmsPassword());
				} catch (SQLException loginEx) {
					log.debug("<<<<Exception Logging in>>>> " + loginEx.getMessage());                                                     
				}
			}
			if (conn == null) {
				log.debug("Error logging into SQL") ;
			}
			else {
				log.debug("Successfully logged into SQL server");
			}
		}

		String version = "";

		// The try-with-resources closes the connection opened above together with the statement
		// and result set. Only the first row's version is read, and errors here propagate to
		// isInstalled.
		if (conn != null) {
			try (Connection c = conn;
					Statement stmt = c.createStatement();
					ResultSet rs_version = stmt.executeQuery("SELECT version FROM System"))
			{
				if(rs_version.next())
				{
					version=rs_version.getString("version");	    				    			
				}
			}
		}
		return version ;
	}
}
