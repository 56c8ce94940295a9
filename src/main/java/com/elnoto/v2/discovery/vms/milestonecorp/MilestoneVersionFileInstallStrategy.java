/*
 * Reports a Milestone install when any listed XML file has a productVersion attribute that starts
 * with the required version. Files are tried in order and the first match returns true; a file
 * that cannot be read is logged and skipped.
 */
package com.elnoto.v2.discovery.vms.milestonecorp;

import com.elnoto.platform.application.installed.Strategy;
import com.elnoto.platform.application.installed.file.FileInstallStrategy;
import com.elnoto.platform.application.installed.file.FilePath;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Map;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class MilestoneVersionFileInstallStrategy extends FileInstallStrategy {

	private Logger log = Logger.getLogger(MilestoneVersionFilePropertyInstallStrategy.class) ;

	@Override
	public boolean isInstalled(Strategy strategy, Map<String, String> parameters) {
		String version = parameters.get("version") ;
		for( FilePath file : strategy.files()){
			try {
				log.debug("Checking for "+file.path()) ;
				String installedVersion = getVersion(file.path()) ;
				log.debug("Got version "+installedVersion);
				if(installedVersion.startsWith(version)){
					return true ;
				} 
			} 		
			catch (Exception e){
				log.warn("Could not check file"+ file.path(), e) ;
			}
		}
		return false ;
	}
	
	private String getVersion(String xmlFileLocation)
	{
		String attrRegex = "productVersion=\"([\\d\\.]+)\"";
		try (Scanner scan = new Scanner(new File(xmlFileLocation)))
		{
			// Splitting on angle brackets makes each tag body one token, so a token such as
			// product productVersion="2020.1.3" yields 2020.1.3 from the first tag that has the
			// attribute. A missing file or no match gives "".
			scan.useDelimiter("<|>");
			while (scan.hasNext()) 
			{
				String mydata = scan.next();
				Pattern pattern = Pattern.compile(attrRegex);
				Matcher matcher = pattern.matcher(mydata);
				if(matcher.find())
				{
					return matcher.group(1);
				} 

			} 
			return "";
		} 
		catch (FileNotFoundException e)
		{
			return "";
		}
	}
}
