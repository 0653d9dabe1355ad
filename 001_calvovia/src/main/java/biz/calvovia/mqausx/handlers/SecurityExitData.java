/*
 * Loads channel credentials (user ID, password, server name and queue manager password) into
 * fields that the getters return after a parse. parseSecurityUserData chooses the source: JVM
 * system properties when MQAUSX_UID, MQAUSX_FILE or MQAUSX_ENCFILE is set, otherwise the passed
 * string. That string is read as inline u/p/s/q pairs, as an encrypted file when its extension is
 * enc, or as a properties file. Each path succeeds only when user ID and password are both
 * non-empty, and all instance methods lock the object.
 */
package biz.calvovia.mqausx.handlers;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.StringTokenizer;

import biz.calvovia.mqausx.utils.AesCipher;
import biz.calvovia.mqausx.utils.TeaCipher;
import biz.calvovia.utils.handlers.DataDecoder;
import biz.calvovia.utils.handlers.FileLogger;

public class SecurityExitData 
{
	private final static String logPrefix    = "SecurityExitData.java: ";
	
	/**
	 * Log settings passed to every FileLogger call; the no-argument constructor keeps these
	 * defaults.
	 */
	private String logMode                  = "N";
	private String logFile                  = "MQAUSXJ.log";
	/**
	 * The credentials start as empty strings, so the getters return "" rather than null before any
	 * parse.
	 */
	private String userId                   = "";
	private String password                 = "";	
	private String qmgrPassword             = "";
	private String serverName			    = "";

	public SecurityExitData()
	{	
	}
	
	public SecurityExitData(String logMode, String logFile)
	{	
		this();
		
		this.logMode = logMode;
		this.logFile  = logFile;
	}	

	/*
	 * This method parses the connection string.
	 * 
	 * Parm: String securityUserData = "u=appuser;p=secret;s=SERVER1;q=qmsecret"
	 */
	public synchronized boolean parseSecurityUserData(String securityUserData) 
	{	
		// A null or empty string returns false without touching the fields. Otherwise
		// "u=appuser;p=secret" goes inline, "MQAUSXClnt.enc" goes to processEncFile and any other
		// name goes to fileBasedKeywords.
		boolean status = false;

		FileLogger.logBytesLine(this.logMode, this.logFile, true, (logPrefix + "parseSecurityUserData()").getBytes());

		// These values are read with System.getProperty, so they are JVM system properties; when
		// any of them is set, securityUserData is ignored.
		if (System.getProperty("MQAUSX_UID") == null && System.getProperty("MQAUSX_FILE") == null && System.getProperty("MQAUSX_ENCFILE") == null)
		{
			FileLogger.logBytesLine(this.logMode, this.logFile, true, (logPrefix + "parseSecurityUserData: securityUserData='" + maskPasswords(securityUserData) + "'").getBytes());

			if ( securityUserData == null || "".equals(securityUserData) ) return status;

			securityUserData = securityUserData.trim();

			if (securityUserData.indexOf("u=") != -1) // Check if the userid keyword is in the string
			{
				status = inLineKeywords(securityUserData);
			}
			else 
			{
				String fileName = "";
				try
				{
					// The extension is the text after the last dot; with no dot, lastIndexOf gives
					// -1 and the whole string is compared.
					fileName = securityUserData.substring( securityUserData.lastIndexOf('.') + 1 ).trim();
				}
				catch(Exception e) {} // Do nothing
				
				if ( "enc".equalsIgnoreCase(fileName) ) // Check for encrypted file (i.e. MQAUSXClnt.enc)
				{
					status = processEncFile( securityUserData );
				}
				else 
				{
					status = fileBasedKeywords( securityUserData );
				}
			}
		}
		else // Check the environment variable for the keyword
		{
			status = parseEnvironmentVariables();
		}
		
		FileLogger.logBytesLine(this.logMode, this.logFile, true, (logPrefix + "parseSecurityUserData: UserID=" + this.userId).getBytes());
		
		return status;
	}	
	
	/*
	 * This method reads the connection values from the environment variables.   
	 * 
	 * Ex: MQAUSX_UID    (the userid for the channel)
	 *     MQAUSX_PWD    (the password for the channel)
	 *     MQAUSX_SERVER (ServerName of the remote server)
	 *     MQAUSX_FILE   (file name to a file containing keywords for the userid, password and server information)
	 */
	private synchronized boolean parseEnvironmentVariables() 
	{
		// Priority is MQAUSX_UID, then MQAUSX_ENCFILE, then MQAUSX_FILE, and only the first one
		// set is used. With MQAUSX_UID, any of the other three values whose property is missing
		// becomes "", and success needs a non-empty MQAUSX_PWD.
		boolean status = false;

		try
		{
			FileLogger.logBytesLine(this.logMode, this.logFile, true, (logPrefix + "parseEnvironmentVariables()").getBytes());

			String env = System.getProperty("MQAUSX_UID");
			if ( env != null ) // Get the userid and the other values from the environment variables
			{
				FileLogger.logBytesLine(this.logMode, this.logFile, true, (logPrefix + "parseEnvironmentVariables: Found environment variable UserId.").getBytes());
								
				this.userId = env.trim();
				
				env = System.getProperty("MQAUSX_PWD");
				if ( env != null ) 
				{
					 this.password = env.trim();
				}
				else
				{
					this.password = "";
				}
					 
				env = System.getProperty("MQAUSX_SERVER");
				if ( env != null ) 
				{
					 this.serverName = env.trim();
				}
				else
				{
					this.serverName = "";
				}
				
				env = System.getProperty("MQAUSX_QMGR_PWD");
				if ( env != null ) 
				{
					 this.qmgrPassword = env.trim();
				}
				else
				{
					this.qmgrPassword = "";
				}
					 
				if ( !"".equals(this.userId) && !"".equals(this.password) )   	
				{
					status = true;
				}
			}	
			else if (System.getProperty("MQAUSX_ENCFILE") != null) // Check for value of an encrypted file.
			{
				env = System.getProperty("MQAUSX_ENCFILE");
				if ( env != null )
				{
					FileLogger.logBytesLine(this.logMode, this.logFile, true, (logPrefix + "parseEnvironmentVariables: Found environment variable EncFile.").getBytes());
											
					status = processEncFile( env );
				}	
			}
			else // Check for value of an unencrypted file.
			{
				env = System.getProperty("MQAUSX_FILE");
				if ( env != null )
				{
					FileLogger.logBytesLine(this.logMode, this.logFile, true, (logPrefix + "parseEnvironmentVariables: Found environment variable File.").getBytes());
					
					status = fileBasedKeywords( env );
				}
			}
			FileLogger.logBytesLine(this.logMode, this.logFile, true, (logPrefix + "parseEnvironmentVariables: UserID=" + this.userId).getBytes());
		}
		catch(Exception e)
		{ 
			// An exception from the chosen branch is logged and reported as failure, and fields
			// already set stay as they are.
			status = false; 
			
			FileLogger.logBytesLine(this.logMode, this.logFile, true, (logPrefix + "parseEnvironmentVariables: Exception: " + e).getBytes());
		}
		return status;
	}
	
	/*
	 * This method reads connection string in from the connstr string.  
	 * The securityUserData will have format of u=userId;p=password;s=ServerName
	 * 
	 * Parm: String securityUserData = "u=appuser;p=secret;s=SERVER1"
	 */
	private synchronized boolean inLineKeywords(String securityUserData) 
	{
		// A key left out of the string sets its field to an empty string.
		boolean status = false;

		try 
		{	
			FileLogger.logBytesLine(this.logMode, this.logFile, true, (logPrefix + "inLineKeywords: securityUserData=" + maskPasswords(securityUserData)).getBytes());
						
			final Properties   props   = new Properties();
			InputStream        filestr;
			
			// Each ';' becomes a newline so Properties.load reads every pair as its own line, and
			// "u=appuser;p=secret" yields the entries u and p. Properties.load also applies
			// backslash escapes and accepts ':' as a separator.
			securityUserData = securityUserData.replace(';','\n');
			filestr = new ByteArrayInputStream(securityUserData.getBytes());
			
			props.load(filestr);
			
			filestr.close();
	
			String temp = props.getProperty("u");
			if ( temp != null ) this.userId = temp.trim();
			else this.userId = "";
			
			temp = props.getProperty("p");
			if ( temp != null ) this.password = temp.trim();
			else this.password = "";

			temp = props.getProperty("s");
			if ( temp != null ) this.serverName = temp.trim();
			else this.serverName = "";
			
			temp = props.getProperty("q");
			if ( temp != null ) this.qmgrPassword = temp.trim();
			else this.qmgrPassword = "";
			
			
			if ( !"".equals(this.userId) && !"".equals(this.password) )   
			{
				status = true;
			}							
		}
		catch(Exception e) 
		{ 
			status = false; 
			
			FileLogger.logBytesLine(this.logMode, this.logFile, true, (logPrefix + "inLineKeywords: Exception: " + e).getBytes());
		}
		
		return status;
	}
	
	/*
	 * Hides the password values of an inline connection string before it is logged.
	 */
	public static String maskPasswords(String data)
	{
		// Null passes through. The pattern finds a lowercase p or q key at the start or after ';',
		// with optional spaces, and replaces its value up to the next ';':
		// "u=appuser;p=secret;s=SERVER1;q=qmsecret" becomes "u=appuser;p=****;s=SERVER1;q=****".
		if ( data == null ) return null;
		return data.replaceAll("(^|;)(\\s*[pq]\\s*=)[^;]*", "$1$2****");
	}
	
	/*
	 * Reads a line of the form userId:password:serverName:qmgrPassword
	 * from an encrypted file, where the passwords are encrypted.
	 */
	private synchronized boolean processEncFile(String inputFile) 
	{
		// Only the first line is read and split on ':'. Fields missing from its end keep their
		// cleared empty values.
		boolean    status = false;
		String     line   = null;
		byte []    enc    = null;
		BufferedReader in = null;
		StringBuffer passwordString = null;
		byte [] plainBlock1 = null;
		byte [] plainBlock2 = null;
		byte [] cipherBlock1 = null;
		byte [] cipherBlock2 = null;
		
		// getBytes returns a fresh array on each call, so the overwrites of bytes 14 and 15 below
		// stay local to this call.
		byte [] encPasswordSeedBytes = "W3O9M+al51!UBT??".getBytes();
		
		// Clearing first means an unreadable file leaves no credentials from an earlier parse.
		clear();

		FileLogger.logBytesLine(this.logMode, this.logFile, true, (logPrefix + "ProcessEncFile() inputFileName=" + inputFile).getBytes());
		
		// A bare file name is put under MQAUSXCLNT_HOME, with a separator added only when the
		// directory lacks one: "/opt/mqausx" plus "MQAUSXClnt.enc" gives
		// "/opt/mqausx/MQAUSXClnt.enc". If the variable is unset, the name stays relative to the
		// working directory.
		if ( inputFile.indexOf( System.getProperty("file.separator") ) == -1)
		{
			String tempDir = System.getProperty("MQAUSXCLNT_HOME");
			if ( tempDir != null ) // Check if the MQAUSXCLNT_HOME is set
			{
				int pos = tempDir.length();
				if ( tempDir.lastIndexOf( System.getProperty("file.separator") ) == pos - 1 )
				{
					inputFile = tempDir + inputFile;
				}
				else
				{
					inputFile = tempDir + System.getProperty("file.separator") + inputFile;
				}
			}
			FileLogger.logBytesLine(this.logMode, this.logFile, true, (logPrefix + "ProcessEncFile() updated inputFileName=" + inputFile).getBytes());
		}
		
		try 
		{
			in = new BufferedReader(new FileReader(inputFile));
		
			line = in.readLine();  // Read in encrypted line
		}
		catch(FileNotFoundException e)
		{
			clear();

			status = false;
			
			System.err.println("MQAUSXJ: " + inputFile + " does not exists.");
			
			FileLogger.logBytesLine(this.logMode, this.logFile, true, (logPrefix + "ProcessEncFile: FileNotFoundException: " + e).getBytes());
		}
		catch(Exception e)
		{
			clear();

			status = false;
			
			FileLogger.logBytesLine(this.logMode, this.logFile, true, (logPrefix + "ProcessEncFile: Exception: " + e).getBytes());
		}
		finally
		{
			if ( in != null)
			{
				try
				{
					in.close();
				}
				catch(IOException e) {}
			}
		}
				
		if ( line != null )  // Verify that a line was read from the file
		{
			StringTokenizer tokenizer = new StringTokenizer(line, ":");
			
			// Get the UserID
			if (tokenizer.hasMoreTokens() ) 
			{
				this.userId = tokenizer.nextToken().trim();
			}

			// Get the Password
			if (tokenizer.hasMoreTokens() ) 
			{	
				// An encrypted token holds a selector character, then two characters that replace
				// the last two seed bytes, then text for DataDecoder.decode.
				line = tokenizer.nextToken().trim();
				
				encPasswordSeedBytes[14] = (byte)line.charAt( 1 );
				encPasswordSeedBytes[15] = (byte)line.charAt( 2 );
	
				enc = DataDecoder.decode(line.substring(3));
				
				// The first character picks the cipher: 0x24 selects TeaCipher, and anything else
				// selects AES.
				if ( (byte)line.charAt( 0 ) == 0x24 )
				{
					FileLogger.logBytesLine(this.logMode, this.logFile, true, (logPrefix + "ProcessEncFile() calling TEAV").getBytes());
					
					// use tiny encryption algorithm
					TeaCipher tea = new TeaCipher(encPasswordSeedBytes, this.logMode, this.logFile);
					this.password = new String(tea.decrypt( enc, 32 )).trim();
				}
				else
				{				
					// The AES path needs at least 32 decoded bytes, because bytes 0 to 15 and 16
					// to 31 form two blocks that are decrypted separately.
					cipherBlock1 = new byte[16];
					plainBlock1  = new byte[16];
					cipherBlock2 = new byte[16];
					plainBlock2  = new byte[16];
					byte[] aesKey = new byte[32];
					
					// The 32-byte key for the 256-bit setting is the 16-byte seed written twice.
					for ( int i = 0; i < 16; i++)
					{
						aesKey[i] = encPasswordSeedBytes[i];
						aesKey[i+16] = encPasswordSeedBytes[i];
						cipherBlock1[i] = enc[i];
						cipherBlock2[i] = enc[i+16];
					}
					
					FileLogger.logBytesLine(this.logMode, this.logFile, true, (logPrefix + "ProcessEncFile() calling AES").getBytes());
					
					AesCipher aes = new AesCipher();
					aes.init( aesKey, 256, AesCipher.MODE_DECRYPT );  // Set up the key
					aes.processBlock(cipherBlock1, plainBlock1); // Decrypt the first block.
					aes.processBlock(cipherBlock2, plainBlock2); // Decrypt the second block.
					passwordString = new StringBuffer();
					passwordString.append(new String(plainBlock1));
					passwordString.append(new String(plainBlock2));
					// Both plaintext blocks are decoded with the default charset and joined. trim
					// then drops leading and trailing characters up to space, zero bytes included.
					this.password = passwordString.toString().trim();
				}
			}
			
			// Get the Server Name
			if (tokenizer.hasMoreTokens() ) 
			{
				this.serverName = tokenizer.nextToken().trim();
			}
			
			// Get the QMGR Password 
			if (tokenizer.hasMoreTokens() ) 
			{
				// The queue manager password token has the same layout with its own two seed
				// characters. It always goes through AES, and its first character is not checked.
				line = tokenizer.nextToken().trim();
				
				encPasswordSeedBytes[14] = (byte)line.charAt( 1 );
				encPasswordSeedBytes[15] = (byte)line.charAt( 2 );
	
				enc = DataDecoder.decode( line.substring( 3 ) );
				
				cipherBlock1 = new byte[16];
				plainBlock1  = new byte[16];
				cipherBlock2 = new byte[16];
				plainBlock2  = new byte[16];
				byte[] aesKey = new byte[32];
				
				for ( int i = 0; i < 16; i++)
				{
					aesKey[i] = encPasswordSeedBytes[i];
					aesKey[i+16] = encPasswordSeedBytes[i];
					cipherBlock1[i] = enc[i];
					cipherBlock2[i] = enc[i+16];
				}
				
				FileLogger.logBytesLine(this.logMode, this.logFile, true, (logPrefix + "ProcessEncFile() calling AES").getBytes());

				AesCipher aes = new AesCipher();
				aes.init( aesKey, 256, AesCipher.MODE_DECRYPT ); // Set up the key
				aes.processBlock(cipherBlock1, plainBlock1); // Decrypt the first block.
				aes.processBlock(cipherBlock2, plainBlock2); // Decrypt the second block.
				passwordString = new StringBuffer();
				passwordString.append(new String(plainBlock1));
				passwordString.append(new String(plainBlock2));
				this.qmgrPassword = passwordString.toString().trim();
			}		
			
			if ( !"".equals(this.userId) && !"".equals(this.password) )   
			{
				status = true;
			}
		}
		return status;
	}	
	
	/**
	 * Reads the keys UserID, Password, ServerName and QMgrPassword, and a missing key becomes "".
	 * Unlike the other sources these values are not trimmed, apart from the leading whitespace
	 * that Properties.load drops.
	 */
	private synchronized boolean fileBasedKeywords(String inputFile) 
	{
		boolean status = false;
		Properties fileProperties  = new Properties();
		FileInputStream in = null;
		clear(); // Reset the credentials
		
		FileLogger.logBytesLine(this.logMode, this.logFile, true, (logPrefix + "fileBasedKeywords() inputFileName=" + inputFile).getBytes());
		if ( inputFile.indexOf( System.getProperty("file.separator") ) == -1)
		{
			String tempDir = System.getProperty("MQAUSXCLNT_HOME");
			if ( tempDir != null ) // Check if the MQAUSXCLNT_HOME is set
			{
				int pos = tempDir.length();
				if ( tempDir.lastIndexOf( System.getProperty("file.separator") ) == pos - 1 )
				{
					inputFile = tempDir + inputFile;
				}
				else
				{
					inputFile = tempDir + System.getProperty("file.separator") + inputFile;
				}
			}
			FileLogger.logBytesLine(this.logMode, this.logFile, true, (logPrefix + "fileBasedKeywords() updated inputFileName=" + inputFile).getBytes());
		}
		
		try 
		{
			in = new FileInputStream(inputFile);

			fileProperties.load(in);	
			in.close();
			in = null;
	
			this.userId     = fileProperties.getProperty("UserID", "");
			this.password   = fileProperties.getProperty("Password", "");
			this.serverName = fileProperties.getProperty("ServerName", "");
			this.qmgrPassword   = fileProperties.getProperty("QMgrPassword", "");
			
			if ( !"".equals(this.userId) && !"".equals(this.password) )   
			{
				status = true;
			}			
		}
		catch(FileNotFoundException e)
		{
			clear();

			status = false;
			
			System.err.println("MQAUSXJ: " + inputFile + " does not exists.");
			
			FileLogger.logBytesLine(this.logMode, this.logFile, true, (logPrefix + "fileBasedKeywords: FileNotFoundException: " + e).getBytes());			
		}
		catch(Exception e)
		{
			clear();

			status = false;
			
			FileLogger.logBytesLine(this.logMode, this.logFile, true, (logPrefix + "fileBasedKeywords: Exception: " + e).getBytes());
		}
		finally
		{
			if ( in != null )
			{
				try
				{
					in.close();
				}
				catch(IOException e) {}
			}
		}
		
		return status;
	}
	
	/**
	 * Called before each file read and on its failures, so values from an earlier parse do not
	 * outlive a file read.
	 */
	private synchronized void clear()
	{
		userId = "";
		password = "";
		serverName = "";
		qmgrPassword = "";
	}
	
	/**
	 * The getters return what the last parse stored and share the object's lock with the parse
	 * methods.
	 */
	public synchronized String getUserId()
	{
		return this.userId;
	}

	public synchronized String getPassword()
	{
		return this.password;
	}

	public synchronized String getServerName()
	{
		return this.serverName;
	}

	public synchronized String getQMgrPassword()
	{
		return this.qmgrPassword;
	}
}
