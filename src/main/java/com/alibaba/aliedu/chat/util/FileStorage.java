/*
 * Builds storage paths for chat audio, files and images, and copies, writes or deletes files. Most
 * directory helpers pick a path on external storage when Environment reports MEDIA_MOUNTED and
 * fall back to the app's internal cache directory otherwise. getSmallDir always uses the cache,
 * and getImageDir returns null without external storage. Only getFileDir and getLargeDir create
 * their directory: audio needs createAudioDir, and the temp and small paths are returned without
 * creating anything. I/O failures in the copy and write helpers are printed and become a null
 * result or no result, rather than being thrown.
 */
package com.alibaba.aliedu.chat.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.MediaStore.Images;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;

/**
 * Description:文件存储器
 */
public class FileStorage {

    private static final String PNG_MIME_TYPE = "image/png";
    private static final Uri EXTERNAL_IMAGE_URI = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

    /**
     * 录音文件存储目录
     * @param context Context
     * @return 录音文件存储目录
     */
    public static String getAudioDir(Context context) {
        // The package name and cache dir come from the application context. With storage mounted,
        // a package p gives <external root>/Android/data/p/cache/audio; otherwise it gives
        // <internal cache>/audio.
        Context appContext = context.getApplicationContext();
        String dir;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            dir = Environment.getExternalStorageDirectory().toString()
                    + "/Android/data/" + appContext.getPackageName() + "/cache/audio";
        } else {
            dir = appContext.getCacheDir().getAbsolutePath() + File.separator + "audio";
        }
        return dir;
    }
    /**
     * 创建音频文件夹
     * @param context Context
     */
    public static void createAudioDir(Context context) {
        // Resolves the same path as getAudioDir, so the storage state at call time decides which
        // directory is created. A mkdirs failure is not reported.
        String audioDir = getAudioDir(context);
        File dir = new File(audioDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }
    }
    /**
     * 文件存储路径
     * @param context Context
     * @return 文件存储路径
     */
    public static String getFileDir(Context context) {
        Context appContext = context.getApplicationContext();
        String dir;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            // Unlike the other external paths, this one is a top-level AliEdu folder and not under
            // the app's Android/data area.
            dir = Environment.getExternalStorageDirectory().toString() + "/AliEdu/file";
        } else {
            dir = appContext.getCacheDir().getAbsolutePath() + File.separator + "file";
        }
        // The directory is created on each call if absent, so the returned path can be written to
        // directly. The mkdirs result is not checked.
        File fileDir = new File(dir);
        if (!fileDir.exists()) {
            fileDir.mkdirs();
        }
        return dir;
    }

    /**
     * 获得大图的存储目录，如果没有SD卡，使用/data/。否则使用/sdcard/
     * @param context Context
     * @return 返回大图存储的地址
     */
    public static String getLargeDir(Context context) {
        String dir;
        // Here the passed context, not the application context, supplies the package name and
        // cache dir.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            dir = Environment.getExternalStorageDirectory().toString()
                    + "/Android/data/" + context.getPackageName() + "/cache/large";
        } else {
            dir = context.getCacheDir().getAbsolutePath() + File.separator + "large";
        }
        File file = new File(dir);
        if (!file.exists()) {
            file.mkdirs();
        }
        return dir;
    }
    /**
     * 获得临时文件的目录，如果没有SD卡，使用/data/。否则使用/sdcard/
     * @param context Context
     * @return 返回临时文件存储地址
     */
    public static String getTempDir(Context context) {
        String dir;
        // Same layout as getLargeDir with a temp leaf, but this directory is not created here.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            dir = Environment.getExternalStorageDirectory().toString()
                    + "/Android/data/" + context.getPackageName() + "/cache/temp";
        } else {
            dir = context.getCacheDir().getAbsolutePath() + File.separator + "temp";
        }
        return dir;
    }

    /**
     * 小图的目录
     * @param context Context
     * @return 返回小图存储的地址
     */
    public static String getSmallDir(Context context) {
        String dir;
        // Always the internal cache, whatever the external storage state, and not created here.
        dir = context.getCacheDir().getAbsolutePath() + File.separator + "small";
        return dir;
    }
    /**
     * 图片存储路径
     * @param ctx Context
     * @return 返回存储的地址
     */
    public static String getImageDir(Context ctx) {
        String dir = null;
        // There is no internal fallback, so callers get null when external storage is not mounted.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            dir = Environment.getExternalStorageDirectory().toString() + File.separator
                    + "AliEdu" + File.separator + "Image";
        }
        return dir;
    }
    /**
     * 复制图片到新路径并且加入到Gallery
     * @param context Context
     * @param sourcePath sourcePat
     * @param destPath destPath
     * @param scanResult scanResult
     * @return willPath
     */
    public static String copyImage(Context context, String sourcePath, String destPath, boolean scanResult) {
        // Null or empty paths return null without touching the file system; otherwise the result
        // is that of copyImageFile.
        if (!TextUtils.isEmpty(sourcePath) && !TextUtils.isEmpty(destPath)) {
            File sourceFile = new File(sourcePath);
            File destFile = new File(destPath);

            return copyImageFile(context, sourceFile, destFile, scanResult);
        }

        return null;
    }

    /**
     * 复制图片并且加入到Gallery
     * @param context Context
     * @param sourceFile sourceFile
     * @param destFile destFile
     * @param scanResult scanResult
     * @return 如果保存成功则返回绝对路径，失败则返回空
     */
    public static String copyImageFile(Context context, File sourceFile, File destFile, boolean scanResult) {
        // A missing source gives null; the destination may or may not exist yet.
        if ((sourceFile == null) || (destFile == null) || !sourceFile.exists()) {
            return null;
        }

        // Creating the file first is best effort. On failure the error is printed and the copy
        // still proceeds, and FileOutputStream then either creates the file or throws
        // FileNotFoundException, which yields null.
        if (!destFile.exists()) {
            try {
                destFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        try {
            InputStream in = new BufferedInputStream(new FileInputStream(sourceFile));
            try {
                // The streams are nested so each is closed in its own finally, output before
                // input, even when read or write throws.
                OutputStream out = new BufferedOutputStream(new FileOutputStream(destFile));
                try {
                    // Copies in 4096-byte chunks until read returns -1 at end of stream. Flushing
                    // after each chunk pushes it out of the buffer at once.
                    byte[] buf = new byte[4096];
                    int size = 0;
                    while ((size = in.read(buf, 0, buf.length)) > 0) {
                        out.write(buf, 0, size);
                        out.flush();
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }


            // Gallery registration runs only after both streams are closed, so the SIZE taken from
            // destFile.length() reflects the full copy.
            if (scanResult) {
                // Save the name and description of an image in a ContentValues map.
                ContentValues values = new ContentValues();
                values.put(Images.Media.TITLE, destFile.getName());
                values.put(Images.Media.DISPLAY_NAME, destFile.getName());
                values.put(Images.Media.DATE_TAKEN, System.currentTimeMillis());
                // The MIME type is always recorded as image/png whatever the source format, with
                // orientation 0 and the current time as the date taken.
                values.put(Images.Media.MIME_TYPE, PNG_MIME_TYPE);
                values.put(Images.Media.ORIENTATION, 0);
                values.put(Images.Media.DATA, destFile.getAbsolutePath());
                values.put(Images.Media.SIZE, destFile.length());

                ContentResolver resolver = context.getContentResolver();
                // The insert adds a MediaStore row pointing at destFile; the returned Uri is
                // ignored.
                resolver.insert(EXTERNAL_IMAGE_URI, values);
            }

            // Success returns the absolute destination path; I/O errors fall through to the null
            // below.
            return destFile.getAbsolutePath();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }


    /**
     * 把字节写到文件
     * @param file 文件
     * @param bytes 字节组数
     */
    public static void writeBytes(File file, byte[] bytes) {
        BufferedOutputStream bos = null;
        try {
            // FileOutputStream(file) truncates any existing content. Every exception is printed
            // and swallowed, so the caller cannot tell whether the write happened.
            bos = new BufferedOutputStream(new FileOutputStream(file));
            bos.write(bytes);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // bos is null when the stream could not be opened, so close is attempted only on a
            // stream that was opened.
            if (bos != null) {
                try {
                    bos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    /**
     * 返回0到9998之间的随机数
     * @return 返回0到9998之间的随机数
     */
    public static String randomSuffix() {
        // nextInt(9999) excludes its bound, giving 0 to 9998 with no zero padding, e.g. "7" or
        // "9998". A new Random is made on each call.
        return String.valueOf(new Random().nextInt(9999));
    }
    /**
     * 删除单个文件
     * @param filePath 文件路径
     */
    public static void deleteFile(String filePath) {
        File file = new File(filePath);
        // Directories and missing paths are left alone, and the delete result is ignored.
        if (file.exists() && file.isFile()) {
            file.delete();
        }
    }
    /**
     * 删除指定文件夹中的文件
     * @param path 路径
     * @param oldName 旧名字
     */
    public static void deleteFileInDir(String path, String oldName) {
        File file = new File(path, oldName);
        // oldName is resolved relative to path; as in deleteFile, only an existing regular file is
        // deleted.
        if (file.exists() && file.isFile()) {
            file.delete();
        }
    }

    /**
     * 文件复制
     * @param sourceFile srcFile
     * @param dstFile dstFile
     */
    public static void copyFile(File sourceFile, File dstFile) {
        // Does the same copy as copyImageFile without gallery registration or a return value, so
        // the caller gets no signal of failure.
        if ((sourceFile == null) || (dstFile == null) || !sourceFile.exists()) {
            return;
        }

        // A creation failure is only printed; FileOutputStream then creates or rejects the file
        // itself.
        if (!dstFile.exists()) {
            try {
                dstFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        try {
            InputStream in = new BufferedInputStream(
                    new FileInputStream(sourceFile));
            try {
                OutputStream out = new BufferedOutputStream(
                        new FileOutputStream(dstFile));
                try {
                    byte[] buf = new byte[4096];
                    int size = 0;
                    while ((size = in.read(buf, 0, buf.length)) > 0) {
                        out.write(buf, 0, size);
                        out.flush();
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
