/*
 * Launch screen that keeps a user id and company code in the private "loginInfo" preferences and
 * forwards to MainActivity. With a non-empty stored userId, onCreate never inflates the layout and
 * goes straight to openMain. Otherwise the login button checks both trimmed fields, stores them
 * and then calls openMain, which starts MainActivity and finishes this activity.
 */
package com.valvotec.xlink.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.valvotec.xlink.R;

/**
 * The launcher. Asks for the user id and company code that every request sends and keeps them in
 * the "loginInfo" preferences; with a stored userId it goes straight on to MainActivity.
 */
public class LoginActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final SharedPreferences prefs = getSharedPreferences("loginInfo", MODE_PRIVATE);
        // A missing key reads as the empty default, so both a first start and a logout that writes
        // "" for userId show the form.
        if (!prefs.getString("userId", "").isEmpty()) {
            openMain();
            return;
        }
        setContentView(R.layout.login_activity);
        final EditText userId = findViewById(R.id.userid);
        final EditText companyCode = findViewById(R.id.companycode);
        findViewById(R.id.loginbtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String user = userId.getText().toString().trim();
                String company = companyCode.getText().toString().trim();
                // Both values are checked after trim, so input of only spaces counts as empty and
                // nothing is stored.
                if (user.isEmpty() || company.isEmpty()) {
                    Toast.makeText(LoginActivity.this, "Kullanıcı Kodu ve Firma Kodu Boş Geçilemez.", Toast.LENGTH_SHORT).show();
                    return;
                }
                // commit writes before openMain runs, so the next screen and the next launch
                // already see both values.
                prefs.edit().putString("userId", user).putString("companyCode", company).commit();
                openMain();
            }
        });
    }

    private void openMain() {
        startActivity(new Intent(getApplicationContext(), MainActivity.class));
        // finish takes the login screen off the back stack, so Back from MainActivity does not
        // return here.
        finish();
    }
}
