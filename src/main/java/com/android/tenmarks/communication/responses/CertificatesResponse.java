/*
 * Fetches certificates as a POST to /student/tenmarket/get_certificates, with the URL built by
 * Urls.makeUrl rather than makeUri, and decodes the reply into data, a list of Certificate
 * records.
 */
package com.android.tenmarks.communication.responses;

import com.android.tenmarks.communication.Urls;
import com.android.tenmarks.toolbox.GsonRequest;
import com.android.volley.Request;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;

import java.util.List;

public class CertificatesResponse extends Response {

    public List<Certificate> data;

    public static Request<CertificatesResponse> getRequest(Listener<CertificatesResponse> listener, ErrorListener errorListener) {

        String url = Urls.makeUrl("/student/tenmarket/get_certificates");

        Request<CertificatesResponse> req = new GsonRequest<CertificatesResponse>(Request.Method.POST, url, CertificatesResponse.class, null,
                listener, errorListener);
        return req;
    }

}
