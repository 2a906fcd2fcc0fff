/*
 * Opens the page given by the url extra in a WebView, with the name extra as the title; up acts
 * like back.
 */
package ru.quarorel.dpsorder;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.ViewById;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * A web page (url) titled name, e.g. the delivery conditions from the check screen.
 */
@EActivity(R.layout.activity_web_view)
public class ActivityWebView extends BaseDPSOrderActivity {

    @Extra
    String name;

    @Extra
    String url;

    @ViewById
    WebView web_view;

    @AfterViews
    void initActivity() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(name);
        }
        // Links open inside this screen.
        web_view.setWebViewClient(new WebViewClient());
        // An empty or missing url leaves the page blank, with only the title shown.
        if (!TextUtils.isEmpty(url)) {
            web_view.loadUrl(url);
        }
    }

    @OptionsItem(android.R.id.home)
    void home() {
        // Back is not routed to the WebView's history, so both up and back leave this screen.
        onBackPressed();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets Calligraphy apply its fonts to this activity's views.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
