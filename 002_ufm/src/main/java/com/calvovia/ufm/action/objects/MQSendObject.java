/*
 * Holds the parsed settings of an MQ send step and implements the five UFMObject steps for them.
 * performTokenization fills tokens in the source file, the local job file and the queue from the
 * ProcessActions properties, so paClass must be set first. checkObject then rejects incomplete or
 * conflicting settings. printValues and toStringForStatusUpdate show the distribution list when
 * one is set, and the single queue otherwise. toStringArray always shows qObject.
 */
package com.calvovia.ufm.action.objects;

import com.calvovia.ufm.UFM;
import com.calvovia.ufm.handlers.Tokens;
import com.calvovia.ufm.mq.objects.MQObject;

import java.util.ArrayList;

/**
 * Holds the settings of one MQ send action: the file (a '*' wildcard sends every match), the
 * connection and queue, how the message is built (format N, S(tring) or Z(ipped), encryption,
 * persistence, priority, CCSID), what the receiver is told (remote directory, file name and job,
 * in the identity context, an XML header or message properties), and what happens to the file
 * after it was sent (a local job, archive or delete).
 */
public class MQSendObject extends UFMObject {
	public MQObject     mqObject         = new MQObject();
	public String       srcFilename      = null;
	/**
	 * Defaults to the ${FILE_NAME} token. The three-argument Tokens.replace turns this token into
	 * the name part of a given file.
	 */
	public String       remoteFilename   = Tokens.FILE_NAME_TOKEN;
	public String       remoteDirectory  = null;
	public String       remoteJobXmlFile = null;
	public String       jobXmlFile       = null;
	public CryptoObject crypto           = null;
	/**
	 * Must end up as 'N', 'S' or 'Z'. Any other letter is rejected in checkObject.
	 */
	public char         format           = 'N';
	public boolean      persistence      = true;
	public int          priority         = 0;
	public int          ccsid            = 1208;
	public boolean      usev7prop        = false;
	public boolean      archiveFile      = false;
	public String       archiveDirectory = null;
	public String       archiveFileName  = null;
	public boolean      archiveCreateDir = false;
	public boolean      deleteFile       = false;
	public boolean      onErrorFail      = true;
	public int          fileCount        = 0;
	public int          msgCount         = 0;

	public MQSendObject() {
		super();
	}

	@Override
	public void performTokenization() {
		// The source and job file names are optional at this stage, so each is tokenized only when
		// it is set.
		if (this.srcFilename != null) {
			this.srcFilename = Tokens.replace(this.srcFilename, this.paClass.actionProperties);
		}
		if (this.jobXmlFile != null) {
			this.jobXmlFile = Tokens.replace(this.jobXmlFile, this.paClass.actionProperties);
		}
		// Needs no guard, because Tokens.replace returns a null queue unchanged.
		this.mqObject.qObject = Tokens.replace(this.mqObject.qObject, this.paClass.actionProperties);
	}

	@Override
	public void checkObject() {
		// Only null is rejected. An empty file name passes this check.
		if (this.srcFilename == null) {
			throw new IllegalArgumentException("Error: You must specify a FileName for the MQ send action.");
		}
		if (this.mqObject.qMgrName == null) {
			throw new IllegalArgumentException("Error: You must specify a qmgr for the MQ send action.");
		}
		// Either a single queue or a distribution list satisfies this rule, and both may be set at
		// once.
		if (this.mqObject.qObject == null && this.mqObject.disListOfQNames == null) {
			throw new IllegalArgumentException("Error: You must specify a queue or distlist for the MQ send action.");
		}
		// An archive request needs a directory. The archive and delete flags are not checked
		// against each other.
		if (this.archiveFile && this.archiveDirectory == null) {
			throw new IllegalArgumentException("Error: You must specify an archivedir to archive the sent file.");
		}
		// Crypto is checked before the format, so a bad crypto setting is reported first when both
		// are wrong.
		if (this.crypto != null) {
			this.crypto.checkObject();
		}
		if (this.format != 'N' && this.format != 'S' && this.format != 'Z') {
			throw new IllegalArgumentException("Error: You must specify 'N', 'S' or 'Z' for the format attribute of the MQ send action.");
		}
	}

	@Override
	public void printValues() {
		UFM.logger.info("     FileName             = " + this.srcFilename);
		UFM.logger.info("     Queue Manager        = " + this.mqObject.qMgrName);
		// When a distribution list is set, it is logged in place of qObject, even if qObject is
		// also set.
		UFM.logger.info("     Queue                = " + ((this.mqObject.disListOfQNames == null) ? this.mqObject.qObject : this.mqObject.disListOfQNames));
		UFM.logger.info("     Remote Directory     = " + this.remoteDirectory);
		UFM.logger.info("     Remote File          = " + this.remoteFilename);
		UFM.logger.info("     Format               = " + this.format);
		UFM.logger.info("     Encrypted            = " + (this.crypto != null));
	}

	@Override
	public ArrayList<String> toStringArray() {
		ArrayList<String> result = new ArrayList<String>();
		// The echo carries only the qmgr, queue, format and source file. Remote, archive and
		// crypto settings are left out.
		result.add("<MQSend qmgr=\"" + this.mqObject.qMgrName + "\" queue=\"" + this.mqObject.qObject + "\" format=\"" + this.format + "\">" + LINE_SEPARATOR);
		result.add("  <File>" + this.srcFilename + "</File>" + LINE_SEPARATOR);
		result.add("</MQSend>" + LINE_SEPARATOR);
		return result;
	}

	@Override
	public String toStringForStatusUpdate(String bactionCode) {
		StringBuilder result = new StringBuilder();
		result.append(this.actionName).append(", ");
		result.append(this.labelName).append(", ");
		result.append(bactionCode).append(", ");
		result.append("srcFilename").append("=").append(this.srcFilename).append(", ");
		result.append("qmgr").append("=").append(this.mqObject.qMgrName).append(", ");
		// Uses the same rule as printValues: the distribution list wins over the single queue.
		result.append("queue").append("=").append((this.mqObject.disListOfQNames == null) ? this.mqObject.qObject : this.mqObject.disListOfQNames).append(LINE_SEPARATOR);
		return result.toString();
	}
}
