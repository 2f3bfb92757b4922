package dark.dungeons.io;

import java.io.File;
import java.io.FilenameFilter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * <p>Title: 檔案檢查</p>
 *
 * <p>Description:
 * 比較 master_path 與 primary_path 檔案的 更新日期、檔案大小 是否相同</p>
 *
 * <p> 注意 : fileType 是副檔名, 如果要表示全部，請使用 *
 * </p>
 *
 * <p>inputs:
 *   master_path: 主要比較的路徑 <br>
 *   primary_path: 次要比較的路徑 <br>
 *   fileType: 比較的副檔名 <br>
 *   displayType: 顯示結果
 *        ALL: 全部顯示
 *        DIFF: 顯示不同的結果
 *        SAME: 相同的結果
 *   outputType:
 *        HTML: 顯示HTML
 *        TEXT: 顯示一般文字(預設)
 * <p>
 * 執行範例 for MS DOS: <br>
 *       1. 找尋更新時間、大小相同，且副檔名為 java 的檔案，輸出格式為一般文字 <br>
 *       CheckFiles.exe D:\project\temp2\src D:\project\temp1\src .java SAME TEXT <br>
 *       <br>
 *       2. 找尋更新時間、大小不同，且副檔名為 java 的檔案，輸出格式為一般文字 <br>
 *       CheckFiles.exe D:\project\temp2\src D:\project\temp1\src .java DIFF TEXT <br>
 *       <br>
 *       3. 比對兩個目錄下所有檔案，輸出格式為 HTML <br>
 *       CheckFiles.exe D:\project\temp2\src D:\project\temp1\src * ALL HTML <br>
 *       <br>
 *       4.將結果存成 test.log <br>
 *       CheckFiles.exe D:\project\temp2\src D:\project\temp1\src * > test.log <br>
 *       <br>
 *       5.比對兩個目錄下所有檔案，輸出格式為一般文字 <br>
 *       CheckFiles.exe D:\project\temp2\src D:\project\temp1\src * <br>
 *       <br>
 *       6.說明 HELP <br>
 *       CheckFiles.exe /h <br>
 * </p>
 */
public class CheckFiles {
    /**
     * 版本資訊
     */
    private static String VERSION = "0.1.03";
    private static String DATE = "2005/07/29";

    /**
     * 來源路徑
     */
    private String sourcePath = "";

    int sourcePathLength;
    private String targetPath = "";

    private FileFilter fileFilter = null;

    /**
     * 輸出
     */
    private StringBuffer output = new StringBuffer();

    /**
     * 比較模式
     */
    private int checkMode = CheckFiles.MODE_ALL;
    private static int MODE_ALL = 1;
    private static int MODE_DIFF = 2;
    private static int MODE_DATEDIFF = 5;
    private static int MODE_SIZEDIFF = 4;
    private static int MODE_SAME = 3;
    private int showMode = CheckFiles.SHOW_TEXT;

    /**
     * 輸出模式
     */
    private static final int SHOW_TEXT = 1;
    private static final int SHOW_HTML = 2;

    /**
     * 換行符號
     */
    private String newLine;

    /** 時間輸出格式 */
    private SimpleDateFormat dateFormat;

    /**
     * Defaults to check mode ALL and TEXT output.
     */
    public CheckFiles(String sourcePath, String targetPath,
                      String extFileName) {
        this(sourcePath, targetPath, extFileName, "ALL", "TEXT");
    }

    /**
     * Defaults to TEXT output.
     */
    public CheckFiles(String sourcePath, String targetPath,
                      String extFileName, String checkMode) {
        this(sourcePath, targetPath, extFileName, checkMode, "TEXT");
    }

    public CheckFiles(String sourcePath, String targetPath,
                      String extFileName, String checkMode, String showMode) {
        // 設定路徑

        this.sourcePath = sourcePath;
        this.targetPath = targetPath;

        // 設定檔案名稱過濾器
        fileFilter = new FileFilter(extFileName);
        dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

        // 設定比較的模式
        if (checkMode.equals("DIFF")) {
            this.checkMode = CheckFiles.MODE_DIFF;
        }
        else if (checkMode.equals("SIZEDIFF")) {
            this.checkMode = CheckFiles.MODE_SIZEDIFF;
        }
        else if (checkMode.equals("DATEDIFF")) {
            this.checkMode = CheckFiles.MODE_DATEDIFF;
        }
        else if (checkMode.equals("SAME")) {
            this.checkMode = CheckFiles.MODE_SAME;
        }
        else {
            this.checkMode = CheckFiles.MODE_ALL;
        }

        // 設定顯示的模式
        if (showMode.equals("HTML")) {
            this.showMode = CheckFiles.SHOW_HTML;
        }
        else {
            this.showMode = CheckFiles.SHOW_TEXT;

        }

        // 設定換行的格式
        if (this.showMode == CheckFiles.SHOW_TEXT) {
            // Text output uses the platform line separator and HTML uses <br>. The print methods
            // append this value after lines.
            this.newLine = System.getProperty("line.separator");
        }
        else {
            this.newLine = "<br>";
        }
    }

    private void check() {
        File sourceDir = new File(this.sourcePath);
        File targetDir = new File(this.targetPath);
        // The buffer is shared by every print step, so each step starts by clearing it.
        this.output.setLength(0);

        // 輸出開頭
        if (this.showMode == CheckFiles.SHOW_HTML) {
            this.output.append("<html><body>");
        }

        // 比對目錄是否存在
        if (this.checkDirectory(sourceDir) &&
            this.checkDirectory(targetDir)) {

            // compareDir reads this length to cut relative paths, so it must be set before the
            // walk starts. A root path such as "/" or "D:\" keeps its trailing separator, which
            // is left out here because compareDir skips one separator itself.
            this.sourcePathLength = sourceDir.getPath().endsWith(File.separator)
                ? sourceDir.getPath().length() - 1 : sourceDir.getPath().length();
            // The header is built in the shared buffer and printed at once. The buffer is cleared
            // again after the walk before the closing tag is added.
            System.out.println(this.output
                .append("Source path:").append(this.sourcePath)
                .append(this.newLine)
                .append("Target path:").append(this.targetPath)
                .append(this.newLine).toString());

            // 開始進行比較檔案
            this.compareDir(sourceDir);

            // 輸出結尾
            this.output.setLength(0);
            // Only HTML output needs a closing; text output ends with the last file entry.
            if (this.showMode == CheckFiles.SHOW_HTML) {
                this.output.append("</body></html>");
                System.out.println(this.output.toString());
            }

        }
    }

    /**
     * 比較檔案
     * @param dir File
     */
    private void compareDir(File dir) {

        // 檢查是否存在
        if (!dir.exists()) {
            return;
        }

        // 檢查是否檔案類型
        if (dir.isDirectory()) {
            // Directories always pass the filter, so recursion reaches files in every subfolder
            // whatever extension is asked for.
            // list is null for a folder that cannot be read; it is skipped as a missing one is.
            String[] list = dir.list(this.fileFilter);
            for (int i = 0; list != null && i < list.length; i++) {
                // The shared output buffer is reused as scratch space. The child path is taken
                // with toString() before recursing, so the deeper calls that clear it do not
                // affect this loop.
                this.output.setLength(0);
                this.output.append(dir.getPath()).append(File.separator).append(list[i]);
                this.compareDir(new File(this.output.toString()));
            }
            return;
        }

        // 檔案名稱 長度
        int lengthOfSourceName = dir.getName().length();

        // 取得次路徑 (比對另一目錄)
        String tSubPath;
        // Strip the source root and the file name to get the relative folder, which is then
        // appended to the target root. With sourcePath "D:\a\src" (8 chars) and file
        // "D:\a\src\x\Y.java" (17 chars), substring(9, 17 - 6) gives "x\". The +1 skips the
        // separator after the root; sourcePathLength measures the walk's start path without a
        // trailing separator.
        if (dir.getPath().length() > this.sourcePathLength) {
            tSubPath = dir.getPath().substring(this.sourcePathLength + 1,
                dir.getPath().length() - lengthOfSourceName);
        }
        else {
            tSubPath = "";
        }
        this.output.setLength(0);
        this.output.append(this.targetPath).append(File.separator).append(tSubPath);
        this.output.append(dir.getName());
        File target = new File(this.output.toString());
        // For a missing target, File.lastModified() and length() return 0. The comparison below
        // therefore still runs, and existence is checked separately so a missing file never counts
        // as the same.
        boolean isTargetExist = target.exists();

        // 取得最後修改時間
        String sourceModify = this.dateFormat.format(new Date(dir.
            lastModified()));
        String targetModify = this.dateFormat.format(new Date(target.
            lastModified()));

        // 取得檔案大小
        long sourceLength = dir.length();
        long targetLength = target.length();

        // 檢查是否一樣
        boolean isTheSame = isTargetExist &&
            sourceModify.equals(targetModify) &&
            sourceLength == targetLength;

        // ALL prints every file. SAME and DIFF print only files whose existence, date and size
        // agree, or do not agree. SIZEDIFF and DATEDIFF print files whose size, or date, differs.
        if ((this.checkMode == CheckFiles.MODE_ALL) ||
            (isTheSame && this.checkMode == CheckFiles.MODE_SAME) ||
            (!isTheSame && this.checkMode == CheckFiles.MODE_DIFF) ||
            (sourceLength != targetLength && this.checkMode == CheckFiles.MODE_SIZEDIFF) ||
            (!sourceModify.equals(targetModify) &&
             this.checkMode == CheckFiles.MODE_DATEDIFF)) {

            // 顯示
            switch (this.showMode) {
                case CheckFiles.SHOW_HTML:
                    this.printHtml(dir,
                                   sourceModify, sourceLength,
                                   target,
                                   isTargetExist,
                                   targetModify, targetLength);
                    break;
                default:
                    this.printText(dir,
                                   sourceModify, sourceLength,
                                   target,
                                   isTargetExist,
                                   targetModify, targetLength);
                    break;
            }
        }
    }

    /**
     * 檢查路徑是否存在
     * @param dir File
     * @return boolean
     */
    private boolean checkDirectory(File dir) {
        // Reports a missing path and returns false so that check() skips the comparison.
        if (!dir.isDirectory()) {
            System.out.println(new StringBuffer()
                               .append("傳入路徑 [").append(dir.getAbsolutePath())
                               .append("]不存在。").toString());
            return false;
        }
        return true;
    }

    /**
     * 顯示HELP文字
     */
    private static void printHelp() {
        System.out.println("程式功能:檢查兩個目錄下的檔案差異。");
        System.out.println(new StringBuffer()
                           .append("- Version:\t").append(CheckFiles.VERSION)
                           .toString());
        System.out.println(new StringBuffer()
                           .append("- Date:   \t").append(CheckFiles.DATE)
                           .toString());
        System.out.println("- Author :\t" + "Dev");
        System.out.println("");

        System.out.println("執行方式:");
        System.out.println("  CheckFiles.exe source_Path " +
                           "target_Path File_ext_name [check_mod] [show_mode]");
        System.out.println("    check_mod:");
        System.out.println("      ALL:\tshow file list (default)");
        System.out.println("      DIFF:\tshow file different list");
        System.out.println("      SAME:\tshow the same file list");
        System.out.println("    show_mod:");
        System.out.println("      TEXT:\tshow for DOS(default)");
        System.out.println("      HTML:\tshow for HTML");
        System.out.println("");

        System.out.println("說明模式:");
        System.out.println("  CheckFiles.exe [? | help | /h]");
        System.out.println("");

        System.out.println("執行範例:");
        System.out.println("  #找尋更新時間、大小相同，副檔名為 java 的檔案，輸出格式為一般文字");
        System.out.println(
            "  CheckFiles.exe D:\\project\\temp2\\src D:\\project\\temp1\\src .java SAME TEXT");
        System.out.println("");

        System.out.println("  #找尋更新時間、大小不同，副檔名為 java 的檔案，輸出格式為一般文字");
        System.out.println(
            "  CheckFiles.exe D:\\project\\temp2\\src D:\\project\\temp1\\src .java DIFF TEXT");
        System.out.println("");

        System.out.println("  #比對兩個目錄下副檔名為 java 的檔案，輸出格式為 HTML");
        System.out.println(
            "  CheckFiles.exe D:\\project\\temp2\\src D:\\project\\temp1\\src * ALL HTML");
        System.out.println("");

        System.out.println("  #將結果存成 test.log");
        System.out.println(
            "  CheckFiles.exe D:\\project\\temp2\\src D:\\project\\temp1\\src * > test.log");
    }

    public static void main(String[] args) {
        boolean isHelp = false;
        // Treats a null array as no arguments, so the loop and the length test below both see
        // zero.
        int length = args == null ? 0 : args.length;
        CheckFiles test;

        // 找尋是否有傳進'help'字串
        for (int i = 0; i < length; i++) {
            if (args[i] == null) {
                continue;
            }

            // An argument that is "?", "HELP" or "/H", in any case, shows help instead of
            // running; a path that only contains one of them is compared.
            if (args[i].equals("?") ||
                args[i].equalsIgnoreCase("HELP") ||
                args[i].equalsIgnoreCase("/H")
                ) {
                isHelp = true;
                break;
            }
        }

        // 檢查傳入參數
        if (isHelp || args == null || args.length < 3) {
            CheckFiles.printHelp();
            System.exit(0);
        }

        // 設定比較模式 (三種)
        if (args.length == 5) {
            test = new CheckFiles(args[0], args[1], args[2], args[3], args[4]);
        }
        else if (args.length == 4) {
            test = new CheckFiles(args[0], args[1], args[2], args[3]);
        }
        else if (args.length == 3) {
            test = new CheckFiles(args[0], args[1], args[2]);
        }
        else {
            // More than five arguments shows help, as fewer than three do. The return lets the
            // compiler see that test is assigned before use.
            CheckFiles.printHelp();
            System.exit(0);
            return;
        }

        // 開始進行比較檔案
        test.check();
    }

    /**
     * 顯示HTML文字
     */
    private void printHtml(File source,
                           String sourceModify,
                           long sourceLength,
                           File target,
                           boolean isTargetExist,
                           String targetModify,
                           long targetLength) {
        this.output.setLength(0);
        // The whole table for one file is built in the shared buffer and then printed in a single
        // call.
        this.output.append("<table width='580' border='1' cellpadding='0' cellspacing='0'>");
        this.output.append("<tr><td colspan='4'>");

        this.output.append("Path");

        this.output.append("</td></tr>");

        this.output.append("<tr><td colspan='1' align='center'>");
        this.output.append("source:</td><td colspan='3'>").append(source.getPath());
        this.output.append("</td></tr>");

        this.output.append("<tr><td colspan='1' align='center'>");
        this.output.append("target:</td><td colspan='3'>").append(target.getPath());
        this.output.append("</td></tr>");

        this.output.append("<tr><td colspan='2'>");
        this.output.append("Source");
        this.output.append("</td>");

        this.output.append("<td colspan='2'>");
        this.output.append("Target");
        this.output.append("</td></tr>");

        this.output.append("<tr><td colspan='1' align='center'>");
        this.output.append("Size</td><td align='center'>Date</td>");

        this.output.append(
            "<td align='center'>Size</td><td align='center'>Date</td>");
        this.output.append("</tr>");

        this.output.append("<tr>");

        this.output.append("<td>");
        this.output.append(sourceLength);
        this.output.append("</td><td>");
        this.output.append(sourceModify);
        this.output.append("</td>");

        // When the target is missing, one cell spanning both target columns shows "not found".
        if (isTargetExist) {
            this.output.append("<td>");
            this.output.append(targetLength);
            this.output.append("</td><td>");
            this.output.append(targetModify);
            this.output.append(this.newLine);
        }
        else {
            this.output.append("<td colspan='2'>");
            this.output.append("not found");
        }

        this.output.append("</td></tr>");

        this.output.append("</table>");
        System.out.println(this.output.toString());
        System.out.println("<br>");
    }

    /**
     * 顯示Text文字
     */
    private void printText(File source,
                           String sourceModify,
                           long sourceLength,
                           File target,
                           boolean isTargetExist,
                           String targetModify,
                           long targetLength) {
        this.output.setLength(0);
        this.output.append("Path:").append(this.newLine);
        this.output.append("  source:").append(source.getPath()).append(this.
            newLine);
        this.output.append("  target:").append(target.getPath()).append(this.
            newLine);

        // Tab-separated columns line up the source size and date with the target size and date.
        this.output.append("Source\t\t\t\tTarget").append(this.newLine);
        this.output.append("Size\tDate\t\tSize\tDate").append(this.newLine);

        this.output.append(sourceLength).append("\t");
        this.output.append(sourceModify);
        this.output.append("\t");

        if (isTargetExist) {
            this.output.append(targetLength).append("\t");
            this.output.append(targetModify);
            this.output.append(this.newLine);
        }
        else {
            this.output.append("not found");
        }

        System.out.println(this.output.toString());
        System.out.println("");
    }

    /**
     * 過濾檔名
     * 注意: fileType 是副檔名, 如果要表示全部，請使用 *
     */
    private class FileFilter implements FilenameFilter {
        String extFileName;

        FileFilter(String extFileName) {
            this.extFileName = extFileName;

        }

        /**
         * 檔名判斷
         * 只取出該副檔名的檔案, 目錄不做判定
         *
         * @param dir File
         * @param name String
         * @return boolean
         */
        public boolean accept(File dir, String name) {
            // Rebuilds the full path to test whether the entry is a directory. Directories are
            // accepted so the caller can descend into them.
            File file = new File(new StringBuffer()
                                 .append(dir.getPath()).append(File.separator).append(name)
                                 .toString());

            // A null, empty or "*" extension accepts every file.
            if (file.isDirectory() ||
                (this.extFileName == null) ||
                (this.extFileName.length() == 0) ||
                (this.extFileName.equals("*"))) {
                return true;
            }
            // This is a plain case-sensitive suffix test. ".java" matches "A.java", while "java"
            // would also match "Ajava".
            if (name.endsWith(this.extFileName)) {
                return true;
            }

            return false;
        }
    }

}
