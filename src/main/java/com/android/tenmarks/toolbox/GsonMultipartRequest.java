/*
 * Builds a Volley request whose body is a multipart form with a single file part, and whose
 * response is parsed through GsonRequest into type T. The constructor builds the multipart entity
 * once and stores it. getBodyContentType, getHeaders and getBody all read that same entity. The
 * entity's content type carries its boundary, so the declared Content-Type and the written body
 * use the same boundary.
 */
package com.android.tenmarks.toolbox;

import com.android.tenmarks.utils.LogUtils;
import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;

/**
 * A VolleyRequest that supports posting a multipart file
 */
public class GsonMultipartRequest<T> extends GsonRequest<T> {
	private static final String TAG = "GsonMultipartRequest";
	/**
	 * Final and set once in the constructor; the entity below is built from it.
	 */
	final File mFilePart;
	MultipartEntityBuilder builder = MultipartEntityBuilder.create();
	HttpEntity entity;

	public GsonMultipartRequest(final int method, final String url,
			final File f, Class<T> clazz, final Map<String, String> headers,
			final Response.Listener<T> listener,
			final Response.ErrorListener errorListener) {

		super(method, url, clazz, headers, listener, errorListener);

		// 5 s timeout, 5 retries, no backoff growth
		setRetryPolicy(new DefaultRetryPolicy(5000, 5, 1.0F));

		mFilePart  = f;
		
		// Dereferences the file, so a null file fails with a NullPointerException here, before any
		// part is built.
		LogUtils.LOGD(TAG, "mFilePartName: " + mFilePart.getName());
				
		builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
		// The part is named "file" and always labelled image/png, whatever the file actually
		// holds; the uploaded filename is the file's own name.
		builder.addPart("file", new FileBody(mFilePart,ContentType.create("image/png"), mFilePart.getName()));
		// Built once, so every later read of entity sees the same boundary.
		entity = builder.build();

	}

	public String getBodyContentType() {
		LogUtils.LOGD(TAG, "getBodyContentType(): " + entity.getContentType().getValue());
		// The value includes the boundary parameter, not just the bare multipart type.
		return entity.getContentType().getValue();
	}

	@Override
	public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String, String> headers = super.getHeaders();
		Header header = entity.getContentType();
		// Adds the entity's Content-Type header to the headers from GsonRequest, so the header's
		// boundary matches the body.
		headers.put(header.getName(), header.getValue());
		LogUtils.LOGD("TAG", ">> getHeaders() " + headers +" <<getHeaders()");
		return headers;
	}

	/*
	 * @override getBodyContentType()
	 * 
	 * @override getHeader()
	 * 
	 * @override getBody()
	 */

	@Override
	public byte[] getBody() throws AuthFailureError {
		// The whole body, file bytes plus multipart framing, is held in memory, and the file is
		// read again on every call.
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			entity.writeTo(bos);
			LogUtils.LOGD(TAG, "bos.toByteArray().length: " + bos.toByteArray().length);
		} catch (IOException e) {
			e.printStackTrace();
			throw new AuthFailureError("Failed to write multipart body", e);
		}
		// If writing fails, an AuthFailureError is thrown instead of returning a partial body.
		return bos.toByteArray();
	}

}
