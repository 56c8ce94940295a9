/*
 * Windows lookups over the inherited process snapshot, matching on the file-name part of each
 * executable path without regard to case.
 */
package com.cysalio.tools;

import com.elnoto.platform.os.windows.Windows;
import com.elnoto.v2.libraries.jsonobjects.ProcessItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.enterprise.context.Dependent;
import javax.enterprise.inject.Default;

import org.apache.log4j.Logger;

@Default
@Windows
@Dependent
public class ProcessToolsWindows extends ProcessTools {
	private static Logger log = Logger.getLogger(ProcessToolsWindows.class.getName());

	@Override
	public List<Long> getPidsByName(final String processName) {
		final List<Long> pidList = new ArrayList<Long>();
		for (final ProcessItem procItem : processes) {
			// Splits on a single backslash and keeps the last segment, so C:\Windows\notepad.exe
			// yields notepad.exe; a path with no backslash is used whole.
			final String[] splitProcPath = procItem.getExecutableName().split("\\\\");
			final String procName = splitProcPath[splitProcPath.length -1];
			if (procName != null && procName.equalsIgnoreCase(processName)){
				pidList.add(procItem.getProcessId());
			}
		}
		
		return pidList;
	}

	@Override
	public String getNameFromPid(final Long pid) {
		for (final ProcessItem procItem : processes) {
			if (procItem.getProcessId().longValue() == pid.longValue()) {
				// The first item with this PID wins; its path is cut at the last system file
				// separator and lowercased, and null is returned when no item has the PID.
				String trimmedProcName = trimOffFilePath(procItem.getExecutableName());
				if (trimmedProcName != null) trimmedProcName = trimmedProcName.toLowerCase();
				if (trimmedProcName == null) log.debug("Could not get name for pid: " + pid);
				return trimmedProcName;
			}
		}
		return null;
	}
	
	private String trimOffFilePath(final String filepath){
		final String fs = System.getProperty("file.separator");
		final int lastIndexOfFileSeperator = filepath.lastIndexOf(fs);
		// A separator at index 0 is not cut, so \tool.exe comes back whole, while C:\x\tool.exe
		// gives tool.exe.
		if (lastIndexOfFileSeperator > 0 && lastIndexOfFileSeperator < filepath.length()){
			return filepath.substring(lastIndexOfFileSeperator+1);
		}else{
			return filepath;
		}
	}
	
	private String getFilename(final String path) {
        if (path == null) {
            return null;
        }
        return new File(path).getName();
    }
}
