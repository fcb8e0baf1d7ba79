/*
 * Shows one text handed in by the caller under an "Affirmation" toolbar whose up arrow acts as
 * back.
 */
package com.zalritec.android.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import com.zalritec.android.R;

public class AffirmationActivity extends AppCompatActivity {

    Toolbar toolbar;
    TextView tvDesc;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_affirmation);
        tvDesc = findViewById(R.id.tvDesc);
        // Reads the "desc" string extra; if the caller set none, getStringExtra yields null and
        // the text view shows nothing.
        tvDesc.setText(getIntent().getStringExtra("desc"));
        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("Affirmation");
        setSupportActionBar(toolbar);
        // getSupportActionBar is only non-null once setSupportActionBar has run, so these two
        // calls must keep this order.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow arrives as android.R.id.home and is handled like the back key.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
