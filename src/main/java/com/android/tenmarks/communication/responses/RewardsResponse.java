/*
 * Models the rewards payload: progress toward the next game, custom rewards not yet earned, and
 * earned games, certificates and custom rewards. getRequest builds an unqueued GET request for the
 * rewards path, typed to RewardsResponse. The nested classes are plain field holders with no
 * logic.
 */
package com.android.tenmarks.communication.responses;

import com.android.tenmarks.communication.Urls;
import com.android.tenmarks.toolbox.GsonRequest;
import com.android.volley.Request;

import java.util.ArrayList;
import java.util.List;

public class RewardsResponse extends Response{

    public CertificateData data;

    /**
     * Uses Urls.makeUrl, which yields the URL string directly, instead of building a Uri as the
     * report responses do.
     */
    public static Request<RewardsResponse> getRequest(
            com.android.volley.Response.Listener<RewardsResponse> listener,
            com.android.volley.Response.ErrorListener errorListener) {

        String urlString = Urls.makeUrl("/student_rewards");
        Request<RewardsResponse> request = new GsonRequest<RewardsResponse>(
                                                                                   Request.Method.GET,
                                                                                   urlString,
                                                                                   RewardsResponse.class,
                                                                                   null,
                                                                                   listener,
                                                                                   errorListener);
        return request;
    }

    public static class CertificateData {

        public NextGameData nextGameData;
        /**
         * Starts as an empty list, so a reader gets an empty list rather than null unless
         * something reassigns it; earnedGames and earnedCertificates have no initializer and stay
         * null until assigned.
         */
        public List<UnearnedCustomRewards> unearnedCustomRewardsData = new ArrayList<UnearnedCustomRewards>();
        public List<EarnedGame> earnedGames;
        public List<Certificate> earnedCertificates;
        public List<EarnedCustomReward> earnedCustomRewards = new ArrayList<EarnedCustomReward>();

        /**
         * Declared as an inner, non-static class, so creating one in code needs an enclosing
         * CertificateData instance, unlike its sibling classes.
         */
        public class EarnedCustomReward {
            public long id;
            public String imageUrl;
            public String title;
            public int numAssignments;
            public boolean proficiencyRequired;
            public String message;
        }

        /**
         * Progress toward the next game: pointsAcquired out of pointsNeeded.
         */
        public static class NextGameData{
            public Game game;
            public int pointsAcquired;
            public int pointsNeeded;
        }

        public static class Game{
            public String file;
            public String imageUrl;
            public String title;
        }

        public static class EarnedGame{
            public String file;
            public String imageUrl;
            public String title;
        }

        /**
         * Progress toward one custom reward; carries its own completion percentage alongside the
         * raw point counts.
         */
        public static class UnearnedCustomRewards{
            public Reward reward;
            public float percentageTowardsCompletion;
            public int pointsAcquired;
            public int pointsNeeded;

            public static class Reward{
                public long id;
                public String imageUrl;
                public String title;
                public int numAssignments;
                public boolean proficiencyRequired;
                public String message;

            }
        }
    }

}
