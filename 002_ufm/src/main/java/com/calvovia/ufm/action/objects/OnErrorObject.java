/*
 * Groups up to two follow-up actions, an execute action and a send-email action, used for error
 * handling. Checking, printing and rendering are each passed on to whichever of them is non-null,
 * the execute action first. Either one may be absent.
 */
package com.calvovia.ufm.action.objects;

import java.util.ArrayList;

public class OnErrorObject extends UFMObject {
	public ExecuteObject   eo;
	public SendEmailObject seo;

	public OnErrorObject() {
		super();
	}

	/**
	 * Nothing here needs tokenizing, and the nested actions are not tokenized from this method.
	 */
	@Override
	public void performTokenization() {
	}

	@Override
	public void checkObject() {
		if (eo != null) {
			eo.checkObject();
		}
		if (seo != null) {
			seo.checkObject();
		}
	}

	@Override
	public void printValues() {
		if (eo != null) {
			eo.printValues();
		}
		if (seo != null) {
			seo.printValues();
		}
	}

	@Override
	public ArrayList<String> toStringArray() {
		// The execute action's lines come first, then the email action's. The result is empty when
		// both are null.
		ArrayList<String> result = new ArrayList<String>();
		
		if (eo != null) {
			ArrayList<String> temp = eo.toStringArray();
			for (int i = 0; i < temp.size(); i++) {
				result.add(temp.get(i));
			}
		}
		if (seo != null) {
			ArrayList<String> temp = seo.toStringArray();
			for (int i = 0; i < temp.size(); i++) {
				result.add(temp.get(i));
			}
		}

		return result;
	}

	@Override
	public String toStringForStatusUpdate(String bactionCode) {
		StringBuilder result = new StringBuilder();
		
		// The status line carries only the type and the label, with nothing from the nested
		// actions.
		result.append("OnError").append(", ");
		result.append(this.labelName).append(", ");
		result.append("Error").append(", ");
		
		result.append(LINE_SEPARATOR);
		return result.toString();
	}
}
