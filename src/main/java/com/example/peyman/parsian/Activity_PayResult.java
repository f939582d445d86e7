/*
 * Receives the payment return link, takes the order id from it, opens Activity_Order for that
 * order and then closes itself.
 */
package com.example.peyman.parsian;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public class Activity_PayResult extends androidx.appcompat.app.AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_result);
        Intent intent = getIntent();

        Uri data = intent.getData();
        if (data != null) {
           String link = data.toString();


            // With the scheme prefix removed, the text before the first # is the order id, e.g.
            // 57#paid gives 57; with no # the whole remainder is used. Without data the screen
            // stays on its own layout.
            String replace = link.replace("storeapp://","");
            String [] separete = replace.split("#");
             Intent orderIntent=new Intent(this, Activity_Order.class);
            orderIntent.putExtra("orderId",separete[0]);
            startActivity(orderIntent);
            finish();
        }
    }
}
