/*
 * Sends local files to an IBM MQ queue or distribution list, each file with a header naming its
 * remote directory, file name and optional job file. simplePut handles one file and putManyMsgs
 * handles every file matching a pattern; both open the target, route each file through putMsg and
 * close the target in a finally block. putMsg sends a file of at most 4190000 bytes as one
 * message, and a larger file as a message group under syncpoint that is committed once.
 * createUFMMessage fills the message descriptor and header, and isSetContextRequired repeats its
 * routing decision so the target can be opened with the right options first. After a successful
 * put, handlePostCommon launches the follow-up job and then archives or deletes the source file.
 */
package com.calvovia.ufm.mq;

import com.calvovia.ufm.UFM;
import com.calvovia.ufm.action.objects.MQSendObject;
import com.calvovia.ufm.handlers.AES;
import com.calvovia.ufm.handlers.IO;
import com.calvovia.ufm.handlers.InternalMessageQueue;
import com.calvovia.ufm.handlers.JZip;
import com.calvovia.ufm.handlers.RunJob;
import biz.calvovia.utils.handlers.StringUtils;
import com.calvovia.ufm.handlers.Tokens;
import com.calvovia.ufm.internal.messages.UpdateStatus;
import com.calvovia.ufm.mq.objects.MQObject;
import com.calvovia.ufm.objects.UFMException;
import com.ibm.mq.MQDistributionList;
import com.ibm.mq.MQException;
import com.ibm.mq.MQMessage;
import com.ibm.mq.MQPutMessageOptions;
import com.ibm.mq.MQQueue;
import com.ibm.mq.constants.CMQC;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.jdom.JDOMException;
import org.jdom.output.XMLOutputter;

/**
 * The target names come from the inherited mqo, and the syncpoint put commits through the
 * inherited _qMgr.
 */
public class MQPutFile extends MyMQ {
	
	public MQPutFile(MQObject mqo) {
		super(mqo);
	}
	
	/**
	 * This method calls the send class to get the file to the queue
	 * @param mso
	 * @param internalQueue 
	 * @throws NoSuchPaddingException 
	 * @throws NoSuchAlgorithmException 
	 * @throws InvalidKeyException 
	 * @throws BadPaddingException 
	 * @throws IllegalBlockSizeException 
	 * @throws InvalidAlgorithmParameterException 
	 * @throws UFMException 
	 */
	public int simplePut(MQSendObject mso, InternalMessageQueue internalQueue) throws UFMException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {
		//-----------------------------------------------------
		// Open queue
		//-----------------------------------------------------
		int                reason     = 0;		
		MQQueue            qObject    = null;
		MQDistributionList disListOfQ = null;
		// A distribution list, when configured, takes precedence over the single queue.
		// isSetContextRequired runs before the message exists so the open can request
		// identity-context rights whenever createUFMMessage will later add
		// MQPMO_SET_IDENTITY_CONTEXT.
		if (mqo.disListOfQNames != null) {
    	    UFM.logger.info("simplePut1: Attempting to open distribution list '" + mqo.disListOfQNames + "'");
    	    disListOfQ = openOutDL(mqo.disListOfQNames, isSetContextRequired(mso));			
		}
		else {
    	    UFM.logger.info("simplePut1: Attempting to open queue '" + mqo.qObject + "'");
    	    qObject = openOutQ(mqo.qObject, isSetContextRequired(mso));			
		}
		
		// A return value of 99 means the queue or list could not be opened, or JDOM failed. MQ and
		// I/O errors during the put are thrown as UFMException.
		try {
			// Both references stay null only when the open call used has returned null.
			if ((qObject == null) && (disListOfQ == null)) {
				reason = 99;
			}
			else {
				// A UFMException from the put is not caught here, so it reaches the caller after
				// the finally block has closed the queue or list.
				this.putMsg(mso, qObject, disListOfQ, internalQueue);
			}
		}
		catch (JDOMException e) {
			UFM.logger.fatal("JDOMException: " + e.getLocalizedMessage());
	    	if (e.getCause() != null) {
	    		UFM.logger.fatal(e.getCause().toString());
	    	}
			UFM.globalErrorText = e.getLocalizedMessage();	    	
			reason = 99;
		}
		finally {
			if (qObject != null) {
				closeQ(qObject);
			}
			if (disListOfQ != null) {
				closeDL(disListOfQ);
			}
		}
		return reason;
	}
	
	/**
	 * Sends every file matching the pattern in mso.srcFilename over a single open queue or
	 * distribution list. It returns 0 when nothing matches. A UFMException on one file stops the
	 * loop, and files already sent, archived or deleted stay that way.
	 */
	public int putManyMsgs(MQSendObject mso, InternalMessageQueue internalQueue) throws UFMException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {
		//-----------------------------------------------------
		// Open queue
		//-----------------------------------------------------
		int                 reason     = 0;
		MQQueue             qObject    = null;
		MQDistributionList  disListOfQ = null;

		if (mqo.disListOfQNames != null) {
    	    UFM.logger.info("putManyMsgs: Attempting to open distribution list '" + mqo.disListOfQNames + "'");
    	    disListOfQ = openOutDL(mqo.disListOfQNames, isSetContextRequired(mso));			
		}
		else {
    	    UFM.logger.info("putManyMsgs: Attempting to open queue '" + mqo.qObject + "'");
    	    qObject = openOutQ(mqo.qObject, isSetContextRequired(mso));			
		}
		
		try {
		    if ((qObject != null) || (disListOfQ != null)) {
			    // mso is changed in place. After the loop, srcFilename and remoteFilename hold the
			    // values for the last file matched, so the caller's pattern is lost.
			    File[] matchingFiles = IO.getFilteredFileList(mso.srcFilename);
			    for (int i = 0; i < matchingFiles.length; i++) {
			    	mso.srcFilename = matchingFiles[i].toString();
			    	// The remote name is set to the bare file name before putMsg runs, so token
			    	// replacement in createUFMMessage sees each file's own name.
			    	mso.remoteFilename = matchingFiles[i].getName();
			    	this.putMsg(mso, qObject, disListOfQ, internalQueue);
			    }
		    }
		    else {
			    reason = 99;
		    }
		}
		catch (JDOMException e) {
			UFM.logger.fatal("JDOMException: " + e.getLocalizedMessage());
	    	if (e.getCause() != null) {
	    		UFM.logger.fatal(e.getCause().toString());
	    	}
			UFM.globalErrorText = e.getLocalizedMessage();
			reason = 99;	    	
		}
		catch (IOException e) {
			UFM.logger.fatal("IOException: " + e.getLocalizedMessage());
	    	if (e.getCause() != null) {
	    		UFM.logger.fatal(e.getCause().toString());
	    	}
			UFM.globalErrorText = e.getLocalizedMessage();
			reason = 99;	    	
		}
		finally {
			if (qObject != null) {
				// Close the output queue
				closeQ(qObject);
			}
			if (disListOfQ != null) {
				closeDL(disListOfQ);
			}
		}
		return reason;
	}	

	private void putMsg(MQSendObject mso, MQQueue qObject, MQDistributionList disListOfQ, InternalMessageQueue internalQueue) throws JDOMException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException, UFMException {
		// The boundary is inclusive. A file of exactly 4190000 bytes goes as one message, and a
		// file of 4190001 bytes becomes a group of two.
		if (new File(mso.srcFilename).length() <= 4190000) {
			this.putMsgLess4MB(mso, qObject, disListOfQ, internalQueue);
		}
		else {
			this.putMsgGreater4MB(mso, qObject, disListOfQ, internalQueue);
		}
	}
	
	/**
	 * Sends the whole file in one message without syncpoint. MQ and I/O errors are logged, kept
	 * in globalErrorText and thrown as UFMException.
	 */
	private synchronized void putMsgLess4MB(MQSendObject mso, MQQueue qObject, MQDistributionList disListOfQ, InternalMessageQueue internalQueue) throws JDOMException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException, UFMException {
		//-------------------------
		// Format the time string
		//-------------------------
	    SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

		// Put a single message to the queue
		MQPutMessageOptions pmo = new MQPutMessageOptions();
		// No syncpoint is used, so the put is final as soon as it succeeds and there is nothing to
		// back out.
		pmo.options = CMQC.MQPMO_FAIL_IF_QUIESCING;

		UFM.logger.info("putMsgLess4MB: Attempting to send a file '" + mso.srcFilename + "'");
		try {
			// Define the message
			MQMessage	outMsg = new MQMessage();
			
			// createUFMMessage may already have written an XML header into the body. The file
			// bytes below are appended after it in the same message.
			if (createUFMMessage(outMsg, mso)) {
				pmo.options += CMQC.MQPMO_SET_IDENTITY_CONTEXT; // file info is carried in the identity context fields
			}
			// When both apply, the whole file is compressed first and then encrypted. The receiver
			// must decrypt before it decompresses, and the feedback value set in createUFMMessage
			// marks this combination.
			if ((mso.crypto != null) && (mso.format == 'Z')) {
				AES aes = new AES(mso.crypto.passPhrase, mso.crypto.keySize);
				byte[] zipBytes = JZip.compressData(IO.readFile(mso.srcFilename));
				byte[] encBytes = aes.encrypt(zipBytes);
				outMsg.write(encBytes);
			}
			else if (mso.crypto != null) {
				AES aes = new AES(mso.crypto.passPhrase, mso.crypto.keySize);
				byte[] b = IO.readFile(mso.srcFilename);
				byte[] encBytes = aes.encrypt(b);
				outMsg.write(encBytes);
			}
			else if (mso.format == 'Z') {
				byte[] b = IO.readFile(mso.srcFilename);
				byte[] zipBytes = JZip.compressData(b);
				outMsg.write(zipBytes);				
			}
			else {
				byte[] messageData = IO.readFile(mso.srcFilename);
				outMsg.write(messageData);
			}

			// Write the message to the selecetd queue
			if (disListOfQ != null) {
			    disListOfQ.put(outMsg, pmo);
			    UFM.logger.info("Put file '" + mso.srcFilename + "' as a message to distribution list: '" + mqo.disListOfQNames + "'");
			}
			else {
				qObject.put(outMsg, pmo);
				UFM.logger.info("Put file '" + mso.srcFilename + "' as a message to queue: '" + mqo.qObject + "'");		
			}

			// The status line is queued only when a queue was supplied. Passing null skips all
			// status reporting without any other effect.
			if (internalQueue != null) {
				internalQueue.addMessage(new UpdateStatus("0", sdf.format(new Date()) + ", " + "0" + ", " + mso.toStringForStatusUpdate("MQPut")));
			}			
    	    mso.fileCount++;
    	    mso.msgCount++;
			// Archive, delete and the follow-up job run only after the put has succeeded. A failed
			// put throws before this point and leaves the source file untouched.
			handlePostCommon(mso, internalQueue);
		}
		catch(MQException e) {
			UFM.logger.fatal("MQException: " + e.getLocalizedMessage() + " : QObject: " + mqo.qObject);	    	
			UFM.logger.fatal("MQCC=" + e.completionCode + " : MQRC=" + e.reasonCode);			
			UFM.globalErrorText = e.getLocalizedMessage();
			throw new UFMException(e.getLocalizedMessage());
		}
		catch (IOException e) {
			UFM.logger.fatal("IOException: " + e.getLocalizedMessage());
	    	UFM.globalErrorText = e.getLocalizedMessage();					
			throw new UFMException(e.getLocalizedMessage());
		}
	}
	
	/**
	 * Splits a file larger than 4190000 bytes into a logically ordered message group under
	 * syncpoint and commits once after the last put. Any MQ or I/O failure backs out the whole
	 * group and rethrows as UFMException. A shared lock on the file blocks writers that use file
	 * locks while it is read.
	 */
	private synchronized void putMsgGreater4MB(MQSendObject mso, MQQueue qObject, MQDistributionList disListOfQ, InternalMessageQueue internalQueue) throws JDOMException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException, UFMException {
		//-------------------------
		// Format the time string
		//-------------------------
	    SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
	    
	    RandomAccessFile raf     = null;
	    FileChannel      channel = null;
	    FileLock   fileLock       = null;	    

		// Put the file as a group of messages under syncpoint
	    long filesize = 0;
		MQPutMessageOptions pmo = new MQPutMessageOptions();
		// With MQPMO_LOGICAL_ORDER, the queue manager assigns the group id and sequence numbers.
		// The code only has to mark each message as in the group, or as the last one.
		pmo.options = CMQC.MQPMO_SYNCPOINT | CMQC.MQPMO_FAIL_IF_QUIESCING | CMQC.MQPMO_LOGICAL_ORDER;

		boolean commitFlag = false;
		UFM.logger.info("putMsgGreater4MB: Attempting to send a file '" + mso.srcFilename);
		try {
		    File srcFile = new File(mso.srcFilename);
		    long fileSize = srcFile.length();
		    // Example: a file of 10,000,000 bytes gives count = 2 and rem = 1,620,000, so two full
		    // chunks go out and then a third, last message. A file of 8,380,000 bytes gives count
		    // = 2 and rem = 0, so the second chunk carries the last-in-group flag.
		    long count = fileSize/4190000;
		    int rem = (int) (fileSize%4190000);

			// Define the message
		    MQMessage outMsg = new MQMessage();
			
			// The descriptor and header are built once. Every message in the group reuses the same
			// correlation id, identity context and feedback fields.
			if (createUFMMessage(outMsg, mso)) {
				pmo.options += CMQC.MQPMO_SET_IDENTITY_CONTEXT; // file info is carried in the identity context fields
			}
			
		    outMsg.messageFlags = CMQC.MQMF_MSG_IN_GROUP;

			byte[] buf = new byte[4190000];

			raf = new RandomAccessFile(mso.srcFilename, "r");
	        channel = raf.getChannel();

	        // tryLock returns null at once, without waiting, when another process holds an
	        // overlapping lock. Here that aborts the send before anything has been put.
	        fileLock = channel.tryLock(0, fileSize, true);
	        if (fileLock == null) {
    			UFM.logger.fatal("putMsgGreater4MB cannot acquire lock for file: " + mso.srcFilename);
    			UFM.globalErrorText = "putMsgGreater4MB cannot acquire lock for file: " + mso.srcFilename;
	        	throw new UFMException("putMsgGreater4MB cannot acquire lock for file: " + mso.srcFilename);
	        }

			for (int i=0; i < count; ++i) {
				if ((i == count-1) && (rem == 0)) {
				    //----------------------------------------------
				    // This is the last message in the group, set
			        // the last message in group flag.
				    //----------------------------------------------
				    outMsg.messageFlags = CMQC.MQMF_LAST_MSG_IN_GROUP;
				}
				else {
				    outMsg.messageFlags = CMQC.MQMF_MSG_IN_GROUP;
				}
				// Each full iteration reads up to the full 4190000-byte buffer from the current
				// file position. The reads advance sequentially, so chunk order matches file
				// order.
				raf.read(buf);
				// Compression and encryption are applied to each chunk on its own, with a new AES
				// instance per chunk. The receiver has to undo them message by message, not on the
				// joined file.
				if ((mso.crypto != null) && (mso.format == 'Z')) {
					AES aes = new AES(mso.crypto.passPhrase, mso.crypto.keySize);
					byte[] zipBytes = JZip.compressData(buf);
					byte[] encBytes = aes.encrypt(zipBytes);
					outMsg.write(encBytes);
				}
				else if (mso.crypto != null) {
					AES aes = new AES(mso.crypto.passPhrase, mso.crypto.keySize);
					byte[] encBytes = aes.encrypt(buf);
					outMsg.write(encBytes);
				}
				else if (mso.format == 'Z') {
					byte[] zipBytes = JZip.compressData(buf);
					outMsg.write(zipBytes);
				}
				else {
				    outMsg.write(buf);	
				}
				// The running total counts the bytes read from the file, not the possibly
				// compressed or encrypted bytes put, and it is used only in the log line after the
				// loop.
				filesize = filesize + buf.length;
				if (disListOfQ != null) {
				   	disListOfQ.put(outMsg, pmo);	
				}
				else {
			    	qObject.put(outMsg, pmo);
				}
	    	    mso.msgCount++;
	    	    
				UFM.logger.info("Putting message # " + (i+1) + " in group from file '" + mso.srcFilename);

			    // clearMessage empties only the body, including any XML header written by
			    // createUFMMessage, so that header travels in the first message of the group only.
			    // The descriptor fields are kept.
			    outMsg.clearMessage();
			    //------------------------------------------
			    // Need to reset the MsgId in order to put
			    // another message.
			    //------------------------------------------
			    outMsg.messageId = CMQC.MQMI_NONE;

				if (internalQueue != null) {
					internalQueue.addMessage(new UpdateStatus("0", sdf.format(new Date()) + ", " + "0" + ", " + "MessageNumber=" + (i+1) + ", " + mso.toStringForStatusUpdate("MQPut")));
				}				
			}
			// The remainder message is numbered count+1. In the 10,000,000-byte example it is
			// message 3 and holds 1,620,000 bytes.
			if (rem != 0) {
				outMsg.messageFlags = CMQC.MQMF_LAST_MSG_IN_GROUP;			  	
			  	byte[] buf2 = new byte[rem];
			  	raf.read(buf2);
				if ((mso.crypto != null) && (mso.format == 'Z')) {
					AES aes = new AES(mso.crypto.passPhrase, mso.crypto.keySize);
					byte[] zipBytes = JZip.compressData(buf2);
					byte[] encBytes = aes.encrypt(zipBytes);
					outMsg.write(encBytes);
				}
				else if (mso.crypto != null) {
					AES aes = new AES(mso.crypto.passPhrase, mso.crypto.keySize);
					byte[] encBytes = aes.encrypt(buf2);
					outMsg.write(encBytes);
				}
				else if (mso.format == 'Z') {
					byte[] zipBytes = JZip.compressData(buf2);
					outMsg.write(zipBytes);
				}
				else {
				    outMsg.write(buf2);	
				}
		    	filesize = filesize + buf2.length;
				if (disListOfQ != null) {
				   	disListOfQ.put(outMsg, pmo);	
				}
				else {
					qObject.put(outMsg, pmo);
				}
	    	    mso.msgCount++;

				UFM.logger.info("Putting message # " + (count+1) + " (last) in group from file '" + mso.srcFilename);

				if (internalQueue != null) {
					internalQueue.addMessage(new UpdateStatus("0", sdf.format(new Date()) + ", " + "0" + ", " + "MessageNumber=" + (count+1) + ", " + mso.toStringForStatusUpdate("MQPut")));
				}
			}
    	    // The file counts as sent before the commit. If the commit throws, this counter has
    	    // already been incremented.
    	    mso.fileCount++;

			UFM.logger.info("Put group of messages to queue " + mqo.qObject + " : Filesize is " + filesize);
			
			// Nothing in the group becomes visible to getters until this commit. Until then a
			// backout in the handlers below discards every chunk already put.
			_qMgr.commit();
			UFM.logger.info("Issued commit.");
			commitFlag = true;
		}
		catch(MQException e) {
			UFM.logger.fatal("MQException: " + e.getLocalizedMessage() + " : QName=" + mqo.qObject);
			UFM.logger.fatal("MQCC=" + e.completionCode + " : MQRC=" + e.reasonCode);
			UFM.globalErrorText = e.getLocalizedMessage();
			backout();
			throw new UFMException(e.getLocalizedMessage());
		}
		catch (IOException e) {
			UFM.logger.fatal("IOException: " + e.getLocalizedMessage());
	    	UFM.globalErrorText = e.getLocalizedMessage();
	    	backout();
	    	throw new UFMException(e.getLocalizedMessage());
		}
		finally {
			// The lock is released before the channel and file are closed. Each close has its own
			// try, so one failure does not keep the others from running.
			try {
				if (fileLock != null) {
					fileLock.release();
				}
			}
			catch (IOException e) {
				UFM.logger.fatal("IOException: " + e.getLocalizedMessage());
			}
			try {
				if (channel != null) {
					channel.close();
				}
			}
			catch (IOException e) {			
				UFM.logger.fatal("IOException: " + e.getLocalizedMessage());
			}
			try {
				if (raf != null) {
					raf.close();
				}
			}
			catch (IOException e) {			
				UFM.logger.fatal("IOException: " + e.getLocalizedMessage());
			}
		}
		// Post-processing runs only after a successful commit, so a backed-out group never
		// archives or deletes its source. I/O errors here are logged and recorded but not
		// rethrown, because the data is already committed.
		try {
			if (commitFlag) {
			    // process the archive and/or delete flags
			    handlePostCommon(mso, internalQueue);
			}
		}
		catch (IOException e) {
			UFM.logger.fatal("IOException: " + e.getLocalizedMessage());
	    	UFM.globalErrorText = e.getLocalizedMessage();			
		}
	}	

	/**
	 *  Creates or populates an MQMessage
	 * @param outMsg
	 * @param mso
	 * @throws MQException
	 * @throws IOException
	 * @throws JDOMException 
	 */
	private synchronized boolean createUFMMessage(MQMessage outMsg, MQSendObject mso) throws JDOMException, IOException, MQException {
		// Resets and fills the descriptor of outMsg and places the remote directory, file name and
		// optional job name in one of three places: message properties, an XML header in the body,
		// or the identity-context fields. It returns true only in the identity-context case, which
		// makes the caller add MQPMO_SET_IDENTITY_CONTEXT.
		String executeJobXML = null;
		String fileName      = null;
		String fileDir       = null;
		
	    UFM.logger.debug("Creating MQMessage for UFM.");

        outMsg.messageId      = CMQC.MQMI_NONE;
        // A copy, because the header length or the job name is written into it below.
        outMsg.correlationId  = CMQC.MQCI_NONE.clone();
        outMsg.groupId        = CMQC.MQGI_NONE;   
        if (mso.persistence) {
        	outMsg.persistence = CMQC.MQPER_PERSISTENT;
        }
        else {
        	outMsg.persistence = CMQC.MQPER_NOT_PERSISTENT;
        }
        outMsg.priority       = mso.priority;
        outMsg.characterSet   = mso.ccsid;
        outMsg.messageType    = CMQC.MQMT_DATAGRAM;
	    outMsg.format         = CMQC.MQFMT_NONE;
	    // The base feedback value is replaced by one of the combinations below, then more bits are
	    // ORed in according to how the names are carried.
	    outMsg.feedback       = 0x110000;
	    if (mqo.userID != null) {
	    	outMsg.userId         = mqo.userID;
	    }
	    else {
	    	outMsg.userId         = System.getProperty("user.name");
	    }
	    
	    //-------------------------
	    // Setup the message header
	    //-------------------------
		if ((mso.crypto != null) && (mso.format == 'Z')) { 
		    outMsg.feedback = 0x110009; // encrypted / zipped 
		}
		else if (mso.crypto != null) {
		    outMsg.feedback = 0x110008; // encrypted
		}
		else if (mso.format == 'Z') {
		    outMsg.feedback = 0x110001; // zipped
		}
		else if (mso.format == 'S') {
		    // Only a plain, unencrypted and uncompressed send can be marked as a string message. A
		    // 'Z' or encrypted send keeps MQFMT_NONE.
		    outMsg.format = "MQSTR   ";
		}
		
		if (mso.remoteJobXmlFile != null) {
			executeJobXML = Tokens.replace(mso.actionName, mso.remoteJobXmlFile, mso.remoteJobXmlFile);
		}
		// Tokens in the configured remote name and directory are expanded against the action. The
		// source file name and its path are passed as the third argument.
		fileName = Tokens.replace(mso.actionName, mso.remoteFilename, mso.srcFilename);		
		fileDir  = Tokens.replace(mso.actionName, mso.remoteDirectory, IO.getPath(mso.srcFilename));
		
		boolean setContextRequiredRC = false;
		
		if (mso.usev7prop) {
			outMsg.feedback |= 0x110010;
			
			if (executeJobXML != null) {
				outMsg.setStringProperty("UFM_Excute", executeJobXML); // remote job XML file
			}
			outMsg.setStringProperty("UFM_Directory", fileDir); // remote directory
			outMsg.setStringProperty("UFM_FileName", fileName); // remote file name
		}
		else {
			// Identity-context fields hold at most 32 bytes for the file and directory names and
			// 24 bytes for the job name. Any longer value moves all names into the XML header.
			// Four characters are always subtracted from the job name, so "job.xml" counts as 3
			// even when it lacks the extension.
			if ((fileName.length() > 32) || (fileDir.length() > 32) || ((executeJobXML != null) && ((executeJobXML.length() - ".xml".length()) > 24))) {
				outMsg.feedback |= 0x110004;
				
				StringBuffer xmlData = new StringBuffer();
				// The XMLOutputter is used only for its escaping methods. It turns characters such
				// as '&' and '<' into entities so the header stays well formed.
				XMLOutputter escaper = new XMLOutputter(); // names may hold '&' or '<'

				xmlData.append("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?><!DOCTYPE UFM_Msg>");
				xmlData.append("<UFM_Msg>");
				xmlData.append("<Remote>");
				if (executeJobXML != null) {
					xmlData.append("<Execute xmlfile=\"" + escaper.escapeAttributeEntities(executeJobXML) + "\" />");
					outMsg.feedback |= 0x110002;
				}
				xmlData.append("<" + "Directory" + ">" + escaper.escapeElementEntities(fileDir) + "</" + "Directory" + ">");
				xmlData.append("<" + "File"  + ">" + escaper.escapeElementEntities(fileName)  + "</" + "File"  + ">");
				xmlData.append("</Remote>");
				xmlData.append("</UFM_Msg>");

		  	    // The length is taken in ISO-8859-1 bytes to match the declared encoding, so the
		  	    // receiver can split the header from the file data.
		  	    byte b[] = xmlData.toString().getBytes(StandardCharsets.ISO_8859_1); 
	    		int len = b.length;
	    		
	    		// XML header length goes big-endian into the first 4 bytes of the CorrelId
	    		outMsg.correlationId[0] = (byte)(0xff & (len >>> 24));
	    		outMsg.correlationId[1] = (byte)(0xff & (len >>> 16));
	    		outMsg.correlationId[2] = (byte)(0xff & (len >>> 8));
	    		outMsg.correlationId[3] = (byte)(0xff & len);
	    		
	    		UFM.logger.debug("xmlData.length()=" + xmlData.length() + " : xmlByteData.length=" + b.length + " : len=" + len + " : CorrelID_HEX=" + StringUtils.toHexString(outMsg.correlationId));
				
				outMsg.write(b);
			}
			else {
				// Every name here is known to fit the 32 and 24 byte limits checked above.
				outMsg.applicationIdData = fileName;
				
				// Padding with 32 spaces fills the whole 32-byte accounting token, so bytes left
				// over from an earlier directory are overwritten. Each character is cast straight
				// to a byte.
				StringBuilder sb = new StringBuilder(fileDir);
				sb.append("                                "); // now 32 spaces
				for (int i=0; (i < sb.toString().length()) && (i < 32); i++) {
					outMsg.accountingToken[i] = (byte)sb.toString().charAt(i);
				}
				
				if (executeJobXML != null) {
					outMsg.feedback |= 0x110002;
					
					//----------------------------------------------------------------------------------------------
					// remove XML extension from correlationId if present and populate up to the 24 bytes allowed
					//----------------------------------------------------------------------------------------------
					if (mso.remoteJobXmlFile.endsWith(".xml")) {
						// The extension check is made on the configured name, but the cut is made
						// on the token-expanded one. The expanded name must therefore also contain
						// ".xml" for lastIndexOf to be valid.
						executeJobXML = executeJobXML.substring(0, executeJobXML.lastIndexOf(".xml"));
					}
					for (int i=0; (i < executeJobXML.length()) && (i < 24); i++) {
						outMsg.correlationId[i] =(byte)executeJobXML.charAt(i);
					}
				}
				// Only this branch sets fields that need identity-context authority on the put.
				setContextRequiredRC = true;
			}
		}		
		
		return setContextRequiredRC;
    }
	/**
	 * Repeats the routing tests of createUFMMessage without touching a message, so the queue or
	 * list can be opened before any message exists. Both methods must stay in step, or the open
	 * options will not match the put options.
	 */
	private boolean isSetContextRequired(MQSendObject mso) {
		String executeJobXML = null;
		String fileName      = null;
		String fileDir       = null;
		
	    UFM.logger.debug("isSetContextRequired()");

		if (mso.remoteJobXmlFile != null) {
			executeJobXML = Tokens.replace(mso.actionName, mso.remoteJobXmlFile, mso.remoteJobXmlFile);
		}
		fileName = Tokens.replace(mso.actionName, mso.remoteFilename, mso.srcFilename);		
		fileDir  = Tokens.replace(mso.actionName, mso.remoteDirectory, IO.getPath(mso.srcFilename));
		
		boolean setContextRequiredRC = false;
		
		if (mso.usev7prop) {
			setContextRequiredRC = false;
		}
		else {
			if ((fileName.length() > 32) || (fileDir.length() > 32) || ((executeJobXML != null) && ((executeJobXML.length() - ".xml".length()) > 24))) {
				setContextRequiredRC = false;
			}
			else {
				setContextRequiredRC = true;
			}
		}		
		
		return setContextRequiredRC;
    }
	/**
	 * Launches the follow-up job first, then either archives or deletes the source. Archiving wins
	 * when both flags are set. A failed archive or delete is rethrown only when onErrorFail is
	 * set, and otherwise goes to UFM.handleOnError.
	 */
	private void handlePostCommon(MQSendObject mso, InternalMessageQueue internalQueue) throws JDOMException, IOException, UFMException {
		if (mso.jobXmlFile != null) {
		    RunJob rj = new RunJob();
		    rj.launch(mso.jobXmlFile, mso.paClass.actionProperties, mso.actionName, mso.labelName);	 
		}
		if (mso.archiveFile) {
			String archiveDirectoryTmp = Tokens.replace(mso.archiveDirectory, mso.paClass.actionProperties);
			String archiveFileName = null;
			if (mso.archiveFileName != null) {
				archiveFileName = Tokens.replace(mso.actionName, mso.archiveFileName, IO.getFileName(mso.srcFilename));				
			}
			else {								
				archiveFileName = IO.getFileName(mso.srcFilename);
			}					
		    // The target directory is created here when allowed. Otherwise a missing directory is
		    // left for IO.archiveFile to report.
		    handleDirectoryCheck(mso.archiveCreateDir, archiveDirectoryTmp);
			try {
				IO.archiveFile(mso.srcFilename, archiveDirectoryTmp, archiveFileName);
			}
			catch (UFMException e) {
				if (mso.onErrorFail) {
					throw e;
				}
				else {
					UFM.handleOnError(mso.paClass.actionProperties, internalQueue);
				}
			}
		}
		else if (mso.deleteFile) {
			try {
			    IO.deleteFile(mso.srcFilename);
			}
			catch (UFMException e) {
				if (mso.onErrorFail) {
					throw e;
				}
				else {
					UFM.handleOnError(mso.paClass.actionProperties, internalQueue);
				}
			}
		}
		
		// The watcher is notified whenever archive or delete was requested, even if that step
		// failed and the error was handled rather than thrown.
		if (mso.archiveFile || mso.deleteFile) {
		    mso.paClass.handleDeletedWatchFoundFile();
		}
	}		
	
	/**
	 * Creates the directory only when it is missing and ACD is true. A missing directory with ACD
	 * false, or a directory that already exists, returns without any action.
	 */
	private void handleDirectoryCheck(boolean ACD, String dir) throws IOException {
		if (!new File(dir).exists() && ACD) {
		    if (!new File(dir).mkdirs()) {
			    String msg = "Cannot create archive directory: " + dir;
			    UFM.logger.fatal(msg);
	    		UFM.globalErrorText = msg;
			    throw new IOException("createArchiveDirectory: " + msg);	    	
		    }
		    else {
			    UFM.logger.info("Successfully created archive directory: " + dir);   	
		    }
		}
	}
}
