/*
 * Brings local web assets up to date from a server manifest. onHandleIntent downloads the manifest
 * into a temporary folder and checks its version against the app's. Only if it is not newer does
 * it compare each listed file's hash with the local manifest and download new or changed files
 * into the same folder. finalizeDownload then renames those files and the new manifest into place,
 * and a local broadcast follows when at least one asset was moved without error. Unless
 * finalizeDownload throws, every run ends by rewriting paths in questions.css and setting a
 * preference flag, whatever the download outcome.
 */
package com.android.tenmarks.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.android.tenmarks.utils.AssetUtils;
import com.android.tenmarks.utils.LogUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * IntentService that downloads or updates html/ css/ js assets
 * whose hashes differ from the ones in the local manifest.
 */
public class DownloadAssetsService extends IntentService {
    private static final String TAG = LogUtils.makeLogTag(DownloadAssetsService.class);

    /**
     * Folder under the context base dir where the manifest and assets land before being moved into
     * place.
     */
    private static final String TEMP_DOWNLOAD_DIR = "temp_assets";
    private static final String MANIFEST_FILE = "manifest.json";

    /**
     * Action of the in-process broadcast sent through LocalBroadcastManager after a successful
     * update.
     */
    public static final String ON_SUCCESS_BROADCAST = "com.android.tenmarks.services" +
            ".DownloadAssetsService.downloadSuccess";

    public DownloadAssetsService() {
        super("DownloadAssetsService");
    }

    /**
     * One manifest entry. filePath holds the entry's url, fileName its name (the key used when
     * moving files), and fileHash the value compared to decide whether to download.
     */
    public class FileObject {
        protected String filePath;
        protected String fileName;
        protected String fileHash;

        public FileObject(String filePath, String fileName, String fileHash) {
            this.filePath = filePath;
            this.fileName = fileName;
            this.fileHash = fileHash;
        }

    }

    @Override
    protected void onHandleIntent(Intent intent) {
        LogUtils.LOGI(TAG, "Running DownloadAssetsService");

        boolean wasSuccess = false;
        int numAssetsDownloaded = 0;
        // Fixed string parsed as the app's version; the manifest's version is compared against it.
        String currentAppVersionStr1 = "4.39";
        if(currentAppVersionStr1 != null) {
            Version currentAppVersion = new Version(currentAppVersionStr1);

            String manifestJsonStr = AssetUtils.downloadFile(this, MANIFEST_FILE, TEMP_DOWNLOAD_DIR);

            if(manifestJsonStr != null) {

                Version serverVersion = null;
                try {
                    JSONObject manifestJSON = new JSONObject(manifestJsonStr);
                    // A missing version key, or a non-numeric part such as "4.x", leaves
                    // serverVersion null, so no assets are compared or moved.
                    serverVersion = new Version(manifestJSON.getString("version"));
                } catch (JSONException | NumberFormatException e) {
                    e.printStackTrace();
                }

                // Proceeds only when the manifest's version is equal to or lower than the app's.
                // Parts compare as numbers: a 4.39 app accepts a 4.4 manifest (4 against 39) but
                // rejects a 4.40 one.
                if (serverVersion != null && serverVersion.compareTo(currentAppVersion) <= 0) {

                    Map<String, FileObject> serverFilesMap = manifestJsonToFileMap(manifestJsonStr);
                    Map<String, FileObject> localFilesMap = null;
                    if (AssetUtils.fileExists(this, MANIFEST_FILE)) {
                        String localManifestJsonStr = AssetUtils
                                .getFileContent(this, MANIFEST_FILE);
                        localFilesMap = manifestJsonToFileMap(localManifestJsonStr);
                    }

                    final File tempDownloadDir = new File(AssetUtils.getContextBaseDir(this)
                            + File.separator + TEMP_DOWNLOAD_DIR);
                    Map<String, String> downloadedFiles = new HashMap<>();
                    for (Map.Entry<String, FileObject> entry : serverFilesMap.entrySet()) {
                        final String downloadUrl = entry.getKey();

                        if (!isInside(tempDownloadDir,
                                new File(tempDownloadDir, downloadUrl))) {
                            LogUtils.LOGE(TAG, "Skipping asset outside download dir: " + downloadUrl);
                            continue;
                        }

                        final FileObject localFileObj;
                        if (localFilesMap != null) {
                            localFileObj = localFilesMap.get(downloadUrl);
                        } else {
                            localFileObj = null;
                        }
                        // A file with no local entry, or no local manifest at all, gets an empty
                        // local hash. It is therefore downloaded unless its server hash is also
                        // empty.
                        final String localHash = (localFileObj != null ? localFileObj.fileHash : "");
                        final String serverHash = entry.getValue().fileHash;
                        final String downloadedFilePath = entry.getValue().fileName;

                        if (!localHash.equals(serverHash)) {
                            String downloadedFile = AssetUtils
                                    .downloadFile(this, downloadUrl, TEMP_DOWNLOAD_DIR);
                            if (downloadedFile == null) {
                                LogUtils.LOGE(TAG, "Error while downloading " + downloadUrl);
                                // because we'll do a move of files at the end, we may not
                                // be able to go back to the older file version. Because
                                // this error should be rare, we will just skip it. if we don't
                                // want that we can keep a copy for all files and not do
                                // a move but a copy and revert to old copies in case of error
                                continue;
                            }
                            // Keyed by the manifest name and valued by the url, so entries sharing
                            // a name keep only the last url.
                            downloadedFiles.put(downloadedFilePath, downloadUrl);
                            numAssetsDownloaded++;
                        }

                    }
                    // Move the new manifest along with the assets
                    downloadedFiles.put(MANIFEST_FILE, MANIFEST_FILE);

                    // If any of the downloaded files have had any errors,
                    // we might end up with mismatched manifest and assets.
                    wasSuccess = finalizeDownload(this, downloadedFiles);
                }
            }else {
                LogUtils.LOGW(TAG, "Failed to download manifest file");
            }
        } else {
            LogUtils.LOGE(TAG, "Unable to determine current app version");
        }
        // wasSuccess is set only by finalizeDownload, so the broadcast needs both a complete move
        // and at least one changed asset; an update that moves only the manifest sends none.
        if(wasSuccess && numAssetsDownloaded > 0) {
            sendOnSuccessBroadcast();
        }

        // Replace the asset paths inside questions.css
        replacePathsInQuestionsCSS();

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Set after every run that gets this far, whether or not anything was downloaded.
        prefs.edit().putBoolean("key.manifest.json", true).apply();
        stopSelf();

    }

    // questions.css carries the package name as a token
    // instead of the full path name.
    public void replacePathsInQuestionsCSS() {
        String relativeFilePath = "html/assets/compiled/questions/questions.css";
        String newFileContent = AssetUtils.getFileContent(this, relativeFilePath);
        // The whole file is read into memory. The package token is swapped first, then image urls
        // of the form ("/assets/images/ become relative ("../../images/ paths. replaceAll treats
        // its first argument as a regex, and this token has no special characters.
        newFileContent = newFileContent.replaceAll("package_name", "com.tenmarks.android.ps");

        if (!TextUtils.isEmpty(newFileContent)) { //Replacing the paths of images:
            String orignalStr = "(\"/assets/images/";
            String replaceStr = ("(\"../../images/");
            newFileContent = newFileContent.replace(orignalStr, replaceStr);
        }
        File file = AssetUtils.getFileObject(this, relativeFilePath);
        //overwrite the old fileContent
        try{
            // Overwrites the file in place using the platform's default charset. Errors are logged
            // and not rethrown.
            FileOutputStream writer = new FileOutputStream(file);
            writer.write(newFileContent.getBytes());
            writer.close();
        } catch (Exception e){
            LogUtils.LOGE(TAG, "Error converting image file paths in questions.css file ");
            e.printStackTrace();
        }

    }

    /**
     * Move the downloaded files to the internal_assets dir. Does a file rename, so is
     * not atomic. In case of errors, we might end up with mismatched manifest and assets.
     *
     * @param downloadedFiles map from file names to download paths
     *
     * @return true if success, false otherwise
     */
    private boolean finalizeDownload(Context context, Map<String, String> downloadedFiles) {
        final String contextBaseDir = AssetUtils.getContextBaseDir(context);

        Map<String, String> allCurrentFiles = new HashMap<>();
        // Asset lookup runs only when something besides the manifest is being moved. With just the
        // manifest the map stays empty, and the manifest goes to
        // internal_assets/assets/manifest.json.
        if (downloadedFiles.size() > 1) {
            allCurrentFiles = AssetUtils.getAllAssetFiles(context);
        }

        final File tempDir = new File(contextBaseDir + File.separator + TEMP_DOWNLOAD_DIR);
        final File assetsDir = new File(AssetUtils.getContextBaseDir(context) + File.separator +
                "internal_assets" + File.separator + "assets");

        boolean wasSuccess = true;
        // HashMap iteration order is unspecified, so the manifest may be moved before or after the
        // assets it describes.
        for (Map.Entry<String, String> entry : downloadedFiles.entrySet()) {
            final File tempFile = new File(contextBaseDir + File.separator +
                    TEMP_DOWNLOAD_DIR + File.separator + entry.getValue());
            if (!isInside(tempDir, tempFile)) {
                LogUtils.LOGE(TAG, "Skipping file outside download dir: " + entry.getValue());
                continue;
            }
            final File oldFile;
            // An existing asset of that name is replaced where it currently lives; otherwise its
            // url path under internal_assets/assets is used.
            if (allCurrentFiles.get(entry.getKey()) != null) {
                oldFile = new File(allCurrentFiles.get(entry.getKey()));
            } else {
                oldFile = new File(AssetUtils.getContextBaseDir(context) + File.separator +
                        "internal_assets" + File.separator +
                        "assets" + File.separator + entry.getValue());
                if (!isInside(assetsDir, oldFile)) {
                    LogUtils.LOGE(TAG, "Skipping file outside assets dir: " + entry.getValue());
                    continue;
                }
            }

            // The exception propagates out of onHandleIntent, so the CSS rewrite, broadcast and
            // preference update are skipped as well. A failed rename, by contrast, only stops this
            // loop.
            if (!oldFile.getParentFile().exists() && !oldFile.getParentFile().mkdirs()) {
                throw new RuntimeException("Unable to create parent directories for " + entry
                        .getValue());
            }
            // A failed rename stops at that file and returns false. Files already moved stay
            // moved, and later ones stay in the temp folder.
            if (!tempFile.renameTo(oldFile)) {
                LogUtils.LOGE(TAG, "Error moving file from " + tempFile.getAbsolutePath()
                        + " to " + oldFile.getAbsolutePath());
                wasSuccess = false;
                break;
            }

        }
        return wasSuccess;


    }

    private static boolean isInside(File base, File file) {
        try {
            // Canonical paths resolve .. and symbolic links. The trailing separator stops a
            // sibling such as temp_assets2 from matching temp_assets, and it means the base folder
            // itself does not count as inside. Any IOException counts as outside.
            String basePath = base.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }

    private void sendOnSuccessBroadcast() {
        LogUtils.LOGI(TAG, "broadcasting assets downloaded intent");
        Intent intent = new Intent(ON_SUCCESS_BROADCAST);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Convert given manifest to a map of file url to file object
     * @param manifestJsonStr manifest json
     */
    private Map<String, FileObject> manifestJsonToFileMap(String manifestJsonStr) {
        // LinkedHashMap keeps manifest order for the download loop, and a repeated url keeps only
        // its last entry. A missing files array gives an empty map, and a JSON error returns the
        // entries read before it.
        Map<String, FileObject> files = new LinkedHashMap<>();
        try {
            JSONObject manifestObj = new JSONObject(manifestJsonStr);
            JSONArray fileList = manifestObj.optJSONArray("files");
            if (fileList != null) {
                for (int i = 0; i < fileList.length(); i++) {
                    JSONObject fileObject = fileList.getJSONObject(i);
                    String fileUrl = fileObject.getString("url");
                    String fileType = fileObject.getString("name");
                    String hash = fileObject.getString("hash");

                    files.put(fileUrl, new FileObject(fileUrl, fileType, hash));
                }
            }
        } catch (JSONException e) {
            LogUtils.LOGE(TAG, "Error parsing json", e);
        }

        return files;
    }

    /**
     * Simple class that represents a version number
     */
    private static class Version implements Comparable<Version> {
        protected int[] parts;

        public Version(String versionStr) {
            // Splits on literal dots. Any non-numeric part makes parseInt throw
            // NumberFormatException, which the caller catches for the server version.
            String[] versionParts = versionStr.split("\\.");
            parts = new int[versionParts.length];
            for (int i = 0; i < parts.length; i++) {
                parts[i] = Integer.parseInt(versionParts[i]);
            }
        }

        @Override
        public int compareTo(Version another) {
            // Compares part by part as numbers. When all shared parts match, the version with more
            // parts is larger, so 4.39.0 ranks above 4.39 and 4.39 ranks below 4.39.1.
            for (int i = 0; i < parts.length; i++) {
                if (another.parts.length <= i) {
                    return 1;
                }
                if (parts[i] < another.parts[i]) {
                    return -1;
                }
                if (parts[i] > another.parts[i]) {
                    return 1;
                }
            }
            return another.parts.length > parts.length ? -1 : 0;
        }

        @Override
        public String toString() {
            return Arrays.toString(parts);
        }
    }
}
