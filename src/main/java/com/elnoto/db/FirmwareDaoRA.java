/*
 * Persists and reads back one string under a fixed key through ConfigDao's key-value methods,
 * logging SQL errors instead of throwing them.
 */
package com.elnoto.db;

import com.elnoto.db.config.ConfigDao;

import java.sql.SQLException;

import org.apache.log4j.Logger;

@Deprecated
public class FirmwareDaoRA {
	private static Logger log = Logger.getLogger(FirmwareDaoRA.class.getName());
	
	private ConfigDao dao;
	private static final String DB_CURRENT_FW_JOB = "currentFwJob";
	
	public FirmwareDaoRA(ConfigDao dao) {
		this.dao = dao;
	}
	
	/**
	 * A failed write is only logged, so the caller cannot tell whether the value was stored.
	 */
	public void save(String job) {
		try {
			dao.addOrUpdateKeyValue(DB_CURRENT_FW_JOB, job);
		} catch (SQLException e) {
			log.warn("There was an error saving plaintext keyStore in DB");
		}
	}

	
	public String load() {
		try {
			return dao.getValueByKey(DB_CURRENT_FW_JOB);
		} catch (SQLException e) {
			log.warn("There was an error loading plaintext keyStore from DB");
		} catch (ConfigDao.ValueNotInDBException e) {
			log.warn("Value not in DB");
		}
		
		// Reached both when the key is absent and when the query fails, so null covers both cases.
		return null;
	}
}
