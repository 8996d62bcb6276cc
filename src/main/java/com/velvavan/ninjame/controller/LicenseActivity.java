/*
 * Shows a fixed block of third-party license notices in a scrolling text view and closes when the
 * action bar's home item is pressed.
 */
package com.velvavan.ninjame.controller;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.velvavan.ninjame.R;

public class LicenseActivity extends AppCompatActivity {
    /**
     * All notices live in this one concatenated string and are shown exactly as written. Its
     * newlines and dashed separator lines set the on-screen layout, so a new library's notice is
     * added by extending this string.
     */
    private String licenseText= "pugixml\n" +
            "http://pugixml.org\n" +
            "\n" +
            "MIT License\n" +
            "\n" +
            "Copyright (c) 2006-2018 Arseny Kapoulkine\n" +
            "\n" +
            "Permission is hereby granted, free of charge, to any person\n" +
            "obtaining a copy of this software and associated documentation\n" +
            "files (the \"Software\"), to deal in the Software without\n" +
            "restriction, including without limitation the rights to use,\n" +
            "copy, modify, merge, publish, distribute, sublicense, and/or sell\n" +
            "copies of the Software, and to permit persons to whom the\n" +
            "Software is furnished to do so, subject to the following\n" +
            "conditions:\n" +
            "\n" +
            "The above copyright notice and this permission notice shall be\n" +
            "included in all copies or substantial portions of the Software.\n" +
            "\n" +
            "THE SOFTWARE IS PROVIDED \"AS IS\", WITHOUT WARRANTY OF ANY KIND,\n" +
            "EXPRESS OR IMPLIED, INCLUDING BUT NOT LIMITED TO THE WARRANTIES\n" +
            "OF MERCHANTABILITY, FITNESS FOR A PARTICULAR PURPOSE AND\n" +
            "NONINFRINGEMENT. IN NO EVENT SHALL THE AUTHORS OR COPYRIGHT\n" +
            "HOLDERS BE LIABLE FOR ANY CLAIM, DAMAGES OR OTHER LIABILITY,\n" +
            "WHETHER IN AN ACTION OF CONTRACT, TORT OR OTHERWISE, ARISING\n" +
            "FROM, OUT OF OR IN CONNECTION WITH THE SOFTWARE OR THE USE OR\n" +
            "OTHER DEALINGS IN THE SOFTWARE.\n" +
            "\n" +
            "\n" +
            "\n" +
            "facebook-android-sdk\n" +
            "http://www.apache.org/licenses/LICENSE-2.0\n" +
            "Apache License, Version 2.0\n\n\n" +
            "--------------------------------------\n" +
            "for Android library. \n" +
            "Library : mp4 parser\n" +
            "URL     : https://code.google.com/p/mp4parser/ \n" +
            "LICENSE : Apache License, Version 2.0 \n" +
            "--------------------------------------\n";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title comes from a string resource and is set before the content view.
        setTitle(getString(R.string.setting_license));
        setContentView(R.layout.activity_license);

        TextView licenseTxtView = (TextView)findViewById(R.id.licenseTxtView);
        // The whole string is set at once in onCreate. No later update happens, so the text stays
        // fixed while the activity is open.
        licenseTxtView.setText(licenseText);

    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home item is handled: it closes the screen and returns true to mark the event
        // consumed. Every other item falls through to the superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
