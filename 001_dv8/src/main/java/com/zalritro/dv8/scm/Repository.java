package com.zalritro.dv8.scm;

import com.zalritro.dv8.scm.history.HistoryEntry;

import java.nio.file.Path;
import java.util.List;

/**
 * the scm repository.
 */
public interface Repository {
	
	/**
	 * get versions.
	 *
	 * @return the list
	 */
	List<Version> getVersions();
	
	/**
	 * checkout a version to a target path.
	 *
	 * @param version          the version
	 * @param targetPath the target path
	 */
	void checkout(Version version, Path targetPath);

	/**
	 * get history entries.
	 * @return the list of history entry
	 */
	List<HistoryEntry> getHistoryEntries();

}
