/*
 * A CDI extension that vetoes beans annotated with IsInstalled whose install checks fail. For each
 * such bean it gathers the annotation's strategies, or builds one from the annotation's own
 * fields, and sorts them by descending priority. It then instantiates each strategyClass and calls
 * isInstalled with that strategy's params as a map. The or flag selects any-pass or all-pass
 * logic, each stopping at the first decisive result, and any exception during the checks also ends
 * in a veto.
 */
package com.elnoto.platform.application.installed;

import com.elnoto.platform.application.installed.file.FilePath;
import com.elnoto.platform.application.installed.registry.RegistryKey;
import com.elnoto.platform.application.installed.service.Service;

import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.enterprise.event.Observes;
import javax.enterprise.inject.spi.Extension;
import javax.enterprise.inject.spi.ProcessBeanAttributes;

import org.apache.log4j.Logger;

public class IsInstalledExtension implements Extension {

	private Logger log = Logger.getLogger(IsInstalledExtension.class);
	
	public <T> void processAnnotatedType(@Observes ProcessBeanAttributes event) {
		IsInstalled annotation = event.getAnnotated().getAnnotation(IsInstalled.class);
		if (annotation == null)
			return;
		log.debug("Checking for "+event.getAnnotated().getBaseType().toString());
		try {
			// This starting value holds when no strategy breaks the loop: under or nothing passed,
			// so veto; without or everything passed, so keep the bean.
			boolean veto = annotation.or();
			List<Strategy> strategies = new ArrayList<>();
			if (annotation.strategies().length > 0) {
				strategies.addAll(Arrays.asList(annotation.strategies()));
			} else {
				strategies.add(getStrategy(annotation));
			}
			Collections.sort(strategies, new Comparator<Strategy>() {
				@Override
				public int compare(Strategy o1, Strategy o2) {
					// Higher priority runs first: for o1 = 5 and o2 = 10 this returns 5, so o1
					// sorts after o2.
					return o2.priority() - o1.priority();
				}
			});
			for (Strategy s : strategies) {
				log.debug("Using "+s.strategyClass().getSimpleName());
				// Needs a public no-argument constructor; its failures go to the
				// InstantiationException branch.
				InstallStrategy strategy = s.strategyClass().newInstance();
				boolean result = strategy.isInstalled(s, getParameters(s));
				// A pass under or keeps the bean, while a failure without or vetoes it; other
				// results move on to the next strategy.
				if (result && annotation.or()) {
					veto = false;
					break;
				} else if (!result && !annotation.or()) {
					veto = true;
					break;
				}
			}
			// Returning here is the only path that avoids event.veto below; both catch blocks fall
			// through to it.
			if (!veto) {
				log.info(((Class<?>) event.getAnnotated().getBaseType()).getSimpleName()+" is installed");
				return;
			}
			log.info(((Class<?>) event.getAnnotated().getBaseType()).getSimpleName()+" not installed, vetoing");
		} catch (InstantiationException | IllegalAccessException e) {
			log.error("Error instantiating InstallStrategy for "+((Class<?>) event.getAnnotated().getBaseType()).getSimpleName()+", vetoing",e);
		} catch(Exception e) {
			log.error("Error checking for "+((Class<?>) event.getAnnotated().getBaseType()).getSimpleName()+", vetoing",e);
		}
		event.veto();
	}

	private Map<String, String> getParameters(Strategy strategy) {
		Map<String, String> parameters = new HashMap<>();
		for (Param p : strategy.params()) {
			// A later Param with the same key overwrites an earlier one.
			parameters.put(p.key(), p.value());
		}
		return parameters;
	}

	/**
	 * Wraps the annotation's own fields as a Strategy so a single-check annotation runs through
	 * the same loop. annotationType must be implemented because Strategy is an annotation
	 * interface.
	 */
	private Strategy getStrategy(IsInstalled isInstalled) {
		Strategy strategy = new Strategy() {
			@Override
			public Class<? extends Annotation> annotationType() {
				return Strategy.class;
			}
			@Override
			public Class<? extends InstallStrategy> strategyClass() {
				return isInstalled.strategyClass();
			}
			@Override
			public RegistryKey[] keys() {
				return isInstalled.keys();
			}
			@Override
			public FilePath[] files() {
				return isInstalled.files();
			}
			@Override
			public Service[] services() {
				return isInstalled.services();
			}
			@Override
			public Param[] params() {
				return isInstalled.params();
			}
			@Override
			public int priority() {
				// Matches Strategy's default priority; with only this one strategy the sort order
				// has no effect.
				return Integer.MAX_VALUE;
			}
		};
		return strategy;
	}

}
