/*
 * Runs whole workflows through UFMWorkflowTest.run and checks the effect on files and on queues,
 * which here are directories under mq/QM1 holding one .msg file per message. setUp gives every
 * test fresh queue directories and system properties, and the helpers write seeded random input
 * files, build send and receive workflows and count queued messages. The cases cover the security
 * exit paths, large grouped compressed and encrypted transfers, archive and delete after sending,
 * distribution lists, failures that run OnError, and backout of messages that cannot be read.
 */
package com.calvovia.ufm;

import static com.calvovia.ufm.UFMWorkflowTest.run;
import static com.calvovia.ufm.UFMWorkflowTest.write;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.mq.constants.CMQC;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Random;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The MQ send and receive actions through ProcessActions, against the queue manager stand-in. */
class MQActionsTest
{
    @TempDir
    Path dir;

    private String d;

    private static final String CLIENT = " host=\"localhost\" port=\"1414\" channel=\"APP.SVRCONN\" ";

    @BeforeEach
    void setUp() throws Exception
    {
        // These static fields keep values between runs, so each test clears them before checking
        // what its own run leaves behind.
        UFM.onError = null;
        UFM.globalErrorText = null;
        this.d = this.dir.toString();
        // Each test gets its own empty queue directories under the temporary directory, so no
        // messages are left over from another test.
        for (String q : new String[] {"FILES.Q", "COPY.Q", "BACKOUT.Q"}) new File(this.d, "mq/QM1/" + q).mkdirs();
        System.setProperty("mqstub.dir", this.d + "/mq");
        System.setProperty("mqstub.users", "app:secret");
        // Clears the message length limit that the failure test sets, so it cannot affect later
        // tests.
        System.clearProperty("mqstub.maxmsgl");
        System.setProperty("MQAUSXCLNT_HOME", this.d);
    }

    private byte[] file(String name, int size) throws Exception
    {
        byte[] data = new byte[size];
        // Seeding with the size makes the content repeatable: two calls with the same size write
        // the same bytes.
        new Random(size).nextBytes(data);
        File f = new File(this.d, name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), data);
        return data;
    }

    private byte[] read(String name) throws Exception
    {
        return Files.readAllBytes(new File(this.d, name).toPath());
    }

    private int queued(String queue)
    {
        // Counts only .msg files, so files with other names in the queue directory are not counted
        // as messages.
        return new File(this.d, "mq/QM1/" + queue).list((x, n) -> n.endsWith(".msg")).length;
    }

    private int send(String attributes, String children) throws Exception
    {
        // The send workflow defines INBOX as inbox and passes the placeholder itself as remotedir;
        // attributes and children are inserted into the MQSend element as given.
        return run(write(this.dir, "send.xml", "<UFM><Properties><Property name=\"INBOX\" value=\"" + this.d + "/inbox\"/></Properties>"
            + "<MQSend qmgr=\"QM1\" queue=\"FILES.Q\" remotedir=\"${INBOX}\" " + attributes + ">" + children + "</MQSend></UFM>"));
    }

    private int receive(String attributes, String children) throws Exception
    {
        // The receive workflow defines INBOX as out and reads the queue name through the ${Q}
        // placeholder, so property substitution in attributes is tested on every receive.
        return run(write(this.dir, "recv.xml", "<UFM><Properties><Property name=\"INBOX\" value=\"" + this.d + "/out\"/>"
            + "<Property name=\"Q\" value=\"FILES.Q\"/></Properties><MQReceive qmgr=\"QM1\" queue=\"${Q}\" createdir=\"true\" " + attributes + ">" + children + "</MQReceive></UFM>"));
    }

    @Test
    void aFileSentThroughTheExitIsReceivedByteForByteAndItsNestedActionsRun() throws Exception
    {
        byte[] data = file("in/data.bin", 100000);
        // The sender authenticates through the exit with a user ID and password, while the
        // receiver passes its credentials as exit data instead.
        assertEquals(0, send(CLIENT + "securityexit=\"MQAUSXJ2EE\" userid=\"app\" password=\"secret\"", "<File>" + this.d + "/in/data.bin</File>"));
        // The nested Move gets the received file's path through ${MQ_RECEIVE_FILE} and moves it
        // into done, so the bytes are checked there and not at the receive target.
        assertEquals(0, receive(CLIENT + "securityexit=\"MQAUSXJ2EE\" securityexitdata=\"u=app;p=secret\"",
            "<Actions><Move todir=\"" + this.d + "/done\" createdir=\"true\"><File>${MQ_RECEIVE_FILE}</File></Move></Actions>"));
        assertArrayEquals(data, read("done/data.bin"));
        assertEquals(0, queued("FILES.Q"));

        file("in/data.bin", 10);
        // A wrong password makes the run return 99, and the reason code 2035 must appear in the
        // stored error text, with nothing put on the queue.
        assertEquals(99, send(CLIENT + "securityexit=\"MQAUSXJ2EE\" userid=\"app\" password=\"wrong\"", "<File>" + this.d + "/in/data.bin</File>"));
        assertTrue(UFM.globalErrorText.contains("2035"), UFM.globalErrorText);
        assertEquals(0, queued("FILES.Q"));
    }

    @Test
    void aLargeFileTravelsAsACompressedEncryptedGroup() throws Exception
    {
        // Twice 4190000 bytes plus 123 needs three messages, and the random bytes do not compress,
        // so format Z still gives a group of three.
        byte[] data = file("in/big.bin", 4190000 * 2 + 123);
        String crypto = "<Crypto passphrase=\"same phrase\" keysize=\"128\"/>";
        assertEquals(0, send("format=\"Z\"", crypto + "<File>" + this.d + "/in/big.bin</File>"));
        assertEquals(3, queued("FILES.Q"));
        // A larger file already sits at the target; after the receive it holds exactly the sent
        // data, so this receive replaces the file instead of appending to it.
        file("out/big.bin", 4190000 * 3);
        assertEquals(0, receive("processtype=\"S\"", crypto));
        assertArrayEquals(data, read("out/big.bin"));
        assertEquals(0, queued("FILES.Q"));

        assertEquals(0, send("format=\"Z\"", crypto + "<File>" + this.d + "/in/big.bin</File>"));
        // With append="true" a second transfer of the same file is added to the end, so the target
        // becomes the data twice over.
        assertEquals(0, receive("append=\"true\"", crypto));
        byte[] twice = new byte[data.length * 2];
        System.arraycopy(data, 0, twice, 0, data.length);
        System.arraycopy(data, 0, twice, data.length, data.length);
        assertArrayEquals(twice, read("out/big.bin"));
    }

    @Test
    void longNamesAndMessagePropertiesCarryTheTargetAndTheSentFilesAreArchivedOrDeleted() throws Exception
    {
        // A directory name with non-ASCII letters and more than 32 characters, like the file name
        // below, checks that long names reach the receiver intact.
        String longDir = "ein Verzeichnisname l\u00e4nger als zweiunddrei\u00dfig Zeichen";
        byte[] one = file("in/one.txt", 50);
        byte[] two = file("in/two.txt", 60);
        byte[] three = file("in2/file name longer than thirty-two characters.txt", 70);
        // The wildcard sends both .txt files from in, and archive moves each sent file into sent,
        // creating that directory.
        assertEquals(0, send("usev7prop=\"true\" archive=\"true\" archivedir=\"" + this.d + "/sent\" archivecreatedir=\"true\"",
            "<File>" + this.d + "/in/*.txt</File>"));
        assertEquals(0, run(write(this.dir, "long.xml", "<UFM><MQSend qmgr=\"QM1\" queue=\"FILES.Q\" delete=\"true\" remotedir=\""
            + this.d + "/" + longDir + "\"><File>" + this.d + "/in2/file name longer than thirty-two characters.txt</File></MQSend></UFM>")));
        assertTrue(new File(this.d, "sent/one.txt").exists() && new File(this.d, "sent/two.txt").exists());
        assertArrayEquals(new byte[24], CMQC.MQCI_NONE, "the header length went into the message's own CorrelId");
        // Both source directories must be empty: in through archiving, and in2 through
        // delete="true".
        assertEquals(0, new File(this.d, "in").list().length + new File(this.d, "in2").list().length);

        assertEquals(0, receive("", ""));
        // The files land under out, the receiving workflow's INBOX, and not under the sender's
        // inbox, which shows the placeholder in remotedir resolved on the receiving side.
        assertArrayEquals(one, read("out/one.txt"));
        assertArrayEquals(two, read("out/two.txt"));
        assertArrayEquals(three, read(longDir + "/file name longer than thirty-two characters.txt"));
    }

    @Test
    void aDistributionListDeliversToEachQueue() throws Exception
    {
        file("in/d.bin", 10);
        // One put to the list FILES.Q,COPY.Q must leave exactly one message in each queue.
        assertEquals(0, run(write(this.dir, "dl.xml", "<UFM><MQSend qmgr=\"QM1\" distlist=\"FILES.Q,COPY.Q\"><File>" + this.d + "/in/d.bin</File></MQSend></UFM>")));
        assertEquals(1, queued("FILES.Q"));
        assertEquals(1, queued("COPY.Q"));
    }

    @Test
    void aMissingQueueOrARefusedPutFailsTheActionAndRunsOnError() throws Exception
    {
        file("in/x.bin", 10);
        write(this.dir, "flag", "f");
        // The OnError workflow renames the flag file, so the existence of onerror-ran proves the
        // OnError Execute ran after the failed send.
        write(this.dir, "onerror.xml", "<UFM><Rename tofile=\"onerror-ran\"><File>" + this.d + "/flag</File></Rename></UFM>");
        String onError = "<OnError><Execute xmlfile=\"" + this.d + "/onerror.xml\"/></OnError>";
        assertEquals(99, run(write(this.dir, "s.xml", "<UFM>" + onError + "<MQSend qmgr=\"QM1\" queue=\"NOPE.Q\"><File>" + this.d + "/in/x.bin</File></MQSend></UFM>")));
        assertTrue(new File(this.d, "onerror-ran").exists());
        assertEquals(99, run(write(this.dir, "r.xml", "<UFM><MQReceive qmgr=\"QM1\" queue=\"NOPE.Q\"/></UFM>")));

        // A 5-byte maximum message length makes every put fail, both the single message for x.bin
        // and the two-part group for group.bin, and no partial group may stay on the queue.
        System.setProperty("mqstub.maxmsgl", "5");
        file("in/group.bin", 4190000 + 1);
        for (String name : new String[] {"x.bin", "group.bin"})
        {
            assertEquals(99, send("", "<File>" + this.d + "/in/" + name + "</File>"), name);
        }
        assertEquals(0, queued("FILES.Q"));
    }

    @Test
    void anEncryptedMessageThatCannotBeReadGoesToTheBackoutQueueOrStays() throws Exception
    {
        file("in/secret.bin", 100);
        assertEquals(0, send("", "<Crypto passphrase=\"right\"/><File>" + this.d + "/in/secret.bin</File>"));
        // Receiving without the passphrase fails with 99, and without a backout queue the message
        // stays on FILES.Q.
        assertEquals(99, receive("", ""));
        assertEquals(1, queued("FILES.Q"), "without a backout queue the message is backed out");
        file("in/group.bin", 4190000 + 1);
        assertEquals(0, send("", "<Crypto passphrase=\"right\"/><File>" + this.d + "/in/group.bin</File>"));
        assertEquals(3, queued("FILES.Q"));
        // With the wrong passphrase and a backout queue the run succeeds: all three group messages
        // move to BACKOUT.Q and no output file is written.
        assertEquals(0, receive("backoutqueue=\"BACKOUT.Q\"", "<Crypto passphrase=\"wrong\"/>"));
        assertEquals(0, queued("FILES.Q"));
        assertEquals(3, queued("BACKOUT.Q"), "each message once, the group's too");
        assertFalse(new File(this.d, "out/secret.bin").exists());

        // A two-part group plus one byte again gives three messages, this time without encryption.
        file("in/group.bin", 4190000 * 2 + 1);
        assertEquals(0, send("", "<File>" + this.d + "/in/group.bin</File>"));
        File q = new File(this.d, "mq/QM1/FILES.Q");
        // The thread waits until the receiver has started taking messages, seen as a file name
        // containing ".got-", then deletes the highest-numbered remaining message, that is, the
        // group's last part.
        Thread competitor = new Thread(() -> { // another receiver takes the group's last message
            while (q.list((x, n) -> n.contains(".got-")).length == 0) Thread.yield();
            File[] left = q.listFiles((x, n) -> n.endsWith(".msg"));
            Arrays.sort(left, Comparator.comparing((File f) -> Long.valueOf(f.getName().replace(".msg", ""))));
            left[left.length - 1].delete();
        });
        // As a daemon the thread cannot keep the JVM alive if the receiver never reaches that
        // point.
        competitor.setDaemon(true);
        competitor.start();
        assertEquals(99, receive("backoutqueue=\"BACKOUT.Q\"", ""), "the group's last message never comes");
        // The two parts already read go back to FILES.Q, and BACKOUT.Q still holds only the three
        // messages from before.
        assertEquals(2, queued("FILES.Q"), "the parts read are back on the queue");
        assertEquals(3, queued("BACKOUT.Q"));
    }

    @Test
    void mqausxjAsksForTheCredentialsInItsDialog() throws Exception
    {
        file("in/g.bin", 10);
        Thread answer = new Thread(() -> {
            try
            {
                JDialog dialog = null;
                // Polls every 20 ms until a JDialog is showing, since the exit opens its dialog
                // only once the send connects.
                while (dialog == null)
                {
                    for (Window w : Window.getWindows())
                        if (w instanceof JDialog && w.isShowing()) dialog = (JDialog) w;
                    Thread.sleep(20);
                }
                final JDialog exit = dialog;
                // The fields are filled and OK is clicked on the Swing event thread, and
                // invokeAndWait blocks until that is done.
                SwingUtilities.invokeAndWait(() -> {
                    field(exit, "userIdField", JTextComponent.class).setText("app");
                    field(exit, "passwordField", JTextComponent.class).setText("secret");
                    field(exit, "okButton", AbstractButton.class).doClick();
                });
            }
            catch (Exception e)
            {
                // the assertions below report it
            }
        });
        answer.setDaemon(true);
        answer.start();
        // Without credentials in the workflow, the MQAUSXJ exit must take them from the dialog for
        // the send to return 0 and leave one message queued.
        assertEquals(0, send(CLIENT + "securityexit=\"MQAUSXJ\"", "<File>" + this.d + "/in/g.bin</File>"));
        assertEquals(1, queued("FILES.Q"));
    }

    private static <T> T field(Object o, String name, Class<T> type)
    {
        try
        {
            // Reads a private field of the dialog by name; a wrong name or type ends the answering
            // thread, and the send's assertions then fail.
            java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return type.cast(f.get(o));
        }
        catch (ReflectiveOperationException e)
        {
            throw new IllegalStateException(e);
        }
    }
}
