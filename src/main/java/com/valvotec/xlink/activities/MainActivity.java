/*
 * Home screen with one action: the scan button starts RecognitionActivity, which picks a card
 * image and reads it.
 */
package com.valvotec.xlink.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.valvotec.xlink.R;
import com.valvotec.xlink.tools.RecognitionActivity;

/** The home screen: its button scans a business card. */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);
        findViewById(R.id.scanbtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The activity itself is the context, so the new screen opens in this activity's
                // task above it.
                startActivity(new Intent(MainActivity.this, RecognitionActivity.class));
            }
        });
    }
}
