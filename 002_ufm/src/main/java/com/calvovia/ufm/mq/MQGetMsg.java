/*
 * Drains an IBM MQ input queue into files. retrieveMsg opens the input queue and an optional
 * backout queue, then gets messages under syncpoint in a loop whose stopping rule depends on
 * ro.processType. Each message goes either to handleGroupOfMsgs, which rebuilds a message group
 * into one locked file, or to handleOutputtingSingleFile; both decrypt and/or decompress the
 * payload as the feedback bits say, commit the get on success, then call handlePostCommon to
 * launch a job or post actions. Failures go through handleProblem, which moves the current message
 * to the backout queue and commits, or backs out and stops the loop; lost connections go through
 * reconnect. The volatile loopAgain flag is shared by all of these and by stopIt.
 */
package com.calvovia.ufm.mq;

import com.calvovia.ufm.UFM;
import com.calvovia.ufm.action.handlers.WorkerThreadForPA;
import com.calvovia.ufm.action.objects.MQReceiveObject;
import com.calvovia.ufm.action.objects.UFMObject;
import com.calvovia.ufm.handlers.AES;
import com.calvovia.ufm.handlers.IO;
import com.calvovia.ufm.handlers.InternalMessageQueue;
import com.calvovia.ufm.handlers.JZip;
import com.calvovia.ufm.handlers.RemoteValuesInMsg;
import com.calvovia.ufm.handlers.RunJob;
import biz.calvovia.utils.handlers.StringUtils;
import com.calvovia.ufm.internal.messages.UpdateStatus;
import com.calvovia.ufm.mq.objects.MQObject;
import com.calvovia.ufm.mq.objects.QueueObject;
import com.calvovia.ufm.objects.UFMException;
import com.ibm.mq.MQException;
import com.ibm.mq.MQGetMessageOptions;
import com.ibm.mq.MQMessage;
import com.ibm.mq.MQPutMessageOptions;
import com.ibm.mq.MQQueue;
import com.ibm.mq.constants.CMQC;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.jdom.JDOMException;

public class MQGetMsg extends MyMQ
{
	/**
	 * Volatile because stopIt may be called from another thread while retrieveMsg and reconnect
	 * poll it; clearing it ends the get loop after the current message and cuts reconnect's
	 * one-second sleeps short.
	 */
	private volatile boolean loopAgain = true;
	/**
	 * Counts messages written since this object was built, across calls to retrieveMsg: one per
	 * group member, or one per single file. Its current value is handed to
	 * RemoteValuesInMsg.processValues.
	 */
	private int msgCounter = 0;
	/**
	 * Kept in fields rather than locals because reconnect closes and reopens them, and the get
	 * loop and the finally block of retrieveMsg must see the new handles.
	 */
	private MQQueue inQ = null;
	private MQQueue boQ = null;
	
	public MQGetMsg(MQObject obj)
	{
		super(obj);
	}
	
	/**
	 * Only requests a stop: a get already waiting (up to 2 s in daemon mode, 15 s inside a group)
	 * finishes first.
	 */
	public void stopIt()
	{
		this.loopAgain = false;
	}
	
	/**
	 * Returns 0 when the loop ended normally and 99 when a queue could not be opened, reconnect
	 * gave up, or a problem message could not be moved to the backout queue. The queues are closed
	 * in the finally block whatever happens.
	 */
	public int retrieveMsg(
		MQReceiveObject ro, 
		InternalMessageQueue statusQueue) 
	throws UFMException
	{
		int rc = 0;
		int daemonCount = 1;
		
	    MQGetMessageOptions gmo = new MQGetMessageOptions();

	    gmo.matchOptions = CMQC.MQMO_NONE;
	    // SYNCPOINT puts each get in a unit of work that only a commit or backout ends, so a
	    // message stays on the queue until its file is written; LOGICAL_ORDER with
	    // ALL_MSGS_AVAILABLE returns a group only once all its members are on the queue, starting
	    // at its first member.
	    gmo.options = CMQC.MQGMO_SYNCPOINT | CMQC.MQGMO_FAIL_IF_QUIESCING | 
	    			  CMQC.MQGMO_LOGICAL_ORDER | CMQC.MQGMO_ALL_MSGS_AVAILABLE;
	    
	    if (ro.getWithConvert)
	    {
	    	// Adding the constant works because the CONVERT bit is not among the base options set
	    	// just above.
	    	gmo.options += CMQC.MQGMO_CONVERT;
	    }

	    // Only daemon mode waits; the other modes get without waiting and receive
	    // MQRC_NO_MSG_AVAILABLE as soon as the queue is empty, which ends their loop below.
	    if (ro.processType == 'D')
	    {
	    	gmo.options += CMQC.MQGMO_WAIT;
	    	gmo.waitInterval = 2000; // Will wait 2 seconds before returning
								 	 // no message found to get.
	    }
	    
		UFM.logger.debug("Before openning queue");
	    
	    this.inQ = openInQ(this.mqo.qObject);
	    if (ro.backOutQName != null)
	    {
	    	this.boQ = openOutQ(ro.backOutQName, false);
	    }
	    
	    // On failure the code still enters the try with loopAgain false, so no get is attempted
	    // and the finally block just closes the queues.
	    if (this.inQ == null || (ro.backOutQName != null && this.boQ == null))
	    {
	    	this.loopAgain = false;
	    	rc = 99; // the queue (or backout queue) could not be opened
	    }
	    
	    // One message object is reused for every get; after each message it is cleared and its ids
	    // reset so the next get starts from blank identifiers.
	    MQMessage inMsg = new MQMessage();
	    inMsg.messageId = CMQC.MQMI_NONE;
		inMsg.correlationId = CMQC.MQCI_NONE;
		inMsg.groupId = CMQC.MQGI_NONE;
		
	    try
	    {
		    while (this.loopAgain == true)
		    {
				UFM.logger.debug("top of 'while (loopAgain)'");

		    	try
		    	{
		    		this.inQ.get(inMsg, gmo);
		    		
		    		// Counted before the quit check, so a quit message is included in ro.msgCount.
		    		ro.msgCount++;
		    		
		    		// A message whose feedback is MQFB_QUIT ends the receive without being written
		    		// to a file.
		    		if (inMsg.feedback == CMQC.MQFB_QUIT)
		    		{
		    			this.loopAgain = false;
		    			break;
		    		}
		    		
		    		// The group flag is tested on the first member; handleGroupOfMsgs fetches the
		    		// rest of the group itself, so this loop resumes with the next group or single
		    		// message.
		    		if ((inMsg.messageFlags & CMQC.MQMF_MSG_IN_GROUP) == CMQC.MQMF_MSG_IN_GROUP)
		    		{
		    			this.handleGroupOfMsgs(ro, inMsg, this.inQ, this.boQ, statusQueue);
		    		}
		    		else
		    		{
		    			// single file message
		    			this.handleOutputtingSingleFile(ro, inMsg, this.boQ, statusQueue);
		    		}
		    		
	    			inMsg.clearMessage();
	    			// Any received message resets the daemon's idle count, so the idle log line
	    			// counts only consecutive empty polls.
	    			daemonCount = 1;
	    			inMsg.messageId = CMQC.MQMI_NONE;
	    			inMsg.correlationId = CMQC.MQCI_NONE;
	    			inMsg.groupId = CMQC.MQGI_NONE;				
		    	}
		    	
		    	catch (JDOMException jde)
	    		{
		    		UFM.logger.fatal("JDOMException: " + jde.getLocalizedMessage());
		    		if (jde.getCause() != null)
		    		{
		    			UFM.logger.fatal(jde.getCause().toString());
		    		}
		    		
		    		UFM.globalErrorText = jde.getLocalizedMessage();
		    		// handleProblem returns false when there is no backout queue or the put or
		    		// commit fails; the work is then backed out and the receive ends with rc 99.
		    		this.loopAgain = handleProblem(ro, inMsg, this.boQ);
		    		if (this.loopAgain == false)
		    		{
		    			rc = 99;
		    		}
	    		}
		    	
	    		catch (MQException mqe)
	    		{
	    			// For 'T', 'S' and 'E' an empty queue is the normal end of the run, not an
	    			// error.
	    			if (ro.processType == 'T' && mqe.completionCode == CMQC.MQCC_FAILED &&  
			    		mqe.reasonCode == CMQC.MQRC_NO_MSG_AVAILABLE)
	    			{
	    				UFM.logger.info("Triggering loop : no more messages.");
	    				this.loopAgain = false;
	    			}
	    			else if (ro.processType == 'S' && mqe.completionCode == CMQC.MQCC_FAILED &&  
			    		mqe.reasonCode == CMQC.MQRC_NO_MSG_AVAILABLE)
	    			{
	    				UFM.logger.info("One Pass loop : no more messages.");
	    				this.loopAgain = false;
	    			}
	    			else if (ro.processType == 'E' && mqe.completionCode == CMQC.MQCC_FAILED &&  
			    		mqe.reasonCode == CMQC.MQRC_NO_MSG_AVAILABLE)
	    			{
	    				UFM.logger.info("RunUntilEmpty loop : no more messages.");
	    				this.loopAgain = false;
	    			}
	    			else if (ro.processType == 'D' && mqe.completionCode == CMQC.MQCC_FAILED &&  
				    		 mqe.reasonCode == CMQC.MQRC_NO_MSG_AVAILABLE)
	    			{
	    				// With the 2-second wait this logs once per 30 consecutive empty polls,
	    				// about once a minute: daemonCount climbs from 1 to 30 over 29 empty
	    				// polls, and the 30th logs and resets it to 1.
	    				if (daemonCount >= 30)
	    				{
	    					UFM.logger.info("Daemon loop : no message found.");
	    					daemonCount = 1;
	    				}
	    				else
	    				{
	    					daemonCount++;
	    				}
	    			}
	    			else if (mqe.completionCode == CMQC.MQCC_FAILED &&  
	    				     (mqe.reasonCode == CMQC.MQRC_CONNECTION_QUIESCING ||
	    				      mqe.reasonCode == CMQC.MQRC_Q_MGR_QUIESCING ||
	    				      mqe.reasonCode == CMQC.MQRC_Q_MGR_STOPPING ||
	    					  mqe.reasonCode == CMQC.MQRC_CONNECTION_BROKEN))
	    			{
		    			// Shutdown and broken-connection codes only trigger reconnect, which
		    			// blocks until the queues are open again or stopIt is called; no message
		    			// is moved to the backout queue in this branch.
		    			UFM.logger.fatal("MQException: " + mqe.getLocalizedMessage() + " : QName=" + this.mqo.qObject);
		    			UFM.logger.fatal("MQCC=" + mqe.completionCode + " : MQRC=" + mqe.reasonCode);

		    			if (reconnect(ro) == false)
		    			{
			    			this.loopAgain = false;
			    			rc = 99;
		    			}
		    			
	    			}
	    			else
	    			{
		    			// Any other MQ failure first tries reconnect; only if that gives up is the
		    			// current message handed to handleProblem.
		    			UFM.logger.fatal("MQException: " + mqe.getLocalizedMessage() + " : QName=" + this.mqo.qObject);
		    			UFM.logger.fatal("MQCC=" + mqe.completionCode + " : MQRC=" + mqe.reasonCode);

		    			if (reconnect(ro) == false)
		    			{
		    				UFM.globalErrorText = mqe.getLocalizedMessage();
			    			this.loopAgain = handleProblem(ro, inMsg, this.boQ);
			    			if (this.loopAgain == false)
			    			{
			    				rc = 99;
			    			}
		    			}		    				
		    		}
	    		}

		    	catch (com.calvovia.ufm.objects.UFMException ue)
		    	{
	    			// Short-circuit: when handleGroupOfMsgs has already backed out and cleared
	    			// loopAgain after a missing last member, handleProblem is not called, so that
	    			// group is not put on the backout queue and rc becomes 99.
	    			this.loopAgain = this.loopAgain && handleProblem(ro, inMsg, this.boQ);
	    			if (this.loopAgain == false)
	    			{
	    				rc = 99;
	    			}
		    	}
		    	
	    		catch (IOException ioe)
	    		{
	    			UFM.logger.fatal("IOException: " + ioe.getMessage());
	    			
	    			UFM.globalErrorText = ioe.getLocalizedMessage();
	    			this.loopAgain = handleProblem(ro, inMsg, this.boQ);
	    			if (this.loopAgain == false)
	    			{
	    				rc = 99;
	    			}
	    		}
	    		
	    		catch (InvalidKeyException ike)
	    		{
	    			UFM.logger.fatal("InvalidKeyException: " + ike.getMessage());
	    			
	    			UFM.globalErrorText = ike.getLocalizedMessage();
	    			this.loopAgain = handleProblem(ro, inMsg, this.boQ);
	    			if (this.loopAgain == false)
	    			{
	    				rc = 99;
	    			}
	    		}
	    		
	    		catch (NoSuchAlgorithmException nsae)
	    		{
	    			UFM.logger.fatal("NoSuchAlgorithmException: " + nsae.getMessage());
	    			
	    			UFM.globalErrorText = nsae.getLocalizedMessage();
	    			this.loopAgain = handleProblem(ro, inMsg, this.boQ);
	    			if (this.loopAgain == false)
	    			{
	    				rc = 99;
	    			}
	    		}
	    		catch (NoSuchPaddingException nspe)
	    		{
	    			UFM.logger.fatal("NoSuchPaddingException: " + nspe.getMessage());
	    			
	    			UFM.globalErrorText = nspe.getLocalizedMessage();
	    			this.loopAgain = handleProblem(ro, inMsg, this.boQ);
	    			if (this.loopAgain == false)
	    			{
	    				rc = 99;
	    			}
	    		}
	    		catch (InvalidAlgorithmParameterException iape)
	    		{
	    			UFM.logger.fatal("InvalidAlgorithmParameterException: " + iape.getMessage());
	    			
	    			UFM.globalErrorText = iape.getLocalizedMessage();
	    			this.loopAgain = handleProblem(ro, inMsg, this.boQ);
	    			if (this.loopAgain == false)
	    			{
	    				rc = 99;
	    			}
	    		}
	    		catch (IllegalBlockSizeException ibse)
	    		{
	    			UFM.logger.fatal("IllegalBlockSizeException: " + ibse.getMessage());
	    			
	    			UFM.globalErrorText = ibse.getLocalizedMessage();
	    			this.loopAgain = handleProblem(ro, inMsg, this.boQ);
	    			if (this.loopAgain == false)
	    			{
	    				rc = 99;
	    			}
	    		}
	    		catch (BadPaddingException bpe)
	    		{
	    			UFM.logger.fatal("BadPaddingException: " + bpe.getMessage());
	    			
	    			UFM.globalErrorText = bpe.getLocalizedMessage();
	    			this.loopAgain = handleProblem(ro, inMsg, this.boQ);
	    			if (this.loopAgain == false)
	    			{
	    				rc = 99;
	    			}
	    		}
	    		
	    		
	    		// 'S' makes a single pass: at most one message or group is processed, whatever
	    		// happened above.
	    		if (ro.processType == 'S')
	    		{
	    			this.loopAgain = false;
	    		}
		    }
	    }
	    finally
	    {
		    // Runs after reconnect too, so the handles closed here are the current ones held in
		    // the fields.
		    closeQ(this.inQ);
		    closeQ(this.boQ);
	    }
	    
	    // msgCounter counts group members one by one and includes earlier calls on this object.
	    UFM.logger.info("Receive Action processed " + this.msgCounter  + " messages.");
	    
	    return rc;
	}
	
	/**
	 * Called with the group's first member already in inMsg; it gets the remaining members into
	 * the same message object and writes their payloads in order to one file. The gets are
	 * committed only when the member flagged as last was written; if the group ends without it,
	 * the unit of work is backed out and a UFMException stops the receive.
	 */
	private void handleGroupOfMsgs(
		MQReceiveObject ro, 
		MQMessage inMsg,
		MQQueue      inQ,
		MQQueue      backOutQueue,
		InternalMessageQueue statusQueue)
	throws 
		JDOMException,
		IOException,
		com.calvovia.ufm.objects.UFMException
	{
	    // A new formatter per call keeps SimpleDateFormat, which is not thread-safe, local to this
	    // call.
	    SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		// read says whether the message now in inMsg still has to be written; seenLastMsg stays 0
		// until the last member is written (1) or reached but skipped (2), and after the loop it
		// alone chooses between commit, nothing, and backout.
		boolean looper = true;
		int read = 1; // ok to read
		int seenLastMsg = 0; // false
		int msgCount = 1;
		long fileSize = 0;
		RandomAccessFile file = null;
		FileChannel channel = null;
		FileLock lock = null;
		// Taken from the first member before later gets overwrite inMsg, so handlePostCommon
		// receives the first message's reply-to names.
		QueueObject replyTo = new QueueObject(inMsg.replyToQueueManagerName, inMsg.replyToQueueName);
		
		RemoteValuesInMsg rvim = new RemoteValuesInMsg();
		// File name, directory, trailing XML size and job settings all come from the first member,
		// so every member of the group goes to the same file.
		rvim.processValues(ro, inMsg, this.msgCounter, ro.paClass.actionProperties);
		
	    MQGetMessageOptions gmo2 = new MQGetMessageOptions();

	    // Matches on the groupId left in inMsg by the first get, so each later get returns the
	    // next member of that same group; the 15-second wait allows for members still arriving.
	    gmo2.matchOptions = CMQC.MQMO_MATCH_GROUP_ID;
	    gmo2.waitInterval = 15000; // 15 second limit for waiting
	    gmo2.options = CMQC.MQGMO_SYNCPOINT | CMQC.MQGMO_WAIT | CMQC.MQGMO_FAIL_IF_QUIESCING | CMQC.MQGMO_LOGICAL_ORDER;
	   
	    if (ro.getWithConvert)
	    {
		    gmo2.options += CMQC.MQGMO_CONVERT;
	    }
	    
		UFM.logger.debug("Before 'if (ro.createDir)'");
	    
		if (ro.createDir && !new File(rvim.getDirectory()).exists())
		{
			if (!new File(rvim.getDirectory()).mkdirs())
			{
				throw new IOException("handleGroupOfMsgs(): Cannot create directory: " + rvim.getDirectory());
			}
			else
			{
				UFM.logger.info("Successfully created directory: " + rvim.getDirectory());
			}
		}
		try
		{
			// Mode "rw" creates the file if it does not exist.
			file = new RandomAccessFile(rvim.getToPathAndFilename(), "rw");
			channel = file.getChannel();
			// tryLock does not block: it returns null when another program holds a lock on the
			// file, and the group is then abandoned with a UFMException before anything is
			// written.
			lock = channel.tryLock();
			if (lock == null)
			{
				UFM.logger.fatal("handleGroupOfMsgs cannot acquire lock for file: " + rvim.getToPathAndFilename());
				UFM.globalErrorText = "handleGroupOfMsgs cannot acquire lock for file: " + rvim.getToPathAndFilename();
				throw new com.calvovia.ufm.objects.UFMException("handleGroupOfMsgs cannot acquire lock for file: " + rvim.getToPathAndFilename());
			}
			// as single messages are written: truncated unless append, else written at the end
			if (ro.append)
			{
				file.seek(file.length());
			}
			else
			{
				file.setLength(0);
			}
			// feedback flags mark an encrypted message
			if ((inMsg.feedback & 0x110008) == 0x110008 && ro.crypto == null)
			{
				// Without ro.crypto the first member cannot be decrypted; if it is moved to the
				// backout queue, read is cleared so the loop skips writing it but still gets the
				// following members.
				UFM.logger.error("Message is encrypted but the Receive Action does not contain KeySize and Passphrase.");
				looper = handleProblem(ro, inMsg, backOutQueue);
				if (looper == false)
				{
					throw new com.calvovia.ufm.objects.UFMException("Message is encrypted but the Receive Action is does not contain KeySize and Passphrase.");
				}
				else
				{
					read = 0;
				}
			}
		
			while (looper == true)
			{
				UFM.logger.debug("top of 'while (loopMsgInGroup)'");

				try
				{
					if (read == 1)
					{
						read = 0; // after a problem with this message the loop goes on with the next one
						byte[] buffer = null;
						// the first message may carry trailing XML data that is not part of the file
						if (msgCount == 1 && (inMsg.feedback & 0x110004) == 0x110004)
						{
							// readFully fills the buffer from the start of the body, so the
							// shorter buffer leaves the trailing XML unread; for example a
							// 1000-byte message with 200 bytes of XML data writes 800 bytes.
							buffer = new byte[inMsg.getMessageLength() - rvim.getXmlDataLength()];
						}
						else
						{
							buffer = new byte[inMsg.getMessageLength()];
						}
					
						inMsg.readFully(buffer);
						
						this.msgCounter++;
						
						// encrypted and compressed
						if ((inMsg.feedback & 0x110009) == 0x110009)
						{
							// The combined test comes first because 0x110009 holds every bit of
							// both 0x110008 and 0x110001, so either single test would also match
							// it. Decryption is done before decompression.
							AES aes = new AES(ro.crypto.passPhrase, ro.crypto.keySize);
							buffer = JZip.decompressData(aes.decrypt(buffer));
						}
						// encrypted only
						else if ((inMsg.feedback & 0x110008) == 0x110008)
						{
							AES aes = new AES(ro.crypto.passPhrase, ro.crypto.keySize);
							buffer = aes.decrypt(buffer);
						}
						// compressed only
						else if ((inMsg.feedback & 0x110001) == 0x110001)
						{
							buffer = JZip.decompressData(buffer);
						}

						file.write(buffer);
						
						// fileSize sums the decoded bytes, not the message lengths, and is used
						// only in the final log line.
						fileSize += buffer.length;
					
						// note: if one msg in group, this is first one, and last one.
						if ((inMsg.messageFlags & CMQC.MQMF_LAST_MSG_IN_GROUP) == CMQC.MQMF_LAST_MSG_IN_GROUP)
						{
							looper = false;
							seenLastMsg = 1; // true
							UFM.logger.info("Retrieved last message # " + msgCount + " and wrote it to '" + rvim.getToPathAndFilename() + "'");
						}
						else
						{
							UFM.logger.info("Retrieved message # " + msgCount + " and wrote it to '" + rvim.getToPathAndFilename() + "'");
						}
						
						if (statusQueue != null)
						{
							String strMsg = sdf.format(new Date()) + 
							                ", 0, " + 
											ro.actionName + 
											", " +
											ro.labelName +
											", MQGet" + 
											", Event=MQ Message " + msgCount + " written to " + rvim.getToPathAndFilename() + ", \n";
											
							UpdateStatus rs = new UpdateStatus("0", strMsg);
							statusQueue.addMessage(rs);
						}
					}
					
					// Still true here only when this member was not written because it went to the
					// backout queue; if that member was the last one, the group ends here.
					if (looper && (inMsg.messageFlags & CMQC.MQMF_LAST_MSG_IN_GROUP) == CMQC.MQMF_LAST_MSG_IN_GROUP)
					{
						looper = false;
						seenLastMsg = 2; // the last message went to the backout queue: no file is handed on
					}
					if (looper)
					{
						read = 1;
						// messageId and correlationId are reset but groupId is kept, because gmo2
						// matches on the group id.
						inMsg.clearMessage();
						inMsg.messageId = CMQC.MQMI_NONE;
						inMsg.correlationId = CMQC.MQCI_NONE;
						inQ.get(inMsg, gmo2);
						// msgCount numbers members within this group for the log and status lines
						// and limits the trailing-XML adjustment to the first member; ro.msgCount
						// counts across the whole receive.
						msgCount++;
						ro.msgCount++;
						
						// Each later member gets the same missing-crypto check as the first.
						if ((inMsg.feedback & 0x110008) == 0x110008 && ro.crypto == null)
						{
			    			UFM.logger.error("Message is encrypted but the Receive Action is does not contain KeySize and Passphrase.");
			    			looper = handleProblem(ro, inMsg, backOutQueue);
							if (looper == true)
							{
								read = 0;
							}
							else
							{
								throw new com.calvovia.ufm.objects.UFMException("Message is encrypted but the Receive Action is does not contain KeySize and Passphrase.");
							}
						}
					}
				}
				catch (MQException mqe)
				{
					// No further member arrived within 15 seconds: the loop ends with seenLastMsg
					// still 0, which leads to the backout below.
					if (mqe.reasonCode == CMQC.MQRC_NO_MSG_AVAILABLE)
					{
						looper = false;
					}
					else
					{
		    			UFM.logger.fatal("MQException: " + mqe.getMessage() + " : QName=" + this.mqo.qObject);
		    			UFM.logger.fatal("MQCC=" + mqe.completionCode + " : MQRC=" + mqe.reasonCode);
		    			
		    			UFM.globalErrorText = mqe.getLocalizedMessage();
		    			// If handleProblem returns false the loop ends without the last member, so
		    			// the group is treated as incomplete below.
		    			looper = handleProblem(ro, inMsg, backOutQueue);
					}
				}
	    		catch (IOException ioe)
	    		{
	    			UFM.logger.fatal("IOException: " + ioe.getMessage());
	    			
	    			UFM.globalErrorText = ioe.getLocalizedMessage();
	    			looper = handleProblem(ro, inMsg, backOutQueue);
	    		}
	    		catch (InvalidKeyException ike)
	    		{
	    			UFM.logger.fatal("InvalidKeyException: " + ike.getMessage());
	    			
	    			UFM.globalErrorText = ike.getLocalizedMessage();
	    			looper = handleProblem(ro, inMsg, backOutQueue);
	    		}
	    		catch (NoSuchAlgorithmException nsae)
	    		{
	    			UFM.logger.fatal("NoSuchAlgorithmException: " + nsae.getMessage());
	    			
	    			UFM.globalErrorText = nsae.getLocalizedMessage();
	    			looper = handleProblem(ro, inMsg, backOutQueue);
	    		}
	    		catch (NoSuchPaddingException nspe)
	    		{
	    			UFM.logger.fatal("NoSuchPaddingException: " + nspe.getMessage());
	    			
	    			UFM.globalErrorText = nspe.getLocalizedMessage();
	    			looper = handleProblem(ro, inMsg, backOutQueue);
	    		}
	    		catch (InvalidAlgorithmParameterException iape)
	    		{
	    			UFM.logger.fatal("InvalidAlgorithmParameterException: " + iape.getMessage());
	    			
	    			UFM.globalErrorText = iape.getLocalizedMessage();
	    			looper = handleProblem(ro, inMsg, backOutQueue);
	    		}
	    		catch (IllegalBlockSizeException ibse)
	    		{
	    			UFM.logger.fatal("IllegalBlockSizeException: " + ibse.getMessage());
	    			
	    			UFM.globalErrorText = ibse.getLocalizedMessage();
	    			looper = handleProblem(ro, inMsg, backOutQueue);
	    		}
	    		catch (BadPaddingException bpe)
	    		{
	    			UFM.logger.fatal("BadPaddingException: " + bpe.getMessage());
	    			
	    			UFM.globalErrorText = bpe.getLocalizedMessage();
	    			looper = handleProblem(ro, inMsg, backOutQueue);
	    		}
			}
						
			ro.fileCount++;
			UFM.logger.info("Retrieved group of messages and they were written to '" + rvim.getToPathAndFilename() + "' and filesize is " + fileSize);
		}
		finally
		{
			// The lock is released before the channel and file are closed, each in its own try so
			// one failure does not leave the others open.
			if (lock != null)
			{
				try
				{
					lock.release();
				}
				catch (IOException ioe)
				{
	    			UFM.logger.fatal("IOException: " + ioe.getMessage());
	    			
	    			UFM.globalErrorText = ioe.getLocalizedMessage();
				}
			}
			if (channel != null)
			{
				try
				{
					channel.close();
				}
				catch (IOException ioe)
				{
	    			UFM.logger.fatal("IOException: " + ioe.getMessage());
	    			
	    			UFM.globalErrorText = ioe.getLocalizedMessage();
				}
			}
			if (file != null)
			{
				try
				{
					file.close();
				}
				catch (IOException ioe)
				{
	    			UFM.logger.fatal("IOException: " + ioe.getMessage());
	    			
	    			UFM.globalErrorText = ioe.getLocalizedMessage();
				}
			}
		}
		
		if (seenLastMsg == 1)
		{
			try 
			{
				// The commit ends the syncpoint unit of work and removes every member got for this
				// group from the queue; the job and actions start only after it returns.
				_qMgr.commit();
								
				handlePostCommon(ro, rvim, statusQueue, replyTo);
			} 
			catch (MQException mqe) 
			{
    			UFM.logger.fatal("MQException: " + mqe.getMessage() + " : QName=" + this.mqo.qObject);
    			UFM.logger.fatal("MQCC=" + mqe.completionCode + " : MQRC=" + mqe.reasonCode);
    			
    			UFM.globalErrorText = mqe.getLocalizedMessage();
    			// The result of handleProblem is not used here, and no exception leaves this
    			// branch.
    			handleProblem(ro, inMsg, backOutQueue);
			} 
		}
		else if (seenLastMsg == 0)
		{
			// the parts read go back to the queue, and the receive stops there
			backout();
			this.loopAgain = false;
			throw new com.calvovia.ufm.objects.UFMException("Did not receive the last message in the message group.");
		}		    	
	}
    
	/**
	 * Writes one non-group message to the file named by RemoteValuesInMsg, decoding it as the
	 * feedback bits say, then commits the get and runs the post actions. An encrypted message with
	 * no crypto settings is moved to the backout queue and nothing is written; if that move fails
	 * a UFMException is thrown.
	 */
	private void handleOutputtingSingleFile(
		MQReceiveObject ro, 
		MQMessage inMsg,
		MQQueue      backOutQueue,
		InternalMessageQueue statusQueue) 
	throws 
		IOException,
	    MQException,
	    JDOMException,
 		InvalidKeyException,
		NoSuchAlgorithmException,
		NoSuchPaddingException,
		InvalidAlgorithmParameterException,
		IllegalBlockSizeException,
		BadPaddingException,
		com.calvovia.ufm.objects.UFMException
	{
	    SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		int read = 1; // ok to read
		UFM.logger.debug("CorrelID_HEX=" + StringUtils.toHexString(inMsg.correlationId));
		
		QueueObject replyTo = new QueueObject(inMsg.replyToQueueManagerName, inMsg.replyToQueueName);

		RemoteValuesInMsg rvim = new RemoteValuesInMsg();
		// Gets msgCounter before the increment further down.
		rvim.processValues(ro, inMsg, this.msgCounter, ro.paClass.actionProperties);
		
		// feedback flags mark an encrypted message
		if ((inMsg.feedback & 0x110008) == 0x110008 && ro.crypto == null)
		{
			UFM.logger.error("Message is encrypted but the Receive Action does not contain KeySize and Passphrase.");
			boolean looper = handleProblem(ro, inMsg, backOutQueue);
			if (looper == true)
			{
				read = 0;
			}
			else
			{
				throw new com.calvovia.ufm.objects.UFMException("Message is encrypted but the Receive Action is does not contain KeySize and Passphrase.");
			}
		}
		if (read == 1)
		{
			// Done only after the crypto check, so no directory is created for a message that went
			// to the backout queue.
			if (ro.createDir && !new File(rvim.getDirectory()).exists())
			{
				if (!new File(rvim.getDirectory()).mkdirs())
				{
					throw new IOException("handleOutputtingSingleFile(): Cannot create directory: " + rvim.getDirectory());
				}
				else
				{
					UFM.logger.info("Successfully created directory: " + rvim.getDirectory());
				}
			}
			byte[] buffer = null;
			// the message may carry trailing XML data that is not part of the file
			if ((inMsg.feedback & 0x110004) == 0x110004)
			{
				buffer = new byte[inMsg.getMessageLength() - rvim.getXmlDataLength()];
			}
			else
			{
				buffer = new byte[inMsg.getMessageLength()];
			}
			
			inMsg.readFully(buffer);
			
			// encrypted and compressed
			if ((inMsg.feedback & 0x110009) == 0x110009)
			{
				// Same order of tests as in handleGroupOfMsgs; each branch writes through
				// IO.writeFile and passes ro.append.
				AES aes = new AES(ro.crypto.passPhrase, ro.crypto.keySize);
				try 
				{
					IO.writeFile(rvim.getToPathAndFilename(), JZip.decompressData(aes.decrypt(buffer)), ro.append);
				} 
				catch (com.calvovia.ufm.objects.UFMException ufe)
				{
	    			// When ro.onErrorFail is set the failure is rethrown before the commit, so the
	    			// get stays uncommitted and retrieveMsg hands the message to handleProblem;
	    			// otherwise UFM.handleOnError runs and the method goes on to the status line
	    			// and the commit.
	    			if (ro.onErrorFail == true)
	    			{
	    				throw ufe;
	    			}
	    			UFM.handleOnError(ro.paClass.actionProperties, statusQueue);
				}
			}
			// encrypted only
			else if ((inMsg.feedback & 0x110008) == 0x110008)
			{
				AES aes = new AES(ro.crypto.passPhrase, ro.crypto.keySize);
				try 
				{
					IO.writeFile(rvim.getToPathAndFilename(), aes.decrypt(buffer), ro.append);
				} 
				catch (com.calvovia.ufm.objects.UFMException ufe)
				{
	    			if (ro.onErrorFail == true)
	    			{
	    				throw ufe;
	    			}
	    			UFM.handleOnError(ro.paClass.actionProperties, statusQueue);
				}
			}
			// compressed only
			else if ((inMsg.feedback & 0x110001) == 0x110001)
			{
				try 
				{
				    IO.writeFile(rvim.getToPathAndFilename(), JZip.decompressData(buffer), ro.append);
				} 
				catch (com.calvovia.ufm.objects.UFMException ufe)
				{
	    			if (ro.onErrorFail == true)
	    			{
	    				throw ufe;
	    			}
	    			UFM.handleOnError(ro.paClass.actionProperties, statusQueue);
				}
			}
			else
			{
				try 
				{
					IO.writeFile(rvim.getToPathAndFilename(), buffer, ro.append);
				} 
				catch (com.calvovia.ufm.objects.UFMException ufe)
				{
	    			if (ro.onErrorFail == true)
	    			{
	    				throw ufe;
	    			}
	    			UFM.handleOnError(ro.paClass.actionProperties, statusQueue);
				}
			}
			
			if (statusQueue != null)
			{
				String strMsg = sdf.format(new Date()) + 
				                ", 0, " + 
								ro.actionName + 
								", " +
								ro.labelName + 
								", MQGet" + 
								", Event=MQ Message written to " + rvim.getToPathAndFilename() + "\n";
								
				UpdateStatus rs = new UpdateStatus("0", strMsg);
				statusQueue.addMessage(rs);
			}
			
			UFM.logger.info("Retrieved message written to '" + rvim.getToPathAndFilename() + "'");
			// Reached only when the message was written or its write error was handled, so
			// messages sent to the backout queue here are not counted.
			this.msgCounter++;
			ro.fileCount++;
			// handlePostCommon runs only after this commit returns; a failed commit throws an
			// MQException and skips it.
			_qMgr.commit();
			handlePostCommon(ro, rvim, statusQueue, replyTo);
		}
	}
	
	/**
	 * Builds the variables for follow-up work from a shallow copy of the action properties plus
	 * the received file and the reply-to names, leaving the table in ro.paClass unchanged. A job
	 * is launched if RemoteValuesInMsg asks for one, and any post actions run on a new
	 * WorkerThreadForPA that this method starts without waiting for it.
	 */
	private void handlePostCommon(MQReceiveObject ro, RemoteValuesInMsg rvim, InternalMessageQueue queue, QueueObject replyTo) 
	throws JDOMException, IOException
	{
		Hashtable variables = (Hashtable)ro.paClass.actionProperties.clone();
		variables.put("${MQ_RECEIVE_FILE}", rvim.getToPathAndFilename());
		variables.put("${MQ_REPLY_TO_QMGR_NAME}", replyTo.qMgrName);
		variables.put("${MQ_REPLY_TO_QUEUE_NAME}", replyTo.qName);
		if (rvim.isRunJob() == true)
		{
			RunJob rj = new RunJob(queue);
			rj.launch(rvim.getJobXmlFile(), variables, ro.actionName, ro.labelName);
		}
		
		if (ro.actionAL != null)
		{
			ArrayList paActions = new ArrayList();
			for (int ii=0; ii < ro.actionAL.size(); ii++)
			{
				// Each action is cloned so the worker thread works on its own copies, not on the
				// objects held in ro.actionAL.
				paActions.add(((UFMObject)ro.actionAL.get(ii)).clone());
			}
			WorkerThreadForPA wtpa = new WorkerThreadForPA(paActions, variables, queue);
			wtpa.start();
		}
	}
	
	/**
	 * Returns true when the message was put to the backout queue and the unit of work committed,
	 * which also completes its get from the input queue. Returns false after backout() when there
	 * is no backout queue or the put or commit fails; callers use the result to decide whether to
	 * keep looping.
	 */
	private boolean handleProblem(MQReceiveObject ro, MQMessage msg, MQQueue backOutQueue)
	{
		boolean rc = true;
		
		if (backOutQueue != null)
		{
			UFM.logger.info("Attempting to move the message to the backout queue: " + ro.backOutQName);

			MQPutMessageOptions pmo = new MQPutMessageOptions();
			pmo.options = CMQC.MQPMO_FAIL_IF_QUIESCING;
		    
			try
			{
				backOutQueue.put(msg, pmo);
				_qMgr.commit();
				UFM.logger.info("Successfully moved the message to the backout queue: " + ro.backOutQName);
			}
    		catch (MQException mqe)
    		{
    			UFM.logger.fatal("MQException: " + mqe.getMessage() + " : QName=" + this.mqo.qObject);
    			UFM.logger.fatal("MQCC=" + mqe.completionCode + " : MQRC=" + mqe.reasonCode);
    			
    			UFM.globalErrorText = mqe.getLocalizedMessage();
        		backout();
        		rc = false;
    		}				
		}
		else
		{
    		backout();
    		rc = false;
		}
		
		return rc;		
	}
	
	/**
	 * Drops the queues and the connection, then retries about once a minute until connect and the
	 * queue opens succeed or loopAgain is cleared; returns true only when tryAgain was cleared. It
	 * can block for as long as the queue manager stays unreachable.
	 */
	private boolean reconnect(MQReceiveObject ro)
	{
		boolean tryAgain = true;
		
		UFM.logger.debug("MQGetMsg(): reconnect()");
		
		if (this.inQ != null)
		{
			closeQ(this.inQ);
			this.inQ = null;
		}
		
		if (this.boQ != null)
		{
			closeQ(this.boQ);
			this.boQ = null;
		}
		
		disconnect();
		
		while (tryAgain == true && this.loopAgain == true)
		{
			// Waits in one-second steps so a stopIt call is noticed within about a second instead
			// of after the full minute.
			for (int ii=0; ii < 60; ii++)
			{
				try { Thread.sleep(1000);} catch (InterruptedException ie) {}
				if (this.loopAgain == false)
				{
					// user is wanting to shutdown, so stop trying
					tryAgain = false;
					break;
				}
			}
			try
			{
				connect();
				
			    this.inQ = openInQ(this.mqo.qObject);
			    if (ro.backOutQName != null)
			    {
			    	this.boQ = openOutQ(ro.backOutQName, false);
			    }
			    
			    // Success needs the input queue and, when a backout queue name is set, the backout
			    // queue too; otherwise the finally block tears down the partial state and the loop
			    // waits again.
			    if (this.inQ != null && (ro.backOutQName == null || this.boQ != null))
			    {
		    		tryAgain = false;
			    }
			    else
			    {
		    		tryAgain = true;
			    }
			}
		    catch (MQException mqe1)
		    {
    			UFM.logger.fatal("MQException: " + mqe1.getLocalizedMessage());
    			UFM.logger.fatal("MQCC=" + mqe1.completionCode + " : MQRC=" + mqe1.reasonCode);
		    }			
		    catch (Exception e) 
		    {
    			UFM.logger.fatal("Exception: " + e.getMessage());
    		}
			finally
			{
				if (tryAgain == true)
				{
					if (this.inQ != null)
					{
						closeQ(this.inQ);
						this.inQ = null;
					}
					
					if (this.boQ != null)
					{
						closeQ(this.boQ);
						this.boQ = null;
					}
				
					disconnect();				
				}	
			}
		}
		
		if (tryAgain == true)
		{
			return false;
		}	
		return true;	
	}
}
