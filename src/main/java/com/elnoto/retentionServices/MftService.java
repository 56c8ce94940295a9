/*
 * Reads every file record the MFT grabber yields for one drive and folds them into four histograms
 * keyed by a formatted time label. Two histograms hold the file count and the summed size by
 * creation time, and two hold the same by modification time. All the work happens in the
 * constructor: it configures and starts the grabber, drains getNextLine until it returns null, and
 * closes the grabber in finally. A record dated before NtfsRetention.DEFAULT_CUTOFF_DATE whose
 * label has no bucket yet is pooled under "older". The four getters then hand back the filled
 * maps.
 */
package com.elnoto.retentionServices;

import com.cysalio.utils.MftRetentionGrabberUtil;
import com.cysalio.utils.objects.RetentionObject;
import com.elnoto.v2.discovery.windows.NtfsRetention;

import java.io.FileNotFoundException;
import java.util.HashMap;

public class MftService implements RetentionService
{
  /**
   * Maps a creation-time label to the number of records with that label, kept as a double and
   * raised by 1 per record.
   */
  HashMap<String, Double> countCreatXYValues = new HashMap<String, Double>();
  HashMap<String, Double> sizeCreateXYValues = new HashMap<String, Double>();
  HashMap<String, Double> countModXYValues = new HashMap<String, Double>();
  HashMap<String, Double> sizeModXYValues = new HashMap<String, Double>();

  public MftService (String driveLetter) throws FileNotFoundException
  {
    MftRetentionGrabberUtil mftGrabber = MftRetentionGrabberUtil.getInstance(driveLetter);

    mftGrabber.configureRunOnlyFilesize(driveLetter);
    mftGrabber.setHandleMftZeroSize(true);
    mftGrabber.useDailyLog();
    try
    {
      mftGrabber.start();

      // These keys are seeded only after start() returns. If start() throws, the constructor
      // throws.
      countCreatXYValues.put("older", 0.0);
      sizeCreateXYValues.put("older", 0.0);
      countModXYValues.put("older", 0.0);
      sizeModXYValues.put("older", 0.0);
      
      RetentionObject obj = null;
      while ((obj = mftGrabber.getNextLine()) != null)
      {
    	  // An existing label is checked before the cutoff, so only a record with a new label goes
    	  // to "older" or opens its own bucket. For example, two files on one label sized 100 and
    	  // 50 end as 150.0 here and as 2.0 in the count map.
    	  if (sizeCreateXYValues.containsKey(obj.getCreationTimeFormatted())){
    		  sizeCreateXYValues.put(obj.getCreationTimeFormatted(), sizeCreateXYValues.get(obj.getCreationTimeFormatted()) + obj.getFileSizeDbl());
    	  } else if (obj.getCreationTime().before(NtfsRetention.DEFAULT_CUTOFF_DATE)) { 
    		  sizeCreateXYValues.put("older", sizeCreateXYValues.get("older") + obj.getFileSizeDbl());
    	  } else {
    		  sizeCreateXYValues.put(obj.getCreationTimeFormatted(), obj.getFileSizeDbl());
    	  }

    	  if (countCreatXYValues.containsKey(obj.getCreationTimeFormatted())){
    		  countCreatXYValues.put(obj.getCreationTimeFormatted(), countCreatXYValues.get(obj.getCreationTimeFormatted()) + 1);
    	  } else if (obj.getCreationTime().before(NtfsRetention.DEFAULT_CUTOFF_DATE)) { 
    		  countCreatXYValues.put("older", countCreatXYValues.get("older") + 1);
    	  } else {
    		  countCreatXYValues.put(obj.getCreationTimeFormatted(), 1.0);
    	  }
    	  
    	  
    	  // The modification maps make the same three-way choice with the mod-time label and mod
    	  // time, so one record can land in a dated creation bucket and in "older" for
    	  // modification.
    	  if (sizeModXYValues.containsKey(obj.getModTimeAsString())){
    		  sizeModXYValues.put(obj.getModTimeAsString(), sizeModXYValues.get(obj.getModTimeAsString()) + obj.getFileSizeDbl());
    	  } else if (obj.getModTime().before(NtfsRetention.DEFAULT_CUTOFF_DATE)) {
    		  sizeModXYValues.put("older", sizeModXYValues.get("older") + obj.getFileSizeDbl());
    	  } else {
			sizeModXYValues.put(obj.getModTimeAsString(), obj.getFileSizeDbl());    		  
    	  }
    	  
    	  if (countModXYValues.containsKey(obj.getModTimeAsString())){
    		  countModXYValues.put(obj.getModTimeAsString(), countModXYValues.get(obj.getModTimeAsString()) + 1);
    	  } else if (obj.getModTime().before(NtfsRetention.DEFAULT_CUTOFF_DATE)) {
    		  countModXYValues.put("older", countModXYValues.get("older") + 1);
    	  } else {
			countModXYValues.put(obj.getModTimeAsString(), 1.0);    		  
    	  }
      }
    }
    catch (FileNotFoundException e)
    {
    	// Rethrown unchanged so callers get the constructor's declared checked exception rather
    	// than the wrapper below.
    	throw e;
    }
    catch (Exception e)
    {
    	// Any other failure, unchecked ones included, is wrapped with the drive letter, so
    	// construction fails instead of finishing with partly filled maps.
    	throw new IllegalStateException("Failed to read MFT records for drive " + driveLetter, e);
    }
    finally {
    	// Runs on success and on both rethrow paths, so the grabber is released however the read
    	// ends.
    	mftGrabber.close();
    }

    
  }

	@Override
	public HashMap<String, Double> countCreatXYValues() {
		// Returns the live field rather than a copy, so changes a caller makes show up in later
		// calls.
		return countCreatXYValues;
	}
	
	@Override
	public HashMap<String, Double> sizeCreateXYValues() {
		return sizeCreateXYValues;
	}
	
	@Override
	public HashMap<String, Double> countModXYValues() {
		return countModXYValues;
	}
	
	@Override
	public HashMap<String, Double> sizeModXYValues() {
		return sizeModXYValues;
	}
}
