/*
 * Holds the settings of a remove-directory action: the directory to remove and a removeAll flag.
 * performTokenization resolves the directory from paClass.actionProperties, and checkObject only
 * requires that it is set. The other methods report the two values.
 */
package com.calvovia.ufm.action.objects;

import com.calvovia.ufm.UFM;
import com.calvovia.ufm.handlers.Tokens;

import java.util.ArrayList;

public class RemoveDirObject extends UFMFileObject {
	public String  targetDir = null;
	/**
	 * Defaults to false and is written unchanged into the element and the status line.
	 */
	public boolean removeAll = false;

	public RemoveDirObject() {
		super();
	}

	@Override
	public void performTokenization() {
		// A null directory is left null so that checkObject can reject it.
		if (this.targetDir != null) {
			this.targetDir = Tokens.replace(this.targetDir, this.paClass.actionProperties);
		}
	}

	@Override
	public void checkObject() {
		if (this.targetDir == null) {
			throw new IllegalArgumentException("Error: You must specify a TargetDirectory for the RemoveDir action.");
		}
	}

	@Override
	public void printValues() {
		UFM.logger.info("     Target Directory     = " + this.targetDir);
		UFM.logger.info("     Remove All           = " + this.removeAll);
	}

	@Override
	public ArrayList<String> toStringArray() {
		ArrayList<String> result = new ArrayList<String>();
		String          seStartTag = null;
		
		// The whole action is one self-closing element, so the list always holds exactly one line.
		seStartTag = "<RemoveDir dir=\"" + this.targetDir + "\" removeall=\"" + this.removeAll + "\" />";
		result.add(seStartTag + LINE_SEPARATOR);

		return result;
	}

	@Override
	public String toStringForStatusUpdate(String bactionCode) {
		StringBuilder result = new StringBuilder();
		
		// Type, label, type, then removeall and dir, ending in LINE_SEPARATOR.
		result.append("RemoveDir").append(", ");
		result.append(this.labelName).append(", ");
		result.append("RemoveDir").append(", ");
		result.append("removeall").append("=").append(this.removeAll).append(", ");
		result.append("dir").append("=").append(this.targetDir).append(LINE_SEPARATOR);
		
		return result.toString();
	}
}
