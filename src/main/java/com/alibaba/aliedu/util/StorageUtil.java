/*
 * Builds paths under an app folder on external storage, and creates the directories and files they
 * name. getExternalStoragePath is the base of every path: it gives the storage root while the
 * medium is mounted and "" otherwise, in which case paths begin directly with /Aliedu. The
 * log-path getters run ensureFile, so a returned path already exists as a file.
 */
package com.alibaba.aliedu.util;

import android.os.Environment;

import java.io.File;
import java.io.IOException;

public class StorageUtil {
	
	private static final String APP_DIR_NAME="/Aliedu";
	private static final String LOG_DIR_NAME="/log";
	private static final String EXCEPTION_LOG_NAME="/trash_exception.txt";
	private static final String EMAIL_LOG_NAME="/emaillog.txt";
	private static final String EMAIL_LOG1_NAME="/emaillog1.txt";
	private static final String WAKE_LOCK_LOG_NAME="/wackLocklog.txt";
	
	private static final String TEMP_ZIP_NAME="/temzipfile.zip";
	
	/**
	 * 1024 * 1024 * 2 = 2,097,152 bytes.
	 */
	public static final long MAX_FILE_SIZE = 1024 * 1024 * 2; //2048kb
	
	/**
	 * Returns true when the file already existed or was just created, after creating missing
	 * parent directories. Returns false when createNewFile reports the file exists or when it
	 * throws IOException.
	 */
	public static boolean createFileIfAbsent(final String path){
		try {
			File f = new File(path);
			if (!f.exists()) {
				if (!f.getParentFile().exists()) {
					f.getParentFile().mkdirs();
				}

				return f.createNewFile();
			}
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}
	
	/**
	 * 获取临时压缩文件。压缩文件位置是/sdcard/Aliedu/xxx.zip
	 * @return
	 * @throws Exception
	 */
	public static String getTempZipPath()throws Exception{
		try {
			// Only the /Aliedu directory is created here; the zip file itself is not.
			new File(getExternalStoragePath()+APP_DIR_NAME).mkdirs();
			return getExternalStoragePath()+APP_DIR_NAME+TEMP_ZIP_NAME;
		} catch (Exception e) {
			throw e;
		}
	}
	
	/**
	 * 删除临时压缩文件
	 */
	public static void deleteTempZip(){
		try {
			File f = new File(getExternalStoragePath()+APP_DIR_NAME+TEMP_ZIP_NAME);
			if(f.exists()){
				f.delete();
			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * 获取应用目录。形如/sdcard/Aliedu
	 * @return
	 * @throws Exception
	 */
	public static String getAppDirPath() throws Exception{
		try {
			return getExternalStoragePath()+APP_DIR_NAME;
		} catch (Exception e) {
			throw e;
		}
	}
	
	/**
	 * 获取外部存储（sdcard）的目录。形如 /sdcard/
	 * @return
	 * @throws Exception
	 */
	public static String getExternalStoragePath() throws Exception{
		String path="";
		try {
			// Any state other than MEDIA_MOUNTED, including read-only, leaves path as "".
			if(Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)){
				path=Environment.getExternalStorageDirectory().toString();
			}
		} catch (Exception e) {
			throw e;
		}
		return path;
	}
	
	/**
	 * Creates the parent directories, then the file if it is absent. Unlike createFileIfAbsent, it
	 * rethrows errors instead of returning false.
	 */
	public static File ensureFile(String filename)throws Exception{
		try {
			File f = new File(filename);
			if(!f.getParentFile().exists()){
				f.getParentFile().mkdirs();
			}
			if(!f.exists()){
				f.createNewFile();
			}
			return f;
		} catch (Exception e) {
			throw e;
		}
	}
	
	/**************************** 一些异常日志等文件的地址（没事别乱动） **************************************/

	public static String getExceptionLogPath()throws Exception{
		// Each log path is log/<name> under the app directory and is created on first request, so
		// callers can open it at once.
		String path = getAppDirPath()+LOG_DIR_NAME+EXCEPTION_LOG_NAME;
		ensureFile(path);
		return path;
	}
	
	public static String getEmailLogPath()throws Exception{
		String path = getAppDirPath()+LOG_DIR_NAME+EMAIL_LOG_NAME;
		ensureFile(path);
		return path;
	}
	
	public static String getEmailLog1Path()throws Exception{
		String path = getAppDirPath()+LOG_DIR_NAME+EMAIL_LOG1_NAME;
		ensureFile(path);
		return path;
	}
	
	public static String getWakeLockLogPath()throws Exception{
		String path = getAppDirPath()+LOG_DIR_NAME+WAKE_LOCK_LOG_NAME;
		ensureFile(path);
		return path;
	}

}
