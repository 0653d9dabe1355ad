package biz.calvovia.mqausx.objects;

public class AppConstants 
{
	public static final String VERSION               = "3.5.0.1";
	public static final String BUILD_DATE            = "2022/12/16";
	public static final String COPYRIGHT_YEARS       = "2004-2020";
	public static final String DEFAULT_LOG_FILE      = "MQAUSXJ.log"; 
	
	public static final String PRODUCT_ID            = "MQAUSX  ";
	public static final String CODE_0100             = "0100";
	public static final String CODE_0200             = "0200";
	public static final String CODE_0300             = "0300";
	public static final String CODE_0400             = "0400";
	
	public static final int    ID_LENGTH             = 16;
	public static final char   TYPE_A                = 'A';
	public static final char   TYPE_C                = 'C';
	public static final char   TYPE_E                = 'E';
	public static final char   TYPE_B                = 'B';
	public static final char   TYPE_D                = 'D';
	public static final char   TYPE_F                = 'F';
	public static final char   FLAG_YES              = 'Y';
	public static final char   CHAR_NUL              = '\u0000';
	public static final char   STATE_1               = '\u0001';
	public static final char   STATE_2               = '\u0002';
	public static final int    MAX_RECORD_LENGTH     = 244;
	public static final int    NAME_LENGTH           = 32;
	public static final int    SHORT_NAME_LENGTH     = 16;
	public static final int    PAGE_LIMIT            = 3968;
	public static final int    OFFSET_A              = 12;
	public static final int    OFFSET_B              = 13;
	public static final int    OFFSET_C              = 14;
	public static final int    KEY_LENGTH            = 32;
	public static final int    PASSWORD_LENGTH       = 16;
	public static final int    HASH_LENGTH           = 16;
	public static final int    TOKEN_LENGTH          = 32;
	public static final int    HEADER_LENGTH         = 188;
	public static final int    BODY_LENGTH           = 212;
	public static final int    RETRY_COUNT           = 10;
	public static final int    SEGMENT_LENGTH        = 12;
	
	public static final int    FLAG_BIT_1            = 1;
	public static final int    FLAG_BIT_2            = 2;
	public static final int    FLAG_BIT_4            = 4;
	public static final int    FLAG_BIT_8            = 8;
	public static final int    FLAG_BIT_128          = 128;
	public static final int    FLAG_DEFAULT          = FLAG_BIT_1; 
	
	public static final String PROP_GUI_USER_ID                = "GUIUserID";
	public static final String PROP_GUI_SERVER                 = "GUIServer";
	public static final String PROP_SAVE_SERVER_NAME           = "SaveServerName";
	public static final String PROP_LOG_MODE                   = "LogMode";
	public static final String PROP_LOG_FILE                   = "LogFile";
	public static final String PROP_SSO_TIMEOUT                = "SSO_TimeOut";
	public static final String PROP_GROUP                      = "Group";
	public static final String PROP_REJECT_CON_NAME            = "RejectConName";
	public static final String PROP_REJECT_QMGR_NAME           = "RejectQMgrName";
	
	public static final String PROP_USER_ID                    = "UserID";
	public static final String PROP_PASSWORD                   = "Password";
	public static final String PROP_SERVER_NAME                = "ServerName";
	public static final String PROP_QMGR_PASSWORD              = "QMgrPassword";
	
	public static final String SYS_PROP_UID                    = "MQAUSX_UID";
	public static final String SYS_PROP_PWD                    = "MQAUSX_PWD";
	public static final String SYS_PROP_SERVER                 = "MQAUSX_SERVER";
	public static final String SYS_PROP_QMGR_PWD               = "MQAUSX_QMGR_PWD";
	public static final String SYS_PROP_FILE                   = "MQAUSX_FILE";
	public static final String SYS_PROP_ENC_FILE               = "MQAUSX_ENCFILE";
	public static final String SYS_PROP_DEBUG                  = "MQAUSX_DEBUG";
	public static final String SYS_PROP_NO_SSO                 = "MQAUSX_NO_SSO";
	public static final String SYS_PROP_SSO_TIMEOUT            = "MQAUSX_SSO_TIMEOUT";
	public static final String SYS_PROP_REJECT_CONNAME         = "MQAUSX_REJECT_CONNAME";
	public static final String SYS_PROP_REJECT_QMGR_NAME       = "MQAUSX_REJECT_QMGR_NAME";
	public static final String SYS_PROP_CLIENT_HOME            = "MQAUSXCLNT_HOME";
	
	public static final long   MILLIS_PER_MINUTE               = 60000;
	public static final long   DEFAULT_SSO_TIMEOUT_MILLIS      = 12 * 60 * MILLIS_PER_MINUTE; // 12 Hours
}
