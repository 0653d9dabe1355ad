/*
 * Client-side IBM MQ security exit that answers the queue manager's security exchange with a user
 * ID, password and optional queue-manager password. The constructors read logging preferences and
 * may preset credentials or security exit data; the MQ client then calls securityExit once per
 * exit reason on the same instance, so the credential fields and the credentialsSet/authenticated
 * flags carry state from one call to the next. MQXR_INIT and MQXR_INIT_SEC screen the connection
 * and queue-manager names and gather credentials from the channel definition and MQCSP. An 'A'
 * security message is decoded, credentials may be reloaded from exit data or system properties,
 * and SecurityHandler builds the reply; a later 'C' message marks the session authenticated if
 * credentials were set.
 */
package biz.calvovia.mqausx;

import biz.calvovia.mqausx.handlers.Preferences;
import biz.calvovia.mqausx.handlers.Reject;
import biz.calvovia.mqausx.handlers.SecurityExitData;
import biz.calvovia.mqausx.handlers.SecurityHandler;
import biz.calvovia.utils.handlers.FileLogger;

import com.ibm.mq.MQChannelDefinition;
import com.ibm.mq.MQChannelExit;
import com.ibm.mq.MQConnectionSecurityParameters;
import com.ibm.mq.MQEnvironment;
import com.ibm.mq.MQSecurityExit;
import com.ibm.mq.constants.CMQXC;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * MQAUSXJ2EE - the client security exit program
 */
public class MQAUSXJ2EE implements MQSecurityExit
{
	private final static String logPrefix = "MQAUSXJ2EE.java: ";
	public   final static String programName = "MQAUSXJ2EE";
	
	/**
	 * Blank means no user ID is known yet; it can be filled by a constructor, MQXR_INIT_SEC,
	 * loadCredentials or the channel's remote user ID, with later sources overwriting earlier
	 * ones.
	 */
	private String userId         = "";
	private String password       = "";
	/**
	 * Holds the trimmed text from bytes 32 to 219 of an 'A' message, or the server name from exit
	 * data when loadCredentials replaces it; it is passed to SecurityHandler.
	 */
	private String requestMessage = "";
	private String qmgrPassword   = "";
	/**
	 * True once a full set of credentials has been supplied; MQXR_INIT clears it, and a 'C'
	 * message needs it to be true to set authenticated.
	 */
	private boolean credentialsSet = false;
	/**
	 * Only a 'C' message sets this; MQXR_TERM keeps credentialsSet only when it is true.
	 */
	private boolean authenticated  = false;
	
	/**
	 * Logging mode and target are passed to every FileLogger, Reject, SecurityHandler and
	 * SecurityExitData call, so the preferences read in the constructor govern all logging of this
	 * instance.
	 */
	private String logFlag = "N";
	private String logFile = "MQAUSXJ.log";
    /**
     * Security exit data parsed by loadCredentials; set by the one-argument constructor and
     * replaced by the channel's non-blank securityUserData when an 'A' message arrives.
     */
    private String userData = null;

	public MQAUSXJ2EE()
	{
		super();

		Preferences prefs = new Preferences();
		synchronized (prefs)
		{
			logFlag = prefs.getLogMode();
			logFile = prefs.getLogFile();
			// An empty log file preference falls back to a path built by FileLogger from the
			// program name and the MQAUSXCLNT_HOME setting.
			if ("".equals(logFile))
			{
				logFile = FileLogger.logFilePath("MQAUSXJ2EE", "MQAUSXCLNT_HOME");
			}
		}
		
		FileLogger.logBytes(logFlag, logFile, true, "--------------------------------------------------".getBytes());
        FileLogger.logBytes(logFlag, logFile, true, (logPrefix + "MQAUSXJ2EE() : 3.5.0.1 : 2022/12/16.").getBytes());
        FileLogger.logBytes(logFlag, logFile, true, (logPrefix + "MQAUSXJ2EE() - constructor instantiated - after super().").getBytes());
		// Host name lookup can fail; any exception is swallowed so that environment logging never
		// stops the exit from being created.
		try
		{
			FileLogger.logBytes(logFlag, logFile, true, (logPrefix + "MQAUSXJ2EE() - JVM=" + System.getProperty("java.vendor") + " " + System.getProperty("java.version")).getBytes());
			FileLogger.logBytes(logFlag, logFile, true, (logPrefix + "MQAUSXJ2EE() - user.name=" + System.getProperty("user.name") + " : os.name=" + System.getProperty("os.name")).getBytes());
			FileLogger.logBytes(logFlag, logFile, true, (logPrefix + "MQAUSXJ2EE() - Current directory=" + System.getProperty("user.dir")).getBytes());
			FileLogger.logBytes(logFlag, logFile, true, (logPrefix + "MQAUSXJ2EE() - hostname=" + InetAddress.getLocalHost().getHostName() + " : hostAddress=" + InetAddress.getLocalHost().getHostAddress()).getBytes());
		}
		catch (UnknownHostException e)
		{
			// ignore
		}
		catch (Exception e)
		{
			// ignore
		}
		
		authenticated = false;
	}
	
	/**
	 * Creates the exit with the given security exit data.
	 * 
	 * @param alias - security exit data (ignored when null or blank)
	 */
	public MQAUSXJ2EE(String alias)
	{
		this();  // constructor first
		
		// Null or blank exit data leaves userData as null, which loadCredentials treats as no exit
		// data.
		if ((alias != null) && (!"".equals(alias.trim())))
		{
			this.userData = alias.trim();
		}
		
		// The raw alias is logged only after SecurityExitData.maskPasswords has processed it, so
		// the log should not show passwords embedded in the exit data.
		FileLogger.logBytes(logFlag, logFile, true, (logPrefix + "MQAUSXJ2EE(d) - constructor instantiated - securityExitData='" + SecurityExitData.maskPasswords(alias) + "'").getBytes());
	}

	public MQAUSXJ2EE(String userid, String pswd)
	{
		this();  // constructor first
		
		// Values are trimmed, and blank input leaves the field at its empty default rather than
		// storing spaces.
		if ((userid != null) && (!"".equals(userid.trim())))
		{
			this.userId = userid.trim();
		}
		
		if ((pswd != null) && (!"".equals(pswd.trim())))
		{
			this.password = pswd.trim();
		}
		
		// credentialsSet becomes true only when both user ID and password are non-blank after
		// trimming; for example ("bob", "  ") leaves it false.
		if (("".equals(this.userId)) || (this.userId == null) ||
		    ("".equals(this.password)) || (this.password == null))
		{
			// do nothing
		}
		else
		{
			this.credentialsSet = true;
		}
		
		// Only the password length is logged, never the password itself.
		FileLogger.logBytes(logFlag, logFile, true, (logPrefix + "MQAUSXJ2EE(u,p) - constructor instantiated - UserID=" + userid + " : pwd Length=" + ((this.password==null) ? "null" : this.password.trim().length() + "") + ".").getBytes());
	}

	public MQAUSXJ2EE(String userid, String pswd, String qmpswd)
	{
		this();  // constructor first
		
		if ((userid != null) && (!"".equals(userid.trim())))
		{
			this.userId = userid.trim();
		}
		
		if ((pswd != null) && (!"".equals(pswd.trim())))
		{
			this.password = pswd.trim();
		}
		
		if ((qmpswd != null) && (!"".equals(qmpswd.trim())))
		{
            this.qmgrPassword = qmpswd.trim();
        }
		
		// All three values must be non-blank for credentialsSet to be true; a missing
		// queue-manager password alone keeps it false.
		if (("".equals(this.userId)) || (this.userId == null) ||
		    ("".equals(this.password)) || (this.password == null) ||
	        ("".equals(this.qmgrPassword)) || (this.qmgrPassword == null))
		{
			// do nothing
		}
		else
		{
			this.credentialsSet = true;
		}
		
		FileLogger.logBytes(logFlag, logFile, true, (logPrefix + "MQAUSXJ2EE(u,p,q) - constructor instantiated - UserID=" + userid + " : pwd Length=" + ((this.password==null) ? "null" : this.password.trim().length() + "") + " : QMgr pwd Length=" + ((this.qmgrPassword==null) ? "null" : this.qmgrPassword.trim().length() + "") + ".").getBytes());
	}

	/**
	 * Dispatches on mqce.exitReason, sets mqce.exitResponse and returns the bytes to send back to
	 * the queue manager, which are empty except when SecurityHandler builds a reply to an 'A'
	 * message.
	 */
	public byte[] securityExit(MQChannelExit mqce,
	                           MQChannelDefinition mqcd,
	                           byte agentBuffer[])
	{
	    // Every path that does not reach SecurityHandler returns this zero-length array.
	    byte responseBuffer[] = new byte[0];
		
		FileLogger.logBytes(this.logFlag, logFile, true, (logPrefix + "securityExit() -----> in").getBytes());
		
		switch (mqce.exitReason)
		{
		case CMQXC.MQXR_INIT:
			
			FileLogger.logBytes(this.logFlag, logFile, true, (logPrefix + "MQAUSXJ2EE : 3.5.0.1 : 2022/12/16.").getBytes());
			FileLogger.logBytes(this.logFlag, logFile, true, (logPrefix + "securityExit() - CMQXC.MQXR_INIT").getBytes());
			FileLogger.logBytes(this.logFlag, logFile, true, (logPrefix + "securityExit() - channelName=" + mqcd.channelName).getBytes());
			FileLogger.logBytes(this.logFlag, logFile, true, (logPrefix + "securityExit() - connectionName=" + mqcd.connectionName).getBytes());
			FileLogger.logBytes(this.logFlag, logFile, true, (logPrefix + "securityExit() - queueManagerName=" + mqcd.queueManagerName).getBytes());
			
			// Rejection is checked before any credential handling, so a rejected connection or
			// queue manager never reaches the security message exchange.
			if (Reject.isConnectionNameRejected(mqcd.connectionName, this.logFlag, logFile))
			{
				FileLogger.logBytes(this.logFlag, logFile, true, (logPrefix + "securityExit() - Stopped by RejectConName").getBytes());
				// MQXCC_SUPPRESS_FUNCTION stops the channel. The empty response buffer means nothing
				// is sent back.
				mqce.exitResponse = CMQXC.MQXCC_SUPPRESS_FUNCTION;
				return responseBuffer;
			}
			
			if (Reject.isQueueManagerNameRejected(mqcd.queueManagerName, this.logFlag, logFile))
			{
				FileLogger.logBytes(this.logFlag, logFile, true, (logPrefix + "securityExit() - Stopped by RejectQMgrName").getBytes());
				mqce.exitResponse = CMQXC.MQXCC_SUPPRESS_FUNCTION;
				return responseBuffer;
			}
			
			// Only whether a password exists is logged, not its value.
			String pwd = this.password;
			if ((pwd == null) || ("".equals(pwd)))
			{
				FileLogger.logBytes(this.logFlag, logFile, true, (logPrefix + "securityExit() - MQXR_INIT - no password set").getBytes());
			}
			else
			{
				FileLogger.logBytes(this.logFlag, logFile, true, (logPrefix + "securityExit() - MQXR_INIT - YES password set").getBytes());
			}
			if (agentBuffer != null)
			{
				FileLogger.logBytes(this.logFlag, logFile, true, (logPrefix + "securityExit() - MQXR_INIT - abyte0.length=" + agentBuffer.length).getBytes());
			}
			
			// Both flags are reset at channel start, so even credentials preset by a constructor
			// count as set again only after a successful loadCredentials call.
			this.credentialsSet = false;
			this.authenticated = false;
			
			mqce.exitResponse = CMQXC.MQXCC_OK;
			break;
			
		case CMQXC.MQXR_TERM:

			FileLogger.logBytes(this.logFlag, logFile, true, (logPrefix + "securityExit() - CMQXC.MQXR_TERM - done.").getBytes());
			// Without authentication the credentials are marked unset at termination; after a
			// successful exchange credentialsSet is kept.
			if (this.authenticated == false)
			{
				this.credentialsSet = false;
			}
			mqce.exitResponse = CMQXC.MQXCC_OK;
			break;
			
		case CMQXC.MQXR_SEC_MSG:
			FileLogger.logBytes(this.logFlag, logFile, true, (logPrefix + "securityExit() - CMQXC.MQXR_SEC_MSG").getBytes());
			if (agentBuffer != null)
			{
				FileLogger.logBytes(this.logFlag, logFile, true, (logPrefix + "securityExit() - received - abyte0.length=" + agentBuffer.length).getBytes());
				FileLogger.logHexDump(this.logFlag, logFile, true, (logPrefix + "securityExit() - received - abyte0=>"), agentBuffer);
			}
			else
			{
				FileLogger.logBytes(this.logFlag, logFile, true, (logPrefix + "securityExit() - received - ERROR: abyte0 is null.").getBytes());
			}

			// At least 16 bytes are required so that the signature bytes 0 to 5, the type byte 12
			// and the version byte 14 can be read without going past the end.
			if ((agentBuffer == null) || (agentBuffer.length < 16))
			{
				FileLogger.logBytes(this.logFlag, logFile, true, (logPrefix + "securityExit() - ERROR: unknown security message").getBytes());
				mqce.exitResponse = CMQXC.MQXCC_SUPPRESS_FUNCTION;
				break;
			}
			// message must start with "MQAUSX"
			if ((agentBuffer[0] != 0x4d) ||  // M
				(agentBuffer[1] != 0x51) ||  // Q
				(agentBuffer[2] != 0x41) ||  // A
				(agentBuffer[3] != 0x55) ||	// U
				(agentBuffer[4] != 0x53) || 	// S
				(agentBuffer[5] != 0x58))	// X
			{
				FileLogger.logBytes(this.logFlag, logFile, true, (logPrefix + "securityExit() - ERROR: unknown security message").getBytes());
				mqce.exitResponse = CMQXC.MQXCC_SUPPRESS_FUNCTION;
				break;
			}
			
			// only an 'A' message of at least 244 bytes or a 'C' message of at least 32 bytes is accepted
			if (!(((agentBuffer[12] == (byte) 'A') && (agentBuffer.length >= 244)) ||
			      ((agentBuffer[12] == (byte) 'C') && (agentBuffer.length >= 32))))
			{
				FileLogger.logBytes(this.logFlag, logFile, true, (logPrefix + "securityExit() - ERROR: unknown security message").getBytes());
				mqce.exitResponse = CMQXC.MQXCC_SUPPRESS_FUNCTION;
				break;
			}
		    
			// The 244-byte minimum also guarantees that the copy below, which reads up to index
			// 219, stays within the buffer.
			if ((agentBuffer[12] == (byte) 'A') && (agentBuffer.length >= 244))
			{
				// handle a REQUEST_SEC_MSG_1
		    	FileLogger.logBytes(this.logFlag, logFile, true, (logPrefix + "securityExit() - received REQUEST_SEC_MSG_1").getBytes());
		    	
		    	// Copies the 188-byte request field that starts at offset 32; trailing padding is
		    	// removed by the trim below.
		    	byte requestByte[] = new byte[188];
		    	for (int i = 0; i < 188; i++)
		    	{
		    		requestByte[i] = agentBuffer[32 + i];
		    	}
		    	// new String uses the platform default charset, so the decoded request text
		    	// depends on the JVM's encoding.
		    	this.requestMessage = (new String(requestByte)).trim();
		    	
		        boolean hasServerRequestKey = false; 
	         
		        // get the version byte
		        byte versionFlags = agentBuffer[14];            
		         
		        // The lowest bit of the version byte indicates if the server is expecting a server request key
		        if ((versionFlags & 1) == 1)
		        {
		            // The server is expecting a server request key
		            hasServerRequestKey = true;
		        }
		        // The channel's security user data takes precedence over exit data given to the
		        // constructor.
		        if ((mqcd.securityUserData != null) && (!"".equals(mqcd.securityUserData.trim()))) 
		        {
		            this.userData = mqcd.securityUserData.trim();
		        }

		        // the highest bit tells whether the QMgr password is required
		        boolean needQmgrPwd = false;
		        // The byte is sign-extended to int before masking, but & 0x80 keeps only bit 7, so
		        // a flag byte such as (byte) 0x81 gives 128 and sets needQmgrPwd.
		        if ((versionFlags & 0x80) == 128) 
		        {
		            needQmgrPwd = true;
		        } 
		        
		        // Determine the highest message version supported by the server.
		        int serverMaximumVersionSupported = 1;
		        
		        // Check for V4
		        if ((versionFlags & 8) == 8)
		        {
		            // Bits are tested from the highest version down: flags 0x0E (bits 1 to 3) give
		            // 4, 0x06 give 3, 0x02 gives 2, and with none of bits 1 to 3 set the version
		            // stays 1.
		            serverMaximumVersionSupported = 4;
		        } 
		        else 
		        {
		            // Check for V 3
		            if ((versionFlags & 4) == 4)
		            {
		                serverMaximumVersionSupported = 3;
		            } 
		            else 
		            {
		                // Check for V 2
		                if ((versionFlags & 2) == 2)
		                {
		                    serverMaximumVersionSupported = 2;
		                }
		            }
		        }
		        FileLogger.logBytes(this.logFlag, logFile, true, (logPrefix + "securityExit() - supportedVersion=" + serverMaximumVersionSupported + " : requireQMgrPassword=" + needQmgrPwd).getBytes());
		    	// The server-request-key bit is passed as loadCredentials' second argument, so a
		    	// non-blank server name from exit data replaces the request message only when bit
		    	// 0 is set.
		    	loadCredentials(userData, hasServerRequestKey);
		    	// A new handler is created for each message; its reply buffer is read right after
		    	// processSecurityExit fills it.
		    	SecurityHandler handler = new SecurityHandler(this.logFlag, logFile);
		    	synchronized (handler)
				{
					// Credentials already held in the fields, whether from a constructor,
					// MQXR_INIT_SEC or loadCredentials, are used first; the channel's remote user
					// ID and password are the fallback.
					if (("".equals(this.userId) == false) && (this.userId != null) &&
					    ("".equals(this.password) == false) && (this.password != null))
					{
						FileLogger.logBytes(this.logFlag, logFile, true, (logPrefix + "securityExit() - we have a UserID and this.password.").getBytes());
						mqce.exitResponse = handler.processSecurityExit(agentBuffer,
																	     this.userId,
																	     this.password,
																	     this.requestMessage,
																	     this.qmgrPassword,
																	     serverMaximumVersionSupported,
																	     needQmgrPwd);
						responseBuffer = handler.getResponseBuffer();		
						FileLogger.logBytes(this.logFlag, logFile, true, (logPrefix + "securityExit() - responseBuffer.length=" + responseBuffer.length).getBytes());
					}
					else if (((mqcd.remoteUserId != null) && (mqcd.remotePassword != null)) &&
							 (("".equals(mqcd.remoteUserId.trim()) == false) && ("".equals(mqcd.remotePassword.trim()) == false)))
					{
						// The fallback copies the channel's remote credentials into the fields, so
						// later calls and getUserId see them.
						FileLogger.logBytes(this.logFlag, logFile, true, (logPrefix + "securityExit() - we have MQCSP style UserID and pwd.").getBytes());
						this.userId   = mqcd.remoteUserId.trim();
						this.password = mqcd.remotePassword.trim();
				    	mqce.exitResponse = handler.processSecurityExit(agentBuffer,
							                                             this.userId,
																	     this.password,
																	     this.requestMessage,
																	     this.qmgrPassword,
																	     serverMaximumVersionSupported,
																	     needQmgrPwd);
					responseBuffer = handler.getResponseBuffer();
					FileLogger.logBytes(this.logFlag, logFile, true, (logPrefix + "securityExit() - responseBuffer.length=" + responseBuffer.length).getBytes());
					}
					else
					{
						// With no usable credentials from either source the channel is stopped and
						// no reply is sent.
						FileLogger.logBytes(this.logFlag, logFile, true, (logPrefix + "securityExit() - UserID or pwd is blank.  UserID=" + this.userId + " : password length=" + this.password.length()).getBytes());
						mqce.exitResponse = CMQXC.MQXCC_SUPPRESS_FUNCTION;
					}
			    }
			} 
		    else
		    {
				// handle a REQUEST_SEC_MSG_2
				FileLogger.logBytes(this.logFlag, logFile, true, (logPrefix + "securityExit() - request msg 2").getBytes());
				// A 'C' message needs no reply; authenticated becomes true only if credentials
				// were set, which MQXR_TERM later checks.
				mqce.exitResponse = CMQXC.MQXCC_OK;
				if (this.credentialsSet)
				{
					this.authenticated = true;
				}
		    }
		    break;

		case CMQXC.MQXR_INIT_SEC:
			FileLogger.logBytes(this.logFlag, logFile, true, (logPrefix + "securityExit() - CMQXC.MQXR_INIT_SEC").getBytes());
			FileLogger.logBytes(this.logFlag, logFile, true, (logPrefix + "securityExit() - connectionName=" + mqcd.connectionName).getBytes());
			FileLogger.logBytes(this.logFlag, logFile, true, (logPrefix + "securityExit() - queueManagerName=" + mqcd.queueManagerName).getBytes());
			if (agentBuffer != null)
			{
				FileLogger.logBytes(this.logFlag, logFile, true, (logPrefix + "securityExit() - MQXR_INIT_SEC - abyte0.length=" + agentBuffer.length).getBytes());
			}
			
			// Non-blank remote credentials from the channel definition are taken first, and
			// non-blank MQCSP values read next overwrite them.
			if ((mqcd.remoteUserId != null) && (("".equals(mqcd.remoteUserId.trim()) == false)))
			{
			    this.userId   = mqcd.remoteUserId.trim();
			}
			if ((mqcd.remotePassword != null) && (("".equals(mqcd.remotePassword.trim()) == false)))
			{
				this.password = mqcd.remotePassword.trim();
			}
			
			FileLogger.logBytes(this.logFlag, logFile, true, (logPrefix + "securityExit() - MQEnvironment.userID: " + MQEnvironment.userID).getBytes());
			if (MQEnvironment.password != null)
			{
                FileLogger.logBytes(this.logFlag, logFile, true, (logPrefix + "securityExit() - MQEnvironment.password.length(): " + MQEnvironment.password.length()).getBytes());
			}
			else
			{
                FileLogger.logBytes(this.logFlag, logFile, true, (logPrefix + "securityExit() - MQEnvironment.password = null").getBytes());
			}
			try
			{
				// Any exception while reading the MQCSP, including a null user ID or password
				// being trimmed, is logged and the credentials gathered so far are kept.
				MQConnectionSecurityParameters cspObj = mqce.getMQCSP();
				if (cspObj != null)
				{
					FileLogger.logBytes(this.logFlag, logFile, true, (logPrefix + "securityExit() - MQConnectionSecurityParameters is not NULL. getCSPUserId()=" + cspObj.getCSPUserId()).getBytes());
					if (("".equals(cspObj.getCSPUserId().trim()) == false))
					{
						this.userId   = cspObj.getCSPUserId().trim();
					}
					if (("".equals(cspObj.getCSPPassword().trim()) == false))
					{
						this.password = cspObj.getCSPPassword().trim();
					}
				}
			}
			catch (Exception e)
			{
				FileLogger.logBytes(this.logFlag, logFile, true, (logPrefix + "securityExit() - Exception: " +  e.getLocalizedMessage()).getBytes());
			}
					
			// The same name checks as MQXR_INIT run again, here after credentials were gathered,
			// and a rejection stops the channel.
			if (Reject.isConnectionNameRejected(mqcd.connectionName, this.logFlag, logFile))
			{
				FileLogger.logBytes(this.logFlag, logFile, true, (logPrefix + "securityExit() - Stopped by RejectConName").getBytes());
				mqce.exitResponse = CMQXC.MQXCC_SUPPRESS_FUNCTION;
				break;
			}
			
			if (Reject.isQueueManagerNameRejected(mqcd.queueManagerName, this.logFlag, logFile))
			{
				FileLogger.logBytes(this.logFlag, logFile, true, (logPrefix + "securityExit() - Stopped by RejectQMgrName").getBytes());
				mqce.exitResponse = CMQXC.MQXCC_SUPPRESS_FUNCTION;
				break;
			}
			
			FileLogger.logBytes(this.logFlag, logFile, true, (logPrefix + "securityExit() - MQXR_INIT_SEC UserID and pwd.").getBytes());
			mqce.exitResponse = CMQXC.MQXCC_OK;
			break;

		// Security parameters are accepted as they are, and no credentials are changed.
		case CMQXC.MQXR_SEC_PARMS:
			FileLogger.logBytes(this.logFlag, logFile, true, (logPrefix + "securityExit() - CMQXC.MQXR_SEC_PARMS").getBytes());
			mqce.exitResponse = CMQXC.MQXCC_OK;
			break;

		// Any other exit reason is treated as an error and stops the channel.
		default:
			FileLogger.logBytes(this.logFlag, logFile, true, (logPrefix + "securityExit() - CMQXC.?OTHER?").getBytes());
            FileLogger.logBytes(this.logFlag, logFile, true, (logPrefix + "OTHER: CMQXC.MQXR_?? " + mqce.exitReason).getBytes());
			FileLogger.logBytes(this.logFlag, logFile, true, (logPrefix + "ERROR!! - Invoked with unexpected reason!!").getBytes());
			mqce.exitResponse = CMQXC.MQXCC_SUPPRESS_FUNCTION;
			break;
		}
		
		FileLogger.logBytes(this.logFlag, logFile, true, (logPrefix + "securityExit() <----- leaving pCXP.exitResponse = " + mqce.exitResponse).getBytes());
		
		// For an accepted 'A' message this is SecurityHandler's reply; otherwise it is empty.
		return responseBuffer;
	}

	/**
	 * Helper method to load the user ID and passwords through SecurityExitData.
	 * Only done when one of the MQAUSX system properties is set or security exit data is given.
	 * 
	 * @param securityExitData
	 * @param needQmgrPwd - when true, a non-blank server name replaces the request message
	 */
	private void loadCredentials(String securityExitData, boolean needQmgrPwd) 
	{
		// Exit data or any of the MQAUSX_UID, MQAUSX_FILE or MQAUSX_ENCFILE system properties is
		// enough to attempt loading; with none of them the fields are left unchanged.
		boolean takeValues = false;
		
		if ((System.getProperty("MQAUSX_UID") != null) ||
			(System.getProperty("MQAUSX_FILE") != null) ||
			(System.getProperty("MQAUSX_ENCFILE") != null))
		{
			takeValues = true;
		}
		
		// A null string passes the first test because "".equals(null) is false, but the null check
		// then excludes it.
		if ((!"".equals(securityExitData)) && (securityExitData != null))
		{
			takeValues = true;
		}
		
		if (takeValues)
		{
			SecurityExitData userData = new SecurityExitData(this.logFlag, logFile);
			synchronized (userData)
			{
				// The parse result decides everything: success overwrites the credential fields,
				// failure clears both flags but leaves the earlier user ID and password in place.
				boolean parseIntoUserData = userData.parseSecurityUserData(securityExitData);
				
				if (parseIntoUserData)
				{
					this.userId   = userData.getUserId();
					this.password = userData.getPassword();
	                // The server name replaces the request message only when the flag is set and
	                // the name is non-empty.
	                if (needQmgrPwd)
	                {
	                	if (("".equals(userData.getServerName()) == false))
	                	{
	                		this.requestMessage = userData.getServerName();
	                	}
	                }
	                
	                // The queue-manager password is copied whenever parsing succeeds, even if it
	                // is empty.
	                this.qmgrPassword = userData.getQMgrPassword();
	                
					this.credentialsSet = true;
				}
				else 
				{
					// Clearing authenticated here means a later 'C' message cannot mark this
					// exchange as authenticated.
					this.credentialsSet = false;
					this.authenticated  = false;
				}
			}
		}
	}

	/**
	 * Returns the user ID last chosen by the constructors or by securityExit, or an empty string
	 * if none was found.
	 */
	public String getUserId()
	{
		return this.userId;
	}
}
