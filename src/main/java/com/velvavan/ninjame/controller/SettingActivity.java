/*
 * Shows a settings list of five entries, the last carrying the app version, and maps taps by list
 * position: 0 opens an email composer prefilled with device, OS and app version details, 1 and 2
 * open web pages, 3 opens LicenseActivity, and the version row does nothing.
 */
package com.velvavan.ninjame.controller;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.velvavan.ninjame.R;
import com.velvavan.ninjame.util.DeviceUtil;

/**
 * Settings screen listing inquiry, privacy policy, terms, licenses and version.
 */
public class SettingActivity extends AppCompatActivity {

    final String TAG = SettingActivity.class.getName();

    /**
     * Creates list view and set listener.
     *
     * @param savedInstanceState {@code Bundle}
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_setting);

        // The order of the adds sets the positions the click handler tests, so reordering entries
        // needs the same change there.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                this,
                android.R.layout.simple_list_item_1);

        adapter.add(getString(R.string.setting_inquiry));
        adapter.add(getString(R.string.setting_privacy));
        adapter.add(getString(R.string.setting_terms));
        adapter.add(getString(R.string.setting_license));

        String versionName = DeviceUtil.getVersionName(this);
        // The version row lands at position 4, which no click branch handles.
        adapter.add(getString(R.string.setting_version) + "   -   " + versionName);

        ListView settingListView = (ListView)findViewById(R.id.settingListView);
        settingListView.setAdapter(adapter);

        settingListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if(position == 0){
                    Intent intent = new Intent();
                    // ACTION_SEND with the message/rfc822 type targets email apps; the body opens
                    // with blank lines so the user writes above the device block.
                    intent.setAction(Intent.ACTION_SEND);
                    intent.setType("message/rfc822");
                    intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"inquiry@company.example"});
                    intent.putExtra(Intent.EXTRA_SUBJECT, "[" + "NinjaMe" + "]" + "[Android] Inquiry");

                    String versionName = DeviceUtil.getVersionName(SettingActivity.this);
                    // The footer lists brand, model and hardware, the Android release and the app
                    // version, e.g. "Device: brand model(hardware)".
                    String messageText = "\n\n\n----------\nDevice:\n" +
                            String.format("%s %s(%s)", Build.BRAND, Build.MODEL, Build.HARDWARE) +
                            "\n\nOS:\nAndroid " + Build.VERSION.RELEASE +
                            "\n\nApp:\n" + "NinjaMe" + " " + versionName +
                            "\n----------\n";

                    intent.putExtra(Intent.EXTRA_TEXT, messageText);
                    startActivity(intent);
                }else if(position == 1){
                    // ACTION_VIEW on the parsed URL opens the page in whichever app handles web
                    // links.
                    Intent facebook =
                            new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.company.example/en/info/privacy.php"));
                    startActivity(facebook);
                }else if(position == 2){
                    Intent facebook =
                            new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.company.example/en/info/tos.php"));
                    startActivity(facebook);
                } else if(position == 3) {
                    Intent intent = new Intent(SettingActivity.this, LicenseActivity.class);
                    startActivity(intent);
                }

            }
        });
    }

    @Override
    protected void onResume() {
        // Sends a screen-view event on every resume, not just on first creation.
        super.onResume();

        ((MPApplication)getApplication()).sendScreenView("SettingScreen");
    }

}
