/*
 * Shows the agreement screen: a scrollable agreement text, a button that opens the login screen
 * through an implicit intent action, and the app's version name read from the package manager.
 */
package com.caldeno.minimeeting4android2;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class AgreementActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.agreement);

        getSupportActionBar();

        runTests();

        TextView tvAgreement = (TextView) findViewById(R.id.tv_agreement);
        // Lets the TextView scroll its own long text without a surrounding ScrollView.
        tvAgreement.setMovementMethod(ScrollingMovementMethod.getInstance());

        Button buttonAgree = (Button) findViewById(R.id.button2);

        buttonAgree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The action string must match an intent filter declared in the manifest; if none
                // matches, startActivity throws ActivityNotFoundException.
                startActivity(new Intent("com.minimeeting4android.loginActivity"));
            }
        });

        TextView tvAppVersion = (TextView) findViewById(R.id.textView_versionName);
        // Null when the package lookup fails.
        String version = CRCUtils.getVersionName(this);
        tvAppVersion.setText(version);

    }

    private  void  runTests() {
    }
    /**
     * Rounds to the nearest pixel: 3 dp at density 1.5 is 4.5, plus 0.5 gives 5.0, cast to 5.
     */
    private int calculateDpToPx(int dp) {

        // Get the screen's density scale
        final float scale = getResources().getDisplayMetrics().density;
        // Convert the dps to pixels, based on density scale
        return (int) (dp * scale + 0.5f);
    }
}
