/*
 * Holds the settings of a remove-items action. It names a source file, a file of items, a target
 * directory and an optional new target name. performTokenization resolves all four paths from
 * paClass.actionProperties. checkObject runs the inherited directory check first and then requires
 * the source, item file and directory. toStringArray and toStringForStatusUpdate report the
 * values, with tofile added only when toFile is non-null.
 */
package com.calvovia.ufm.action.objects;

import com.calvovia.ufm.UFM;
import com.calvovia.ufm.handlers.Tokens;

import java.io.File;
import java.util.ArrayList;

public class RemoveItemsObject extends UFMFileObject {
	public String  srcFilename  = null;
	/**
	 * Path of the second input file. It is required by checkObject and rendered as an ItemFile
	 * element.
	 */
	public String  itemFilename = null;
	public String  toFile       = null;
	public String  toDir        = null;
	public boolean createDir    = false;

	public RemoveItemsObject() {
		super();
	}

	@Override
	public void performTokenization() {
		if (this.srcFilename != null) {
			this.srcFilename = Tokens.replace(this.srcFilename, this.paClass.actionProperties);
		}
		if (this.itemFilename != null) {
			this.itemFilename = Tokens.replace(this.itemFilename, this.paClass.actionProperties);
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
		// This runs before the null checks, so it acts on toDir even when a required file name is
		// missing.
		this.checkAndCreateDirectory(this.createDir, this.toDir);
		
		if (this.srcFilename == null) {
			throw new IllegalArgumentException("Error: You must specify a filename for the RemoveItems action.");
		}
		if (this.itemFilename == null) {
			throw new IllegalArgumentException("Error: You must specify a ItemFile for the RemoveItems action.");
		}
		if (this.toDir == null) {
			throw new IllegalArgumentException("Error: You must specify a TargetDirectory for the RemoveItems action.");
		}
	}

	@Override
	public void printValues() {
		UFM.logger.info("     Source File          = " + this.srcFilename);
		UFM.logger.info("     Item File            = " + this.itemFilename);
		UFM.logger.info("     Target Directory     = " + this.toDir);
		UFM.logger.info("     Target File          = " + ((this.toFile == null) ? "" : this.toFile));
		UFM.logger.info("     Create Directory     = " + this.createDir);
	}

	@Override
	public ArrayList<String> toStringArray() {
		ArrayList<String> result   = new ArrayList<String>();
		String           seStartTag = "<RemoveItems>";
		String           sFileElement = null;

		// The source path is split at the last File.separator. "/a/b/src.txt" gives dir="/a/b" and
		// text "src.txt" with "/".
		if (this.srcFilename.indexOf(File.separator) != -1) {
			int iDirIndex = this.srcFilename.lastIndexOf(File.separator);
			String sDir = this.srcFilename.substring(0, iDirIndex);
			String sFile = this.srcFilename.substring(iDirIndex + 1);
			sFileElement  = "<File dir=\"" + sDir + "\">" + sFile + "</File>";
		} else {
			sFileElement  = "<File>" + this.srcFilename + "</File>";
		}
		
		String sItemFileElement = null;
		// The item file is split the same way but rendered as an ItemFile element, for example
		// "/a/items.lst" gives dir="/a" and text "items.lst".
		if (this.itemFilename.indexOf(File.separator) != -1) {
			int iDirIndex = this.itemFilename.lastIndexOf(File.separator);
			String sDir = this.itemFilename.substring(0, iDirIndex);
			String sItemFile = this.itemFilename.substring(iDirIndex + 1);
			sItemFileElement  = "<ItemFile dir=\"" + sDir + "\">" + sItemFile + "</ItemFile>";
		} else {
			sItemFileElement  = "<ItemFile>" + this.itemFilename + "</ItemFile>";
		}
		
		// Both branches overwrite the initial value. The second one adds tofile only when a new
		// name was given.
		if (this.toFile == null) {
			seStartTag = "<RemoveItems todir=\"" + this.toDir + "\">";
		} else {
			seStartTag = "<RemoveItems todir=\"" + this.toDir + "\" tofile=\"" + this.toFile + "\">";
		}
		// The output is always four lines: the opening tag, the File element, the ItemFile element
		// and the closing tag.
		result.add(seStartTag + LINE_SEPARATOR);
		result.add("  " + sFileElement + LINE_SEPARATOR);
		result.add("  " + sItemFileElement + LINE_SEPARATOR);
		
		String seEndTag = "</RemoveItems>";
		result.add(seEndTag + LINE_SEPARATOR);

		return result;
	}

	@Override
	public String toStringForStatusUpdate(String bactionCode) {
		StringBuilder result = new StringBuilder();
		
		// The branches differ only in the final tofile pair. The source is listed before the item
		// file in both.
		if (this.toFile == null) {
			result.append("RemoveItems").append(", ");
			result.append(this.labelName).append(", ");
			result.append("RemoveItems").append(", ");
			result.append("createdir").append("=").append(this.createDir).append(", ");
			result.append("srcFilename").append("=").append(this.srcFilename).append(", ");
			result.append("itemFilename").append("=").append(this.itemFilename).append(", ");
			result.append("todir").append("=").append(this.toDir).append(LINE_SEPARATOR);
		} else {
			result.append("RemoveItems").append(", ");
			result.append(this.labelName).append(", ");
			result.append("RemoveItems").append(", ");
			result.append("createdir").append("=").append(this.createDir).append(", ");
			result.append("srcFilename").append("=").append(this.srcFilename).append(", ");
			result.append("itemFilename").append("=").append(this.itemFilename).append(", ");
			result.append("todir").append("=").append(this.toDir).append(", ");
			result.append("tofile").append("=").append(this.toFile).append(LINE_SEPARATOR);
		}
		
		return result.toString();
	}
}
