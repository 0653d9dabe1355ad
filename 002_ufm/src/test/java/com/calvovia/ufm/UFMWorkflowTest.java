/*
 * Runs whole workflows in this JVM through UFM.doWork and checks the files, status lines and mails
 * they leave. Each test writes its inputs and workflow XML into the JUnit temp folder with write,
 * runs them with run and asserts exit code 0 or 99. UFM.onError and UFM.globalErrorText are static
 * and are reset before each test, so one test's error handler or error text cannot leak into the
 * next. Only the mail test starts a GreenMail SMTP server, which tearDown stops. write and run are
 * also used by UFMRulesTest.
 */
package com.calvovia.ufm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Workflows run through UFM.doWork, as main() runs them. */
class UFMWorkflowTest
{
    @TempDir
    Path dir;

    private GreenMail mail;

    @BeforeEach
    void setUp()
    {
        UFM.onError = null;
        UFM.globalErrorText = null;
    }

    @AfterEach
    void tearDown()
    {
        if (this.mail != null) this.mail.stop();
    }

    static File write(Path dir, String name, String text) throws Exception
    {
        File f = dir.resolve(name).toFile();
        // Missing parent folders are created, so names such as in/m.txt work.
        f.getParentFile().mkdirs();
        // Text is written as UTF-8 bytes; a test that needs another encoding writes its file
        // itself.
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    private String read(String name) throws Exception
    {
        return new String(Files.readAllBytes(this.dir.resolve(name)), StandardCharsets.UTF_8);
    }

    static int run(File workflow)
    {
        UFM ufm = new UFM();
        ufm.setXmlFilename(workflow.getPath());
        // The returned int is what these tests compare with 0 for success and 99 for failure.
        return ufm.doWork('S', false);
    }

    @Test
    void fileActionsRunInOrderWithPropertiesInPaths() throws Exception
    {
        write(this.dir, "in/m.txt", "move me\n");
        write(this.dir, "in/r.txt", "rename me\n");
        write(this.dir, "in/f1.txt", "x b 2\nx d 4\n");
        write(this.dir, "in/f2.txt", "x a 1\nx c 3\n");
        StringBuilder text = new StringBuilder();
        // 600 lines with umlauts and ß plus one line of 9000 Ä make the input large and include a
        // very long line, so the re-encoding is checked on more than a few short lines.
        for (int i = 1; i <= 600; i++) text.append("Zeile " + i + ": Gr\u00fc\u00dfe aus K\u00f6ln, \u00c4\u00d6\u00dc \u00e4\u00f6\u00fc \u00df\n");
        char[] umlauts = new char[9000];
        Arrays.fill(umlauts, '\u00c4');
        text.append(umlauts).append('\n');
        write(this.dir, "in/utf.txt", text.toString());
        write(this.dir, "in/list.txt", "apple\nbanana\ncherry\n");
        write(this.dir, "in/remove.txt", "banana\n");
        // kept.txt already exists with longer content; RemoveItems must replace it entirely,
        // leaving no tail of the old text.
        write(this.dir, "out/kept.txt", "an older and longer target line\nthat the new lines must replace\n");
        write(this.dir, "old/sub/y.txt", "y");
        String d = this.dir.toString();
        // IN is set by attribute and OUT by element text; both forms feed the ${IN} and ${OUT}
        // tokens in later paths.
        File wf = write(this.dir, "wf.xml", "<UFM>\n"
            + " <Properties><Property name=\"IN\" value=\"" + d + "/in\"/><Property name=\"OUT\">" + d + "/out</Property></Properties>\n"
            + " <Status file=\"" + d + "/status.txt\"/>\n"
            + " <Move label=\"m\" todir=\"${OUT}\" createdir=\"true\"><File dir=\"${IN}\">m.txt</File></Move>\n"
            + " <Rename label=\"r\" tofile=\"renamed.txt\"><File dir=\"${IN}\">r.txt</File></Rename>\n"
            + " <MergeSort label=\"ms\" todir=\"${OUT}\" tofile=\"sorted.txt\" column=\"3\" order=\"D\"><File dir=\"${IN}\">f*.txt</File></MergeSort>\n"
            + " <ReEncode label=\"re\" todir=\"${OUT}\" tofile=\"latin1.txt\" inputencoding=\"UTF-8\" outputencoding=\"ISO-8859-1\"><File>${IN}/utf.txt</File></ReEncode>\n"
            + " <ReEncode label=\"back\" todir=\"${OUT}\" tofile=\"utf8.txt\" inputencoding=\"ISO-8859-1\" outputencoding=\"UTF-8\"><File>${OUT}/latin1.txt</File></ReEncode>\n"
            + " <RemoveItems label=\"ri\" todir=\"${OUT}\" tofile=\"kept.txt\"><File dir=\"${IN}\">list.txt</File><ItemFile dir=\"${IN}\">remove.txt</ItemFile></RemoveItems>\n"
            + " <RemoveDir label=\"rd\" dir=\"" + d + "/old\" removeall=\"true\"/>\n"
            + "</UFM>\n");

        // Seven actions run in order in one workflow; Rename keeps r.txt's folder, so renamed.txt
        // is expected in in/.
        assertEquals(0, run(wf));
        assertEquals("move me\n", read("out/m.txt"));
        assertFalse(this.dir.resolve("in/m.txt").toFile().exists());
        assertEquals("rename me\n", read("in/renamed.txt"));
        // f*.txt picks only f1.txt and f2.txt; column=3 with order=D sorts on the third characters
        // d, c, b, a across both files.
        assertEquals(Arrays.asList("x d 4", "x c 3", "x b 2", "x a 1"), Files.readAllLines(this.dir.resolve("out/sorted.txt")));
        // Every character of the text exists in ISO-8859-1, so the first ReEncode must give
        // exactly the text's bytes in that encoding and the second must restore the UTF-8 text.
        assertTrue(Arrays.equals(text.toString().getBytes(StandardCharsets.ISO_8859_1), Files.readAllBytes(this.dir.resolve("out/latin1.txt"))));
        assertEquals(text.toString(), read("out/utf8.txt"));
        // banana, listed in remove.txt, is dropped, and the two old lines of kept.txt are gone.
        assertEquals(Arrays.asList("apple", "cherry"), Files.readAllLines(this.dir.resolve("out/kept.txt")));
        assertFalse(this.dir.resolve("old").toFile().exists());
        List<String> status = Files.readAllLines(this.dir.resolve("status.txt"));
        // One status line per action: seven actions give seven lines.
        assertEquals(7, status.size());
        // A status line holds the time, the result code 0, the element name, the label, the action
        // name again and then its settings as name=value pairs.
        assertTrue(status.get(0).matches("\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d, 0, Move, m, Move, createdir=true, srcFilename=.*/in/m.txt, todir=.*/out"), status.get(0));
        assertTrue(status.get(6).contains(", 0, RemoveDir, rd, RemoveDir, removeall=true"));
    }

    @Test
    void aMissingFieldFailsWithCode99AndRunsTheOnErrorWorkflowWithTheErrorText() throws Exception
    {
        String d = this.dir.toString();
        write(this.dir, "flag.txt", "flag");
        // The error workflow renames flag.txt to a name built from ${ERROR_TEXT}, so the text the
        // main workflow failed with shows up as a file name beside flag.txt.
        write(this.dir, "onerror.xml", "<UFM><Rename tofile=\"seen ${ERROR_TEXT}\"><File>" + d + "/flag.txt</File></Rename></UFM>");
        File wf = write(this.dir, "wf.xml", "<UFM><OnError><Execute xmlfile=\"" + d + "/onerror.xml\"/></OnError>"
            + "<Move todir=\"" + d + "\"/></UFM>");
        // The Move has a todir but no File, which fails with 99 and starts the OnError Execute.
        assertEquals(99, run(wf));
        assertTrue(this.dir.resolve("seen Error: You must specify a filename for the Move action.").toFile().exists());
    }

    @Test
    void onErrorSendsOneMailWithTheErrorTextAlsoBesideExecute() throws Exception
    {
        // Port 0 lets the SMTP server take a free port, which is read back on the next line and
        // written into the workflow.
        this.mail = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        this.mail.start();
        int port = this.mail.getSmtp().getPort();
        String d = this.dir.toString();
        String sendEmail = "<SendEmail smtpserver=\"127.0.0.1\" smtpport=\"" + port + "\" from=\"ufm@localhost\" subject=\"${JOB} failed\">"
            + "<To>ops@localhost</To><Text>Workflow ${JOB} stopped.</Text></SendEmail>";
        File wf = write(this.dir, "wf.xml", "<UFM><Properties><Property name=\"JOB\" value=\"nightly\"/></Properties>"
            + "<OnError>" + sendEmail + "</OnError><Rename><File>" + d + "/x</File></Rename></UFM>");
        // The Rename has no tofile, so it fails and OnError sends exactly one mail.
        assertEquals(99, run(wf));
        MimeMessage[] got = this.mail.getReceivedMessages();
        assertEquals(1, got.length);
        assertEquals("nightly failed", got[0].getSubject());
        String body = GreenMailUtil.getBody(got[0]);
        // The body must hold the Text with ${JOB} replaced and also the error text.
        assertTrue(body.contains("Workflow nightly stopped.") && body.contains("You must specify a ToFileName for the Rename action."), body);

        write(this.dir, "flag.txt", "flag");
        write(this.dir, "onerror.xml", "<UFM><Rename tofile=\"done\"><File>" + d + "/flag.txt</File></Rename></UFM>");
        // OnError now holds both an Execute and a SendEmail, and both must run when RemoveDir
        // fails for lack of a dir.
        wf = write(this.dir, "wf2.xml", "<UFM><OnError><Execute xmlfile=\"" + d + "/onerror.xml\"/>" + sendEmail + "</OnError>"
            + "<RemoveDir/></UFM>");
        assertEquals(99, run(wf));
        // The same server is still running, so the count includes the first mail: 2 means exactly
        // one new mail.
        assertEquals(2, this.mail.getReceivedMessages().length);
        assertTrue(this.dir.resolve("done").toFile().exists());
    }

    @Test
    void aSendEmailWithoutRecipientIsRefusedWhenTheWorkflowIsRead() throws Exception
    {
        String d = this.dir.toString();
        write(this.dir, "keep.txt", "keep");
        // The SendEmail has no To; this is caught while the workflow is read, before any action
        // runs.
        File wf = write(this.dir, "wf.xml", "<UFM><OnError><SendEmail smtpserver=\"127.0.0.1\" from=\"a@b\"/></OnError>"
            + "<Rename tofile=\"moved\"><File>" + d + "/keep.txt</File></Rename></UFM>");
        assertEquals(99, run(wf));
        // keep.txt still being there shows the Rename never ran.
        assertTrue(this.dir.resolve("keep.txt").toFile().exists());
        assertTrue(UFM.globalErrorText.contains("at least one To address"), UFM.globalErrorText);
    }
}
