package com.calvovia.ufm.action.objects;

import com.calvovia.ufm.UFM;

import java.util.ArrayList;

/**
 * Holds the settings of one Execute action: the workflow XML file to run.
 */
public class ExecuteObject extends UFMObject {
	public String xmlFile = null;

	public ExecuteObject() {
		super();
	}

	/**
	 * The file name is tokenized when the workflow is launched (RunJob), with that run's values.
	 */
	@Override
	public void performTokenization() {
	}

	@Override
	public void checkObject() {
		// Blank or whitespace-only names are rejected as well as null, so a launch always gets a
		// non-empty file name to tokenize.
		if (this.xmlFile == null || "".equals(this.xmlFile.trim())) {
			throw new IllegalArgumentException("Error: You must specify an xmlfile for the Execute action.");
		}
	}

	@Override
	public void printValues() {
		UFM.logger.info("     Execute XML File     = " + this.xmlFile);
	}

	@Override
	public ArrayList<String> toStringArray() {
		ArrayList<String> result = new ArrayList<String>();
		// The name is written as it stands; it is tokenized only when the workflow is launched.
		result.add("<Execute xmlfile=\"" + this.xmlFile + "\" />" + LINE_SEPARATOR);
		return result;
	}

	@Override
	public String toStringForStatusUpdate(String bactionCode) {
		StringBuilder result = new StringBuilder();
		result.append("Execute").append(", ");
		result.append(this.labelName).append(", ");
		result.append("Execute").append(", ");
		result.append("xmlfile").append("=").append(this.xmlFile).append(LINE_SEPARATOR);
		return result.toString();
	}
}
