/*
 * Menu screen that only navigates: its back button finishes it, the setup button opens
 * DeviceScanActivity, and three layout-bound handlers open the alarm, nightlight and customer
 * service screens. It keeps no state and binds no service.
 */
package com.ralvalor.Ralvalor_Remote;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class menuActivity extends Activity {
    public static mainActivity btAccess;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.menu);

        Button btnBack=(Button)findViewById(R.id.MenuBackButton);
        btnBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Finishing returns to whichever screen started the menu, such as the massage
                // screen.
                menuActivity.this.finish();
            }
        });


        Button menuButton = (Button) findViewById(R.id.menuSetup);
        menuButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                Intent intent = new Intent(getApplicationContext(), DeviceScanActivity.class);
                menuActivity.this.startActivity(intent);

            }
        });
    }

    /**
     * Takes a View so the layout can name it as a click handler; the same holds for the two
     * handlers below.
     */
    public void onAlarmPressed(View view){
        Intent intent = new Intent(getApplicationContext(), alarmActivity.class);
        startActivity(intent);
    }

    public void onNightlightPressed(View view){
        Intent intent = new Intent(getApplicationContext(), nightlightActivity.class);
        startActivity(intent);
    }

    public void onCustomerServicePressed(View view){
        Intent intent = new Intent(getApplicationContext(), CustomerServiceActivity.class);
        startActivity(intent);
    }
}
