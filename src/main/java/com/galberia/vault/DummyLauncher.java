/*
 * Tags the HomeActivity start with is_from_launcher, so HomeActivity's handleIntentSource records
 * no launch source for this start.
 */
package com.galberia.vault;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class DummyLauncher extends AppCompatActivity {
    // Forwards a launcher start to HomeActivity and closes itself.

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent=new Intent(this,HomeActivity.class);
        intent.putExtra("is_from_launcher",true);
        startActivity(intent);
        finish();
    }
}
