/*
 * Moves config item values between RAConfigItem objects and the config database through ConfigDao.
 * refreshValue loads the stored value and resets the entered value to match it, so hasNewValue
 * becomes false. writeNewValueToDb saves or deletes the entered value and then records it as
 * stored. Database errors are logged, not thrown.
 */
package com.elnoto.libraries.config.raconfigitems;

import com.elnoto.db.config.ConfigDao;

import java.sql.SQLException;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Default;
import javax.inject.Inject;

import org.apache.log4j.Logger;

/**
 * Reads and writes config items in the config database.
 */
@Default
@ApplicationScoped
public class RAConfigItemService {
	private static Logger log = Logger.getLogger(RAConfigItemService.class);

	@Inject
	private ConfigDao dao;

	/**
	 * Loads the stored value of the item (null when none is stored) and drops any entered value.
	 */
	public void refreshValue(RAConfigItem item) {
		try {
			item.setValue(dao.getValueByKey(item.getDbKey()));
		} catch (ConfigDao.ValueNotInDBException e) {
			item.setValue(null);
		} catch (SQLException e) {
			log.error("Could not read config item " + item.getDbKey(), e);
			// Returning here skips the reset below, so on a read error the item keeps its old
			// stored value and any entered value that is still pending.
			return;
		}
		item.setNewValue(item.getValue());
	}

	/**
	 * Stores the entered value of the item; a null value removes the key.
	 */
	public void writeNewValueToDb(RAConfigItem item) {
		try {
			if (item.getNewValue() == null) {
				dao.deleteKeyAndValue(item.getDbKey());
			} else {
				dao.addOrUpdateKeyValue(item.getDbKey(), item.getNewValue());
			}
			// Reached only after the write succeeded; on SQLException both values stay as they
			// were, so hasNewValue still reports the change.
			item.setValue(item.getNewValue());
		} catch (SQLException e) {
			log.error("Could not write config item " + item.getDbKey(), e);
		}
	}
}
