/*
 * STAND-IN for a queue of the IBM MQ queue manager (see MQQueueManager). It is not IBM's class.
 * A queue is the folder <mqstub.dir>/<queue manager>/<queue>; a message is one file
 * <sequence>.msg holding its MQMD fields, its properties and its body. Syncpoint puts wait as
 * <sequence>.put-<connection> until commit; syncpoint gets are hidden as
 * <sequence>.got-<connection> until commit or backout. Files come back in sequence (put) order,
 * so separate programs see each other's messages.
 */
package com.ibm.mq;

import com.ibm.mq.constants.CMQC;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.List;

public class MQQueue
{
    static final String VISIBLE = ".msg";
    private static final byte[] NONE = new byte[24];

    public String name;
    private final MQQueueManager qMgr;
    private final File dir;
    private final int openOptions;
    private boolean open = true;

    /** Group being put in logical order, and group being got in logical order. */
    private byte[] putGroupId;
    private int putSequence;
    private byte[] getGroupId;
    private int getSequence;

    MQQueue(MQQueueManager qMgr, String queueName, int openOptions) throws MQException
    {
        this.qMgr = qMgr;
        this.name = queueName == null ? "" : queueName.trim();
        this.dir = new File(qMgr.dir, this.name);
        this.openOptions = openOptions;
        if (this.name.length() == 0 || !this.dir.isDirectory())
        {
            throw new MQException(CMQC.MQCC_FAILED, CMQC.MQRC_UNKNOWN_OBJECT_NAME, this);
        }
    }

    /**
     * Here close only marks this object closed, and later calls are checked against that flag;
     * IBM's class also issues MQCLOSE to the queue manager.
     */
    public synchronized void close() throws MQException
    {
        this.open = false;
    }

    private void check(int wanted, int reason) throws MQException
    {
        this.qMgr.checkConnected();
        if (!this.open) throw new MQException(CMQC.MQCC_FAILED, CMQC.MQRC_HOBJ_ERROR, this);
        if ((this.openOptions & wanted) == 0) throw new MQException(CMQC.MQCC_FAILED, reason, this);
    }

    public synchronized void put(MQMessage msg, MQPutMessageOptions pmo) throws MQException
    {
        check(CMQC.MQOO_OUTPUT, CMQC.MQRC_NOT_OPEN_FOR_OUTPUT);
        if ((pmo.options & CMQC.MQPMO_NEW_MSG_ID) != 0 || msg.messageId == null || Arrays.equals(msg.messageId, NONE))
        {
            msg.messageId = newId();
        }
        if ((pmo.options & CMQC.MQPMO_NEW_CORREL_ID) != 0)
        {
            msg.correlationId = newId();
        }
        if ((pmo.options & CMQC.MQPMO_LOGICAL_ORDER) != 0
            && (msg.messageFlags & (CMQC.MQMF_MSG_IN_GROUP | CMQC.MQMF_LAST_MSG_IN_GROUP)) != 0)
        {
            if (this.putGroupId == null)
            {
                this.putGroupId = newId();
                this.putSequence = 0;
            }
            msg.groupId = this.putGroupId;
            msg.messageSequenceNumber = ++this.putSequence;
            if ((msg.messageFlags & CMQC.MQMF_LAST_MSG_IN_GROUP) != 0)
            {
                this.putGroupId = null;
            }
        }
        // Without caller-set context, this stub stores a blank accounting token and a fixed
        // putApplicationName, whereas IBM MQ takes both from the connection and from the program
        // that puts.
        if ((pmo.options & (CMQC.MQPMO_SET_IDENTITY_CONTEXT | CMQC.MQPMO_SET_ALL_CONTEXT)) == 0)
        {
            msg.userId = this.qMgr.contextUserId;
            msg.accountingToken = new byte[32];
            msg.applicationIdData = "";
        }
        if ((pmo.options & CMQC.MQPMO_SET_ALL_CONTEXT) == 0)
        {
            msg.putDateTime = new GregorianCalendar();
            msg.putApplicationName = "MQ stand-in client";
        }
        try
        {
            // The size limit comes from the JVM property mqstub.maxmsgl in this stub; IBM MQ
            // checks the queue's MAXMSGL attribute instead.
            if (msg.getMessageLength() > Integer.getInteger("mqstub.maxmsgl", 4194304).intValue())
            {
                throw new MQException(CMQC.MQCC_FAILED, CMQC.MQRC_MSG_TOO_BIG_FOR_Q, this);
            }
            boolean syncpoint = (pmo.options & CMQC.MQPMO_SYNCPOINT) != 0;
            long sequence = nextSequence();
            File target = new File(this.dir, sequence + (syncpoint ? ".put-" + this.qMgr.connectionId : VISIBLE));
            File temp = new File(this.dir, sequence + ".tmp-" + this.qMgr.connectionId);
            FileOutputStream out = new FileOutputStream(temp);
            try
            {
                out.write(serialize(msg));
            }
            finally
            {
                out.close();
            }
            temp.renameTo(target);
            if (syncpoint)
            {
                this.qMgr.pendingPuts.add(target);
            }
        }
        catch (IOException e)
        {
            throw new MQException(CMQC.MQCC_FAILED, CMQC.MQRC_RESOURCE_PROBLEM, this, e);
        }
    }

    public synchronized void get(MQMessage msg, MQGetMessageOptions gmo) throws MQException
    {
        get(msg, gmo, Integer.MAX_VALUE);
    }

    public synchronized void get(MQMessage msg, MQGetMessageOptions gmo, int maxMsgSize) throws MQException
    {
        check(CMQC.MQOO_INPUT_AS_Q_DEF | CMQC.MQOO_INPUT_SHARED | CMQC.MQOO_INPUT_EXCLUSIVE, CMQC.MQRC_NOT_OPEN_FOR_INPUT);
        boolean wait = (gmo.options & CMQC.MQGMO_WAIT) != 0;
        // Any negative waitInterval means no time limit here; IBM MQ accepts only MQWI_UNLIMITED
        // (-1) for that and rejects other negative values.
        long deadline = gmo.waitInterval < 0 ? Long.MAX_VALUE : System.currentTimeMillis() + gmo.waitInterval;
        try
        {
            while (true)
            {
                if (take(msg, gmo, maxMsgSize)) return;
                if (!wait || System.currentTimeMillis() >= deadline)
                {
                    throw new MQException(CMQC.MQCC_FAILED, CMQC.MQRC_NO_MSG_AVAILABLE, this);
                }
                Thread.sleep(50);
            }
        }
        catch (IOException e)
        {
            throw new MQException(CMQC.MQCC_FAILED, CMQC.MQRC_RESOURCE_PROBLEM, this, e);
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
            throw new MQException(CMQC.MQCC_FAILED, CMQC.MQRC_NO_MSG_AVAILABLE, this);
        }
    }

    /** Picks the first message the options allow, moves it out of the queue and fills msg. */
    private boolean take(MQMessage msg, MQGetMessageOptions gmo, int maxMsgSize) throws IOException, MQException
    {
        List<File> files = visibleFiles();
        List<MQMessage> headers = new ArrayList<MQMessage>();
        for (File f : files)
        {
            headers.add(read(f, false));
        }
        boolean logical = (gmo.options & CMQC.MQGMO_LOGICAL_ORDER) != 0;
        for (int i = 0; i < files.size(); i++)
        {
            MQMessage h = headers.get(i);
            if (h == null || !matches(h, msg, gmo.matchOptions)) continue;
            boolean grouped = (h.messageFlags & (CMQC.MQMF_MSG_IN_GROUP | CMQC.MQMF_LAST_MSG_IN_GROUP)) != 0;
            if (logical && this.getGroupId != null)
            {
                if (!Arrays.equals(h.groupId, this.getGroupId) || h.messageSequenceNumber != this.getSequence + 1) continue;
            }
            else if (logical && grouped && h.messageSequenceNumber != 1)
            {
                continue;
            }
            if (grouped && (gmo.options & CMQC.MQGMO_ALL_MSGS_AVAILABLE) != 0 && !groupComplete(h.groupId, headers))
            {
                continue;
            }
            MQMessage full = read(files.get(i), true);
            // With MQGMO_ACCEPT_TRUNCATED_MSG this stub hands over the whole body, whereas IBM's
            // class returns only maxMsgSize bytes and reports MQRC_TRUNCATED_MSG_ACCEPTED as a
            // warning.
            if (full.getMessageLength() > maxMsgSize && (gmo.options & CMQC.MQGMO_ACCEPT_TRUNCATED_MSG) == 0)
            {
                throw new MQException(CMQC.MQCC_WARNING, CMQC.MQRC_TRUNCATED_MSG_FAILED, this);
            }
            boolean syncpoint = (gmo.options & CMQC.MQGMO_SYNCPOINT) != 0;
            File taken = new File(this.dir, files.get(i).getName().replace(VISIBLE, ".got-" + this.qMgr.connectionId));
            if (!files.get(i).renameTo(taken)) continue; // another program took it first
            if (syncpoint)
            {
                this.qMgr.pendingGets.add(taken);
            }
            else
            {
                taken.delete();
            }
            if (logical && grouped)
            {
                boolean last = (h.messageFlags & CMQC.MQMF_LAST_MSG_IN_GROUP) != 0;
                this.getGroupId = last ? null : h.groupId;
                this.getSequence = h.messageSequenceNumber;
            }
            copyInto(full, msg);
            return true;
        }
        return false;
    }

    private static boolean matches(MQMessage h, MQMessage wanted, int matchOptions)
    {
        return same(matchOptions, CMQC.MQMO_MATCH_MSG_ID, wanted.messageId, h.messageId)
            && same(matchOptions, CMQC.MQMO_MATCH_CORREL_ID, wanted.correlationId, h.correlationId)
            && same(matchOptions, CMQC.MQMO_MATCH_GROUP_ID, wanted.groupId, h.groupId);
    }

    private static boolean same(int matchOptions, int option, byte[] wanted, byte[] actual)
    {
        return (matchOptions & option) == 0 || wanted == null || Arrays.equals(wanted, NONE) || Arrays.equals(wanted, actual);
    }

    private static boolean groupComplete(byte[] groupId, List<MQMessage> headers)
    {
        int count = 0;
        int last = -1;
        for (MQMessage h : headers)
        {
            if (h == null || !Arrays.equals(h.groupId, groupId)) continue;
            count++;
            if ((h.messageFlags & CMQC.MQMF_LAST_MSG_IN_GROUP) != 0) last = h.messageSequenceNumber;
        }
        return last == count;
    }

    private List<File> visibleFiles()
    {
        List<File> files = new ArrayList<File>();
        File[] all = this.dir.listFiles();
        if (all != null)
        {
            for (File f : all)
            {
                if (f.getName().endsWith(VISIBLE)) files.add(f);
            }
        }
        // Messages are taken in put order only in this stub; IBM MQ, for a queue with the default
        // priority delivery, returns higher priorities first and never returns expired messages,
        // which this stub does not skip.
        java.util.Collections.sort(files, (x, y) -> Long.compare(sequenceOf(x), sequenceOf(y)));
        return files;
    }

    private static long sequenceOf(File f)
    {
        String n = f.getName();
        return Long.parseLong(n.substring(0, n.indexOf('.')));
    }

    /** The next message number of this queue, shared by all programs through a locked file. */
    private long nextSequence() throws IOException
    {
        synchronized (MQQueue.class)
        {
            RandomAccessFile raf = new RandomAccessFile(new File(this.dir, ".sequence"), "rw");
            try
            {
                FileLock lock = raf.getChannel().lock();
                try
                {
                    long next = raf.length() >= 8 ? raf.readLong() + 1 : 1;
                    raf.seek(0);
                    raf.writeLong(next);
                    return next;
                }
                finally
                {
                    lock.release();
                }
            }
            finally
            {
                raf.close();
            }
        }
    }

    static byte[] newId()
    {
        byte[] id = new byte[24];
        MQQueueManager.RANDOM.nextBytes(id);
        return id;
    }

    static byte[] serialize(MQMessage msg) throws IOException, MQException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (int v : new int[] {msg.report, msg.messageType, msg.expiry, msg.feedback, msg.encoding, msg.characterSet,
                                msg.priority, msg.persistence, msg.backoutCount, msg.putApplicationType,
                                msg.messageSequenceNumber, msg.offset, msg.messageFlags, msg.originalLength})
        {
            out.writeInt(v);
        }
        for (String s : new String[] {msg.format, msg.replyToQueueName, msg.replyToQueueManagerName, msg.userId,
                                      msg.applicationIdData, msg.putApplicationName, msg.applicationOriginData})
        {
            out.writeUTF(s == null ? "" : s);
        }
        for (byte[] b : new byte[][] {msg.messageId, msg.correlationId, msg.groupId, msg.accountingToken})
        {
            out.writeInt(b == null ? 0 : b.length);
            out.write(b == null ? new byte[0] : b);
        }
        out.writeLong(msg.putDateTime == null ? 0 : msg.putDateTime.getTimeInMillis());
        List<String> names = new ArrayList<String>();
        Enumeration<String> e = msg.getPropertyNames("%");
        while (e.hasMoreElements()) names.add(e.nextElement());
        out.writeInt(names.size());
        for (String n : names)
        {
            out.writeUTF(n);
            // Each property is written as its string value and read back with setStringProperty,
            // so in this stub a property put as a number or boolean comes back as a string, unlike
            // IBM MQ, which keeps each property's type.
            out.writeUTF(String.valueOf(msg.getObjectProperty(n)));
        }
        int position = msg.getDataOffset();
        msg.seek(0);
        byte[] body = new byte[msg.getMessageLength()];
        msg.readFully(body);
        msg.seek(position);
        out.writeInt(body.length);
        out.write(body);
        out.flush();
        return bytes.toByteArray();
    }

    /** Reads a message file; without its body when withBody is false; null when it has gone. */
    static MQMessage read(File f, boolean withBody) throws IOException, MQException
    {
        DataInputStream in;
        try
        {
            in = new DataInputStream(new java.io.BufferedInputStream(new FileInputStream(f)));
        }
        catch (java.io.FileNotFoundException gone)
        {
            return null;
        }
        try
        {
            MQMessage m = new MQMessage();
            m.report = in.readInt(); m.messageType = in.readInt(); m.expiry = in.readInt(); m.feedback = in.readInt();
            m.encoding = in.readInt(); m.characterSet = in.readInt(); m.priority = in.readInt(); m.persistence = in.readInt();
            m.backoutCount = in.readInt(); m.putApplicationType = in.readInt(); m.messageSequenceNumber = in.readInt();
            m.offset = in.readInt(); m.messageFlags = in.readInt(); m.originalLength = in.readInt();
            m.format = in.readUTF(); m.replyToQueueName = in.readUTF(); m.replyToQueueManagerName = in.readUTF();
            m.userId = in.readUTF(); m.applicationIdData = in.readUTF(); m.putApplicationName = in.readUTF();
            m.applicationOriginData = in.readUTF();
            m.messageId = bytes(in); m.correlationId = bytes(in); m.groupId = bytes(in); m.accountingToken = bytes(in);
            GregorianCalendar put = new GregorianCalendar();
            put.setTimeInMillis(in.readLong());
            m.putDateTime = put;
            if (withBody)
            {
                int n = in.readInt();
                for (int i = 0; i < n; i++)
                {
                    m.setStringProperty(in.readUTF(), in.readUTF());
                }
                m.write(bytes(in));
                m.seek(0);
            }
            return m;
        }
        finally
        {
            in.close();
        }
    }

    private static byte[] bytes(DataInputStream in) throws IOException
    {
        byte[] b = new byte[in.readInt()];
        in.readFully(b);
        return b;
    }

    /** Gives the caller's message object the fields, properties and body of the message got. */
    private static void copyInto(MQMessage from, MQMessage to) throws IOException, MQException
    {
        to.clearMessage();
        Enumeration<String> old = to.getPropertyNames("%");
        List<String> names = new ArrayList<String>();
        while (old.hasMoreElements()) names.add(old.nextElement());
        for (String n : names) to.deleteProperty(n);
        Enumeration<String> e = from.getPropertyNames("%");
        while (e.hasMoreElements())
        {
            String n = e.nextElement();
            to.setStringProperty(n, from.getStringProperty(n));
        }
        to.report = from.report; to.messageType = from.messageType; to.expiry = from.expiry; to.feedback = from.feedback;
        to.encoding = from.encoding; to.characterSet = from.characterSet; to.priority = from.priority;
        to.persistence = from.persistence; to.backoutCount = from.backoutCount; to.putApplicationType = from.putApplicationType;
        to.messageSequenceNumber = from.messageSequenceNumber; to.offset = from.offset; to.messageFlags = from.messageFlags;
        to.originalLength = from.originalLength; to.format = from.format; to.replyToQueueName = from.replyToQueueName;
        to.replyToQueueManagerName = from.replyToQueueManagerName; to.userId = from.userId;
        to.applicationIdData = from.applicationIdData; to.putApplicationName = from.putApplicationName;
        to.applicationOriginData = from.applicationOriginData; to.messageId = from.messageId;
        to.correlationId = from.correlationId; to.groupId = from.groupId; to.accountingToken = from.accountingToken;
        to.putDateTime = from.putDateTime;
        from.seek(0);
        byte[] body = new byte[from.getMessageLength()];
        from.readFully(body);
        to.write(body);
        to.seek(0);
    }
}
