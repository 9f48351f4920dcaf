/*
 * Process-level OS helpers. getPid parses the current JVM's process id once and caches it in a
 * static field. printNotClosedFiles runs an external listing tool for that pid: handle on Windows,
 * lsof elsewhere. It logs the tool's distinct, non-empty output lines, optionally keeping only
 * lines that a case-insensitive regular expression fully matches.
 */
package com.oblavel.codebeamer.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/** Utilities for OS. */
public abstract class OsUtils {
	private static final Logger logger = Logger.getLogger(OsUtils.class);
	
	/**
	 * -1 means the pid has not been found yet; a failed lookup leaves -1, so it is attempted again
	 * on the next call.
	 */
	private static long pid = -1;
	
	public static long getPid() {
		if (pid == -1) {
			try {
				RuntimeMXBean runtimeBean = ManagementFactory.getRuntimeMXBean(); 
				String name = runtimeBean.getName();
				// The runtime name is split at '@' and its first part parsed, e.g. "12345@host"
				// gives 12345. A non-numeric first part makes parseLong throw; the error is logged
				// and pid stays -1.
				String Ids[] = name.split("@");
				pid = Long.parseLong(Ids[0].trim());
				
				logger.debug("Pid: " + pid);
			} catch (Throwable ex){
				logger.error(ex.toString(), ex);
			}
		}
		return pid;
	}
	
	public static void printNotClosedFiles() throws InterruptedException {
		printNotClosedFiles(null);
	}
	
	public static void printNotClosedFiles(String regexp) throws InterruptedException {
		List<String> commands = new  ArrayList<String>();
		if (Common.isWinPlatform()) {
			commands.add("handle");
			commands.add("-accepteula");
			commands.add("-nobanner");
		} else {
			commands.add("lsof");
		}
		commands.add("-p");
		commands.add(Long.toString(getPid()));
		
		logger.info("Listing open files for process " + getPid() + ", command: " + StringUtils.join(commands, " "));
		
		ProcessBuilder pb = new ProcessBuilder(commands);
		// Error output is merged into the same stream, so tool error messages pass through the
		// same filter and are counted as lines.
		pb.redirectErrorStream(true);
		try {
			Process process = pb.start();
			List<String> out = new ArrayList<String>();
			
			BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream()));
			try {
				// A null or empty expression disables filtering; matches() requires the whole
				// trimmed line to match, not just part of it.
				final Pattern pattern = regexp != null && regexp.length() != 0 ? Pattern.compile(regexp, Pattern.CASE_INSENSITIVE) : null;
				
				String line = null;
				String previous = null;
				while ((line = br.readLine()) != null) {
        			line = line.trim();
        			
        			// Drops blank lines and consecutive repeats. previous is updated for every
        			// line, including ones filtered out, so "a","a","b" keeps "a" and "b".
        			if (line.length() != 0 && !line.equals(previous)
        					&& (pattern == null || pattern.matcher(line).matches())) {
        				out.add(line);
        			}
    				previous = line;
				}
			} finally {
				br.close();
			}
	        
	        // Collected lines are logged only on exit code 0. An IOException, such as the tool not
	        // being installed, is logged as a warning instead.
	        if (process.waitFor() == 0) {
	        	logger.info(String.format("Number of open files by " + commands.get(0) + " %d", out.size()));
	        	for (String file : out) {
	        		logger.info("Not closed file: " + file);
	        	}
	        }
		} catch (IOException ex){
			logger.warn(ex);
		}
	}
}
