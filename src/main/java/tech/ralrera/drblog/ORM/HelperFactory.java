package tech.ralrera.drblog.ORM;

import android.content.Context;

/**
 * Holds the one DatabaseHelper of the app. getHelper() is null until setHelper has run.
 */
public class HelperFactory {

    private static DatabaseHelper databaseHelper;

    public static DatabaseHelper getHelper() {
        return databaseHelper;
    }

    public static void setHelper(Context context) {
        databaseHelper = new DatabaseHelper(context);
    }
}
