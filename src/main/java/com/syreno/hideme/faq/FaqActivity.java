/*
 * A screen that only inflates the activity_faq layout on creation; all of its content comes from
 * that layout.
 */
package com.syreno.hideme.faq;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.syreno.hideme.R;

/**
 * The FAQ screen: the app's questions and answers.
 */
public class FaqActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_faq);
    }
}
