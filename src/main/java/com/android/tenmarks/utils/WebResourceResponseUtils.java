/*
 * Serves web page requests from bundled assets under the html folder by mapping a URL's path to an
 * asset path. Found assets are remembered in a static map keyed by full URL, so repeat requests
 * skip the directory listing. Any miss or error is logged and returns null.
 */
package com.android.tenmarks.utils;

import android.content.res.AssetManager;
import android.net.Uri;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceResponse;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WebResourceResponseUtils {

	/**
	 * Shared across calls and never cleared. Keys are full request URLs, so the same path with a
	 * different query is looked up again.
	 */
	private static final Map<String, WebResourceResponseData> REQUEST_MAP = new HashMap<String, WebResourceResponseData>();

	private static class WebResourceResponseData {

		public String mimeType;
		public String resoursePath;

		public WebResourceResponseData(String mimeType, String resoursePath) {
			this.mimeType = mimeType;
			this.resoursePath = resoursePath;
		}

	}

	public static WebResourceResponse getWebResourceResponse(AssetManager assetManager, String requestUrl) {

		try {
			if (REQUEST_MAP.containsKey(requestUrl)) {
				WebResourceResponseData data = REQUEST_MAP.get(requestUrl);
				// Opens a new asset stream on every hit, so each cached entry holds only the path
				// and MIME type.
				return new WebResourceResponse(data.mimeType, "UTF-8", assetManager.open(data.resoursePath));
			}
			
			Uri uri = Uri.parse(requestUrl);
			String path = uri.getPath();
			String fileName = uri.getLastPathSegment();
			// Strips "/" plus the file name to get the asset directory. Path /js/app.js with file
			// app.js gives directory html/js and asset html/js/app.js.
			String filePath = "html" + path.substring(0, path.length() - fileName.length() - 1);
			String[] keys = assetManager.list(filePath);
			List<String> list = Arrays.asList(keys);
			if (list.contains(uri.getLastPathSegment())) {
				String mimeType = getMimeType(fileName);
				String resoursePath = "html" + path;
				REQUEST_MAP.put(requestUrl, new WebResourceResponseData(mimeType, resoursePath));
				LogUtils.LOGD(">>>issue","Resource found:" + requestUrl);
				return new WebResourceResponse(mimeType, "UTF-8", assetManager.open(resoursePath));
			} 
		}
		catch(Exception e) {
			
		}
		
		// Reached both when the file is not listed and when any step above throws, for example for
		// a URL with no path.
		LogUtils.LOGE(">>>>issue","Resource not found:" + requestUrl);
		return null;
	}

	public static String getMimeType(String url) {
		String type = null; 
		String extension = MimeTypeMap.getFileExtensionFromUrl(url); 
		// Returns null when the URL has no extension the platform recognises.
		if (extension!=null) { 
			MimeTypeMap mime = MimeTypeMap.getSingleton();
			type = mime.getMimeTypeFromExtension(extension); 
		} 
		return type;
	}

}
