/*
 * STAND-IN for the IBM MQ queue manager. It is not IBM's class: it replaces the client's
 * com.ibm.mq.MQQueueManager on the class path of the tests, the example and local runs, where no
 * queue manager exists. Queues are folders under <mqstub.dir>/<queue manager name>/ and a message
 * is one file (see MQQueue). A client connect plays the channel security flows with the
 * configured channel security exit, as a server-side MQAUSX exit would. With a real queue manager
 * the stand-in jar is simply left off the class path.
 *
 * Settings (system properties):
 *   mqstub.dir     folder of the queues (default <java.io.tmpdir>/mq-stand-in)
 *   mqstub.users   accepted users, user:password,user2:password2
 *   mqstub.qmgrpassword  queue manager password checked when the flags ask for one (0x80)
 *   mqstub.flags   flag byte of the 'A' message (default 0x09: version 4, client may choose
 *                  the server name); 0x08 v4, 0x04 v3, 0x02 v2, none of them v1
 *   mqstub.server  server name sent in the 'A' message (default MQSTUB)
 */
package com.ibm.mq;

import com.ibm.mq.constants.CMQC;
import com.ibm.mq.constants.CMQXC;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class MQQueueManager
{
    static final SecureRandom RANDOM = new SecureRandom();

    public String name;
    final File dir;
    final String connectionId = Long.toHexString(RANDOM.nextLong() & Long.MAX_VALUE);
    /** The user the queue manager puts into the identity context of a message. */
    String contextUserId;
    private boolean connected;

    private MQSecurityExit exit;
    private MQChannelExit exitParms;
    private MQChannelDefinition channelDef;

    /** Files put under syncpoint (not yet visible) and files got under syncpoint (hidden). */
    final List<File> pendingPuts = new ArrayList<File>();
    final List<File> pendingGets = new ArrayList<File>();

    public MQQueueManager(String queueManagerName) throws MQException
    {
        this(queueManagerName, null);
    }

    public MQQueueManager(String queueManagerName, Hashtable properties) throws MQException
    {
        this.name = queueManagerName == null ? "" : queueManagerName.trim();
        Hashtable p = properties == null ? new Hashtable() : properties;
        String host = (String) setting(p, CMQC.HOST_NAME_PROPERTY, MQEnvironment.hostname);
        Object port = setting(p, CMQC.PORT_PROPERTY, Integer.valueOf(MQEnvironment.port));
        String userId = (String) setting(p, CMQC.USER_ID_PROPERTY, MQEnvironment.userID);
        String password = (String) setting(p, CMQC.PASSWORD_PROPERTY, MQEnvironment.password);
        this.contextUserId = (userId != null && userId.trim().length() > 0) ? userId.trim() : System.getProperty("user.name");

        File base = new File(System.getProperty("mqstub.dir", new File(System.getProperty("java.io.tmpdir"), "mq-stand-in").getPath()));
        this.dir = new File(base, this.name);
        if (!this.dir.isDirectory())
        {
            throw new MQException(CMQC.MQCC_FAILED, CMQC.MQRC_Q_MGR_NAME_ERROR, this);
        }

        Object exitObject = setting(p, CMQC.SECURITY_EXIT_PROPERTY, setting(p, CMQC.CHANNEL_SECURITY_EXIT_PROPERTY,
                                    MQEnvironment.securityExit != null ? MQEnvironment.securityExit : MQEnvironment.channelSecurityExit));
        // No network connection is ever made here: a non-empty host only decides whether the
        // security exit flows run, and together with the port it fills the connection name. The
        // IBM class instead opens a client channel to that host and port.
        if (host != null && host.trim().length() > 0 && exitObject instanceof MQSecurityExit)
        {
            this.exit = (MQSecurityExit) exitObject;
            this.exitParms = new MQChannelExit();
            this.exitParms.exitID = MQChannelExit.MQXT_CHANNEL_SEC_EXIT;
            this.exitParms.maxSegmentLength = 32768;
            this.channelDef = new MQChannelDefinition();
            this.channelDef.connectionName = host.trim() + "(" + port + ")";
            this.channelDef.channelName = (String) setting(p, CMQC.CHANNEL_PROPERTY, MQEnvironment.channel);
            this.channelDef.queueManagerName = this.name;
            this.channelDef.securityUserData = (String) setting(p, CMQC.SECURITY_EXIT_USER_DATA_PROPERTY,
                    setting(p, CMQC.CHANNEL_SECURITY_EXIT_USER_DATA_PROPERTY,
                            MQEnvironment.securityExitUserData != null ? MQEnvironment.securityExitUserData : MQEnvironment.channelSecurityExitUserData));
            this.channelDef.remoteUserId = userId;
            this.channelDef.remotePassword = password;
            if (Boolean.TRUE.equals(p.get(CMQC.USE_MQCSP_AUTHENTICATION_PROPERTY)) && userId != null)
            {
                MQConnectionSecurityParameters csp = new MQConnectionSecurityParameters();
                csp.setAuthenticationType(CMQC.MQCSP_AUTH_USER_ID_AND_PWD);
                csp.setCSPUserId(userId);
                csp.setCSPPassword(password == null ? "" : password);
                this.exitParms.setMQCSP(csp);
            }
            securityFlows();
        }
        this.connected = true;
    }

    private static Object setting(Hashtable p, String key, Object fallback)
    {
        return p.get(key) != null ? p.get(key) : fallback;
    }

    private byte[] callExit(int reason, byte[] data)
    {
        this.exitParms.exitReason = reason;
        this.exitParms.exitResponse = CMQXC.MQXCC_OK;
        return this.exit.securityExit(this.exitParms, this.channelDef, data);
    }

    private void refuse(int reason) throws MQException
    {
        callExit(CMQXC.MQXR_TERM, null);
        throw new MQException(CMQC.MQCC_FAILED, reason, this);
    }

    /** MQXR_INIT, MQXR_INIT_SEC, the 'A' / 'B' / 'C' security messages; MQXR_TERM on disconnect. */
    private void securityFlows() throws MQException
    {
        callExit(CMQXC.MQXR_INIT, null);
        if (this.exitParms.exitResponse != CMQXC.MQXCC_OK) refuse(CMQC.MQRC_SECURITY_ERROR);
        callExit(CMQXC.MQXR_INIT_SEC, null);
        if (this.exitParms.exitResponse != CMQXC.MQXCC_OK) refuse(CMQC.MQRC_SECURITY_ERROR);

        int flags = Integer.decode(System.getProperty("mqstub.flags", "0x09")).intValue();
        byte[] token = new byte[16];
        RANDOM.nextBytes(token);
        byte[] a = new byte[244];
        System.arraycopy("MQAUSX  0400A".getBytes(StandardCharsets.US_ASCII), 0, a, 0, 13);
        a[13] = 'U';
        a[14] = (byte) flags;
        System.arraycopy(token, 0, a, 16, 16);
        byte[] server = pad(System.getProperty("mqstub.server", "MQSTUB"), 188, (byte) ' ');
        System.arraycopy(server, 0, a, 32, 188);

        byte[] b = callExit(CMQXC.MQXR_SEC_MSG, a);
        if (this.exitParms.exitResponse != CMQXC.MQXCC_SEND_SEC_MSG
            && this.exitParms.exitResponse != CMQXC.MQXCC_SEND_AND_REQUEST_SEC_MSG) refuse(CMQC.MQRC_SECURITY_ERROR);
        if (b == null || b.length < 292 || !new String(b, 0, 6, StandardCharsets.US_ASCII).equals("MQAUSX") || b[12] != 'B')
        {
            refuse(CMQC.MQRC_SECURITY_ERROR);
        }

        // user name: 32 bytes at 228; a leading 1 or 2 marks user@domain or domain\\user
        int from = (b[228] == 1 || b[228] == 2) ? 229 : 228;
        String user = new String(b, from, 260 - from, StandardCharsets.ISO_8859_1).replace('\0', ' ').trim();
        int version = b[9] - '0';
        String password = decryptPassword(Arrays.copyOfRange(b, 260, 292), token, version, b[13]);
        boolean accepted = isAccepted(user, password);
        if ((flags & 0x80) == 0x80)
        {
            String qmgrPassword = (version >= 4 && b.length >= 328 && b[292] == 1)
                    ? decryptPassword(Arrays.copyOfRange(b, 296, 328), token, version, b[293]) : "";
            accepted = accepted && qmgrPassword.equals(System.getProperty("mqstub.qmgrpassword", ""));
        }
        if (!accepted) refuse(CMQC.MQRC_NOT_AUTHORIZED);
        this.contextUserId = user;

        byte[] c = new byte[32];
        System.arraycopy("MQAUSX  0400C".getBytes(StandardCharsets.US_ASCII), 0, c, 0, 13);
        callExit(CMQXC.MQXR_SEC_MSG, c);
        if (this.exitParms.exitResponse != CMQXC.MQXCC_OK) refuse(CMQC.MQRC_SECURITY_ERROR);
    }

    static byte[] pad(String s, int length, byte filler)
    {
        byte[] out = new byte[length];
        Arrays.fill(out, filler);
        byte[] in = s.getBytes(StandardCharsets.ISO_8859_1);
        System.arraycopy(in, 0, out, 0, Math.min(length, in.length));
        return out;
    }

    /** Version 2 and up: AES-256 with the token twice as key; version 1: TEA with the token. */
    private static String decryptPassword(byte[] encrypted, byte[] token, int version, int length) throws MQException
    {
        byte[] plain;
        try
        {
            if (version >= 2)
            {
                byte[] key = new byte[32];
                System.arraycopy(token, 0, key, 0, 16);
                System.arraycopy(token, 0, key, 16, 16);
                Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
                aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
                plain = aes.doFinal(encrypted);
            }
            else
            {
                plain = teaDecrypt(encrypted, token);
            }
        }
        catch (Exception e)
        {
            throw new MQException(CMQC.MQCC_FAILED, CMQC.MQRC_SECURITY_ERROR, e);
        }
        int n = Math.min(length & 0x7f, plain.length);
        return new String(plain, 0, n, StandardCharsets.ISO_8859_1);
    }

    private static byte[] teaDecrypt(byte[] in, byte[] key)
    {
        int[] k = new int[4];
        for (int i = 0; i < 4; i++)
        {
            k[i] = ((key[4 * i] & 0xff) << 24) | ((key[4 * i + 1] & 0xff) << 16) | ((key[4 * i + 2] & 0xff) << 8) | (key[4 * i + 3] & 0xff);
        }
        byte[] out = new byte[in.length];
        for (int pos = 0; pos + 8 <= in.length; pos += 8)
        {
            int v0 = word(in, pos), v1 = word(in, pos + 4);
            int sum = 0xc6ef3720, delta = 0x9e3779b9;
            for (int n = 0; n < 32; n++)
            {
                v1 -= (((v0 << 4) ^ (v0 >>> 5)) + v0) ^ (sum + k[(sum >>> 11) & 3]);
                sum -= delta;
                v0 -= (((v1 << 4) ^ (v1 >>> 5)) + v1) ^ (sum + k[sum & 3]);
            }
            for (int i = 0; i < 4; i++)
            {
                out[pos + i] = (byte) (v0 >>> (24 - 8 * i));
                out[pos + 4 + i] = (byte) (v1 >>> (24 - 8 * i));
            }
        }
        return out;
    }

    private static int word(byte[] b, int p)
    {
        return ((b[p] & 0xff) << 24) | ((b[p + 1] & 0xff) << 16) | ((b[p + 2] & 0xff) << 8) | (b[p + 3] & 0xff);
    }

    private static boolean isAccepted(String user, String password)
    {
        for (String entry : System.getProperty("mqstub.users", "").split(","))
        {
            int colon = entry.indexOf(':');
            if (colon > 0 && entry.substring(0, colon).trim().equals(user) && entry.substring(colon + 1).equals(password))
            {
                return true;
            }
        }
        return false;
    }

    void checkConnected() throws MQException
    {
        if (!this.connected) throw new MQException(CMQC.MQCC_FAILED, CMQC.MQRC_CONNECTION_BROKEN, this);
    }

    public boolean isConnected()
    {
        return this.connected;
    }

    public synchronized MQQueue accessQueue(String queueName, int openOptions) throws MQException
    {
        checkConnected();
        return new MQQueue(this, queueName, openOptions);
    }

    public synchronized MQQueue accessQueue(String queueName, int openOptions, String queueManagerName,
                                            String dynamicQueueName, String alternateUserId) throws MQException
    {
        // This overload ignores the queue manager name, the dynamic queue name and the alternate
        // user id, and opens the queue just as the two-argument form does. The IBM class uses them
        // to open remote, dynamic or alternate-user queues.
        return accessQueue(queueName, openOptions);
    }

    public MQDistributionList accessDistributionList(MQDistributionListItem[] items, int openOptions) throws MQException
    {
        return new MQDistributionList(this, items, openOptions, null);
    }

    /** Makes the syncpoint puts visible and removes the syncpoint gets. */
    public synchronized void commit() throws MQException
    {
        checkConnected();
        for (File f : this.pendingPuts)
        {
            String n = f.getName();
            f.renameTo(new File(f.getParentFile(), n.substring(0, n.indexOf('.')) + MQQueue.VISIBLE));
        }
        for (File f : this.pendingGets)
        {
            f.delete();
        }
        this.pendingPuts.clear();
        this.pendingGets.clear();
    }

    /** Drops the syncpoint puts and restores the syncpoint gets to their queues. */
    public synchronized void backout() throws MQException
    {
        checkConnected();
        for (File f : this.pendingPuts)
        {
            f.delete();
        }
        for (File f : this.pendingGets)
        {
            String n = f.getName();
            f.renameTo(new File(f.getParentFile(), n.substring(0, n.indexOf('.')) + MQQueue.VISIBLE));
        }
        this.pendingPuts.clear();
        this.pendingGets.clear();
    }

    /** A normal disconnect commits the unit of work, then the security exit is ended. */
    public synchronized void disconnect() throws MQException
    {
        if (!this.connected) return;
        commit();
        this.connected = false;
        if (this.exit != null)
        {
            callExit(CMQXC.MQXR_TERM, null);
        }
    }
}
