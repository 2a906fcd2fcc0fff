/*
 * Hosts the bank's form in a WebView with JavaScript enabled and watches every URL the view moves
 * to. All three client callbacks pass the URL to onPaymentUrl, which turns a return address into a
 * result and finishes. Back and up cancel.
 */
package ru.quarorel.dpsorder;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.ViewById;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * The bank's payment (or card binding) form at formUrl. The form's return to ".../payment/success"
 * ends with RESULT_OK; ".../payment/fail" (or ".../payment/cancel") and back end with
 * RESULT_CANCELED, the failure carrying the "message" extra.
 */
@EActivity(R.layout.activity_card_payment)
public class ActivityCardPayment extends BaseDPSOrderActivity {

    @Extra
    String paymentOrderId;

    @Extra
    String formUrl;

    @Extra
    boolean binding;

    @ViewById
    WebView card_payment_web;

    @SuppressLint("SetJavaScriptEnabled")
    @AfterViews
    void initActivity() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(binding ? R.string.card_payment_binding_title : R.string.card_payment_title);
        }
        card_payment_web.getSettings().setJavaScriptEnabled(true);
        // Both override forms, the String one of older platforms and the WebResourceRequest one,
        // as well as onPageStarted, go to onPaymentUrl, so a return address is caught however the
        // view reaches it.
        card_payment_web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return onPaymentUrl(url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return onPaymentUrl(request.getUrl().toString());
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // onPageStarted returns nothing, so here only the finishing done inside
                // onPaymentUrl matters.
                onPaymentUrl(url);
            }
        });
        // Without a form URL, the view stays blank until the user goes back.
        if (!TextUtils.isEmpty(formUrl)) {
            card_payment_web.loadUrl(formUrl);
        }
    }

    /**
     * True when the url is the form's return address and the screen has finished.
     */
    boolean onPaymentUrl(String url) {
        if (url == null) return false;
        // Several callbacks can report the same return address; once the screen is finishing,
        // later ones are swallowed without setting a second result.
        if (isFinishing()) return true;
        // Matches the substring anywhere in the URL, e.g. ".../payment/success?orderId=1".
        if (url.contains("/payment/success")) {
            setResult(RESULT_OK);
            finish();
            return true;
        }
        if (url.contains("/payment/fail") || url.contains("/payment/cancel")) {
            // E.g. ".../payment/fail?message=Declined" puts "Declined" in the extra; a missing or
            // empty message falls back to the default text.
            String message = Uri.parse(url).getQueryParameter("message");
            if (TextUtils.isEmpty(message)) message = getString(R.string.card_payment_fail_default);
            setResult(RESULT_CANCELED, new Intent().putExtra("message", message));
            finish();
            return true;
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        finish();
    }

    @OptionsItem(android.R.id.home)
    void home() {
        onBackPressed();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
