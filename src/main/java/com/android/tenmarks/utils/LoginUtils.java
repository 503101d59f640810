/*
 * Keeps the logged-in account in static state: a LoginResponse parsed from JSON that is stored in
 * default SharedPreferences after passing through TenMarksScramble, plus a shared request header
 * map built from the app version, the auth token and the selected classroom id. Accessors call
 * ensureLogin first, which fills loginResponse from preferences when it is null, so reads still
 * work after a process restart. Login success, work-stats updates, logout and auth errors rewrite
 * or remove the stored JSON. Most of them also call postRefreshHeader, which drops the token and
 * classroom headers so the next getStandardHeader rebuilds them. The selected classroom id,
 * language flags and last-active timestamp live in their own preference keys.
 */
package com.android.tenmarks.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.android.tenmarks.R;
import com.android.tenmarks.communication.responses.Classroom;
import com.android.tenmarks.communication.responses.LoginResponse;
import com.android.tenmarks.communication.responses.WorkStatsResponse;
import com.android.tenmarks.tracking.TrackingService;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class LoginUtils {

    /**
     * Header key for the auth token; postRefreshHeader removes it whenever login or classroom
     * state changes.
     */
    private static final String TOKEN_HEADER = "tm-auth-token";

    /**
     * Header key for the selected classroom id, written as a decimal string such as "-1" when
     * nothing is selected.
     */
    private static final String CLASSROOM_ID_HEADER = "tm-student-classroom-id";

    private static final String TAG = "LoginUtils";

    private static final String USERNAME_KEY = "username_key";

    private static final String PASSWORD_KEY = "password_key";

    /**
     * Preference key for the selected classroom id; a stored or default value of -1 means no
     * classroom is selected.
     */
    public static final String CLASSROOM_ID_KEY = "classroom_id_key";

    /**
     * Preference key holding the scrambled JSON of the stored LoginResponse.
     */
    private static final String LOGIN_KEY = "login_key";

    /**
     * Preference key for the epoch milliseconds saved by recordAuthTokenTimeOut and compared in
     * isLaunchedAfterAnHour.
     */
    private static final String LAST_ACTIVE_TIME = "last_active_time";

    /**
     * Created on the first getStandardHeader call and only ever handed out as copies; writes
     * happen under the class lock in getStandardHeader and postRefreshHeader.
     */
    private static Map<String, String> loginHeader = null;

    /**
     * Null until ensureLogin parses the stored JSON, and reset to null on logout or auth error;
     * setLoginSuccessful writes only the stored copy.
     */
    public static LoginResponse loginResponse = null;

    private static final String QA_LANGUAGE_KEY = "qa.language.key";

    private static final String SPANISH_LANGUAGE_KEY = "spanish.language.key";

    public static final String LANGUAGE_QA = "QA";

    public static final String LANGUAGE_DEFAULT = "ENGLISH";

    public static final String LANGUAGE_SPANISH = "SPANISH";

    private LoginUtils() {
    }

    /**
     * Returns a copy of the shared header map. Without an auth token it carries only the
     * app version entry.
     */
    public static synchronized Map<String, String> getStandardHeader(Context context) {
        // Fast path: three entries means version, token and classroom id are all present.
        if (isStandardHeaderOkFast()) {
            // A fresh HashMap is returned so callers' edits never reach the shared map.
            return new HashMap<String, String>(loginHeader);
        } else {
            synchronized (LoginUtils.class) {
                // First call: the map starts with only the app version entry.
                if (loginHeader == null) {
                    loginHeader = new HashMap<String, String>();
                    loginHeader.put("tm-app-version", "KINDLE|4.39");
                }
                // Token absent or empty: look it up, which may parse the stored login JSON through
                // ensureLogin.
                if (!loginHeader.containsKey(TOKEN_HEADER)
                        || TextUtils.isEmpty(loginHeader.get(TOKEN_HEADER))) {
                    String auth = getAuthToken(context);
                    if (TextUtils.isEmpty(auth)) {
                        // Not logged in: the caller gets the version-only header and no token or
                        // classroom entries are added.
                        return new HashMap<String, String>(loginHeader);
                    } else {
                        // The id is read before the puts because getSelectedClassId may store a
                        // default and call postRefreshHeader, which would remove entries already
                        // added.
                        long classId = getSelectedClassId(context);
                        loginHeader.put(TOKEN_HEADER, auth);
                        loginHeader.put(CLASSROOM_ID_HEADER, Long.toString(classId));
                    }
                }
            }
            return new HashMap<String, String>(loginHeader);
        }
    }

    public static String getFirstName() {
        if (loginResponse != null && loginResponse.data != null) {
            return loginResponse.data.firstname;
        }
        return "";
    }

    public static String getLastName() {
        if (loginResponse != null && loginResponse.data != null) {
            return loginResponse.data.lastname;
        }
        return "";
    }

    public static String getFullName() {
        String fullName = "";
        if (loginResponse != null && loginResponse.data != null) {
            LoginResponse.Data data = loginResponse.data;
            String firstName = !TextUtils.isEmpty(data.firstname) ? data.firstname : "";
            String lastName = !TextUtils.isEmpty(data.lastname) ? data.lastname : "";
            // Empty parts become "" and the trim removes the stray space, e.g. "Ann" and "" give
            // "Ann " and then "Ann".
            fullName = firstName + " " + lastName;
            fullName = fullName.trim();
        }
        return fullName;
    }

    public static boolean isSelectedClassSummerProgram(Context context) {
        final Classroom classroom = getSelectedClassroom(context);
        return classroom != null ? classroom.summerProgram : false;
    }

    private static boolean isStandardHeaderOkFast() {
        // Size 3 means the version entry plus both keys; after postRefreshHeader the size drops to
        // 1, so the slower path runs again.
        return loginHeader != null && loginHeader.size() == 3;
    }

    /**
     * Stricter check than the fast path: both keys must be present with non-empty values.
     */
    private static boolean isStandardHeaderOk() {
        return loginHeader != null && loginHeader.containsKey(TOKEN_HEADER)
                && loginHeader.containsKey(CLASSROOM_ID_HEADER)
                && !TextUtils.isEmpty(loginHeader.get(TOKEN_HEADER))
                && !TextUtils.isEmpty(loginHeader.get(CLASSROOM_ID_HEADER));
    }

    public static void saveUsernamePassword(Context cxt, String username, String password) {
        // With an empty username nothing is stored, not even the password.
        if (TextUtils.isEmpty(username))
            return;

        // Both values pass through TenMarksScramble.encrypt; getUsernamePassword reverses this
        // with decrypt.
        String usernameScrambled = TenMarksScramble.encrypt(username);
        String passwordScrambled = TenMarksScramble.encrypt(password);
        PreferenceManager.getDefaultSharedPreferences(cxt).edit()
                .putString(USERNAME_KEY, usernameScrambled)
                .putString(PASSWORD_KEY, passwordScrambled)
                .commit();
    }

    /**
     * Returns {username, password}; each part is "" when its key was never stored.
     */
    public static String[] getUsernamePassword(Context cxt) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(cxt);
        String userNameScrambled = prefs.getString(USERNAME_KEY, "");
        String passwordScrambled = prefs.getString(PASSWORD_KEY, "");
        String username = "";
        if (!TextUtils.isEmpty(userNameScrambled)) {
            username = TenMarksScramble.decrypt(userNameScrambled);
        }
        String password = "";
        if (!TextUtils.isEmpty(passwordScrambled)) {
            password = TenMarksScramble.decrypt(passwordScrambled);
        }
        return new String[] {
                username, password
        };
    }

    public static boolean isLoggedIn(Context cxt) {
        // True only when the loaded response carries a non-empty token.
        return !TextUtils.isEmpty(getAuthToken(cxt));
    }

    public static String getAuthToken(Context cxt) {
        ensureLogin(cxt);

        if (loginResponse != null && loginResponse.data != null) {
            return loginResponse.data.token;
        }
        return null;
    }

    public static long getSelectedClassId(Context cxt) {
        ensureLogin(cxt);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(cxt);

        long classId = prefs.getLong(CLASSROOM_ID_KEY, -1);

        // Nothing stored yet: with exactly one classroom its id is used, otherwise -1 remains.
        // Either value is saved, which also clears the cached headers. Example: two classrooms
        // store and return -1, and the next call repeats this branch.
        if (classId == -1) {
            if (isOnlyOneClassRoom(cxt)) {
                // if only one classroom set that classroomid automatically
                Classroom classroom = getDefaultNonSummerClassroom();
                if (classroom != null) {
                    classId = classroom.classroomId;
                }
            }
            changeSelectedClassId(cxt, classId);
        }
        return classId;
    }

    public static int getSelectedClassVersionId(Context cxt) {
        final Classroom classroom = getSelectedClassroom(cxt);
        // Version 1 is the default when no classroom is selected or found.
        return classroom != null ? classroom.versionId : 1;
    }

    public static Classroom getSelectedClassroom(Context cxt) {
        ensureLogin(cxt);

        // May choose and store a default id as a side effect.
        long classId = getSelectedClassId(cxt);
        if (classId == -1) {
            return null;
        }
        List<Classroom> list = getAllClassrooms(cxt);

        if (list == null || list.size() == 0) {
            return null;
        }
        // Linear match by id; a stored id that is no longer in the list yields null.
        for (Classroom classroom : list) {
            if (classroom.classroomId == classId) {
                return classroom;
            }
        }
        return null;
    }

    public static boolean isSelectedClassroomFromOrAfterBTS16SchoolYear(Context context) {
        boolean fromSchoolYearBTS16OrNewer = false;
        if (context != null) {
            final Classroom classroom = getSelectedClassroom(context);
            if (classroom != null
                    && classroom.versionId > 2) {
                fromSchoolYearBTS16OrNewer = true;
            }
        }
        return fromSchoolYearBTS16OrNewer;
    }

    public static List<Classroom> getAllClassrooms(Context cxt) {
        if (loginResponse != null && loginResponse.data != null) {
            // Can be null when the response has no classroom list; callers check for null as well
            // as empty.
            return loginResponse.data.classrooms;
        }
        return Collections.emptyList();
    }

    public static void changeSelectedClassId(Context cxt, long newClass) {
        // apply() saves asynchronously; the header cache is then cleared so the next
        // getStandardHeader writes the new id.
        PreferenceManager.getDefaultSharedPreferences(cxt).edit()
                .putLong(CLASSROOM_ID_KEY, newClass).apply();
        postRefreshHeader();
    }

    /**
     * Scans in list order and returns the first classroom whose summerProgram flag is set, or
     * null.
     */
    private static Classroom getSummerClassroom() {
        Classroom classroom = null;
        if (loginResponse != null && loginResponse.data != null
                && loginResponse.data.classrooms != null
                && loginResponse.data.classrooms.size() > 0) {
            final int size = loginResponse.data.classrooms.size();
            for (int i = 0; i < size; i++) {
                final Classroom summerClassroom = loginResponse.data.classrooms.get(i);
                if (summerClassroom.summerProgram) {
                    classroom = summerClassroom;
                    break;
                }
            }
        }
        return classroom;
    }

    private static Classroom getDefaultNonSummerClassroom() {
        Classroom classroom = null;
        if (loginResponse != null && loginResponse.data != null
                && loginResponse.data.classrooms != null
                && loginResponse.data.classrooms.size() > 0) {
            // Takes index 0, which is the summer classroom whenever setSummerClassNameAndMoveToTop
            // found one.
            classroom = loginResponse.data.classrooms.get(0);
        }
        return classroom;
    }

    public static boolean isPremiumClassRoom(Context cxt) {
        final Classroom classroom = getSelectedClassroom(cxt);
        return classroom != null ? classroom.premiumClassroom : false;
    }

    public static boolean isOnlyOneClassRoom(Context cxt) {
        List<Classroom> classrooms = getAllClassrooms(cxt);
        // Exactly one entry; a null or empty list gives false.
        if (classrooms != null && classrooms.size() == 1) {
            return true;
        }
        return false;
    }

    private static void ensureLogin(Context cxt) {
        // Parses only while the in-memory response is null, so later preference changes are not
        // reread until it is reset.
        if (loginResponse == null) {
            String loginJson = getLoginPref(cxt);
            loginResponse = GsonUtils.getGson().fromJson(loginJson, LoginResponse.class);
        }
    }

    /**
     * Returns "" when no login JSON is stored.
     */
    private static String getLoginPref(Context cxt) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(cxt);
        String loginJsonEncrypted = prefs.getString(LOGIN_KEY, "");
        String loginJson = "";

        if (!TextUtils.isEmpty(loginJsonEncrypted)) {
            loginJson = TenMarksScramble.decrypt(loginJsonEncrypted);
        }
        return loginJson;
    }

    public static void logoutLocally(Context cxt) {
        // A null context makes this a no-op.
        if (cxt != null) {
            PreferenceManager.getDefaultSharedPreferences(cxt).edit().remove(LOGIN_KEY).commit();
            // Checked before loginResponse is cleared, because the condition reads the in-memory
            // username.
            if (loginResponse != null && loginResponse.data != null
                    && !TextUtils.isEmpty(loginResponse.data.username)) {
                PreferenceManager.getDefaultSharedPreferences(cxt).edit().remove(USERNAME_KEY).commit();
            }
            // Clearing memory makes the next ensureLogin reread the now-removed preference.
            loginResponse = null;
            postRefreshHeader();
            PreferenceManager.getDefaultSharedPreferences(cxt).edit().remove(PASSWORD_KEY).commit();
            PreferenceManager.getDefaultSharedPreferences(cxt).edit().remove(SPANISH_LANGUAGE_KEY).commit();
            PreferenceManager.getDefaultSharedPreferences(cxt).edit().remove(QA_LANGUAGE_KEY).commit();

            // Storing -1 marks no selected classroom and clears the cached headers again.
            changeSelectedClassId(cxt, -1);

        }
    }

    /**
     * Unlike logoutLocally, this keeps the stored username, password and selected classroom id.
     */
    public static void onAuthError(Context cxt) {
        if (cxt != null) {
            PreferenceManager.getDefaultSharedPreferences(cxt).edit().remove(LOGIN_KEY).commit();
            PreferenceManager.getDefaultSharedPreferences(cxt).edit().remove(SPANISH_LANGUAGE_KEY).commit();
            PreferenceManager.getDefaultSharedPreferences(cxt).edit().remove(QA_LANGUAGE_KEY).commit();
            loginResponse = null;
            postRefreshHeader();

        }
    }

    public static void setLoginSuccessful(Context cxt, LoginResponse response) {
        // Renaming and reordering happen before serialising, so the stored JSON already has the
        // summer classroom first; response.data must be non-null here.
        setSummerClassNameAndMoveToTop(cxt, response.data.classrooms);
        String loginJson = GsonUtils.getGson().toJson(response);
        String loginJsonEncrypted = TenMarksScramble.encrypt(loginJson);
        PreferenceManager.getDefaultSharedPreferences(cxt).edit()
                .putString(LOGIN_KEY, loginJsonEncrypted).commit();
        postRefreshHeader();
        TrackingService.setUserProfile();
    }

    private static void setSummerClassNameAndMoveToTop(Context cxt, List<Classroom> classrooms) {
        // Change the Name of the summer Classroom
        int sizeClassrooms = 0;
        if (classrooms != null) {
            sizeClassrooms = classrooms.size();
        }
        // Stops at the first summer classroom; a null list gives size 0 and skips the loop.
        // Example: [A, B, S] renames S and swaps indices 2 and 0, giving [S, B, A], so A moves to
        // the end rather than shifting down.
        for (int i = 0; i < sizeClassrooms; i++) {
            final Classroom classroom = classrooms.get(i);
            if (classroom.summerProgram) {
                classroom.classroomName = cxt
                        .getString(R.string.fragment_classroom_chooser_label_summer_math_program);
                // put at top
                Collections.swap(classrooms, i, 0);
                break;
            }
        }
    }

    public static void setOpenWorkStats(Context cxt, WorkStatsResponse.Data data) {
        // Runs only when a response is already in memory.
        if (data != null && loginResponse != null) {
            ensureLogin(cxt);
            if (loginResponse != null && loginResponse.data != null && data != null) {
                try {
                    setSummerClassNameAndMoveToTop(cxt, data.classrooms);
                    // The in-memory list is replaced before serialising, and any exception in this
                    // block is swallowed.
                    loginResponse.data.classrooms = data.classrooms;
                    String loginJson = GsonUtils.getGson().toJson(loginResponse);
                    String loginJsonEncrypted = TenMarksScramble.encrypt(loginJson);
                    PreferenceManager.getDefaultSharedPreferences(cxt).edit()
                            .putString(LOGIN_KEY, loginJsonEncrypted).commit();
                } catch (Exception e) {
                    // Ignore
                }
            }
        }
    }

    /**
     * Stores the current wall-clock time for isLaunchedAfterAnHour.
     */
    public static void recordAuthTokenTimeOut(Context cxt) {
        PreferenceManager.getDefaultSharedPreferences(cxt).edit()
                .putLong(LAST_ACTIVE_TIME, System.currentTimeMillis())
                .apply();
    }

    public static void removeAuthTokenLastTimestamp(Context cxt) {
        PreferenceManager.getDefaultSharedPreferences(cxt).edit()
                .remove(LAST_ACTIVE_TIME)
                .apply();
    }

    /**
     * Needs an in-memory login and a stored positive timestamp; only a gap over 3600000 ms (one
     * hour) gives true. Example: stored 1000 and now 3601001 give 3600001, which is true; a gap of
     * exactly 3600000 is false.
     */
    public static boolean isLaunchedAfterAnHour(Context cxt) {
        boolean isLaunchedAfterAnHour = false;
        if (loginResponse != null && loginResponse.data != null) {
            long lastActivityTimeStamp = PreferenceManager.getDefaultSharedPreferences(cxt)
                    .getLong(LAST_ACTIVE_TIME, 0);

            if (lastActivityTimeStamp > 0L) {
                isLaunchedAfterAnHour = (System.currentTimeMillis() - lastActivityTimeStamp > 3600000L)
                        ? true : false;
            }
            LogUtils.LOGD(TAG, "Inside isLaunchedAfterAnHour, flag: " + isLaunchedAfterAnHour);
        }
        return isLaunchedAfterAnHour;
    }

    /**
     * Removes only the token and classroom keys; the version entry stays.
     */
    private static void postRefreshHeader() {
        synchronized (LoginUtils.class) {
            if (loginHeader != null) {
                loginHeader.remove(TOKEN_HEADER);
                loginHeader.remove(CLASSROOM_ID_HEADER);
            }
        }
    }

    /**
     * A non-null but empty classroom list counts as archived; a null list or no login gives false.
     */
    public static boolean isArchivedStudent() {
        if (loginResponse != null && loginResponse.data != null
                && loginResponse.data.classrooms != null && loginResponse.data.classrooms.isEmpty()) {
            return true;
        }
        return false;
    }

    /**
     * Saved asynchronously; logoutLocally and onAuthError remove this flag.
     */
    public static void persistQALanguageSelection(Context context, boolean isEnabled) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putBoolean(QA_LANGUAGE_KEY, isEnabled)
                .apply();
    }

    public static boolean isQALanguageEnabled(Context context) {
        return PreferenceManager
                .getDefaultSharedPreferences(context).getBoolean(QA_LANGUAGE_KEY, false);
    }

    /**
     * Saved asynchronously; logoutLocally and onAuthError remove this flag.
     */
    public static void persistSpanishLanguageSelection(Context context, boolean isEnabled) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putBoolean(SPANISH_LANGUAGE_KEY, isEnabled)
                .apply();
    }

    public static boolean isSpanishLanguageEnabled(Context context) {
        return PreferenceManager
                .getDefaultSharedPreferences(context).getBoolean(SPANISH_LANGUAGE_KEY, false);
    }

    /**
     * Provide the name of the language associated with currently selected classroom.
     *
     * @param context The application context.
     * @param englishPreferredOverQALanguage Setting this value to TRUE will provide English instead of QA
     * @return String value of language for the selected classroom.
     */
    public static String getSelectedClassroomLanguageName(Context context, boolean englishPreferredOverQALanguage) {
        final Classroom classroom = getSelectedClassroom(context);
        // With no selected classroom the result falls back to ENGLISH.
        String selectedLanguage = classroom != null ? classroom.getLanguageName() : LANGUAGE_DEFAULT;
        // English replaces QA when it is preferred.
        if (englishPreferredOverQALanguage && selectedLanguage.equals(LANGUAGE_QA)) {
            selectedLanguage = LANGUAGE_DEFAULT;
        }
        return selectedLanguage;
    }

    /**
     * Sets the default locale and the resource configuration
     * from the persisted Spanish or QA language selection,
     * falling back to English.
     */
    public static void changeLocale(Context context) {
        Locale localeType;
        // Spanish wins when both the Spanish and QA flags are set.
        if (isSpanishLanguageEnabled(context)) {
            localeType = new Locale("es", "US");
        } else if (isQALanguageEnabled(context)) {
            localeType = new Locale("qa");
        } else {
            localeType = new Locale("en", "US");
        }
        // Changes both the JVM default locale and the app resources' configuration, so later
        // string lookups use the chosen language.
        Locale.setDefault(localeType);
        Configuration config = new Configuration();
        config.locale = localeType;
        context.getResources().updateConfiguration(config,
                context.getResources().getDisplayMetrics());
    }

    public static boolean isMathLabEnabledForSelectedClassroom(final Context context) {
        final Classroom classroom = LoginUtils.getSelectedClassroom(context);
        return classroom != null ? classroom.mathLabEnabled : false;
    }

    public static int getSelectedClassroomLevelId(final Context cxt) {
        final Classroom classroom = getSelectedClassroom(cxt);
        // Returns 0 when no classroom is selected or found.
        return classroom != null ? classroom.classLevelId : 0;
    }
}
