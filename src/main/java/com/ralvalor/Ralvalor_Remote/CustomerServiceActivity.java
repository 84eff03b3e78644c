package com.ralvalor.Ralvalor_Remote;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

/**
 * Customer support screen, opened from the menu. Back finishes it to return to the menu.
 */
public class CustomerServiceActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.customerservice);

        Button btnBack=(Button)findViewById(R.id.CSBackbutton);
        btnBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                CustomerServiceActivity.this.finish();
            }
        });
    }
}
