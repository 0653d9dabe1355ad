package com.calvovia.ufm.action.objects;

import com.calvovia.ufm.UFM;

import java.io.File;

/**
 * Base of the file actions: checks that the target directory exists, creating it when asked.
 */
public abstract class UFMFileObject extends UFMObject {

	public UFMFileObject() {
		super();
	}

	/**
	 * A null directory is left to the caller's own TargetDirectory check.
	 */
	protected void checkAndCreateDirectory(boolean createDir, String dir) {
		if (dir == null) {
			return;
		}
		File f = new File(dir);
		if (!f.exists()) {
			// Without createDir a missing directory stops the action instead of being created.
			if (!createDir) {
				throw new IllegalArgumentException("Target directory '" + dir + "' does not exist.");
			}
			// mkdirs also creates any missing parents; a false result stops the action with the
			// directory named.
			if (!f.mkdirs()) {
				throw new IllegalArgumentException("Error: Cannot create directory: " + dir);
			}
			UFM.logger.info("Successfully created directory: " + dir);
		}
	}
}
