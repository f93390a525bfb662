/*
 * Keeps static references to the Application object and its context, set in onCreate, so code
 * without a Context can reach one. Both references are null until onCreate has run.
 */
package dordelia.vikkynsnorth.noticias;

import android.app.Application;
import android.content.Context;

public class MAplication extends Application {

    private static Context appContext;
    private static MAplication instance;

    public static Context getAppContext() {return appContext;}

    public static MAplication getInstance(){return instance;}

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        appContext = getApplicationContext();
    }
}
