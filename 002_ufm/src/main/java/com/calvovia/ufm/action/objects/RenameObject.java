/*
 * Holds the settings of a rename action: a source file and its new name. performTokenization
 * resolves both from paClass.actionProperties, and checkObject requires both without checking the
 * file system. toStringArray renders a Rename element around a File element, and
 * toStringForStatusUpdate builds a single summary line.
 */
package com.calvovia.ufm.action.objects;

import com.calvovia.ufm.UFM;
import com.calvovia.ufm.handlers.Tokens;

import java.io.File;
import java.util.ArrayList;

public class RenameObject extends UFMFileObject {
	public String srcFilename = null;
	public String toFile      = null;

	public RenameObject() {
		super();
	}

	@Override
	public void performTokenization() {
		// Null names stay null, so checkObject reports which one is missing.
		if (this.srcFilename != null) {
			this.srcFilename = Tokens.replace(this.srcFilename, this.paClass.actionProperties);
		}
		if (this.toFile != null) {
			this.toFile      = Tokens.replace(this.toFile, this.paClass.actionProperties);
		}
	}

	@Override
	public void checkObject() {
		// Only presence is checked here. Neither the source nor the target is looked up on disk.
		if (this.srcFilename == null) {
			throw new IllegalArgumentException("Error: You must specify a FileName for the Rename action.");
		}
		if (this.toFile == null) {
			throw new IllegalArgumentException("Error: You must specify a ToFileName for the Rename action.");
		}
	}

	@Override
	public void printValues() {
		UFM.logger.info("     Source File          = " + this.srcFilename);
		UFM.logger.info("     Target File          = " + this.toFile);
	}

	@Override
	public ArrayList<String> toStringArray() {
		ArrayList<String> result        = new ArrayList<String>();
		String          sFileElement  = null;
		
		// The source path is split at its last File.separator. "/d/old.txt" gives dir="/d" and
		// text "old.txt" with "/".
		if (this.srcFilename.indexOf(File.separator) != -1) {
			int iDirIndex     = this.srcFilename.lastIndexOf(File.separator);
			String sDir       = this.srcFilename.substring(0, iDirIndex);
			String sFile      = this.srcFilename.substring(iDirIndex + 1);
			sFileElement      = "<File dir=\"" + sDir + "\">" + sFile + "</File>";
		} else {
			sFileElement  = "<File>" + this.srcFilename + "</File>";
		}

		// tofile is always written, since checkObject makes it mandatory.
		String          seStartTag    = "<Rename tofile=\"" + this.toFile + "\">";
		String          seEndTag      = "</Rename>";

		result.add(seStartTag + LINE_SEPARATOR);
		result.add("  " + sFileElement + LINE_SEPARATOR);
		result.add(seEndTag + LINE_SEPARATOR);

		return result;
	}

	@Override
	public String toStringForStatusUpdate(String bactionCode) {
		StringBuilder result = new StringBuilder();
		
		// Type, label, type, then srcFilename and tofile, ending in LINE_SEPARATOR.
		result.append("Rename").append(", ");
		result.append(this.labelName).append(", ");
		result.append("Rename").append(", ");
		result.append("srcFilename").append("=").append(this.srcFilename).append(", ");
		result.append("tofile").append("=").append(this.toFile).append(LINE_SEPARATOR);
		
		return result.toString();
	}
}
