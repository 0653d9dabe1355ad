/*
 * Holds the settings of a re-encode action that rewrites a source file from one character encoding
 * to another into a target directory, optionally under a new name. performTokenization resolves
 * the three paths from paClass.actionProperties but leaves the encoding names as given.
 * checkObject requires both encodings, runs the inherited directory check, then requires the
 * source and directory. toStringArray and toStringForStatusUpdate both list the same fields in the
 * same order, adding tofile only when toFile is set.
 */
package com.calvovia.ufm.action.objects;

import com.calvovia.ufm.UFM;
import com.calvovia.ufm.handlers.Tokens;

import java.io.File;
import java.util.ArrayList;

public class ReEncodeObject extends UFMFileObject {
	public String  srcFilename   = null;
	public String  toFile        = null;
	public String  toDir         = null;
	public boolean createDir     = false;
	/**
	 * Neither encoding has a default. checkObject rejects the object until both are set, and they
	 * are written out exactly as given.
	 */
	public String  inputEncoding;
	public String  outputEncoding;

	public ReEncodeObject() {
		super();
	}

	@Override
	public void performTokenization() {
		// Only the three paths are tokenized. The encoding names are not.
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
		// The encodings are checked first, so a missing encoding throws before the directory check
		// can act on toDir.
		if (this.inputEncoding == null) {
			throw new IllegalArgumentException("Error: You must specify an inputEncoding for the ReEncode action.");
		}
		if (this.outputEncoding == null) {
			throw new IllegalArgumentException("Error: You must specify an outputEncoding for the ReEncode action.");
		}

		// This runs before the null checks on srcFilename and toDir that follow it.
		this.checkAndCreateDirectory(this.createDir, this.toDir);
		
		if (this.srcFilename == null) {
			throw new IllegalArgumentException("Error: You must specify a filename for the ReEncode action.");
		}
		if (this.toDir == null) {
			throw new IllegalArgumentException("Error: You must specify a TargetDirectory for the ReEncode action.");
		}
	}

	@Override
	public void printValues() {
		UFM.logger.info("     Source File          = " + this.srcFilename);
		UFM.logger.info("     Target Directory     = " + this.toDir);
		UFM.logger.info("     Target File          = " + ((this.toFile == null) ? "" : this.toFile));
		UFM.logger.info("     Input Encoding       = " + this.inputEncoding);
		UFM.logger.info("     Output Encoding      = " + this.outputEncoding);
		UFM.logger.info("     Create Directory     = " + this.createDir);
	}

	@Override
	public ArrayList<String> toStringArray() {
		ArrayList<String> result = new ArrayList<String>();
		String           sFileElement = null;
		
		// The source path is split at its last File.separator. "/x/in.txt" yields dir="/x" and
		// text "in.txt" with a "/" separator.
		if (this.srcFilename.indexOf(File.separator) != -1) {
			int iDirIndex = this.srcFilename.lastIndexOf(File.separator);
			String sDir   = this.srcFilename.substring(0, iDirIndex);
			String sFile  = this.srcFilename.substring(iDirIndex + 1);
			sFileElement  = "<File dir=\"" + sDir + "\">" + sFile + "</File>";
		} else {
			sFileElement  = "<File>" + this.srcFilename + "</File>";
		}

		// Unlike the other actions, the opening tag is a comma-separated list of the same fields
		// as the status line, wrapped in angle brackets, rather than quoted attributes.
		if (this.toFile == null) {
			String seStartTag = "<ReEncode, " + this.labelName + ", ";
			seStartTag = seStartTag + "ReEncode, ";
			seStartTag = seStartTag + "createdir=" + this.createDir + ", ";
			// This branch builds the same text as the else branch minus the tofile pair. It only
			// places inputencoding and srcFilename on one statement.
			seStartTag = seStartTag + "inputencoding=" + this.inputEncoding + ", srcFilename=" + this.srcFilename + ", ";
			seStartTag = seStartTag + "todir=" + this.toDir + ", ";
			seStartTag = seStartTag + "outputencoding=" + this.outputEncoding + ">";

			result.add(seStartTag + LINE_SEPARATOR);
		} else {
			String seStartTag = "<ReEncode, " + this.labelName + ", ";
			seStartTag = seStartTag + "ReEncode, ";
			seStartTag = seStartTag + "createdir=" + this.createDir + ", ";
			seStartTag = seStartTag + "inputencoding=" + this.inputEncoding + ", ";
			seStartTag = seStartTag + "srcFilename=" + this.srcFilename + ", ";
			seStartTag = seStartTag + "todir=" + this.toDir + ", ";
			seStartTag = seStartTag + "tofile=" + this.toFile + ", ";
			seStartTag = seStartTag + "outputencoding=" + this.outputEncoding + ">";

			result.add(seStartTag + LINE_SEPARATOR);
			
		}
		// The File element goes between the opening and closing lines whichever branch built the
		// opening.
		result.add("  " + sFileElement + LINE_SEPARATOR);
		String seEndTag = "</ReEncode>";
		result.add(seEndTag + LINE_SEPARATOR);

		return result;
	}

	@Override
	public String toStringForStatusUpdate(String bactionCode) {
		StringBuilder result = new StringBuilder();
		
		// The field order matches toStringArray, and tofile appears only when a new name was
		// given.
		if (this.toFile == null) {
			result.append("ReEncode").append(", ");
			result.append(this.labelName).append(", ");
			result.append("ReEncode").append(", ");
			result.append("createdir").append("=").append(this.createDir).append(", ");
			result.append("inputencoding").append("=").append(this.inputEncoding).append(", ");
			result.append("srcFilename").append("=").append(this.srcFilename).append(", ");
			result.append("todir").append("=").append(this.toDir).append(", ");
			result.append("outputencoding").append("=").append(this.outputEncoding).append(LINE_SEPARATOR);
		} else {
			result.append("ReEncode").append(", ");
			result.append(this.labelName).append(", ");
			result.append("ReEncode").append(", ");
			result.append("createdir").append("=").append(this.createDir).append(", ");
			result.append("inputencoding").append("=").append(this.inputEncoding).append(", ");
			result.append("srcFilename").append("=").append(this.srcFilename).append(", ");
			result.append("todir").append("=").append(this.toDir).append(", ");
			result.append("tofile").append("=").append(this.toFile).append(", ");
			result.append("outputencoding").append("=").append(this.outputEncoding).append(LINE_SEPARATOR);
		}
		
		return result.toString();
	}
}
