/*
 * Tests a command-line folder comparer end to end by starting it in a separate JVM, as a user
 * would, and asserting on substrings of its merged output. Before each test, makeTrees builds
 * fresh source and target trees whose files differ in known ways. Each test calls run with the
 * arguments a user would type; run requires exit code 0 and returns the text. assertListed then
 * checks which file names appear. The tests cover help detection, the listing modes, the extension
 * filter, HTML output, missing folders and a trailing separator.
 */
package dark.dungeons.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs CheckFiles' main in a child java, as users start it, on two trees:
 * same.java agrees, sub/size.java differs in size only, date.txt in time only (20 s),
 * sub/gone.txt is missing in the target.
 */
public class CheckFilesTest {
    /** 2020/01/02 10:20:30 UTC */
    private static final long TIME = 1577960430000L;

    /**
     * The rule gives each test a new temporary root and deletes it afterwards, so no test sees
     * files left by another.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private String source;
    private String target;

    @Before
    public void makeTrees() throws IOException {
        this.source = this.tmp.newFolder("src").getPath();
        this.target = this.tmp.newFolder("dst").getPath();
        write(this.source, "same.java", "abc", TIME);
        write(this.target, "same.java", "abc", TIME);
        write(this.source, "sub/size.java", "abc", TIME);
        // Same timestamp but one extra byte, so only the size differs.
        write(this.target, "sub/size.java", "abcd", TIME);
        write(this.source, "date.txt", "abc", TIME);
        // 20000 ms is 20 s, so the target time formats as 10:20:50 in UTC.
        write(this.target, "date.txt", "abc", TIME + 20000);
        // Written only under source, so the target has no such file.
        write(this.source, "sub/gone.txt", "abc", TIME);
    }

    private static void write(String dir, String name, String text, long time)
        throws IOException {
        File file = new File(dir, name);
        // Needed for the "sub/..." names; for top-level names the folder already exists and mkdirs
        // just returns false.
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(text.getBytes("US-ASCII"));
        out.close();
        // Set after close so that no later write bumps the modification time again.
        file.setLastModified(time);
    }

    /** The child's output; only its ASCII parts are asserted on. */
    private static String run(String... args) throws Exception {
        // Uses the same JRE as the test. The relative classpath means tests must run from the
        // project root after compiling. UTC in the child makes TIME print as 10:20:30.
        List<String> command = new ArrayList<String>(Arrays.asList(
            System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
            "-Duser.timezone=UTC", "-cp", "target/classes", "dark.dungeons.io.CheckFiles"));
        command.addAll(Arrays.asList(args));
        // Merging stderr into stdout lets one loop drain everything, so the child cannot block on
        // an unread stderr pipe.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        InputStream in = process.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // read blocks until it has at least one byte and returns -1 at end of stream, so the loop
        // stops only at the end.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        // Waiting only after draining avoids a deadlock on a full pipe. Any nonzero exit fails the
        // test, even for help or missing-folder runs.
        assertEquals(0, process.waitFor());
        // ISO-8859-1 maps every byte to one char, so decoding never fails on non-ASCII output.
        return out.toString("ISO-8859-1");
    }

    private static void assertListed(String out, boolean listed, String... names) {
        for (String name : names) {
            // The separator prefix makes the name match only as a path component. The whole output
            // is the failure message.
            assertEquals(out, listed, out.contains(File.separator + name));
        }
    }

    @Test
    public void helpForHelpArgumentsAndWrongCountsButNotForPathsContainingThem()
        throws Exception {
        String[][] helpCalls = {{"?"}, {"/h"}, {this.source, this.target, "HELP"},
            {this.source, this.target}, {this.source, this.target, "*", "ALL", "TEXT", "x"}};
        for (String[] args : helpCalls) {
            String out = run(args);
            assertTrue(out, out.contains("Version:"));
            assertFalse(out, out.contains("Source path:"));
        }
        // The path contains "help" and "h" as folders, so help must be detected by argument, not
        // by substring of a path.
        String helpPath = this.tmp.newFolder("help", "h").getPath();
        String out = run(helpPath, this.target, "*");
        assertTrue(out, out.contains("Source path:" + helpPath));
        assertFalse(out, out.contains("Version:"));
    }

    @Test
    public void allListsEveryFileInSubfoldersToo() throws Exception {
        String out = run(this.source, this.target, "*");
        assertListed(out, true, "same.java", "size.java", "date.txt", "gone.txt");
        assertTrue(out, out.contains("target:" + new File(this.target, "sub/size.java").getPath()));
        // gone.txt row: size 3, source time, and "not found" for the target.
        assertTrue(out, out.contains("3\t2020/01/02 10:20:30\tnot found"));
    }

    @Test
    public void diffAndSameCompareTimesToTheSecond() throws Exception {
        String diff = run(this.source, this.target, "*", "DIFF");
        assertListed(diff, true, "size.java", "date.txt", "gone.txt");
        assertListed(diff, false, "same.java");
        // The date.txt row has equal sizes, and its times are 20 s apart.
        assertTrue(diff, diff.contains("3\t2020/01/02 10:20:30\t3\t2020/01/02 10:20:50"));

        String same = run(this.source, this.target, "*", "SAME");
        assertListed(same, true, "same.java");
        assertListed(same, false, "size.java", "date.txt", "gone.txt");
    }

    @Test
    public void sizeDiffAndDateDiffListTheirOwnDifference() throws Exception {
        String size = run(this.source, this.target, "*", "SIZEDIFF");
        // gone.txt counts as a size difference here and as a date difference below.
        assertListed(size, true, "size.java", "gone.txt");
        assertListed(size, false, "same.java", "date.txt");

        String date = run(this.source, this.target, "*", "DATEDIFF");
        assertListed(date, true, "date.txt", "gone.txt");
        assertListed(date, false, "same.java", "size.java");
    }

    @Test
    public void extensionFilterKeepsOnlyMatchingFiles() throws Exception {
        String out = run(this.source, this.target, ".java");
        assertListed(out, true, "same.java", "size.java");
        assertListed(out, false, "date.txt", "gone.txt");
    }

    @Test
    public void htmlWritesOneTableAFile() throws Exception {
        String out = run(this.source, this.target, "*", "ALL", "HTML").trim();
        assertTrue(out, out.startsWith("<html><body>"));
        assertTrue(out, out.endsWith("</body></html>"));
        // Splitting on "<table" gives occurrences plus one, so 4 means one table for each of the
        // four files.
        assertEquals(out, 4, out.split("<table").length - 1);
        assertTrue(out, out.contains("<td colspan='2'>not found</td>"));
    }

    @Test
    public void missingFolderIsReportedAndNothingListed() throws Exception {
        // This folder is never created.
        String missing = new File(this.tmp.getRoot(), "nope").getAbsolutePath();
        for (String[] args : new String[][] {{missing, this.target, "*"},
                                              {this.source, missing, "*"}}) {
            String out = run(args);
            assertTrue(out, out.contains("[" + missing + "]"));
            assertFalse(out, out.contains("source:"));
        }
    }

    @Test
    public void trailingSeparatorOnSourceComparesAsWithout() throws Exception {
        String plain = run(this.source, this.target, "*");
        String slash = run(this.source + File.separator, this.target, "*");
        // Compared from "Target path:" on, because the source header echoes the argument as given.
        assertEquals(plain.substring(plain.indexOf("Target path:")),
                     slash.substring(slash.indexOf("Target path:")));
    }
}
