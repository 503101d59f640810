/*
 * Models the reply to the game-data request and builds that request. getGameDataRequest creates a
 * GET against the tenmarket game-data path and returns it unsent, so the caller must add it to a
 * Volley queue. The parsed reply fills data, a GameCollection that holds an on/off flag and a list
 * of GameData. Each GameData wraps one GameInfo, and both implement Parcelable so they can be
 * passed between Android components, with GameData writing its GameInfo inside its own parcel.
 */
package com.android.tenmarks.communication.responses;

import android.os.Parcel;
import android.os.Parcelable;

import com.android.tenmarks.communication.Urls;
import com.android.tenmarks.toolbox.GsonRequest;
import com.android.volley.Request;

import java.util.List;

public class GameDataResponse extends Response {
    public GameCollection data;

    @Override
    public String toString() {
        // A null data is printed as an empty value, so the result is "GameDataResponse{data=}"
        // rather than showing null.
        return "GameDataResponse{" + "data=" + (data != null ? data : "") + '}';
    }

    public static class GameCollection {
        public boolean gameCollectionTurnedOn;
        public List<GameData> gameData;
    }

    public static class GameData implements Parcelable {

        public int timeLeftInSeconds;

        public GameInfo game;

        /**
         * Builds an entry that knows only the game id. timeLeftInSeconds and every other GameInfo
         * field keep their Java defaults of zero or false, and name stays null.
         */
        public GameData(int gameId) {
            game = new GameInfo(gameId);
        }

        /**
         * Reads the fields in the order writeToParcel writes them, the int first and then the
         * nested GameInfo. Swapping either side shifts every value into the wrong field.
         */
        public GameData(Parcel in) {
            timeLeftInSeconds = in.readInt();
            // Passing GameInfo's class loader lets the nested CREATOR be found, and a null game
            // written by writeParcelable comes back as null.
            game = in.readParcelable(GameInfo.class.getClassLoader());
        }


        @Override
        public int describeContents() {
            // Zero declares that the parcel carries no file descriptors.
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(timeLeftInSeconds);
            dest.writeParcelable(game, flags);
        }


        /**
         * Parcelable needs this public static CREATOR to rebuild instances, and it delegates to
         * the Parcel constructor.
         */
        public static final Creator<GameData> CREATOR = new Creator<GameData>() {
            @Override
            public GameData createFromParcel(Parcel in) {
                return new GameData(in);
            }

            @Override
            public GameData[] newArray(int size) {
                return new GameData[size];
            }
        };

        @Override
        public String toString() {
            return "GameData{" + "timeLeftInSeconds=" + timeLeftInSeconds + ", game=" + game + '}';
        }
    }

    public static class GameInfo implements Parcelable {

        public int gameId;

        public String name;
        public boolean newGame;
        public boolean comingSoon;

        public boolean revealed;

        public long releaseDate;

        public int basePrice;

        public int pricePackageId;

        public boolean landscape;

        public GameInfo(int gameId) {
            this.gameId = gameId;
        }

        /**
         * The field order here must mirror writeToParcel exactly, because a Parcel carries no
         * field names.
         */
        protected GameInfo(Parcel in) {
            gameId = in.readInt();
            name = in.readString();
            // Booleans travel as one byte each, 1 for true and 0 for false, and any non-zero byte
            // reads back as true.
            newGame = in.readByte() != 0;
            comingSoon = in.readByte() != 0;
            revealed = in.readByte() != 0;
            releaseDate = in.readLong();
            basePrice = in.readInt();
            pricePackageId = in.readInt();
            landscape = in.readByte() != 0;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(gameId);
            dest.writeString(name);
            dest.writeByte((byte) (newGame ? 1 : 0));
            dest.writeByte((byte) (comingSoon ? 1 : 0));
            dest.writeByte((byte) (revealed ? 1 : 0));
            dest.writeLong(releaseDate);
            dest.writeInt(basePrice);
            dest.writeInt(pricePackageId);
            dest.writeByte((byte) (landscape ? 1 : 0));
        }

        public static final Creator<GameInfo> CREATOR = new Creator<GameInfo>() {
            @Override
            public GameInfo createFromParcel(Parcel in) {
                return new GameInfo(in);
            }

            @Override
            public GameInfo[] newArray(int size) {
                return new GameInfo[size];
            }
        };

        @Override
        public String toString() {
            return "GameInfo{" + "gameId=" + gameId + ", name='" + name + '\'' + ", newGame=" + newGame + ", comingSoon="
                    + comingSoon + ", revealed=" + revealed + ", releaseDate=" + releaseDate + ", basePrice=" + basePrice + ", pricePackageId="
                    + pricePackageId + ", landscape=" + landscape + '}';
        }
    }

    public static Request<GameDataResponse> getGameDataRequest(com.android.volley.Response.Listener<GameDataResponse> successListener,
            com.android.volley.Response.ErrorListener errorListener) {
        String url = Urls.makeUrl("/student/tenmarket/v/2/get_game_data");
        // Builds a GET with GameDataResponse.class as the target type. Nothing is sent until a
        // caller queues the returned request.
        Request<GameDataResponse> request = new GsonRequest<>(Request.Method.GET, url, GameDataResponse.class, null, successListener, errorListener);
        return request;
    }
}
