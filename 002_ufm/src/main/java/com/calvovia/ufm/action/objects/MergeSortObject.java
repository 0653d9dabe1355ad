/*
 * Holds the settings of a merge-sort action that combines several source files into one target
 * file, sorted on a column in ascending or descending order. performTokenization rewrites the
 * paths in place from paClass.actionProperties. checkObject then validates them and hands toDir
 * and createDir to the inherited directory check. printValues logs the settings. toStringArray
 * renders them as element lines, and toStringForStatusUpdate renders them as one comma-separated
 * line. The tokenized values are what the later methods read, so tokenization is meant to come
 * first.
 */
package com.calvovia.ufm.action.objects;

import com.calvovia.ufm.UFM;
import biz.calvovia.utils.handlers.StringUtils;
import com.calvovia.ufm.handlers.Tokens;

import java.io.File;
import java.util.ArrayList;

public class MergeSortObject extends UFMFileObject {
	/**
	 * Source paths in merge order. Each entry goes through tokenization and becomes its own File
	 * line in toStringArray.
	 */
	public String    [] srcFilenames = null;
	public String      toFile        = null;
	public String      toDir         = null;
	/**
	 * Sort column. checkObject rejects anything below 1, so the default of 1 passes as is.
	 */
	public int         column        = 1;
	/**
	 * Sort direction. Upper or lower case A or D is accepted, and it is stored and written back in
	 * the case given.
	 */
	public char        order         = 'A';
	public boolean     createDir     = false;

	public MergeSortObject() {
		super();
	}

	@Override
	public void performTokenization() {
		// Null toDir and toFile are left null, so toStringArray can still tell that no target
		// directory was given.
		if (this.toDir != null) {
			this.toDir     = Tokens.replace(this.toDir, this.paClass.actionProperties);
		}
		if (this.toFile != null) {
			this.toFile     = Tokens.replace(this.toFile, this.paClass.actionProperties);
		}
		// Each source name is replaced inside the same array rather than in a copy.
		for (int i = 0; i < srcFilenames.length; i++) {
			srcFilenames[i] = Tokens.replace(srcFilenames[i], this.paClass.actionProperties);
		}
	}

	@Override
	public void checkObject() {
		// This runs before the field checks below, so whatever it does with toDir happens even
		// when a later check throws.
		this.checkAndCreateDirectory(this.createDir, this.toDir);
		
		if (this.srcFilenames == null) {
			throw new IllegalArgumentException("Error: You must specify at least one source FileName for the MergeSort action.");
		}
		if (this.toFile == null) {
			throw new IllegalArgumentException("Error: You must specify a ToFileName for the MergeSort action.");
		}
		if (this.column < 1) {
			throw new IllegalArgumentException("Error: You must specify a sortColumn that is greater then zero for the Sort action.");
		}
		// Any character other than A, a, D or d is rejected, for example 'X'.
		if (this.order != 'A' && this.order != 'a' && this.order != 'D' && this.order != 'd') {
			throw new IllegalArgumentException("Error: You must specify 'A' or 'D' for order attribute for the Sort action.");
		}
	}

	@Override
	public void printValues() {
		// The first source name shares the label line, and the rest are indented beneath it to
		// line up.
		UFM.logger.info("     Source File Names    = " + this.srcFilenames[0]);
		for (int i = 1; i < this.srcFilenames.length; i++) {
			UFM.logger.info("                            " + this.srcFilenames[i]);
		}
		UFM.logger.info("     Target Directory     = " + this.toDir);
		UFM.logger.info("     Target File          = " + this.toFile);
		UFM.logger.info("     Sort Column          = " + this.column);
		UFM.logger.info("     Sort Order           = " + this.order);
		UFM.logger.info("     Create Directory     = " + this.createDir);
	}

	@Override
	public ArrayList<String> toStringArray() {
		ArrayList<String> result = new ArrayList<String>();
		String          seStartTag = null;
		String          sFileName  = null;
		String          seEndTag   = null;
		
		// The todir attribute is written only when a target directory was given. Otherwise the tag
		// carries just tofile, column and order.
		if (this.toDir == null) {
			seStartTag = "<MergeSort tofile=\"" + this.toFile + "\" column=\"" + this.column + "\" order=\"" + this.order + "\">";
		} else {
			seStartTag = "<MergeSort todir=\"" + this.toDir + "\" tofile=\"" + this.toFile + "\" column=\"" + this.column + "\" order=\"" + this.order + "\">";
		}
		result.add(seStartTag + LINE_SEPARATOR);
		
		for (int i = 0; i < this.srcFilenames.length; i++) {
			// The path is split at the last File.separator. With "/" as the separator,
			// "/data/in/a.txt" becomes dir="/data/in" with text "a.txt", while a bare "a.txt" gets
			// no dir attribute.
			if (this.srcFilenames[i].indexOf(File.separator) != -1) {
				int iDirIndex = this.srcFilenames[i].lastIndexOf(File.separator);
				String sDir = this.srcFilenames[i].substring(0, iDirIndex);
				sFileName = this.srcFilenames[i].substring(iDirIndex + 1);
				sFileName = "  <File dir=\"" + sDir + "\">" + sFileName + "</File>";
			} else {
				sFileName = "  <File>" + this.srcFilenames[i] + "</File>";
			}

			result.add(sFileName + LINE_SEPARATOR);
		}
		seEndTag = "</MergeSort>";
		result.add(seEndTag + LINE_SEPARATOR);

		return result;
	}

	@Override
	public String toStringForStatusUpdate(String bactionCode) {
		StringBuilder result = new StringBuilder();
		
		// The line holds the action type, the label, the type again, then key=value pairs in a
		// fixed order, ending in LINE_SEPARATOR.
		result.append("MergeSort").append(", ");
		result.append(this.labelName).append(", ");
		result.append("MergeSort").append(", ");
		result.append("createdir").append("=").append(this.createDir).append(", ");
		result.append("column").append("=").append(this.column).append(", ");
		result.append("order").append("=").append(this.order).append(", ");
		result.append("srcFilenames").append("=").append(StringUtils.toStringFromArrayOfString(this.srcFilenames)).append(", ");
		result.append("todir").append("=").append(this.toDir).append(", ");
		result.append("tofile").append("=").append(this.toFile).append(LINE_SEPARATOR);
		
		return result.toString();
	}
}
