/*
 * Models the result of buying game time and builds the GET request that makes the purchase.
 * getPurchaseTimeRequest formats the game, package and quantity into the query string, and
 * GsonRequest binds the reply into PurchaseTimeResponse. Its data holds the remaining time and the
 * purchase record.
 */
package com.android.tenmarks.communication.responses;

import com.android.tenmarks.communication.Urls;
import com.android.tenmarks.toolbox.GsonRequest;
import com.android.volley.Request;

public class PurchaseTimeResponse extends Response {

    public TenMarketPurchaseData data;

    @Override
    public String toString() {
        // Prints an empty string instead of "null" when data is absent.
        return "PurchaseTimeResponse{" +
                "data=" + (data != null ? data : "") +
                '}';
    }

    public static class TenMarketPurchaseData {
        public int totalTimeLeft;
        public TenMarketPurchase tenMarketPurchase;

        @Override
        public String toString() {
            return "tenMarketPurchaseData{" +
                    "totalTimeLeft=" + totalTimeLeft +
                    ", tenMarketPurchase=" + tenMarketPurchase +
                    '}';
        }
    }

    public static class TenMarketPurchase {
        public String tenMarketPurchaseId;
        public long userId;
        public int gameId;
        public String gameName;
        public String schoolYear;
        public int timePurchasedSeconds;
        public int pointsUsed;
        public long dateCreated;
        public long dateModified;

        @Override
        public String toString() {
            return "TenMarketPurchase{" +
                    "tenMarketPurchaseId='" + tenMarketPurchaseId + '\'' +
                    ", userId=" + userId +
                    ", gameId=" + gameId +
                    ", gameName='" + gameName + '\'' +
                    ", schoolYear='" + schoolYear + '\'' +
                    ", timePurchasedSeconds=" + timePurchasedSeconds +
                    ", pointsUsed=" + pointsUsed +
                    ", dateCreated=" + dateCreated +
                    ", dateModified=" + dateModified +
                    '}';
        }
    }

    /**
     * Only builds the request; nothing is sent until the caller adds it to a Volley RequestQueue.
     */
    public static Request<PurchaseTimeResponse> getPurchaseTimeRequest(int gameId, int packageId,
                                                                       int qty,
                                                                       final com.android.volley.Response.Listener<PurchaseTimeResponse> listener,
                                                                       final com.android.volley.Response.ErrorListener errorListener) {
        // The three %d placeholders take gameId, packageId and qty, in that order.
        String urlTemplate = "/tenmarket/v/1/time_purchased?gameId=%d&packageId=%d&qty=%d";
        // For gameId 3, packageId 2 and qty 1, the path becomes
        // /tenmarket/v/1/time_purchased?gameId=3&packageId=2&qty=1 before Urls.makeUri turns it
        // into the full URL.
        String urlString = Urls.makeUri(String.format(urlTemplate, gameId, packageId, qty)).toString();
        Request<PurchaseTimeResponse> request =
                new GsonRequest<>(Request.Method.GET, urlString, PurchaseTimeResponse.class, null,
                        listener, errorListener);
        return request;
    }

}
