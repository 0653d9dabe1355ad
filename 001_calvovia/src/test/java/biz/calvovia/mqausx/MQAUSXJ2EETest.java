/*
 * Checks the MQAUSXJ2EE exit by connecting through StandIn with credentials from constructor
 * arguments, exit data, keyword and encrypted files, system properties and connect properties,
 * then reading back the user ID or MQ reason code. Further cases set reject patterns, server flags
 * and a log, or call securityExit directly with built messages. The helpers write files into
 * StandIn.home and build encrypted password tokens; write is also used by DialogExitsTest.
 */
package biz.calvovia.mqausx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import biz.calvovia.mqausx.utils.TeaCipher;
import biz.calvovia.utils.handlers.StringUtils;

import com.ibm.mq.MQChannelDefinition;
import com.ibm.mq.MQChannelExit;
import com.ibm.mq.constants.CMQC;
import com.ibm.mq.constants.CMQXC;

import java.io.File;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Hashtable;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class MQAUSXJ2EETest
{
    @BeforeEach
    void setUp() throws Exception
    {
        StandIn.reset();
    }

    @Test
    void connectsWithTheRightPasswordAndIsRefusedWithAWrongOne() throws Exception
    {
        // A user ID of app shows that the exit's login reached the queue manager; no credentials
        // at all gives MQRC_SECURITY_ERROR rather than MQRC_NOT_AUTHORIZED.
        assertEquals("app", StandIn.connect(new MQAUSXJ2EE("app", "secret")));
        assertEquals(CMQC.MQRC_NOT_AUTHORIZED, StandIn.reason(new MQAUSXJ2EE("app", "wrong")));
        assertEquals(CMQC.MQRC_SECURITY_ERROR, StandIn.reason(new MQAUSXJ2EE()));
    }

    @Test
    void credentialsComeFromExitDataKeywordFilesAndEncryptedFiles() throws Exception
    {
        // Exit data is either a semicolon list with u and p for user and password, or the path of
        // a keyword or encrypted file.
        assertEquals("app", StandIn.connect(new MQAUSXJ2EE("u=app;p=secret;s=SRV")));
        assertEquals(CMQC.MQRC_NOT_AUTHORIZED, StandIn.reason(new MQAUSXJ2EE("u=app;p=nope")));

        File keywords = write("keys.txt", "UserID=app\nPassword=secret\n");
        assertEquals("app", StandIn.connect(new MQAUSXJ2EE(keywords.getPath())));

        // An encrypted line is the user, a colon and the token, optionally followed by a colon and
        // a third field; a token made from another password is refused.
        File aes = write("aes.enc", "app:" + encAes("secret", 'x', 'y') + ":SRV\n");
        assertEquals("app", StandIn.connect(new MQAUSXJ2EE(aes.getPath())));
        File tea = write("tea.enc", "app:" + encTea("secret", 'p', 'q') + "\n");
        assertEquals("app", StandIn.connect(new MQAUSXJ2EE(tea.getPath())));
        File wrong = write("wrong.enc", "app:" + encAes("other", 'x', 'y') + "\n");
        assertEquals(CMQC.MQRC_NOT_AUTHORIZED, StandIn.reason(new MQAUSXJ2EE(wrong.getPath())));
    }

    @Test
    void systemPropertiesComeBeforeExitDataAndUidBeforeFiles() throws Exception
    {
        System.setProperty("MQAUSX_UID", "app");
        System.setProperty("MQAUSX_PWD", "secret");
        System.setProperty("MQAUSX_FILE", write("bad.txt", "UserID=app\nPassword=bad\n").getPath());
        // MQAUSX_UID and MQAUSX_PWD win over both the exit data's bad password and MQAUSX_FILE's.
        assertEquals("app", StandIn.connect(new MQAUSXJ2EE("u=app;p=bad")));

        System.clearProperty("MQAUSX_UID");
        // Without MQAUSX_UID the connect is refused, though MQAUSX_PWD still holds the right
        // password; adding MQAUSX_ENCFILE then makes it succeed while MQAUSX_FILE still names the
        // bad one.
        assertEquals(CMQC.MQRC_NOT_AUTHORIZED, StandIn.reason(new MQAUSXJ2EE()));
        System.setProperty("MQAUSX_ENCFILE", write("good.enc", "app:" + encAes("secret", 'a', 'b') + "\n").getPath());
        assertEquals("app", StandIn.connect(new MQAUSXJ2EE()));
    }

    @Test
    void channelUserIdAndMqcspCredentialsAreUsed() throws Exception
    {
        Hashtable<String, Object> p = StandIn.props(new MQAUSXJ2EE());
        p.put(CMQC.USER_ID_PROPERTY, "app");
        p.put(CMQC.PASSWORD_PROPERTY, "secret");
        assertEquals("app", StandIn.connect(p));

        p = StandIn.props(new MQAUSXJ2EE());
        p.put(CMQC.USER_ID_PROPERTY, "app");
        p.put(CMQC.PASSWORD_PROPERTY, "secret");
        p.put(CMQC.USE_MQCSP_AUTHENTICATION_PROPERTY, Boolean.TRUE);
        assertEquals("app", StandIn.connect(p));
    }

    @Test
    void serverVersionAndQueueManagerPasswordFlags() throws Exception
    {
        System.setProperty("mqstub.flags", "0x01"); // version 1: TEA
        assertEquals("app", StandIn.connect(new MQAUSXJ2EE("app", "secret")));
        System.setProperty("mqstub.flags", "0x05"); // version 3: no queue manager password block
        assertEquals("app", StandIn.connect(new MQAUSXJ2EE("app@DOMAIN", "secret")));

        System.setProperty("mqstub.flags", "0x89"); // version 4, queue manager password required
        System.setProperty("mqstub.qmgrpassword", "qmpw");
        // The q key carries the queue manager password, which is checked against
        // mqstub.qmgrpassword.
        assertEquals("app", StandIn.connect(new MQAUSXJ2EE("u=app;p=secret;q=qmpw")));
        assertEquals(CMQC.MQRC_NOT_AUTHORIZED, StandIn.reason(new MQAUSXJ2EE("u=app;p=secret;q=bad")));
    }

    @Test
    void rejectPatternsStopTheChannel() throws Exception
    {
        // Each pattern must match localhost: case is ignored, ? is one character, * any run, [..]
        // a set or range and [!..] its complement, so [!x]ocalhost matches because l is not x.
        for (String pattern : new String[] {"LOCAL*", "l?calhost", "*host", "*t", "[l]ocalhost", "[a-z]ocalhost", "[!x]ocalhost"})
        {
            System.setProperty("MQAUSX_REJECT_CONNAME", pattern);
            assertEquals(CMQC.MQRC_SECURITY_ERROR, StandIn.reason(new MQAUSXJ2EE("app", "secret")), pattern);
        }
        // None of these match: each entry of a semicolon list is tried, and local*x needs a final
        // x.
        for (String pattern : new String[] {"otherhost;10.*", "*z", "local*x", "[x-z]ocalhost"})
        {
            System.setProperty("MQAUSX_REJECT_CONNAME", pattern);
            assertEquals(0, StandIn.reason(new MQAUSXJ2EE("app", "secret")), pattern);
        }
        System.setProperty("MQAUSX_REJECT_CONNAME", "MYHOST");
        Hashtable<String, Object> p = StandIn.props(new MQAUSXJ2EE("app", "secret"));
        p.put(CMQC.HOST_NAME_PROPERTY, "MYHOST");
        assertEquals(CMQC.MQRC_SECURITY_ERROR, StandIn.reason(p));

        System.clearProperty("MQAUSX_REJECT_CONNAME");
        for (String pattern : new String[] {"QM?", "QM*", "QM*2", "qm1"})
        {
            write("MQAUSXJ.properties", "RejectQMgrName=" + pattern + "\n");
            // With queue manager QM1, QM? and QM* reject while QM*2 and qm1 do not, so case counts
            // here, unlike for connection names.
            assertEquals(pattern.startsWith("QM") && !pattern.endsWith("2") ? CMQC.MQRC_SECURITY_ERROR : 0,
                         StandIn.reason(new MQAUSXJ2EE("app", "secret")), pattern);
        }
    }

    @Test
    void onlyWellFormedSecurityMessagesAreAnswered()
    {
        MQAUSXJ2EE exit = new MQAUSXJ2EE("app", "secret");
        // -1 comes back for a message that is too short, has other first six bytes, is 243 bytes
        // long, or has letter Q at index 12; letter C needs only 32 bytes and gets 0, and A with
        // 244 bytes is answered with a message to send.
        assertEquals(-1, response(exit, "MQAUSX".getBytes()));
        assertEquals(-1, response(exit, message("MQAUSY  0400A", 244)));
        assertEquals(-1, response(exit, message("MQAUSX  0400A", 243)));
        assertEquals(-1, response(exit, message("MQAUSX  0400Q", 244)));
        assertEquals(0, response(exit, message("MQAUSX  0400C", 32)));
        assertEquals(CMQXC.MQXCC_SEND_SEC_MSG, response(exit, message("MQAUSX  0400A", 244)));
    }

    @Test
    void logModeVWritesTheLogFileWithoutThePasswords() throws Exception
    {
        File log = new File(StandIn.home, "trace.log");
        // Properties.load reads a backslash as an escape, so the path is written with forward
        // slashes.
        write("MQAUSXJ.properties", "LogMode=V\nLogFile=" + log.getPath().replace("\\", "/") + "\n");
        StandIn.connect(new MQAUSXJ2EE("app", "secret"));
        StandIn.connect(new MQAUSXJ("u=app;p=secret"));
        StandIn.connect(new MQAUSXJE6("u=app;p=secret"));
        // the message's token is all zeros, so the key of the password sent back is known
        response(new MQAUSXJ2EE("u=app;p=secret"), message("MQAUSX  0400A", 244));
        Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(new byte[32], "AES"));
        // The first 8 hex digits of the encrypted 32-byte padded password; the log must hold
        // neither these nor the plain text.
        String sent = StringUtils.toHexString(aes.doFinal(padded("secret"))).substring(0, 8);

        String text = new String(java.nio.file.Files.readAllBytes(log.toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(text.contains("CMQXC.MQXR_SEC_MSG"));
        assertFalse(text.contains("secret"));
        assertFalse(text.toUpperCase().contains(sent.toUpperCase()), sent);
    }

    /**
     * Runs securityExit without a queue manager, as for a security message on a channel to
     * localhost(1414), and returns the exit's response.
     */
    private static int response(MQAUSXJ2EE exit, byte[] data)
    {
        MQChannelExit cxp = new MQChannelExit();
        cxp.exitReason = CMQXC.MQXR_SEC_MSG;
        MQChannelDefinition cd = new MQChannelDefinition();
        cd.connectionName = "localhost(1414)";
        exit.securityExit(cxp, cd, data);
        return cxp.exitResponse;
    }

    private static byte[] message(String head, int length)
    {
        // Zero-filled, so only the head, byte 14 and the length differ; the head is copied in the
        // platform charset.
        byte[] m = new byte[length];
        System.arraycopy(head.getBytes(), 0, m, 0, head.length());
        m[14] = 0x09;
        return m;
    }

    static File write(String name, String text) throws Exception
    {
        // Files go into StandIn.home, where the exits read MQAUSXJ.properties and
        // mqausx_group.ini.
        File f = new File(StandIn.home, name);
        FileWriter w = new FileWriter(f);
        w.write(text);
        w.close();
        return f;
    }

    private static byte[] seed(char a, char b)
    {
        // A copy of the fixed seed with its last two bytes set to the token's seed characters, so
        // each pair gives another key.
        byte[] seed = "W3O9M+al51!UBT??".getBytes(StandardCharsets.US_ASCII);
        seed[14] = (byte) a;
        seed[15] = (byte) b;
        return seed;
    }

    private static byte[] padded(String password)
    {
        // Pads with spaces to 32 characters, two AES blocks: secret becomes 6 letters and 26
        // spaces; a longer password is not cut.
        return String.format("%-32s", password).getBytes(StandardCharsets.US_ASCII);
    }

    /** A password token of an encrypted credentials file: marker, two seed chars, Base64 cipher text. */
    static String encAes(String password, char a, char b) throws Exception
    {
        // The AES-256 key is the 16-byte seed twice; the token is A, the two seed characters and
        // Base64 of 32 cipher bytes, 44 characters.
        byte[] key = new byte[32];
        System.arraycopy(seed(a, b), 0, key, 0, 16);
        System.arraycopy(seed(a, b), 0, key, 16, 16);
        Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
        return "A" + a + b + Base64.getEncoder().encodeToString(aes.doFinal(padded(password)));
    }

    private static String encTea(String password, char a, char b)
    {
        // The TEA token uses the same seed and padding, marked with $ instead of A.
        byte[] cipher = new TeaCipher(seed(a, b), "N", "none").encrypt(padded(password), 32);
        return "$" + a + b + Base64.getEncoder().encodeToString(cipher);
    }
}
