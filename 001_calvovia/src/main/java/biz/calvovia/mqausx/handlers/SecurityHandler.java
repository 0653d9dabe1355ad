package biz.calvovia.mqausx.handlers;

import biz.calvovia.mqausx.utils.AesCipher;
import biz.calvovia.mqausx.utils.TeaCipher;
import biz.calvovia.utils.handlers.AsciiConverter;
import biz.calvovia.utils.handlers.FileLogger;
import biz.calvovia.utils.handlers.StringUtils;
import java.io.ByteArrayOutputStream;

/**
 * This class will process the MQ SecurityExit.
 */
public class SecurityHandler
{
    private static final String logPrefix      = "SecurityHandler.java: ";
    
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
    
    public synchronized int processSecurityExit2(byte[] received, String guiUserId, String guiPassword, String queueMgrName, String qmgrPassword, int supportedVersion, boolean saveQMgrPassword)
    {
        int                 returnCode = -1;
        
        this.responseBuffer = new byte[0];
        
        FileLogger.logBytesLine(logMode, logFile, true, (logPrefix + "processSecurityExit()").getBytes());

        byte[] token = new byte[16];
        for (int i = 0; i < 16; i++)
        {
            token[i] = received[16+i];
        }
        
        if ((received[13] == 'I') || (received[13] == 'Z'))
        {
            FileLogger.logBytesLine(logMode, logFile, true, (logPrefix + "processSecurityExit - ascii Token=" + new String(AsciiConverter.toAscii(token))).getBytes());
        }
        else
        {
            FileLogger.logBytesLine(logMode, logFile, true, (logPrefix + "processSecurityExit - Token=" + new String(token)).getBytes());
        }
        
        returnCode = sendSM12(token, guiUserId, guiPassword, queueMgrName, qmgrPassword, supportedVersion, saveQMgrPassword);
        
        FileLogger.logBytesLine(logMode, logFile, true, (logPrefix + "processSecurityExit - responseBuffer.length=" + this.responseBuffer.length).getBytes());

        return returnCode;
    }
    
    private synchronized int sendSM12(byte[] token, String guiUserId, String guiPassword, String queueMgrName, String qmgrPassword, int supportedVersion, boolean saveQMgrPassword)
    {
        FileLogger.logBytesLine(logMode, logFile, true, (logPrefix + "sendSM1() - send user info : userId=" + guiUserId).getBytes());
        byte[] foo = token;
        String formattedUserID = null;
        String id = guiUserId;
        String pw = guiPassword;
        String grp = queueMgrName;
        String group = qmgrPassword;
        int returnCode = -1;
        
        this.responseBuffer = new byte[0];
        
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        
        try
        {
            FileLogger.logBytesLine(logMode, logFile, true, (logPrefix + "sendSM1() - supportedVersion=" + supportedVersion).getBytes());
            os.write((byte[])("MQAUSX" + "  ").getBytes());
            if (supportedVersion == 4)
            {
                os.write((byte[])("0" + "4" + "00").getBytes());
            }
            else if (supportedVersion == 3)
            {
                os.write((byte[])("0" + "3" + "00").getBytes());
            }
            else if (supportedVersion == 2)
            {
                os.write((byte[])("0" + "2" + "00").getBytes());
            }
            else
            {
                os.write((byte[])("0" + "1" + "00").getBytes());
            }
            
            os.write('B');
            
            String tempString = new String(pw);
            os.write((char)( tempString.length() & (0xff - 128) ));
            os.write('Y');
            os.write((char)(0));

            byte[] userName = new byte[32];
            
            for (int i = 0; i < 32; i++)
            {
                userName[i] = (byte)0;
            }

            if ((guiUserId.indexOf('@') == -1) && (guiUserId.indexOf('\\') == -1))
            {
                formattedUserID = StringUtils.padWithNull(id.trim(), 32).toString();
                byte[] uid;
                uid = formattedUserID.getBytes();
                userName = uid;
            }
            else
            {
                if (guiUserId.indexOf('@') != -1)
                {
                    userName[0] = 1;
                    int atPos = guiUserId.indexOf('@');
                    formattedUserID = guiUserId.substring(0,atPos);
                    grp = guiUserId.substring(atPos+1);
                }
                else
                {
                    userName[0] = 2;
                    int atPos = guiUserId.lastIndexOf('\\');
                    grp = guiUserId.substring(0,atPos);
                    formattedUserID = guiUserId.substring(atPos+1);
                }
                
                formattedUserID = StringUtils.padWithNull(formattedUserID.trim(), 31).toString();
                byte[] uid;
                uid = formattedUserID.getBytes();
                for (int i = 1; ((i < 32) && (i < uid.length)); i++)
                {
                    userName[i] = uid[i-1];
                }
            }
            
            if (supportedVersion >= 3)
            {
                // Queue Manager name
                os.write(StringUtils.padWithNull(grp.trim(), 188).toString().getBytes());
                
                String osName = System.getProperty("os.name");
                if ((osName == null) || ("".equals(osName)))
                {
                    os.write('?');
                }
                else
                {
                    os.write(osName.charAt(0));
                }
                
                os.write('J');
                
                // Release
                os.write((byte[])StringUtils.padWithNull("3.5.0.1", 10).toString().getBytes());
                
                // User ID
                os.write((byte[])StringUtils.padWithNull(System.getProperty("user.name").trim(), 12).toString().getBytes());
            }
            else
            {
                // Queue Manager name
                os.write(StringUtils.padWithNull(grp.trim(), 212).toString().getBytes());
            }
            
            os.write((byte[])userName);
            
            String pad = " ";
            String paddedString = StringUtils.padRight(tempString, pad, 32);
            byte[] buf = paddedString.getBytes();
            
            byte[] encryptedPassword = null;
            if (supportedVersion >= 2)
            {
            	byte[] RES1 = new byte[16];
            	byte[] RES2 = new byte[16];
            	byte[] RES3 = new byte[16];
            	byte[] RES4 = new byte[16];
            	
            	byte[] tmpFoo = new byte[32];
            	
            	for (int i = 0; i < 16; i++)
            	{
                	tmpFoo[i] = foo[i];
                	tmpFoo[i+16] = foo[i];
                	
            		RES1[i] = buf[i];
            		RES2[i] = buf[i+16];
            	}
                
            	// 
            	// Code to do the encrypting
            	//
            	AesCipher		key = new AesCipher();

            	key.setKey(tmpFoo, 256, 1);
            	key.encrypt(RES1, RES3);
            	key.encrypt(RES2, RES4);
            	
            	encryptedPassword = new byte[32];
            	for (int i = 0; i < 16; i++)
            	{
            		encryptedPassword[i] = RES3[i];
            		encryptedPassword[i+16] = RES4[i];
            	}
            	FileLogger.logBytesLine(logMode, logFile, true, (logPrefix + "sendSM1 - AES - EncryptedPassword Length=" + encryptedPassword.length).getBytes());
            }
            else
            {
	            TeaCipher t = new TeaCipher(foo, logMode, logFile);
	            encryptedPassword = t.encrypt(buf, 32);
	            FileLogger.logBytesLine(logMode, logFile, true, (logPrefix + "sendSM1 - TEAV - EncryptedPassword Length=" + encryptedPassword.length).getBytes());
            }
            os.write((byte[])(encryptedPassword));

            /*
             * Now, write out the queue manager password
             */
            if (supportedVersion >= 4)
            {
             	byte[] QMEncryptedPassword = null;
             	
	            if ((saveQMgrPassword) && (group != null) && (!"".equals(group)))
	            {
	            	tempString = new String(group);
	                char qLen = (char)(tempString.length() & (0xff - 128));
	                
	                pad = " ";
	                String paddedQMgrPassword = StringUtils.padRight(tempString, pad, 32);
	                byte[] qmBuf = paddedQMgrPassword.getBytes();

	               	byte[] RES1 = new byte[16];
	               	byte[] RES2 = new byte[16];
	               	byte[] RES3 = new byte[16];
	               	byte[] RES4 = new byte[16];
	               	
	               	byte[] tmpFoo = new byte[32];
	               	
	               	for (int i = 0; i < 16; i++)
	               	{
	                   	tmpFoo[i] = foo[i];
	                   	tmpFoo[i+16] = foo[i];
	                   	
	               		RES1[i] = qmBuf[i];
	               		RES2[i] = qmBuf[i+16];
	               	}
	                   
	               	// 
	               	// Code to do the encrypting
	               	//
	               	AesCipher		key = new AesCipher();
	
	               	key.setKey(tmpFoo, 256, 1);
	               	key.encrypt(RES1, RES3);
	               	key.encrypt(RES2, RES4);
	               	
	               	QMEncryptedPassword = new byte[32];
	               	for (int i = 0; i < 16; i++)
	               	{
	               		QMEncryptedPassword[i] = RES3[i];
	               		QMEncryptedPassword[i+16] = RES4[i];
	               	}

	                // block header: marker, password length, two zero bytes
	                os.write(1);
	                
	                os.write(qLen);
	                
	                os.write(0);
	                
	                os.write(0);
	                
	                os.write(QMEncryptedPassword);
	               
	                FileLogger.logBytesLine(logMode, logFile, true, (logPrefix + "sendSM1 - AES - QMEncryptedPassword Length=" + QMEncryptedPassword.length).getBytes());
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
            this.responseBuffer = os.toByteArray();
            
            FileLogger.logBytesLine(logMode, logFile, true, (logPrefix + "sendSM1 - responseBuffer.length=" + this.responseBuffer.length).getBytes());
            
            os.close();
            
            returnCode = -4;
        }
        catch (Exception e)
        {
            System.out.println("Exception: " + e.getLocalizedMessage());
            
            String tmp = logPrefix + "Exception: " + e.getLocalizedMessage();
            FileLogger.logBytesLine(logMode, logFile, true, tmp.getBytes());
            
            returnCode = -1;
        }
        
        return returnCode;
    }
    
    public synchronized byte[] getResponseBuffer()
    {
        return this.responseBuffer;
    }
}
