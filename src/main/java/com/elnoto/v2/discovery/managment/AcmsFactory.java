/*
 * Collects every injected @ACMS AcmsClass bean, records whether any exist, and gathers their
 * connection process names for the parent factory to lowercase and cache. The installed flag and
 * the process-name cache are static, so all instances share them, and both are filled lazily on
 * first use.
 */
package com.elnoto.v2.discovery.managment;

import com.elnoto.annotation.dms.ACMS;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Instance;
import javax.inject.Inject;

import org.apache.log4j.Logger;

@SuppressWarnings("deprecation")
@ApplicationScoped
@Deprecated
public class AcmsFactory extends DmsFactory
{
	private static Logger log = Logger.getLogger(AcmsFactory.class.getName());
	/**
	 * Stays null until createDmsClassObjects runs, and isAcInstalled reads null as not yet
	 * checked.
	 */
	private static Boolean acInstalled = null;
	@Inject @ACMS private Instance<AcmsClass> acmsClasses;
	
	synchronized public boolean isAcInstalled()
	{
		// Synchronized so concurrent callers don't each see null and rebuild. Once the flag is
		// set, the cached answer is returned without iterating the beans again.
		if (acInstalled != null) return acInstalled.booleanValue();
		createDmsClassObjects();
		return acInstalled.booleanValue();
	}
	@Override
	public List<AcmsClass> createDmsClassObjects()
	{
		List<AcmsClass> acmsList = new ArrayList<>();
		for (AcmsClass acms : acmsClasses)
		{
			acmsList.add(acms);
		}
		// Each call re-evaluates the flag from the current beans, which also refreshes the answer
		// isAcInstalled returns.
		acInstalled = Boolean.valueOf(!acmsList.isEmpty());
		return acmsList;
	}

	@Override
	protected Set<String> getChildConnectionProcessNames() 
	{
		Set<String> procNames = new HashSet<>();
		for (AcmsClass acms : acmsClasses)
		{
			procNames.addAll(Arrays.asList(acms.getConnectionProcessNames()));
		}
		return procNames;
	}

	/**
	 * Holds the set built by DmsFactory.getConnectionProcessNames and stays null until then.
	 */
	private static Set<String> lowercaseProcNames = null;
	@Override
	protected Set<String> getStaticProcessNameSet() {
		return lowercaseProcNames;
	}
	
	@Override
	protected void setStaticProcessNameSet(Set<String> procNames) {
		AcmsFactory.lowercaseProcNames = procNames;
	};
}
