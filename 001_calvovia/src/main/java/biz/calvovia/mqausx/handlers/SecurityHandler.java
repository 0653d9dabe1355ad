/*
 * Builds the client's reply to an MQ security exit message. processSecurityExit takes a 16-byte
 * token from the received message and hands it to sendSM1. sendSM1 writes a fixed-layout message:
 * header, version digits, flags, server or domain, optional client details, a 32-byte user name
 * field, the encrypted password and, from version 4, a queue manager password block. The token is
 * the encryption key. The finished bytes are stored in responseBuffer, which each call replaces,
 * so a caller reads getResponseBuffer after processSecurityExit.
 */
package biz.calvovia.mqausx.handlers;

import biz.calvovia.mqausx.utils.AesCipher;
import biz.calvovia.mqausx.utils.TeaCipher;
import biz.calvovia.utils.handlers.AsciiConverter;
import biz.calvovia.utils.handlers.FileLogger;
import biz.calvovia.utils.handlers.StringUtils;

import com.ibm.mq.constants.CMQXC;

import java.io.ByteArrayOutputStream;

/**
 * This class will process the MQ SecurityExit.
 */
public class SecurityHandler
{
    private static final String logPrefix      = "SecurityHandler.java: ";
    
    /**
     * Set to an empty array at the start of every build and replaced only when sendSM1 finishes,
     * so its length is 0 after a failed build.
     */
    private             byte[]  responseBuffer;
    
    private             String  logMode           = "N";
    private             String  logFile           = "MQAUSXJ.log";
    
    
    public SecurityHandler()
    {
        super();
    }

    public SecurityHandler(String logMode, String logFile)
    {
        this();
        this.logMode = logMode;
        this.logFile = logFile; 
    }
    
    /**
     * received must hold at least 32 bytes. The token copy runs outside any try block, so a
     * shorter array throws out of this method instead of returning a code.
     */
    public synchronized int processSecurityExit(byte[] received, String guiUserId, String guiPassword, String serverName, String qmgrPassword, int supportedVersion, boolean requireQmgrPassword)
    {
        int                 returnCode = CMQXC.MQXCC_SUPPRESS_FUNCTION;
        
        this.responseBuffer = new byte[0];
        
        FileLogger.logBytesLine(logMode, logFile, true, (logPrefix + "processSecurityExit()").getBytes());

        // The token is bytes 16 to 31 of the received message.
        byte[] token = new byte[16];
        for (int i = 0; i < 16; i++)
        {
            token[i] = received[16+i];
        }
        
        // When byte 13 is 'I' or 'Z' the token is run through AsciiConverter before logging;
        // otherwise it is logged as raw bytes.
        if ((received[13] == 'I') || (received[13] == 'Z'))
        {
            FileLogger.logBytesLine(logMode, logFile, true, (logPrefix + "processSecurityExit - ascii Token=" + new String(AsciiConverter.toAscii(token))).getBytes());
        }
        else
        {
            FileLogger.logBytesLine(logMode, logFile, true, (logPrefix + "processSecurityExit - Token=" + new String(token)).getBytes());
        }
        
        // sendSM1 returns MQXCC_SEND_SEC_MSG once the buffer is built and MQXCC_SUPPRESS_FUNCTION
        // if any step throws.
        returnCode = sendSM1(token, guiUserId, guiPassword, serverName, qmgrPassword, supportedVersion, requireQmgrPassword);
        
        FileLogger.logBytesLine(logMode, logFile, true, (logPrefix + "processSecurityExit - responseBuffer.length=" + this.responseBuffer.length).getBytes());

        return returnCode;
    }
    
    private synchronized int sendSM1(byte[] token, String guiUserId, String guiPassword, String serverName, String qmgrPassword, int supportedVersion, boolean requireQmgrPassword)
    {
        FileLogger.logBytesLine(logMode, logFile, true, (logPrefix + "sendSM1() - send user info : userId=" + guiUserId).getBytes());
        String formattedUserID = null;
        String serverOrDomain = serverName;
        int returnCode = CMQXC.MQXCC_SUPPRESS_FUNCTION;
        
        this.responseBuffer = new byte[0];
        
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        
        try
        {
            FileLogger.logBytesLine(logMode, logFile, true, (logPrefix + "sendSM1() - supportedVersion=" + supportedVersion).getBytes());
            // "MQAUSX" plus two spaces gives an 8-byte header, followed by four version digits.
            // Any supportedVersion other than 2, 3 or 4 writes "0100".
            os.write(("MQAUSX" + "  ").getBytes());
            if (supportedVersion == 4)
            {
                os.write(("0" + "4" + "00").getBytes());
            }
            else if (supportedVersion == 3)
            {
                os.write(("0" + "3" + "00").getBytes());
            }
            else if (supportedVersion == 2)
            {
                os.write(("0" + "2" + "00").getBytes());
            }
            else
            {
                os.write(("0" + "1" + "00").getBytes());
            }
            
            os.write('B');
            
            // Only the low 7 bits of the password length are sent, so a length of 10 stays 10 but
            // 130 becomes 2.
            os.write((char)( guiPassword.length() & (0xff - 128) ));
            os.write('Y');
            os.write(0);

            byte[] userName = new byte[32];
            
            for (int i = 0; i < 32; i++)
            {
                userName[i] = (byte)0;
            }

            // A plain user ID (no '@' and no backslash) is null-padded to 32 and replaces the
            // zeroed array, so no marker byte is used.
            if ((guiUserId.indexOf('@') == -1) && (guiUserId.indexOf('\\') == -1))
            {
                formattedUserID = StringUtils.padWithNull(guiUserId.trim(), 32).toString();
                userName = formattedUserID.getBytes();
            }
            else
            {
                // '@' is checked first, so an ID holding both characters is split at the '@'. For
                // example "user@dom" gives marker 1, user "user" and domain "dom", and the domain
                // replaces serverName in the server field.
                if (guiUserId.indexOf('@') != -1)
                {
                    userName[0] = 1;
                    int atPos = guiUserId.indexOf('@');
                    formattedUserID = guiUserId.substring(0,atPos);
                    serverOrDomain = guiUserId.substring(atPos+1);
                }
                else
                {
                    userName[0] = 2;
                    int atPos = guiUserId.lastIndexOf('\\');
                    serverOrDomain = guiUserId.substring(0,atPos);
                    formattedUserID = guiUserId.substring(atPos+1);
                }
                
                formattedUserID = StringUtils.padWithNull(formattedUserID.trim(), 31).toString();
                byte[] uid = formattedUserID.getBytes();
                // Byte 0 keeps the marker, and at most 31 ID bytes fill positions 1 to 31.
                for (int i = 1; ((i < 32) && (i < uid.length)); i++)
                {
                    userName[i] = uid[i-1];
                }
            }
            
            // 188 + 1 (OS initial) + 1 ('J') + 10 (release) + 12 (user.name) = 212, the same width
            // as the single field in the else branch. The user name field therefore starts at byte
            // 228 in either case, when padWithNull returns exactly the requested length.
            if (supportedVersion >= 3)
            {
                // Server name, or the domain of a user ID given with @ or a backslash
                os.write(StringUtils.padWithNull(serverOrDomain.trim(), 188).toString().getBytes());
                
                String osName = System.getProperty("os.name");
                if ((osName == null) || ("".equals(osName)))
                {
                    os.write('?');
                }
                else
                {
                    // write(int) keeps only the low 8 bits of the first character of os.name.
                    os.write(osName.charAt(0));
                }
                
                os.write('J');
                
                // Release
                os.write(StringUtils.padWithNull("3.5.0.1", 10).toString().getBytes());
                
                // User ID
                os.write(StringUtils.padWithNull(System.getProperty("user.name").trim(), 12).toString().getBytes());
            }
            else
            {
                // Server name, or the domain of a user ID given with @ or a backslash
                os.write(StringUtils.padWithNull(serverOrDomain.trim(), 212).toString().getBytes());
            }
            
            os.write(userName);
            
            // The password is right-padded with spaces to 32 characters. Bytes 0 to 15 and 16 to
            // 31 become the two plaintext halves.
            String pad = " ";
            String paddedString = StringUtils.padRight(guiPassword, pad, 32);
            byte[] buf = paddedString.getBytes();
            
            byte[] encryptedPassword = null;
            // From version 2, AES-256 is used with a 32-byte key made by repeating the 16-byte
            // token twice. Each half is encrypted on its own as a single block with the same key,
            // giving 32 bytes. Version 1 and below use TeaCipher keyed by the token instead.
            if (supportedVersion >= 2)
            {
            	byte[] plainBlock1 = new byte[16];
            	byte[] plainBlock2 = new byte[16];
            	byte[] cipherBlock1 = new byte[16];
            	byte[] cipherBlock2 = new byte[16];
            	
            	byte[] aesKey = new byte[32];
            	
            	for (int i = 0; i < 16; i++)
            	{
                	aesKey[i] = token[i];
                	aesKey[i+16] = token[i];
                	
            		plainBlock1[i] = buf[i];
            		plainBlock2[i] = buf[i+16];
            	}
                
            	// 
            	// Code to do the encrypting
            	//
            	AesCipher		aes = new AesCipher();

            	aes.setKey(aesKey, 256, AesCipher.MODE_ENCRYPT);
            	aes.encrypt(plainBlock1, cipherBlock1);
            	aes.encrypt(plainBlock2, cipherBlock2);
            	
            	encryptedPassword = new byte[32];
            	for (int i = 0; i < 16; i++)
            	{
            		encryptedPassword[i] = cipherBlock1[i];
            		encryptedPassword[i+16] = cipherBlock2[i];
            	}
            	FileLogger.logBytesLine(logMode, logFile, true, (logPrefix + "sendSM1 - AES - EncryptedPassword Length=" + encryptedPassword.length).getBytes());
            }
            else
            {
	            TeaCipher t = new TeaCipher(token, logMode, logFile);
	            encryptedPassword = t.encrypt(buf, 32);
	            FileLogger.logBytesLine(logMode, logFile, true, (logPrefix + "sendSM1 - TEAV - EncryptedPassword Length=" + encryptedPassword.length).getBytes());
            }
            os.write(encryptedPassword);

            /*
             * Now, write out the queue manager password
             */
            if (supportedVersion >= 4)
            {
             	// From version 4 this block is always 36 bytes. It is either the 1, length, 0, 0
             	// header plus 32 encrypted bytes, or 36 zero bytes when the password is not
             	// required, null or empty. So a version 4 message is 16 + 212 + 32 + 32 + 36 = 328
             	// bytes when the padding helpers return exact lengths.
             	byte[] qmgrEncryptedPassword = null;
             	
	            if ((requireQmgrPassword) && (qmgrPassword != null) && (!"".equals(qmgrPassword)))
	            {
	                // The same 7-bit mask as the user password, e.g. a 12-character password is
	                // sent as 12.
	                char qLen = (char)(qmgrPassword.length() & (0xff - 128));
	                
	                pad = " ";
	                String paddedQMgrPassword = StringUtils.padRight(qmgrPassword, pad, 32);
	                byte[] qmBuf = paddedQMgrPassword.getBytes();

	               	byte[] plainBlock1 = new byte[16];
	               	byte[] plainBlock2 = new byte[16];
	               	byte[] cipherBlock1 = new byte[16];
	               	byte[] cipherBlock2 = new byte[16];
	               	
	               	byte[] aesKey = new byte[32];
	               	
	               	for (int i = 0; i < 16; i++)
	               	{
	                   	// The key is built from the token exactly as for the user password, so
	                   	// both passwords are encrypted under the same key.
	                   	aesKey[i] = token[i];
	                   	aesKey[i+16] = token[i];
	                   	
	               		plainBlock1[i] = qmBuf[i];
	               		plainBlock2[i] = qmBuf[i+16];
	               	}
	                   
	               	// 
	               	// Code to do the encrypting
	               	//
	               	AesCipher		aes = new AesCipher();
	
	               	aes.setKey(aesKey, 256, AesCipher.MODE_ENCRYPT);
	               	aes.encrypt(plainBlock1, cipherBlock1);
	               	aes.encrypt(plainBlock2, cipherBlock2);
	               	
	               	qmgrEncryptedPassword = new byte[32];
	               	for (int i = 0; i < 16; i++)
	               	{
	               		qmgrEncryptedPassword[i] = cipherBlock1[i];
	               		qmgrEncryptedPassword[i+16] = cipherBlock2[i];
	               	}

	                // block header: marker, password length, two zero bytes
	                os.write(1);
	                
	                os.write(qLen);
	                
	                os.write(0);
	                
	                os.write(0);
	                
	                os.write(qmgrEncryptedPassword);
	               
	                FileLogger.logBytesLine(logMode, logFile, true, (logPrefix + "sendSM1 - AES - QMEncryptedPassword Length=" + qmgrEncryptedPassword.length).getBytes());
	            }
	            else
	            {
	            	byte[] emptyBytes = new byte[36];
	            	for (int i = 0; i < emptyBytes.length; i++)
	            	{
	            		emptyBytes[i] = 0;
	            	}
	            	os.write(emptyBytes);
	            }
            }
            
            os.flush();
            // The buffer is taken before close and before the return code is set. An exception in
            // any earlier step leaves responseBuffer empty and the code at
            // MQXCC_SUPPRESS_FUNCTION.
            this.responseBuffer = os.toByteArray();
            
            FileLogger.logBytesLine(logMode, logFile, true, (logPrefix + "sendSM1 - responseBuffer.length=" + this.responseBuffer.length).getBytes());
            
            os.close();
            
            returnCode = CMQXC.MQXCC_SEND_SEC_MSG;
        }
        catch (Exception e)
        {
            // The exception message goes both to standard output and to the log file; the caller
            // sees only the suppress return code.
            System.out.println("Exception: " + e.getLocalizedMessage());
            
            String tmp = logPrefix + "Exception: " + e.getLocalizedMessage();
            FileLogger.logBytesLine(logMode, logFile, true, tmp.getBytes());
            
            returnCode = CMQXC.MQXCC_SUPPRESS_FUNCTION;
        }
        
        return returnCode;
    }
    
    /**
     * Returns the stored array itself, not a copy. It holds the result of the most recent
     * processSecurityExit call on this instance.
     */
    public synchronized byte[] getResponseBuffer()
    {
        return this.responseBuffer;
    }
}
