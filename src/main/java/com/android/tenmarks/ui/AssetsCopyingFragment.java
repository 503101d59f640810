/*
 * A one-time setup screen: onCreate starts a background task that walks the bundled assets
 * recursively, copies each file into internal storage while hashing it, and then writes
 * manifest.json listing the copied files. On success the build's ASSETS_ZIP_HASH is saved in the
 * default preferences, which is the value isAssetCopied compares, so a build with a different hash
 * copies again. The result then goes to whichever activity is attached at that point: success
 * relaunches the app and finishes, failure hides the progress bar and shows the general error.
 */
package com.android.tenmarks.ui;

import static com.android.tenmarks.utils.LogUtils.LOGE;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.tenmarks.BuildConfig;
import com.android.tenmarks.R;
import com.android.tenmarks.communication.Urls;
import com.android.tenmarks.utils.ActivityUtils;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Copies the bundled assets into filesDir/internal_assets/assets once per ASSETS_ZIP_HASH, with a
 * manifest.json of their SHA-1 hashes for DownloadAssetsService, then relaunches the app.
 */
public class AssetsCopyingFragment extends CroutonFragment {
    private static final String TAG = "AssetsCopyingFragment";
    private static final String KEY_ASSETS_COPIED = "key.assets.copied";

    public static boolean isAssetCopied(Context context) {
        // The constant is the receiver because the stored value may be null; the result is true
        // only for an exact match with this build's hash.
        return BuildConfig.ASSETS_ZIP_HASH.equals(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(KEY_ASSETS_COPIED, null));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retained, so a recreated activity neither starts a second copy nor loses the result.
        setRetainInstance(true);
        // The application context outlives any single activity, so the task and the preference
        // write keep a valid context across recreation.
        final Context context = getActivity().getApplicationContext();
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    File root = Urls.getInternalAssetsFile(context, "assets");
                    List<Map<String, String>> files = new ArrayList<>();
                    // Starts at the asset root "" and fills files with one entry per copied file,
                    // in listing order.
                    copy(context.getAssets(), "", root, files);
                    // The manifest is written only after every file, so any exception during
                    // copying stops it and the task reports failure.
                    Writer out = new OutputStreamWriter(new FileOutputStream(new File(root, "manifest.json")), "UTF-8");
                    try {
                        // Output shape: {"files":[{"url":...,"name":...,"hash":...},...]}.
                        new Gson().toJson(Collections.singletonMap("files", files), out);
                    } finally {
                        out.close();
                    }
                    return true;
                } catch (Exception e) {
                    LOGE(TAG, "Error copying assets", e);
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean copied) {
                // The flag is saved before the activity check, so a success is recorded even when
                // no activity is attached right then.
                if (copied) {
                    PreferenceManager.getDefaultSharedPreferences(context).edit()
                            .putString(KEY_ASSETS_COPIED, BuildConfig.ASSETS_ZIP_HASH).apply();
                }
                FragmentActivity activity = getActivity();
                // During recreation a retained fragment can be between activities; with none
                // attached there is no screen to update.
                if (activity == null) {
                    return;
                }
                if (copied) {
                    ActivityUtils.launchApp(activity);
                    activity.finish();
                } else {
                    getView().findViewById(R.id.progressBar).setVisibility(View.GONE);
                    ((TextView) getView().findViewById(R.id.msg)).setText(R.string.general_error);
                }
            }
        }.execute();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_assets_copying, container, false);
    }

    /**
     * A path whose listing is empty is a file; the root is always a folder. Some asset managers
     * list the root with whole relative paths, so a file's folders are made as it is written.
     */
    private static void copy(AssetManager assets, String path, File dest, List<Map<String, String>> files)
            throws Exception {
        String[] names = assets.list(path);
        // E.g. path "fonts" listing [a.ttf] makes the fonts folder and recurses with
        // "fonts/a.ttf", whose empty listing makes it a file.
        if (path.isEmpty() || names.length > 0) {
            dest.mkdirs();
            for (String name : names) {
                copy(assets, path.isEmpty() ? name : path + "/" + name, new File(dest, name), files);
            }
            return;
        }
        dest.getParentFile().mkdirs();
        InputStream in = assets.open(path);
        OutputStream out = new FileOutputStream(dest);
        MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                sha1.update(buffer, 0, n);
            }
        } finally {
            in.close();
            out.close();
        }
        Map<String, String> file = new LinkedHashMap<>();
        // url is the asset-relative path, e.g. "fonts/a.ttf", while name is only "a.ttf".
        file.put("url", path);
        file.put("name", dest.getName());
        // Signum 1 keeps the digest positive and %040x pads to 40 hex digits, so a digest starting
        // with zero bytes still gives a full 40-character SHA-1 string.
        file.put("hash", String.format("%040x", new BigInteger(1, sha1.digest())));
        files.add(file);
    }
}
