/*
 * Shows a fixed help screen; all of its text comes from the layout and it keeps no state.
 */
package com.su.locale;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Tells how to grant CHANGE_CONFIGURATION. Back returns to the list.
 */
public class HelpActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The grant instructions live entirely in activity_help; nothing here fills them in.
        setContentView(R.layout.activity_help);
    }
}
