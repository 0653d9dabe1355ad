package biz.calvovia.mqausx;

import com.ibm.mq.MQException;
import com.ibm.mq.MQGetMessageOptions;
import com.ibm.mq.MQMessage;
import com.ibm.mq.MQPutMessageOptions;
import com.ibm.mq.MQQueue;
import com.ibm.mq.MQQueueManager;
import com.ibm.mq.MQSecurityExit;
import com.ibm.mq.constants.CMQC;

import java.io.File;
import java.nio.file.Files;
import java.util.Hashtable;

/**
 * Test helper: a fresh queue manager stand-in folder with queue QM1/APP.Q, a fresh MQAUSXCLNT_HOME,
 * and a client connect that names the exit, as an MQ client application does.
 */
final class StandIn
{
    static File home;

    private StandIn()
    {
    }

    static void reset() throws Exception
    {
        // stringPropertyNames returns a copy, so properties can be cleared inside the loop.
        for (String key : System.getProperties().stringPropertyNames())
        {
            if (key.startsWith("MQAUSX") || key.startsWith("mqstub.")) System.clearProperty(key);
        }
        File base = Files.createTempDirectory("mqstub").toFile();
        // QM1/APP.Q under mqstub.dir is the queue manager and queue that connect() opens.
        new File(base, "QM1/APP.Q").mkdirs();
        home = Files.createTempDirectory("mqausx").toFile();
        System.setProperty("mqstub.dir", base.getPath());
        // app:secret is the only account the queue manager accepts, which is why any other
        // password is expected to fail.
        System.setProperty("mqstub.users", "app:secret");
        System.setProperty("MQAUSXCLNT_HOME", home.getPath());
    }

    static Hashtable<String, Object> props(MQSecurityExit exit)
    {
        Hashtable<String, Object> p = new Hashtable<String, Object>();
        p.put(CMQC.HOST_NAME_PROPERTY, "localhost");
        p.put(CMQC.PORT_PROPERTY, Integer.valueOf(1414));
        p.put(CMQC.CHANNEL_PROPERTY, "APP.SVRCONN");
        p.put(CMQC.CHANNEL_SECURITY_EXIT_PROPERTY, exit);
        return p;
    }

    /** Connects, puts and gets one message; returns the user ID the queue manager set in it. */
    static String connect(Hashtable<String, Object> props) throws Exception
    {
        // The exit runs inside this constructor, so a refused connect throws MQException here.
        MQQueueManager qMgr = new MQQueueManager("QM1", props);
        try
        {
            MQQueue q = qMgr.accessQueue("APP.Q", CMQC.MQOO_OUTPUT | CMQC.MQOO_INPUT_AS_Q_DEF);
            MQMessage out = new MQMessage();
            out.writeString("ping");
            q.put(out, new MQPutMessageOptions());
            MQMessage in = new MQMessage();
            q.get(in, new MQGetMessageOptions());
            q.close();
            // MQ pads the user ID in the message descriptor with blanks, hence trim().
            return in.userId.trim();
        }
        finally
        {
            // Disconnects even when the put or get fails, so no test leaves a connection open.
            qMgr.disconnect();
        }
    }

    static String connect(MQSecurityExit exit) throws Exception
    {
        return connect(props(exit));
    }

    /** The MQ reason code of a connect that fails, 0 when it succeeds. */
    static int reason(MQSecurityExit exit)
    {
        return reason(props(exit));
    }

    static int reason(Hashtable<String, Object> props)
    {
        try
        {
            connect(props);
            return 0;
        }
        catch (MQException e)
        {
            // Only an MQException counts as a reason. Any other exception fails the test outright.
            return e.reasonCode;
        }
        catch (Exception e)
        {
            throw new AssertionError(e);
        }
    }
}
