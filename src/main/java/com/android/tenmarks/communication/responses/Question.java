/*
 * Models one question as parsed from JSON, using Serializable types so instances can go through
 * Java serialization, and builds the request that fetches several questions at once. The block
 * comment shows two JSON shapes the fields cover. One is identified by trackId, toolboxId and
 * trackCode, and the other by a string id that itself holds nested JSON.
 * getStringQuestionsListRequest delivers the raw response body as a String, leaving its parsing to
 * the caller.
 */
package com.android.tenmarks.communication.responses;

import android.net.Uri;

import com.android.tenmarks.communication.Urls;
import com.android.tenmarks.toolbox.StringRequest;
import com.android.tenmarks.utils.CommonUtils;
import com.android.volley.Request;

import java.io.Serializable;
import java.util.List;

/*
{
    "trackId": 1,
    "toolboxId": 1,
    "trackCode": "1-1-1",
    "version": 1,
    "contents": [{
        "part": 1,
        "content": "<div style=\"margin: 0 auto;width: 20%\">...</div>",
        "answer": {
            "multistepPresent": false,
            "summativeFormat": "rational",
            "answer": "-113/103",
            "answerType": "numeric"
        }
    }],
    "hints": [{
        "part": 1,
        "content": "<div style=\"margin: 0 auto;width: 20%\">...</div>"
    }],
    "videos": [],
    "answers": {
        "multistepPresent": false,
        "summativeFormat": "rational",
        "answer": "-113/103",
        "answerType": "numeric"
    },
    "questionTypeId": 1,
    "source": " "
}


{
    "id":"{\"t\":2502,\"qT\":1,\"lang\":\"en\"}",
    "contents": [{
        "part": 1,
        "content": "<div style=\"margin: 0 auto;width: 20%\">...</div>",
        "answer": {
            "multistepPresent": false,
            "summativeFormat": "rational",
            "answer": "-113/103",
            "answerType": "numeric"
        }
    }],
    "hints": [{
        "part": 1,
        "content": "<div style=\"margin: 0 auto;width: 20%\">...</div>"
    }],
    "videos": [],
    "answers": {
        "multistepPresent": false,
        "summativeFormat": "rational",
        "answer": "-113/103",
        "answerType": "numeric"
    },
    "questionTypeId": 1,
    "source": " "
}
 */
public class Question implements Serializable {

    public String id;
    public int version;
    public long trackId;
    public long toolboxId;
    public String trackCode;
    /**
     * Untyped, so each part keeps its general JSON structure, such as the part number, HTML
     * content and nested answer object in the samples above.
     */
    public List<Object> contents;
    public List<Hint> hints;
    public List<Video> videos;
    public Object answers;
    public long questionTypeId;
    public String source;


    @Override
    public String toString() {
        return "Question{" +
                "id='" + id + '\'' +
                ", version=" + version +
                ", trackId=" + trackId +
                ", toolboxId=" + toolboxId +
                ", trackCode='" + trackCode + '\'' +
                ", contents=" + contents +
                ", hints=" + hints +
                ", videos=" + videos +
                ", answers=" + answers +
                ", questionTypeId=" + questionTypeId +
                ", source=" + source +
                '}';
    }

    public static class Hint implements Serializable {
        public int part;
        public String content;

        @Override
        public String toString() {
            return "Hint{" +
                    "part=" + part +
                    ", content='" + content + '\'' +
                    '}';
        }
    }

    /**
     * Precondition: questionVersions must have at least as many entries as ccQuestionIds, paired
     * by index, or get throws IndexOutOfBoundsException. An empty id list yields the URL with no
     * query parameters.
     */
    public static Request<String> getStringQuestionsListRequest(
            String language, List<String> ccQuestionIds, List<Integer> questionVersions,
            com.android.volley.Response.Listener<String> listener, com.android.volley.Response.ErrorListener errorListener) {
        String urlTemplate = "/question/v/1/language/%s/list";
        Uri.Builder builder = Urls.makeUri(String.format(urlTemplate, language)).buildUpon();
        final int len = ccQuestionIds.size();
        // Each index appends three parameters, with values URL-encoded by appendQueryParameter.
        // For example, ids [a, b] with versions [1, 2] and language en give
        // ?questionIds=a&versions=1&language=en&questionIds=b&versions=2&language=en.
        for (int i = 0; i < len; ++i) {
            builder.appendQueryParameter("questionIds", ccQuestionIds.get(i))
                    .appendQueryParameter("versions",
                                Integer.toString(questionVersions.get(i)))
                    .appendQueryParameter("language", language);
        }
        String urlString = builder.build().toString();

        Request<String> request =
                new StringRequest(Request.Method.GET, urlString,
                        listener, errorListener);

        // Applies the retry policy from CommonUtils before handing the request back; the caller
        // still has to queue it.
        CommonUtils.setCustomizedRetryPolicy(request);
        return request;
    }



}
