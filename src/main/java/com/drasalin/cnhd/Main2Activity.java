/*
 * Displays the "showdata" string extra of the intent that started it in the one text view of its
 * layout.
 */
package com.drasalin.cnhd;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class Main2Activity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main2);
        TextView showdata = findViewById(R.id.showdata);
        showdata.setText(getIntent().getStringExtra("showdata"));
    }
}
