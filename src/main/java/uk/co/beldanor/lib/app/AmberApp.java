/*
 * Application class that, on process start, sets up crash reporting, analytics, the permissions
 * helper, the Realm database and, optionally, Google Places. It then checks that boolean feature
 * flags kept in string resources agree with one another. It stores itself in a static field so
 * other code, including the Settings singleton it hands out, can reach the application context.
 * That field is set partway through onCreate, so anything that reads getInstance earlier gets
 * null. checkAppseeUserId keeps the stored Appsee user id in step with the id built from the
 * current phone number and device UUID.
 */
package uk.co.beldanor.lib.app;

import android.app.Application;
import android.content.Context;
import android.support.multidex.MultiDex;
import android.support.v7.app.AppCompatDelegate;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.flurry.android.FlurryAgent;
import com.google.android.libraries.places.api.Places;
import com.karumi.dexter.Dexter;

import io.fabric.sdk.android.Fabric;
import io.realm.Realm;
import io.realm.RealmConfiguration;

import timber.log.Timber;

import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.db.AmberDataHelper;
import uk.co.beldanor.lib.utils.CrashlyticsWrapper;

public class AmberApp extends Application {

    private static AmberApp sInstance;

    public static AmberApp getInstance() {
        return sInstance;
    }

    public static Settings getSettings() {
        return Settings.get();
    }

    /**
     * An empty stored id and an id that differs from the freshly built one both lead to storing
     * and sending a new id, for example after the phone number changes. A matching id is left
     * alone.
     */
    public static void checkAppseeUserId() {
        String savedId = getSettings().getAppseeUserId();
        if (savedId.isEmpty()) {
            getSettings().setAppseeUserId();
        } else if (!savedId.equals(getSettings().constructAppseeUserId())) {
            getSettings().setAppseeUserId();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Fabric.with(this, new Crashlytics(), new Answers());
        Dexter.initialize(this);
        initFlurryAgent();

        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        // Settings and obtainUuid reach the application through this field, so nothing that uses
        // them may run above this line.
        sInstance = this;
        AmberDataHelper.tryCleanDB();
        initialiseRealm();

        Timber.plant(new CrashlyticsWrapper());
        // Boolean.valueOf is true only for the text "true", ignoring case, so any other resource
        // value leaves Places uninitialised.
        if (Boolean.valueOf(getString(R.string.google_search))) {
            Places.initialize(getApplicationContext(), getString(R.string.google_api_key));
        }

        checkConfigs();
    }

    /**
     * Each rule throws AssertionError during start-up, so a build with flags that cannot work
     * together stops at launch. For example, prepay_enabled true with both book_with_destination
     * and fare_estimate false fails the first rule.
     */
    private void checkConfigs() {
        if (Boolean.valueOf(getString(R.string.prepay_enabled))
                && !Boolean.valueOf(getString(R.string.book_with_destination))
                && !Boolean.valueOf(getString(R.string.fare_estimate))) {
            throw new AssertionError("'book_with_destination' and 'fare_estimate' must also also be enabled if 'prepay_enabled' is enabled");
        }

        if ((Boolean.valueOf(getString(R.string.show_vehicle_selector)))
                && (Boolean.valueOf(getString(R.string.show_vehicle_type)))) {
            throw new AssertionError("'show_vehicle_selector' and 'show_vehicle_type' both should not be enabled");
        }

        if ((Boolean.valueOf(getString(R.string.vehicle_type_required)))
                && !(Boolean.valueOf(getString(R.string.show_vehicle_selector)))) {
            throw new AssertionError("'vehicle_type_required' and 'show_vehicle_selector' not enabled. Either enable 'show_vehicle_selector' or disable 'vehicle_type_required'.");
        }


        if ((Boolean.valueOf(getString(R.string.judo_sandbox_enable))
                && (getString(R.string.judo_secret_sandbox).trim().isEmpty()
                || getString(R.string.judo_token_sandbox).trim().isEmpty()))) {
            throw new AssertionError("if 'judo_sandbox_enable' is enabled then 'judo_secret_sandbox' and 'judo_token_sandbox' values are required");
        }
    }

    private void initialiseRealm() {
        Realm.init(this);
        RealmConfiguration config = new RealmConfiguration.Builder()
                .schemaVersion(ICabbiRealmMigration.SCHEMA_VERSION)
                .migration(new ICabbiRealmMigration())
                .build();
        // Use the config
        Realm.setDefaultConfiguration(config);
        // Compaction uses the configuration set just above. getDefaultInstance then opens the file
        // with that configuration, which applies ICabbiRealmMigration when the stored schema is
        // older.
        Realm.compactRealm(config);

        Realm.getDefaultInstance();
    }


    private void initFlurryAgent() {
        // configure Flurry
        new FlurryAgent.Builder()
                .withLogEnabled(false)
                .build(this, getResources().getString(R.string.flurry_api_key));
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex is installed in attachBaseContext, which runs before onCreate, so classes in
        // secondary dex files can be loaded by the time the libraries above start.
        MultiDex.install(this);
    }
}
