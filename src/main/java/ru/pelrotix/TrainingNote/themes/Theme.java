/*
 * Persists the user's chosen theme id and turns it back into a style resource. set writes the id
 * into a private preferences file, and get reads it and scans THEMES for an entry with the same
 * id. When nothing is stored or no entry matches, get returns the light blue style.
 */
package ru.pelrotix.TrainingNote.themes;

import android.content.Context;
import android.content.SharedPreferences;

public class Theme {

    public static class ThemeItem {
        public final int resId;
        public final int id;
        public final String name;

        public ThemeItem(int resId, int id, String name) {
            this.resId = resId;
            this.id = id;
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    private static final String PREFS_FILE = "trainingnote.Theme";
    private static final String PREF_THEME = "ThemeId";

    /**
     * This entry is also listed in THEMES, so its id 202 is one that get can resolve.
     */
    public static final ThemeItem CLASIC_THEME = new ThemeItem(R.style.AppTheme_Normal_Black, 202, "Classic Black");

    public static final ThemeItem THEMES[] = {
            new ThemeItem(R.style.AppTheme_Light_Blue, 101, "Light Sky"),
            CLASIC_THEME
    };

    public static int get(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        // A missing key yields 0, which skips the scan. A stored 202 returns the Normal Black
        // style, while an id not in THEMES, such as 303, falls through to the default.
        int themeId = sp.getInt(PREF_THEME, 0);

        if (themeId != 0) {
            for (ThemeItem theme : THEMES) {
                if (theme.id == themeId) {
                    return theme.resId;
                }
            }
        }
        // Return default theme
        return R.style.AppTheme_Light_Blue;
    }

    public static synchronized void set(Context context, int themeId) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        // commit writes to storage before returning, unlike apply.
        sp.edit().putInt(PREF_THEME, themeId).commit();
    }

}
