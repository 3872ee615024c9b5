/*
 * Builds and extracts zip archives with java.util.zip. zip and zipWithComment open one buffered
 * ZipOutputStream and pass each source to the recursive addToZip, which names each entry relative
 * to the source's own name. unzip and unzipMatching walk a ZipFile's entries, run checkInsideDir
 * on each target path before creating anything, and copy bytes through a 1 MB buffer. The listing
 * helpers open the archive, copy its entries and close it again; the name and comment getters turn
 * text into GB2312 bytes and read those bytes back as ISO-8859-1 characters.
 */
package com.alibaba.aliedu.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * 提供常用的zip接口
 */
public class ZipUtil {

    /**
     * 缓冲池容量，单位: byte
     */
    private static final int BUFFER_SIZE = 1024 * 1024;

    /**
     * 压缩指定文件/目录
     * 
     * @param srcfiles
     *            需要压缩的源文件
     * @param zip
     *            压缩后生成的zip文件
     * @throws IOException
     */
    public static void zip(Collection<File> srcfiles, File zip)
            throws IOException {

        // The stream is closed in finally, so the target file is released even when adding a
        // source throws.
        ZipOutputStream zipOutputSteam = new ZipOutputStream(
                new BufferedOutputStream(new FileOutputStream(zip),
                        BUFFER_SIZE));

        try {
            // Each source becomes a top-level entry. A file is stored under its own name, and a
            // directory contributes its contents under its name as a prefix.
            for (File file : srcfiles) {
                addToZip(file, zipOutputSteam, "");
            }
        } finally {
            zipOutputSteam.close();
        }
    }

    /**
     * 压缩指定文件/目录并且增加注释
     * 
     * @param srcfiles
     *            需要压缩的源文件
     * @param zip
     *            压缩后生成的zip文件
     * @param comment
     *            注释
     * @throws IOException
     */
    public static void zipWithComment(Collection<File> srcfiles, File zip,
            String comment) throws IOException {
        ZipOutputStream zipOutputSteam = new ZipOutputStream(
                new BufferedOutputStream(new FileOutputStream(zip),
                        BUFFER_SIZE));
        try {
            for (File file : srcfiles) {
                addToZip(file, zipOutputSteam, "");
            }
            // The comment is set after all entries and before close, because ZipOutputStream
            // writes it into the archive's end record when it finishes.
            zipOutputSteam.setComment(comment);
        } finally {
            zipOutputSteam.close();
        }
    }

    /**
     * 解压
     * 
     * @param zip
     *            zip文件
     * @param dstdir
     *            解压路径
     * @throws ZipException
     * @throws IOException
     */
    public static void unzip(File zip, String dstdir) throws ZipException,
            IOException {
        try {

            // The target directory and any missing parents are created before extraction begins.
            File pathFile = new File(dstdir);

            if (!pathFile.exists()) {
                pathFile.mkdirs();
            }
            ZipFile zipFile = new ZipFile(zip);
            File baseDir = new File(dstdir + File.separator);

            InputStream in = null;
            OutputStream out = null;
            try {
            for (Enumeration<?> entries = zipFile.entries(); entries
                    .hasMoreElements();) {
                ZipEntry entry = (ZipEntry) entries.nextElement();

                in = zipFile.getInputStream(entry);
                // ZipFile has decoded the name already, so it is used as it is.
                String str = dstdir + File.separator + entry.getName();

                File desFile = new File(str);
                // The check runs before mkdirs or createNewFile, so an entry such as "../x" is
                // rejected with a ZipException before anything outside dstdir is created.
                checkInsideDir(baseDir, desFile, entry.getName());
                // A directory entry only creates the folder; its stream is closed and the loop
                // moves on without writing.
                if (entry.isDirectory()) {
                    in.close();
                    desFile.mkdirs();
                    continue;
                }
                // Parents are created here as well, because an archive can list a file before its
                // directory entry, or without one.
                if (!desFile.exists()) {
                    File fileParentDir = desFile.getParentFile();
                    if (!fileParentDir.exists()) {
                        fileParentDir.mkdirs();
                    }
                    desFile.createNewFile();
                }

                // FileOutputStream truncates an existing file, so extracted content replaces what
                // was there.
                out = new FileOutputStream(desFile);
                byte buffer[] = new byte[BUFFER_SIZE];
                int realLength;
                while ((realLength = in.read(buffer)) > 0) {
                    out.write(buffer, 0, realLength);
                }
                in.close();
                out.close();

            }
            } finally {
                // If the loop ends with an exception during a copy, this closes the open output;
                // the ZipFile is closed on every path.
                if (out != null) {
                    out.close();
                }
                zipFile.close();
            }
        } catch (ZipException e) {
            throw e;
        } catch (IOException e) {
            throw e;
        }
    }

    /**
     * 匹配文件名并解压部分文件
     * 
     * @param zip
     *            zip文件
     * @param dstdir
     *            解压路径
     * @param str
     *            文件名中包含的字符串
     * @return 解压出的文件列表
     * @throws ZipException
     * @throws IOException
     */
    public static ArrayList<File> unzipMatching(File zip, String dstdir,
            String str) throws ZipException, IOException {
        ArrayList<File> FileNameList = new ArrayList<File>();
        try {
            File pathFile = new File(dstdir);
            if (!pathFile.exists()) {
                pathFile.mkdir();
            }
            ZipFile zipFile = new ZipFile(zip);
            File baseDir = new File(dstdir + File.separator);
            InputStream in = null;
            OutputStream out = null;
            try {
            for (Enumeration<?> entries = zipFile.entries(); entries
                    .hasMoreElements();) {
                ZipEntry entry = (ZipEntry) entries.nextElement();
                String zipEntryName = entry.getName();
                // Selection is a plain substring test on the stored name, so "img" matches both
                // "img/a.png" and "doc/img1.txt".
                if (zipEntryName.contains(str)) {
                    in = zipFile.getInputStream(entry);

                    String unzipName = dstdir + File.separator
                            + entry.getName();
                    File desFile = new File(unzipName);
                    checkInsideDir(baseDir, desFile, entry.getName());
                    if (entry.isDirectory()) {
                        in.close();
                        desFile.mkdirs();
                        continue;
                    }
                    if (!desFile.exists()) {
                        File fileParentDir = desFile.getParentFile();
                        if (!fileParentDir.exists()) {
                            fileParentDir.mkdirs();
                        }
                        desFile.createNewFile();
                    }
                    out = new FileOutputStream(desFile);
                    byte buffer[] = new byte[BUFFER_SIZE];
                    int realLength;
                    while ((realLength = in.read(buffer)) > 0) {
                        out.write(buffer, 0, realLength);
                    }
                    in.close();
                    out.close();
                    // Only extracted files are added; matching directory entries leave the loop at
                    // continue before reaching this point.
                    FileNameList.add(desFile);

                }
            }
            } finally {
                zipFile.close();
            }

        } catch (ZipException e) {
            throw e;
        } catch (IOException e) {
            throw e;
        }
        return FileNameList;
    }

    /**
     * 返回压缩包在操作系统中的名字
     * 
     * @param zip
     * @return 包中所有文件名
     * @throws ZipException
     * @throws IOException
     */
    public static ArrayList<String> listEntryNames(File zip)
            throws ZipException, IOException {
        ArrayList<String> entryNames = new ArrayList<String>();
        ZipEntry entry;

        for (Enumeration<?> entries = listEntries(zip); entries
                .hasMoreElements();) {
            entry = (ZipEntry) entries.nextElement();
            // Names come from listEntries, so the archive is already closed here. Each name passes
            // through getEntryName and then through the same GB2312-bytes-to-ISO-8859-1 conversion
            // once more.
            entryNames.add(new String(getEntryName(entry).getBytes("GB2312"),
                    "8859_1"));
        }

        return entryNames;
    }

    /**
     * 以Enumberation的形式返回包的对象
     * 
     * @param zip
     * @return
     * @throws ZipException
     * @throws IOException
     */
    public static Enumeration<?> listEntries(File zip) throws ZipException,
            IOException {
        ZipFile zipFile = new ZipFile(zip);
        try {
            // The entries are copied, so that the file can be closed before they are returned.
            return Collections.enumeration(Collections.list(zipFile.entries()));
        } finally {
            zipFile.close();
        }
    }

    /**
     * 返回入口的注释
     * 
     * @param entry
     * @return
     * @throws UnsupportedEncodingException
     */
    public static String getEntryComment(ZipEntry entry)
            throws UnsupportedEncodingException {
        // A null comment stays null; otherwise the comment's GB2312 bytes are read back as
        // ISO-8859-1, one character per byte.
        return entry.getComment() == null ? null : new String(entry
                .getComment().getBytes("GB2312"), "8859_1");
    }

    /**
     * 返回入口的名字
     * 
     * @param entry
     * @return
     * @throws UnsupportedEncodingException
     */
    public static String getEntryName(ZipEntry entry)
            throws UnsupportedEncodingException {
        // The result has one character per GB2312 byte, so each two-byte GB2312 character becomes
        // two characters.
        return new String(entry.getName().getBytes("GB2312"), "8859_1");
    }

    /**
     * Resolves both paths canonically, which follows ".." segments and symbolic links. The target
     * passes if it is the base itself or starts with the base plus a separator; the separator
     * keeps "/data/out2/x" from passing for the base "/data/out".
     */
    private static void checkInsideDir(File baseDir, File target,
            String entryName) throws IOException {
        String basePath = baseDir.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        String basePrefix = basePath.endsWith(File.separator) ? basePath
                : basePath + File.separator;
        if (!targetPath.equals(basePath) && !targetPath.startsWith(basePrefix)) {
            throw new ZipException("Entry is outside of the target dir: "
                    + entryName);
        }
    }

    /**
     * Writes file contents as entries and recurses into directories. A directory adds no entry of
     * its own, so an empty directory adds nothing, and a directory's name appears only as a prefix
     * of its children's names.
     */
    private static void addToZip(File file, ZipOutputStream zipoutputstream,
            String basedir) throws FileNotFoundException, IOException {
        // The separator is added only for a non-blank basedir, so top-level sources keep just
        // their own name. For example, a directory "docs" holding "a.txt" gives "docs" + separator
        // + "a.txt".
        final String entryName = basedir
                + (basedir.trim().length() == 0 ? "" : File.separator)
                + file.getName();
        // The name is stored as it is; ZipOutputStream writes it in UTF-8, which ZipFile reads back.
        final String strZipName = entryName;

        if (!file.isDirectory()) {
            ZipEntry entry;
            byte buffer[] = new byte[BUFFER_SIZE];
            BufferedInputStream bufferedinputstream = new BufferedInputStream(
                    new FileInputStream(file), BUFFER_SIZE);

            entry = new ZipEntry(strZipName);

            zipoutputstream.putNextEntry(entry);

            int realLength;
            while ((realLength = bufferedinputstream.read(buffer)) != -1) {
                zipoutputstream.write(buffer, 0, realLength);
            }

            bufferedinputstream.close();
            // The source stream is closed and the entry is ended before the next putNextEntry, so
            // each file handle is released and the next file starts a new entry.
            zipoutputstream.flush();
            zipoutputstream.closeEntry();
        } else {
            File zipfiles[] = file.listFiles();

            for (File currentfile : zipfiles) {
                addToZip(currentfile, zipoutputstream, strZipName);
            }
        }
    }
}
