package tech.ralrera.drblog;

import tech.ralrera.drblog.ORM.HelperFactory;

/**
 * The app's Application: the Context that SharedPreferencesAPI and SyncUtil reach through
 * getInstance(), and the place where the database helper is set before any sync runs.
 */
public class Application extends android.app.Application {

    private static Application instance;

    public static Application getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        HelperFactory.setHelper(getApplicationContext());
    }
}
