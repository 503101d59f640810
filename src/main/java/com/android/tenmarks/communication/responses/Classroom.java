/*
 * Serializable classroom record carrying its open-work counters and a language code, which
 * getLanguageName turns into a LanguageName constant name.
 */
package com.android.tenmarks.communication.responses;

import java.io.Serializable;

public class Classroom implements Serializable {

    public static class WorkStats implements Serializable {
        public int numAssignmentsDueToday;
        public int numAssignmentsDueTomorrow;
        public int numAssessmentsDueToday;
        public int numAssessmentsDueTomorrow;
        public int numOpenAssessments;
        public int numOpenAssignments;

    }

    /**
     * Each constant pairs a name with a language code; getLanguageName matches on the code and
     * returns the name.
     */
    public enum LanguageName {
        ENGLISH("en-US"), SPANISH("es-US"), QA("qa");
        private String langCode;

        LanguageName(String code) {
            this.langCode = code;
        }

        private String getLanguageCode() {
            return langCode;
        }
    };

    public String classroomName;
    public long classroomId;
    public String languageCode;
    public int classLevelId;
    public WorkStats openWorkStats;
    public boolean mathLabEnabled;
    public int versionId;
    public String version;
    public String classLevelName;
    public boolean premiumClassroom;
    public boolean summerProgram;

    // default language is English
    public String getLanguageName() {
        LanguageName langName = null;
        // This is an exact, case-sensitive match of each code against languageCode: es-US gives
        // SPANISH and qa gives QA, while es-us, null or an unknown code falls through to ENGLISH.
        // Calling equals on the constant's code keeps a null languageCode from throwing.
        for (LanguageName ln : LanguageName.values()) {
            if (ln.getLanguageCode().equals(languageCode)) {
                langName = ln;
                break;
            }
        }

        return langName != null ? langName.name() : LanguageName.ENGLISH.name();
    }

    public String toString() {
        return classroomName;
    }


}
