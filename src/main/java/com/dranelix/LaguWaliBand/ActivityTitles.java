/*
 * Looks up an activity's title by its position in the app's title string array, giving an empty
 * string for any index outside that array.
 */
package com.dranelix.LaguWaliBand;

import android.content.Context;

/**
 * Titles of the app's activities, in the order of R.array.activity_000_classes.
 */
public class ActivityTitles {

    /**
     * @return the title at index, or "" when there is none
     */
    public static String getTitle(Context context, int index) {
        String[] titles = context.getResources().getStringArray(R.array.activity_000_titles);
        return (index >= 0 && index < titles.length) ? titles[index] : "";
    }
}
