/*
 * Holds the parsed settings of a SendEmail step. SendEmailAction reads the server, port, sender,
 * recipients, subject, text and properties directly from these fields. performTokenization is
 * empty, so the properties map carries the token values through to send time. checkObject requires
 * a non-blank server and sender and at least one recipient. The remaining methods render the
 * settings for the log, an XML-like echo and the status record.
 */
package com.calvovia.ufm.action.objects;

import com.calvovia.ufm.UFM;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Holds the settings of one SendEmail action: the SMTP server and port, the sender, one or more
 * recipients, the subject and the text. The workflow's properties are kept for the tokens in the
 * subject and text.
 */
public class SendEmailObject extends UFMObject {
	public String            smtpServer = null;
	/**
	 * Port 25 is used unless the workflow sets another. SendEmailAction passes the port to the
	 * mail session as text.
	 */
	public int               smtpPort   = 25;
	public String            from       = null;
	/**
	 * Starts empty rather than null, so the isEmpty test and the loops over recipients need no
	 * null check.
	 */
	public ArrayList<String> to         = new ArrayList<String>();
	public String            subject    = "";
	public String            text       = "";
	/**
	 * SendEmailAction copies this map before adding the error text. The settings object's own map
	 * therefore never gains that entry.
	 */
	public Hashtable<String, String> properties = new Hashtable<String, String>();

	public SendEmailObject() {
		super();
	}

	/**
	 * Subject and text are tokenized when the mail is sent (SendEmailAction).
	 */
	@Override
	public void performTokenization() {
	}

	@Override
	public void checkObject() {
		// Blank means null or whitespace only. For example, "  " is rejected just like null.
		if (this.smtpServer == null || "".equals(this.smtpServer.trim())) {
			throw new IllegalArgumentException("Error: You must specify a smtpserver for the SendEmail action.");
		}
		if (this.from == null || "".equals(this.from.trim())) {
			throw new IllegalArgumentException("Error: You must specify a from address for the SendEmail action.");
		}
		// Individual addresses are not parsed here. A malformed one fails only when
		// InternetAddress is built at send time.
		if (this.to.isEmpty()) {
			throw new IllegalArgumentException("Error: You must specify at least one To address for the SendEmail action.");
		}
	}

	@Override
	public void printValues() {
		UFM.logger.info("     SMTP Server          = " + this.smtpServer + ":" + this.smtpPort);
		UFM.logger.info("     From                 = " + this.from);
		UFM.logger.info("     To                   = " + this.to);
		UFM.logger.info("     Subject              = " + this.subject);
	}

	@Override
	public ArrayList<String> toStringArray() {
		ArrayList<String> result = new ArrayList<String>();
		result.add("<SendEmail smtpserver=\"" + this.smtpServer + "\" smtpport=\"" + this.smtpPort + "\" from=\""
				+ this.from + "\" subject=\"" + this.subject + "\">" + LINE_SEPARATOR);
		// Writes one To element per recipient, in list order.
		for (int i = 0; i < this.to.size(); i++) {
			result.add("  <To>" + this.to.get(i) + "</To>" + LINE_SEPARATOR);
		}
		result.add("  <Text>" + this.text + "</Text>" + LINE_SEPARATOR);
		result.add("</SendEmail>" + LINE_SEPARATOR);
		return result;
	}

	@Override
	public String toStringForStatusUpdate(String bactionCode) {
		StringBuilder result = new StringBuilder();
		result.append("SendEmail").append(", ");
		result.append(this.labelName).append(", ");
		result.append("SendEmail").append(", ");
		result.append("smtpserver").append("=").append(this.smtpServer).append(", ");
		// Recipients are joined with ';'. For example, ["a", "b"] becomes "a;b".
		result.append("to").append("=").append(String.join(";", this.to)).append(", ");
		result.append("subject").append("=").append(this.subject).append(LINE_SEPARATOR);
		return result.toString();
	}
}
