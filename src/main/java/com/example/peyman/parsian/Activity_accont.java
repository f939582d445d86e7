/*
 * Shows the account layout and does nothing else: no listeners, no requests.
 */
package com.example.peyman.parsian;

import android.os.Bundle;

public class Activity_accont extends androidx.appcompat.app.AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_accont);
    }
}
