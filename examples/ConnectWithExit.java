/*
 * Connects to an IBM MQ queue manager as a client through a channel security exit class loaded by
 * name, puts one text message to a queue, gets one message back from that queue and disconnects.
 * The exit object is built by reflection with the constructor that fits the number of extra
 * arguments and is handed to the connection in the properties table. The program exits with 0
 * after a full round, 1 when an MQ call fails and 2 on a wrong argument count.
 */
import com.ibm.mq.MQException;
import com.ibm.mq.MQGetMessageOptions;
import com.ibm.mq.MQMessage;
import com.ibm.mq.MQPutMessageOptions;
import com.ibm.mq.MQQueue;
import com.ibm.mq.MQQueueManager;
import com.ibm.mq.MQSecurityExit;
import com.ibm.mq.constants.CMQC;

import java.util.Hashtable;

/**
 * The MQ client application's part: names an MQAUSX security exit for its channel, connects,
 * puts and gets one message and disconnects.
 *
 * Usage: ConnectWithExit EXIT QMGR HOST PORT CHANNEL QUEUE [EXITDATA | USERID PASSWORD]
 *   EXIT is MQAUSXJ, MQAUSXJE6 or MQAUSXJ2EE (package biz.calvovia.mqausx may be left off).
 */
public class ConnectWithExit
{
    public static void main(String[] args) throws Exception
    {
        if (args.length < 6 || args.length > 8)
        {
            System.err.println("Usage: ConnectWithExit EXIT QMGR HOST PORT CHANNEL QUEUE [EXITDATA | USERID PASSWORD]");
            System.exit(2);
        }
        // A name without a dot is taken as a class of biz.calvovia.mqausx, and Class.forName then
        // needs that class on the class path.
        String exitClass = args[0].indexOf('.') == -1 ? "biz.calvovia.mqausx." + args[0] : args[0];
        Class<?> c = Class.forName(exitClass);
        MQSecurityExit exit;
        // Eight arguments pick a (String, String) constructor for user id and password, seven a
        // (String) one for the exit data, and six the no-argument one; the exit class must have
        // the one asked for.
        if (args.length == 8)
            exit = (MQSecurityExit) c.getConstructor(String.class, String.class).newInstance(args[6], args[7]);
        else if (args.length == 7)
            exit = (MQSecurityExit) c.getConstructor(String.class).newInstance(args[6]);
        else
            exit = (MQSecurityExit) c.getConstructor().newInstance();

        Hashtable<String, Object> props = new Hashtable<String, Object>();
        props.put(CMQC.HOST_NAME_PROPERTY, args[2]);
        props.put(CMQC.PORT_PROPERTY, Integer.valueOf(args[3]));
        props.put(CMQC.CHANNEL_PROPERTY, args[4]);
        props.put(CMQC.CHANNEL_SECURITY_EXIT_PROPERTY, exit);
        try
        {
            MQQueueManager qMgr = new MQQueueManager(args[1], props);
            System.out.println("Connected to " + args[1] + " through " + exitClass);
            // The queue is opened for both output and input, so one handle serves the put and the
            // get.
            MQQueue q = qMgr.accessQueue(args[5], CMQC.MQOO_OUTPUT | CMQC.MQOO_INPUT_AS_Q_DEF);
            MQMessage out = new MQMessage();
            out.format = CMQC.MQFMT_STRING;
            out.writeString("Hello from ConnectWithExit");
            q.put(out, new MQPutMessageOptions());
            System.out.println("Put one message to " + args[5]);
            MQMessage in = new MQMessage();
            // Default get options do not wait, so the get throws MQException if the queue is
            // empty, and it takes the first available message, which need not be the one just put.
            q.get(in, new MQGetMessageOptions());
            // userId is trimmed because the MQMD user identifier is a fixed-width field padded
            // with blanks.
            System.out.println("Got: " + in.readStringOfByteLength(in.getMessageLength()) + " (user " + in.userId.trim() + ")");
            q.close();
            qMgr.disconnect();
            System.out.println("Disconnected.");
            System.exit(0);
        }
        catch (MQException e)
        {
            System.out.println("MQ call failed: completion code " + e.completionCode + ", reason " + e.reasonCode);
            System.exit(1);
        }
    }
}
