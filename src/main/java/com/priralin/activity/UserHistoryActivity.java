/*
 * Activity that only sets the user-history layout as its content, with no further setup in code.
 */
package com.priralin.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.priralin.R;

public class UserHistoryActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_history);
    }
}
