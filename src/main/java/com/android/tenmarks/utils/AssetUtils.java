/*
 * Loads text assets for the app and caches what it reads by path in a static map. A copy under the
 * app's files directory in internal_assets/assets is preferred over the asset bundled in the
 * package. getFileContent is the cached entry point and getFileContentDirect does the lookup and
 * the read; clearFileContentsCache drops the map, and getFileContent rebuilds it on the next miss.
 * downloadFile fetches a web asset into the files directory, refuses any destination that resolves
 * outside it, and returns the body decoded as UTF-8. The other helpers build paths into the same
 * override directory, list every file in it, and fill in a question HTML template.
 */
package com.android.tenmarks.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.android.tenmarks.communication.Urls;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

public class AssetUtils {
	private static final String TAG = LogUtils.makeLogTag(AssetUtils.class);
	/**
	 * Shared by all callers and keyed by the path exactly as passed; it becomes null after
	 * clearFileContentsCache and is recreated on the next miss.
	 */
	static Map<String, String> fileContentCache = new HashMap<String, String>();
	
	  public static final String LEARNOSITY_VENDOR_URL_KEY = "LEARNOSITY_VENDOR_URL_KEY";
	
	/**
	 * Chunk size of 4096 bytes for copying the download stream in downloadFile.
	 */
	private static final int BUFFER_SIZE = 1024*4;
	private static final String DEFAULT_ENCODING = "UTF-8";
	
	public static String getFileContent(Context context, String path) {
		String fileContent = null;

		// try cache first
		if (fileContentCache != null) {
			fileContent = fileContentCache.get(path);
		}

		// if not cache hit, read from disk
		if (fileContent == null) {
			fileContent = getFileContentDirect(context, path);

			if (fileContentCache == null) {
				fileContentCache = new HashMap<String, String>();
			}

			// A failed read stores null, and a null lookup counts as a miss, so an unreadable path
			// is read from disk again on every call instead of being served from the cache.
			fileContentCache.put(path, fileContent);
		}

		return fileContent;
	}
	
    private static String getFileContentDirect(final Context context, String fileName) {
		LogUtils.LOGI(TAG, "getting file " + fileName);
		String content = null;
		StringBuilder contentBuilder = new StringBuilder();
		InputStream is = null;
		try {
		    // check if there is an asset file with that name
			// in base dir, otherwise fall back to the bundled assets
			String assetBasePath = getContextBaseDir(context);
			String assetPath = assetBasePath+File.separator+"internal_assets"+File.separator+""+"assets";
			String resourceFilePath = assetPath+File.separator+fileName;
			File resourceFile = new File(resourceFilePath);
			// A file in the override directory wins: for fileName "a/q.html" this first checks
			// <filesDir>/internal_assets/assets/a/q.html, and only if that is absent opens
			// a/q.html from the packaged assets.
			if(resourceFile.exists()) {
				is = new FileInputStream(resourceFile);
			} else {
				is = context.getAssets().open(fileName);
			}
			
		    int size = 0;
			// Reads in chunks sized by available() and decodes each chunk as UTF-8; the loop stops
			// when available() reports 0 or read reaches end of stream.
			while ((size = is.available()) > 0) {
				//possible enhancement is reading and writing in chunks of 1024
				byte [] buffer = new byte[size];
				int read = is.read(buffer, 0, size);
				if (read < 0) {
					break;
				}
				contentBuilder.append(new String(buffer, 0, read, DEFAULT_ENCODING));
			}
			
			content = contentBuilder.toString();
			return content;
		} catch (IOException e) {
			LogUtils.LOGE(TAG, "Error getting file content for "+fileName , e);
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					LogUtils.LOGE(TAG, "Error closing inputStream while getting "+fileName , e);
				}
			}
		}
		// Reached only after an IOException, so the result here is null.
		return content;
	}
	
	public static void clearFileContentsCache() {
		// get rid of the cache
		fileContentCache=null;
	}

	public static String downloadFile(final Context context, String fileName) {
		return downloadFile(context, fileName, null);
	}
	
	public static String downloadFile(final Context context, String fileName, String fileCategory) {
		String content = null;
		StringBuilder contentBuilder = new StringBuilder();
		InputStream is = null;
		FileOutputStream os = null;
		ByteArrayOutputStream contentBytes = new ByteArrayOutputStream();
		HttpURLConnection connection = null;
		// Urls builds the remote address from the same relative fileName that also forms the local
		// destination below.
		final String sUrl = Urls.makeWebAssetUrl(fileName); //fileName is relative path to the asset content
		// Destination is <filesDir>[/fileCategory]/fileName; getFileContent looks only under
		// internal_assets/assets, so it reads a download back only when the category and name
		// place the file there.
		final String destLoc = getContextBaseDir(context)+
				(fileCategory!=null?File.separator+fileCategory:"")+
				File.separator+fileName;
		
		try {
			LogUtils.LOGI(TAG, "Downloading "+sUrl+" to "+destLoc);

			final File outFile = new File(destLoc);
			// Canonical paths resolve ".." segments, so a fileName of "../x" resolves outside
			// filesDir, fails this check and returns null before any network access.
			if (!isInsideDir(new File(getContextBaseDir(context)), outFile)) {
				LogUtils.LOGW(TAG, "Destination "+destLoc+" is outside of "+getContextBaseDir(context));
				return content;
			}

			URL url = new URL(sUrl);
			connection = (HttpURLConnection) url.openConnection();
			connection.connect();
			final int responseCode = connection.getResponseCode();
			// Any status other than 200 returns null and writes no file.
			if (responseCode != HttpURLConnection.HTTP_OK) {
				LogUtils.LOGW(TAG, responseCode +" while connecting to "+sUrl+": "+connection.getResponseMessage());
				return content; // the finally block still runs when returning here
			}
			
			if(!outFile.getParentFile().exists()){
				//create directories for destination 
				if(!outFile.getParentFile().mkdirs()) {
					// This exception is caught below like any other failure, so the caller just
					// gets null.
					throw new RuntimeException("Unable to create parent directories for "+fileName);
				}
			} 
			
			is = connection.getInputStream();
			os = new FileOutputStream(outFile);
			byte[] buffer = new byte[BUFFER_SIZE];
			int bufferLength = -1;
            // Each chunk goes both to the file and to memory, so the returned string is the saved
            // bytes decoded as UTF-8 in one pass after the stream ends.
            while ((bufferLength = is.read(buffer)) != -1) {
            	contentBytes.write(buffer, 0, bufferLength);
            	os.write(buffer, 0, bufferLength);
            }
            contentBuilder.append(contentBytes.toString(DEFAULT_ENCODING));
			
			content = contentBuilder.toString();
		} catch(Exception e) {
			LogUtils.LOGE(TAG, "Error while downloading "+sUrl, e);
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					LogUtils.LOGE(TAG, "Error closing inputStream while downloading "+sUrl , e);
				}
			}
			if(os!=null) {
				try {
					// Flush and close are tried separately, so the stream is still closed when the
					// flush throws.
					os.flush();
				} catch (IOException e) {
					LogUtils.LOGE(TAG, "Error flushing outputStream while downloading "+sUrl , e);
				}
				try {
					os.close();
				} catch (IOException e) {
					LogUtils.LOGE(TAG, "Error closing outputStream while downloading "+sUrl , e);
				}
			}
		}
		
		return content;
	}

	public static String getContextBaseDir(final Context context) {
		return context.getFilesDir().getAbsolutePath();
	}

	/**
	 * Comparing against basePath plus a trailing separator keeps a sibling such as /data/files2
	 * from passing as inside /data/files. When a canonical path can't be resolved this throws
	 * IOException, and downloadFile's catch turns that into a null result.
	 */
	private static boolean isInsideDir(File baseDir, File file) throws IOException {
		String basePath = baseDir.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		return filePath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
	}
	
	/**
	 * Only builds the override-directory path; the returned File may not exist.
	 */
	public static File getFileObject(final Context context, String fileName) {
		String assetBasePath = getContextBaseDir(context);
		String assetPath = assetBasePath+File.separator+"internal_assets"+File.separator+""+"assets";
		String resourceFilePath = assetPath+File.separator+fileName;
		File assetFile = new File(resourceFilePath);
		return assetFile;
	}
	
	public static boolean fileExists(final Context context, String fileName) {
		String assetBasePath = getContextBaseDir(context);
		String assetPath = assetBasePath+File.separator+"internal_assets"+File.separator+""+"assets";
		String resourceFilePath = assetPath+File.separator+fileName;
		File resourceFile = new File(resourceFilePath);
		return resourceFile.exists();
	}
	
	public static Map<String, String> getAllAssetFiles(final Context context) {
		Map<String, String> localAssets = new HashMap<String, String>();
		
		String assetBasePath = getContextBaseDir(context);
		String assetPath = assetBasePath+File.separator
									+"internal_assets"+File.separator
									+""+"assets";
		File localAssetsDir = new File(assetPath);
		Queue<File> filesCheckQueue = new LinkedList<File>();
		// listFiles returns null for a missing directory, so internal_assets/assets must exist
		// before this is called.
		filesCheckQueue.addAll(Arrays.asList(localAssetsDir.listFiles()));
		// Breadth-first walk of all subdirectories. Results are keyed by bare file name, so when
		// two folders hold files with the same name only the one visited last remains.
		while(!filesCheckQueue.isEmpty()) {
			File toCheck = filesCheckQueue.remove();
			if(toCheck.isDirectory()) {
				filesCheckQueue.addAll(Arrays.asList(toCheck.listFiles()));
			} else {
				localAssets.put(toCheck.getName(), toCheck.getAbsolutePath());
			}
		}

		return localAssets;
	}
	
	public static String getHtmlStringForQuestionTemplate(Context context, String questionFileName){
		// Relies on getFileContent returning non-null content; if the file can't be read,
		// replaceAll below throws a NullPointerException.
		String questionContent = getFileContent(context, questionFileName);

		//TODO: remove the hardcoding
		//String to be replaced in template
		String oldPackageName = "package_name";

		//we will replace oldPackageName with this
		String newPackageName = "com.tenmarks.android.ps";

		// replaceAll treats the placeholder as a regular expression; it has no special characters,
		// so every literal occurrence is replaced.
		String resolvedContent = questionContent.replaceAll(oldPackageName, newPackageName);

		SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		String learnosityUrl = defaultSharedPreferences.getString(LEARNOSITY_VENDOR_URL_KEY, "");

		// When a vendor URL preference is stored, the fixed script tag in the template is swapped
		// for one whose src is "http:" followed by the stored value; with an empty preference the
		// template tag stays as it is.
		if(!TextUtils.isEmpty(learnosityUrl)){
			String orignalStr = "<script src=\"http://questions.learnosity.com?v2.91.5\"></script>";
			String replaceStr = "<script src=\"http:" + learnosityUrl +"\"></script>";
			resolvedContent = resolvedContent.replace(orignalStr, replaceStr);
		}
		return resolvedContent;
	}
}
