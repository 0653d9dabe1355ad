/*
 * Holds the settings of a move action: a source file, a target directory that must be given, and
 * an optional new file name. performTokenization resolves the three paths from
 * paClass.actionProperties. checkObject then requires the source and the directory and makes sure
 * the directory exists, creating it with mkdirs when createDir is set. printValues, toStringArray
 * and toStringForStatusUpdate report the same values, and each adds tofile only when toFile is
 * non-null.
 */
package com.calvovia.ufm.action.objects;

import com.calvovia.ufm.UFM;
import com.calvovia.ufm.handlers.Tokens;

import java.io.File;
import java.util.ArrayList;

public class MoveObject extends UFMFileObject {
	public String  srcFilename = null;
	/**
	 * Optional. When it is null, the output omits tofile.
	 */
	public String  toFile     = null;
	public String  toDir      = null;
	public boolean createDir  = false;

	public MoveObject() {
		super();
	}

	@Override
	public void performTokenization() {
		if (this.srcFilename != null) {
			this.srcFilename = Tokens.replace(this.srcFilename, this.paClass.actionProperties);
		}
		if (this.toFile != null) {
			this.toFile     = Tokens.replace(this.toFile, this.paClass.actionProperties);
		}
		if (this.toDir != null) {
			this.toDir      = Tokens.replace(this.toDir, this.paClass.actionProperties);
		}
	}

	@Override
	public void checkObject() {
		// The source and directory are checked before any file system call, so a missing value
		// fails without touching the disk.
		if (this.srcFilename == null) {
			throw new IllegalArgumentException("Error: You must specify a filename for the Move action.");
		}
		if (this.toDir == null) {
			throw new IllegalArgumentException("Error: You must specify a TargetDirectory for the Move action.");
		}
		// With createDir set, a missing directory is created with all its parents. mkdirs
		// returning false becomes an IllegalArgumentException, and success is logged.
		if (this.createDir) {
			File f = new File(this.toDir);
			if (!f.exists()) {
				boolean status = f.mkdirs();
				if (!status) {
					throw new IllegalArgumentException("Error: Cannot create directory: " + this.toDir);
				} else {
					UFM.logger.info("Successfully created directory: " + this.toDir);
				}
			}
		} else {
			// Without createDir, the directory must already exist, or the action is rejected.
			File f = new File(this.toDir);
			if (!f.exists()) {
				throw new IllegalArgumentException("Target directory '" + this.toDir + "' does not exit.");
			}
		}
	}

	@Override
	public void printValues() {
		UFM.logger.info("     FileName             = " + this.srcFilename);
		UFM.logger.info("     Target Directory     = " + this.toDir);
		// A null toFile is printed as an empty string rather than "null".
		UFM.logger.info("     Target File          = " + ((this.toFile == null) ? "" : this.toFile));
		UFM.logger.info("     Create Directory     = " + this.createDir);
	}

	@Override
	public ArrayList<String> toStringArray() {
		ArrayList<String> result = new ArrayList<String>();
		String          sFileElement = null;
		String          seStartTag   = null;
		String          seEndTag     = null;

		// Same split as the other file actions. "/in/x.dat" gives dir="/in" and text "x.dat" when
		// the separator is "/".
		if (this.srcFilename.indexOf(File.separator) != -1) {
			int iDirIndex = this.srcFilename.lastIndexOf(File.separator);
			String sDir   = this.srcFilename.substring(0, iDirIndex);
			String sFile  = this.srcFilename.substring(iDirIndex + 1);
			sFileElement  = "<File dir=\"" + sDir + "\">" + sFile + "</File>";
		} else {
			sFileElement  = "<File>" + this.srcFilename + "</File>";
		}

		// The tofile attribute is added only when a new name was given.
		if (this.toFile == null) {
			seStartTag = "<Move todir=\"" + this.toDir + "\">";
		} else {
			seStartTag = "<Move todir=\"" + this.toDir + "\" tofile=\"" + this.toFile + "\">";
		}
		result.add(seStartTag + LINE_SEPARATOR);
		result.add("  " + sFileElement + LINE_SEPARATOR);
		seEndTag = "</Move>";
		result.add(seEndTag + LINE_SEPARATOR);

		return result;
	}

	@Override
	public String toStringForStatusUpdate(String bactionCode) {
		StringBuilder result = new StringBuilder();
		
		// The two branches differ only in the trailing tofile pair. LINE_SEPARATOR always closes
		// the last pair.
		if (this.toFile == null) {
			result.append("Move").append(", ");
			result.append(this.labelName).append(", ");
			result.append("Move").append(", ");
			result.append("createdir").append("=").append(this.createDir).append(", ");
			result.append("srcFilename").append("=").append(this.srcFilename).append(", ");
			result.append("todir").append("=").append(this.toDir).append(LINE_SEPARATOR);
		} else {
			result.append("Move").append(", ");
			result.append(this.labelName).append(", ");
			result.append("Move").append(", ");
			result.append("createdir").append("=").append(this.createDir).append(", ");
			result.append("srcFilename").append("=").append(this.srcFilename).append(", ");
			result.append("todir").append("=").append(this.toDir).append(", ");
			result.append("tofile").append("=").append(this.toFile).append(LINE_SEPARATOR);
		}
		
		return result.toString();
	}
}
