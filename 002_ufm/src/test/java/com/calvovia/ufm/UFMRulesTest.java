/*
 * Checks single rules of UFM one at a time: the checks that refuse a workflow, token replacement,
 * the file-name wildcard, the merge sort order, and how main picks and guards what it runs. Most
 * workflows are written into the JUnit temp folder and run in this JVM through
 * UFMWorkflowTest.run. Tests of main itself go through the private main, which starts a fresh JVM
 * with the same class path in the temp folder and returns its exit code, because main ends with
 * System.exit. job and ran work as a pair: job resets a.txt and b.txt and writes a rename
 * workflow, and ran then tells whether that rename happened.
 */
package com.calvovia.ufm;

import static com.calvovia.ufm.UFMWorkflowTest.run;
import static com.calvovia.ufm.UFMWorkflowTest.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvovia.ufm.handlers.IO;
import com.calvovia.ufm.handlers.Tokens;

import java.io.File;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules the workflows rest on: checks, tokens, the wildcard, the sort, the start modes. */
class UFMRulesTest
{
    @TempDir
    Path dir;

    private String failure(String action) throws Exception
    {
        // UFM.globalErrorText is static, so it is cleared first; otherwise a text left by an
        // earlier run could satisfy the contains check of the next case.
        UFM.globalErrorText = null;
        // Each case names src.txt, so it is written again before every run and no case can fail
        // only because an earlier one moved the file away.
        write(this.dir, "src.txt", "a\n");
        // 99 is the code a refused or failed workflow returns in these tests.
        assertEquals(99, run(write(this.dir, "wf.xml", "<UFM>" + action + "</UFM>")));
        return UFM.globalErrorText;
    }

    @Test
    void checkObjectRefusesIncompleteActions() throws Exception
    {
        String d = this.dir.toString();
        assertTrue(failure("<Rename><File>" + d + "/src.txt</File></Rename>").contains("ToFileName for the Rename"));
        // The todir folder nothere is never created, so the Move is refused; the expected text is
        // matched as the program spells it.
        assertTrue(failure("<Move todir=\"" + d + "/nothere\"><File>" + d + "/src.txt</File></Move>").contains("does not exit"));
        // column=0 is refused while column=1 and up are accepted elsewhere in these tests, so
        // columns count from 1.
        assertTrue(failure("<MergeSort todir=\"" + d + "\" tofile=\"o\" column=\"0\"><File>" + d + "/src.txt</File></MergeSort>").contains("sortColumn"));
        assertTrue(failure("<MergeSort todir=\"" + d + "\" tofile=\"o\" order=\"X\"><File>" + d + "/src.txt</File></MergeSort>").contains("'A' or 'D'"));
        assertTrue(failure("<ReEncode todir=\"" + d + "\" outputencoding=\"UTF-8\"><File>" + d + "/src.txt</File></ReEncode>").contains("inputEncoding"));
        assertTrue(failure("<RemoveItems todir=\"" + d + "\"><File>" + d + "/src.txt</File></RemoveItems>").contains("ItemFile"));
        assertTrue(failure("<RemoveDir/>").contains("TargetDirectory for the RemoveDir"));
        // The temp folder still holds src.txt and wf.xml, and without removeall=true that is
        // enough to make RemoveDir fail.
        assertTrue(failure("<RemoveDir dir=\"" + d + "\"/>").contains("Cannot remove directory"));
        // Copy is not one of the known action elements, so the whole workflow is refused.
        assertTrue(failure("<Copy/>").contains("Unknown action element"));
        assertTrue(failure("<MQSend qmgr=\"QM1\"><File>" + d + "/src.txt</File></MQSend>").contains("queue or distlist"));
        // The queue is given here, so the refusal can only come from the keysize value 100 in the
        // Crypto element.
        assertTrue(failure("<MQSend qmgr=\"QM1\" queue=\"Q\"><Crypto passphrase=\"p\" keysize=\"100\"/><File>" + d + "/src.txt</File></MQSend>").contains("KeySize"));
        assertTrue(failure("<MQReceive qmgr=\"QM1\" queue=\"Q\" processtype=\"X\"/>").contains("processtype"));
        assertTrue(new File(d, "src.txt").exists());
    }

    @Test
    void tokensAreReplacedFromThePropertiesAndFromFileNames()
    {
        Hashtable<String, String> p = new Hashtable<String, String>();
        p.put("${A}", "/data");
        p.put("${B}", "x");
        // Only keys present in the table are replaced, with the ${ } braces as part of the key;
        // ${C} has no entry and stays as written.
        assertEquals("/data/x/${C}", Tokens.replace("${A}/${B}/${C}", p));
        assertEquals(null, Tokens.replace(null, p));
        // The three-argument form: with no pattern the result is the file name itself.
        assertEquals("f.txt", Tokens.replace("send", null, "f.txt"));
        // ${FILE_NAME} in the pattern takes the file name, so in-${FILE_NAME}.bak with f.txt gives
        // in-f.txt.bak.
        assertEquals("in-f.txt.bak", Tokens.replace("send", "in-${FILE_NAME}.bak", "f.txt"));
        // With neither pattern nor file name the result is the empty string, not null.
        assertEquals("", Tokens.replace("send", null, null));
    }

    @Test
    void theWildcardMatchesFileNamesOnly() throws Exception
    {
        // ab?.log has a literal question mark in its name.
        for (String n : new String[] {"a.log", "b.log", "a.txt", "ab?.log"}) write(this.dir, n, "");
        // A folder whose name fits *.log must not be listed, as the first check shows.
        new File(this.dir.toFile(), "x.log").mkdir();
        assertEquals(new TreeSet<String>(Arrays.asList("a.log", "ab?.log", "b.log")), names(this.dir + File.separator + "*.log"));
        // Two stars in one pattern: a*t* fits a.txt but not a.log, which has no t after the a.
        assertEquals(new TreeSet<String>(Arrays.asList("a.txt")), names(this.dir + File.separator + "a*t*"));
        assertEquals(new TreeSet<String>(Arrays.asList("ab?.log")), names(this.dir + File.separator + "ab?*"));
        // A pattern whose folder does not exist raises IOException rather than giving an empty
        // list.
        assertThrows(IOException.class, () -> IO.getFilteredFileList(this.dir + "/missing/*.log"));
    }

    private static TreeSet<String> names(String pattern) throws IOException
    {
        TreeSet<String> names = new TreeSet<String>();
        // Only names are compared, and the TreeSet makes the order of the listing irrelevant.
        for (File f : IO.getFilteredFileList(pattern)) names.add(f.getName());
        return names;
    }

    @Test
    void mergeSortSortsAscendingOnTheColumnAndKeepsEqualKeysInMergeOrder() throws Exception
    {
        // one.txt is written in ISO-8859-1, so the line with ä holds one byte per character.
        Files.write(this.dir.resolve("one.txt"), "9 b\n1 c\n5 \u00e4\n".getBytes(StandardCharsets.ISO_8859_1));
        write(this.dir, "two.txt", "0 b\n3\n");
        String d = this.dir.toString();
        assertEquals(0, run(write(this.dir, "wf.xml", "<UFM><MergeSort todir=\"" + d + "\" tofile=\"out.txt\" column=\"3\" order=\"a\">"
            + "<File>" + d + "/one.txt</File><File>" + d + "/two.txt</File></MergeSort></UFM>")));
        List<String> lines = Files.readAllLines(this.dir.resolve("out.txt"), StandardCharsets.ISO_8859_1);
        assertEquals(Arrays.asList("3", "9 b", "0 b", "1 c", "5 \u00e4"), lines);
    }

    /** main() runs in a JVM of its own: it ends with System.exit. */
    private int main(File cwd, String... args) throws Exception
    {
        // Five fixed entries come before the arguments: the java binary, the launch-name property,
        // -cp, the class path and the main class.
        String[] cmd = new String[args.length + 5];
        cmd[0] = new File(System.getProperty("java.home"), "bin/java").getPath();
        // The service case below needs this value, since its service.properties maps NIGHTLY to
        // job.xml.
        cmd[1] = "-Dexe4j.launchName=NIGHTLY";
        cmd[2] = "-cp";
        cmd[3] = System.getProperty("java.class.path");
        cmd[4] = "com.calvovia.ufm.UFM";
        System.arraycopy(args, 0, cmd, 5, args.length);
        // The child's output goes to out.log in the working folder, and waitFor returns the code
        // it passed to System.exit.
        Process p = new ProcessBuilder(cmd).directory(cwd).redirectErrorStream(true)
            .redirectOutput(new File(cwd, "out.log")).start();
        return p.waitFor();
    }

    /** A workflow that renames a.txt to b.txt, so each run shows whether it ran. */
    private File job() throws Exception
    {
        File a = new File(this.dir.toFile(), "a.txt");
        // b.txt is deleted first so that ran only sees a rename done by the next run.
        new File(this.dir.toFile(), "b.txt").delete();
        write(this.dir, "a.txt", "a");
        // tofile is a bare name, and the rename lands beside a.txt, which is where ran looks for
        // b.txt.
        return write(this.dir, "job.xml", "<UFM><Rename tofile=\"b.txt\"><File>" + a + "</File></Rename></UFM>");
    }

    private boolean ran()
    {
        return new File(this.dir.toFile(), "b.txt").exists();
    }

    @Test
    void mainRunsUfmXmlTheServiceFileOrTheTriggerWorkflow() throws Exception
    {
        File cwd = this.dir.toFile();
        // With no arguments, main runs ufm.xml from its working folder.
        Files.copy(job().toPath(), this.dir.resolve("ufm.xml"));
        assertEquals(0, main(cwd));
        assertTrue(ran());

        job();
        // With the argument WindowsService, main reads service.properties and runs the workflow
        // listed for the launch name NIGHTLY; job.xml is relative and is found in the working
        // folder.
        write(this.dir, "service.properties", "NIGHTLY=job.xml\n");
        assertEquals(0, main(cwd, "WindowsService"));
        assertTrue(ran());

        File job = job();
        // A trigger message in the fixed-width MQTMC2 layout: queue name Q, process name P,
        // application id app, the workflow path in the user-data field and queue manager QM1.
        String tmc = String.format("TMC    2%-48s%-48s%-64s   6%-256s%-128s%-128s%-48s", "Q", "P", "", "app", "", job.getPath(), "QM1");
        assertEquals(0, main(cwd, tmc));
        assertTrue(ran());
    }

    @Test
    void aRenameOrMergeSortOntoATargetThatAnotherProgramLockedKeepsItAndFails() throws Exception
    {
        File job = job();
        File merge = write(this.dir, "merge.xml", "<UFM><MergeSort todir=\"" + this.dir + "\" tofile=\"b.txt\" column=\"1\" order=\"A\"><File>"
            + this.dir + "/a.txt</File></MergeSort></UFM>");
        // job() deleted b.txt, so it is written again with held, which makes any later change to
        // it show.
        write(this.dir, "b.txt", "held");
        // This JVM holds the lock while both child runs try to write b.txt; CREATE and WRITE
        // without TRUNCATE_EXISTING keep its content.
        try (FileChannel target = FileChannel.open(this.dir.resolve("b.txt"), StandardOpenOption.CREATE, StandardOpenOption.WRITE);
             FileLock lock = target.lock())
        {
            assertEquals(99, main(this.dir.toFile(), job.getPath()));
            assertEquals(99, main(this.dir.toFile(), merge.getPath()));
        }
        // After the lock is released, the rename must have left its source a.txt in place and
        // b.txt must still hold held.
        assertTrue(new File(this.dir.toFile(), "a.txt").exists());
        assertEquals("held", new String(Files.readAllBytes(this.dir.resolve("b.txt"))));
    }

    @Test
    void theLockFileStopsASecondRunAndInverseLockingNeedsIt() throws Exception
    {
        File cwd = this.dir.toFile();
        File lock = new File(cwd, "run.lock");
        String job = job().getPath();
        // The arguments are workflow, lock file and inverse flag. With false and no lock file, the
        // run takes the lock, does the work and removes the lock again.
        assertEquals(0, main(cwd, job, lock.getPath(), "false"));
        assertTrue(ran());
        assertTrue(!lock.exists(), "the run removes the lock it made");

        job();
        // With true, the lock file must already exist; without it main still exits 0 but does
        // nothing.
        assertEquals(0, main(cwd, job, lock.getPath(), "true"));
        assertTrue(!ran(), "inverse locking without a lock file does not run");

        lock.createNewFile();
        // A lock file left by another instance makes a normal run skip the work, again with exit
        // code 0.
        assertEquals(0, main(cwd, job, lock.getPath(), "false"));
        assertTrue(!ran(), "another instance holds the lock");
        // Inverse locking runs only while the lock file exists, and it does not delete that file.
        assertEquals(0, main(cwd, job, lock.getPath(), "true"));
        assertTrue(ran());
        assertTrue(lock.exists(), "inverse locking leaves the lock in place");
    }
}
