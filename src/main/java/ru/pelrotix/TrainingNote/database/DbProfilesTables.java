/*
 * Builds content URIs for the profiles table and for a profile move request, all on top of
 * T_NoteProvider.PROFILES_BASE_CONTENT_URI, and holds the table, column and MIME type names that
 * go with them.
 */
package ru.pelrotix.TrainingNote.database;

import android.net.Uri;
import android.provider.BaseColumns;

import ru.pelrotix.TrainingNote.database.provider.T_NoteProvider;

public class DbProfilesTables {

    public static final String PROFILES_TABLE	= "profiles";

    /**
     * Positions 0 to 3 line up with the four segments getUriMove appends after the base URI: the
     * move path, the source profile id, the source sort and the target sort.
     */
    public static int TABLE_PATH_POSITION = 0;
    public static int SSID_PATH_POSITION = 1;
    public static int ADDITION_VALUE_1_PATH_POSITION = 2;
    public static int ADDITION_VALUE_2_PATH_POSITION = 3;

    public static final String PATH_PROFILES_MOVE = "profiles_move";

    public interface Profiles {
        public static final String NAME 		= "profile_name";
        public static final String CODE_NAME 	= "profile_code_name";
        public static final String SORT 		= "profile_sort";
    }

    public static class ProfilesTable implements BaseColumns, Profiles {
        public final static String CONTENT_TYPE		= "vnd.android.cursor.dir/vnd.pelrotix.T_Note.provider.profiles.profiles";
        public final static String CONTENT_ITEM_TYPE= "vnd.android.cursor.item/vnd.pelrotix.T_Note.provider.profiles.profiles";

        public static Uri getUri(long id) {
            // An id of 0 yields the whole-table URI with no id segment; any other id, negative
            // ones too, is appended, so id 5 gives base/profiles/5.
            return (id == 0) ?
                    T_NoteProvider.PROFILES_BASE_CONTENT_URI.buildUpon().appendPath(PROFILES_TABLE).build() :
                    T_NoteProvider.PROFILES_BASE_CONTENT_URI.buildUpon().appendPath(PROFILES_TABLE).appendPath(Long.toString(id)).build();
        }

        public static Uri getUriMove(long profileSource, int sortSource, int sortTarget) {
            return T_NoteProvider.PROFILES_BASE_CONTENT_URI.buildUpon().appendPath(PATH_PROFILES_MOVE)
                    .appendPath(Long.toString(profileSource))
                    .appendPath(Integer.toString(sortSource))
                    .appendPath(Integer.toString(sortTarget))
                    .build();
        }
    }

}
