/*
 * Screen offering the premium upgrade. It themes itself from saved preferences and binds the
 * billing service through a BillingManager without checking purchases. Tapping the upgrade button
 * starts the purchase flow for the "premium" item. A successful result marks MainActivity as
 * having premium features and leaves the screen, and the manager is unbound when the activity is
 * destroyed.
 */
package com.melsalio.eq;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.View;

public class BillingActivity extends AppCompatActivity {

    BillingManager billingManager;
    String premiumSku = "premium";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before setContentView so that the inflated layout and the colorPrimary lookup below
        // use the chosen theme.
        setTheme(getThemeFromSettings());
        setContentView(R.layout.activity_billing);
        Toolbar toolbar = findViewById(R.id.billing_toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            TypedValue tv = new TypedValue();

            // Resolves colorPrimary from the active theme so the action bar matches it; tv.data
            // then holds the resolved color.
            getTheme().resolveAttribute(R.attr.colorPrimary, tv, true);
            int toolbarBackgroundColor = tv.data;
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(toolbarBackgroundColor));
        }
        if (MainActivity.lightTheme) {
            toolbar.setTitleTextColor(Color.WHITE);
        }
        billingManager = new BillingManager(this);
        // buyItem relies on the service bound here; its exceptions are caught and printed inside
        // BillingManager.
        billingManager.setupServiceConnection(false);
        findViewById(R.id.upgrade_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                billingManager.buyItem(premiumSku);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 1001 is the request code that BillingManager.buyItem passes to
        // startIntentSenderForResult; any other result, including a cancelled purchase, is
        // ignored.
        if (requestCode == 1001) {
            if (resultCode == RESULT_OK) {
                MainActivity.hasPremiumFeatures = true;
                this.onBackPressed();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        billingManager.close();
    }

    /**
     * The preference stores a style resource id, and unknown ids fall back to AppThemeDefault.
     * Pink, Green and Blue also set MainActivity.lightTheme to true, Red sets it to false, and
     * Default and Purple leave it unchanged; onCreate then reads that flag to turn the toolbar
     * title white.
     */
    int getThemeFromSettings(){
        int result = R.style.AppThemeDefault;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        int theme = preferences.getInt("appTheme", R.style.AppThemeDefault);
        switch (theme) {
            case R.style.AppThemeDefault:
                result = R.style.AppThemeDefault;
                break;
            case R.style.AppThemePurple:
                result = R.style.AppThemePurple;
                break;
            case R.style.AppThemePink:
                result = R.style.AppThemePink;
                MainActivity.lightTheme = true;
                break;
            case R.style.AppThemeGreen:
                result = R.style.AppThemeGreen;
                MainActivity.lightTheme = true;
                break;
            case R.style.AppThemeBlue:
                result = R.style.AppThemeBlue;
                MainActivity.lightTheme = true;
                break;
            case R.style.AppThemeRed:
                result = R.style.AppThemeRed;
                MainActivity.lightTheme = false;
                break;
        }
        return result;
    }
}
