/*
 * Shows the app name and the installed version name under an action bar with up enabled, and up
 * closes the screen; the version is read from the package manager once the views are bound.
 */
package ru.quarorel.dpsorder;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.widget.TextView;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.ViewById;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * The app's name and version.
 */
@EActivity(R.layout.activity_about_app)
public class ActivityAboutApp extends BaseDPSOrderActivity {

    @ViewById
    TextView about_app_name, about_app_version;

    @AfterViews
    void initActivity() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.about_app_title);
        }
        about_app_name.setText(R.string.app_name);
        // The version name fills the placeholder of about_app_version_text.
        about_app_version.setText(getString(R.string.about_app_version_text, getVersionName()));
    }

    private String getVersionName() {
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            // A missing version name, or a package the manager cannot find, becomes an empty
            // string, so the text never shows "null".
            return info.versionName != null ? info.versionName : "";
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    @OptionsItem(android.R.id.home)
    void home() {
        finish();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with Calligraphy so its custom fonts apply to this screen's
        // views.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
