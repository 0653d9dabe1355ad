/*
 * Holds the parsed settings of an MQ receive step and implements the five UFMObject steps on them.
 * performTokenization rewrites the queue names from the ProcessActions properties. checkObject
 * then rejects a missing qmgr or queue or an unknown process type, and passes crypto settings to
 * their own check. printValues, toStringArray and toStringForStatusUpdate render the settings for
 * the log, an XML-like echo and the status record. The message and file counters are only read
 * here, by the status line.
 */
package com.calvovia.ufm.action.objects;

import com.calvovia.ufm.UFM;
import com.calvovia.ufm.handlers.Tokens;
import com.calvovia.ufm.mq.objects.MQObject;

import java.util.ArrayList;

/**
 * Holds the settings of one MQ receive action: the connection and queue, how long to receive
 * (processType S: one message, E or T: until the queue is empty, D: keep waiting), the backout
 * queue, encryption, and the actions to run on each received file (${MQ_RECEIVE_FILE}).
 */
public class MQReceiveObject extends UFMObject {
	/**
	 * Starts as a fresh MQObject, so qMgrName and qObject can be set and read without first
	 * checking mqObject for null.
	 */
	public MQObject     mqObject       = new MQObject();
	/**
	 * Defaults to 'E'. checkObject accepts only the four letters in "SETD".
	 */
	public char         processType    = 'E';
	public String       backOutQName   = null;
	public CryptoObject crypto         = null;
	public boolean      getWithConvert = false;
	public boolean      createDir      = false;
	public boolean      append         = false;
	public boolean      onErrorFail    = true;
	public ArrayList<UFMObject> actionAL = null;
	public int          msgCount       = 0;
	public int          fileCount      = 0;

	public MQReceiveObject() {
		super();
	}

	/**
	 * Replaces tokens in the queue and backout queue; the target paths come with each message and
	 * are tokenized then (RemoteValuesInMsg).
	 */
	@Override
	public void performTokenization() {
		// paClass must be set before this runs. Tokens.replace passes a null queue through
		// unchanged, so an unset queue still reaches checkObject as null and is rejected there.
		this.mqObject.qObject = Tokens.replace(this.mqObject.qObject, this.paClass.actionProperties);
		this.backOutQName = Tokens.replace(this.backOutQName, this.paClass.actionProperties);
	}

	@Override
	public void checkObject() {
		if (this.mqObject.qMgrName == null) {
			throw new IllegalArgumentException("Error: You must specify a qmgr for the MQ receive action.");
		}
		if (this.mqObject.qObject == null) {
			throw new IllegalArgumentException("Error: You must specify a queue for the MQ receive action.");
		}
		// indexOf looks up the char in the string. For example, 'T' gives 2 and passes, while 'X'
		// gives -1 and throws.
		if ("SETD".indexOf(this.processType) == -1) {
			throw new IllegalArgumentException("Error: You must specify 'S', 'E', 'T' or 'D' for the processtype of the MQ receive action.");
		}
		// Encryption is optional. Its settings are checked by their own checkObject only when
		// present.
		if (this.crypto != null) {
			this.crypto.checkObject();
		}
	}

	@Override
	public void printValues() {
		UFM.logger.info("     Queue Manager        = " + this.mqObject.qMgrName);
		UFM.logger.info("     Queue                = " + this.mqObject.qObject);
		UFM.logger.info("     Process Type         = " + this.processType);
		UFM.logger.info("     Backout Queue        = " + this.backOutQName);
		UFM.logger.info("     Decrypt              = " + (this.crypto != null));
		// Logs 0 when the nested action list was never created.
		UFM.logger.info("     Nested Actions       = " + ((this.actionAL == null) ? 0 : this.actionAL.size()));
	}

	@Override
	public ArrayList<String> toStringArray() {
		ArrayList<String> result = new ArrayList<String>();
		result.add("<MQReceive qmgr=\"" + this.mqObject.qMgrName + "\" queue=\"" + this.mqObject.qObject + "\" processtype=\"" + this.processType + "\">" + LINE_SEPARATOR);
		// Each nested action's lines get a two-space prefix. A nested action that has its own
		// nested actions is indented again, one level deeper each time.
		if (this.actionAL != null) {
			for (UFMObject action : this.actionAL) {
				for (String line : action.toStringArray()) {
					result.add("  " + line);
				}
			}
		}
		result.add("</MQReceive>" + LINE_SEPARATOR);
		return result;
	}

	@Override
	public String toStringForStatusUpdate(String bactionCode) {
		StringBuilder result = new StringBuilder();
		result.append(this.actionName).append(", ");
		result.append(this.labelName).append(", ");
		result.append(bactionCode).append(", ");
		result.append("qmgr").append("=").append(this.mqObject.qMgrName).append(", ");
		result.append("queue").append("=").append(this.mqObject.qObject).append(", ");
		// Reports the counters as they stand at the moment the status line is built.
		result.append("messages").append("=").append(this.msgCount).append(", ");
		result.append("files").append("=").append(this.fileCount).append(LINE_SEPARATOR);
		return result.toString();
	}
}
