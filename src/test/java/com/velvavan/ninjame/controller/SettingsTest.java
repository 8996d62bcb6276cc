/*
 * Drives the settings list and the licence screen. List positions map to actions: 0 composes a
 * mail, 1 and 2 open web pages, 3 opens LicenseActivity, and 4 only shows the version. Both the
 * version row and the mail body are expected to carry 1.0.
 */
package com.velvavan.ninjame.controller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.velvavan.ninjame.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void rowsSendMailOpenPagesAndLicensesAndShowTheVersion() {
        Activity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        ListView list = settings.findViewById(R.id.settingListView);
        // Row 4's text joins the label and version with spaced dashes.
        assertEquals("Version   -   1.0", list.getAdapter().getItem(4));

        // Started intents are taken from the shadow's queue in order. getNextStartedActivity
        // returning null after row 4 therefore shows that row starts nothing.
        shadowOf(list).performItemClick(0);
        Intent mail = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        // The message/rfc822 type is the usual way to offer only mail apps for ACTION_SEND.
        assertEquals("message/rfc822", mail.getType());
        assertArrayEquals(new String[] {"inquiry@company.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("NinjaMe 1.0"));

        shadowOf(list).performItemClick(1);
        assertEquals("https://www.company.example/en/info/privacy.php", shadowOf(settings).getNextStartedActivity().getDataString());
        shadowOf(list).performItemClick(2);
        assertEquals("https://www.company.example/en/info/tos.php", shadowOf(settings).getNextStartedActivity().getDataString());
        shadowOf(list).performItemClick(3);
        assertEquals(LicenseActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        shadowOf(list).performItemClick(4);
        assertEquals(null, shadowOf(settings).getNextStartedActivity());
    }

    @Test
    public void licensesShowTheNoticeAndHomeClosesThem() {
        AppCompatActivity licenses = Robolectric.buildActivity(LicenseActivity.class).setup().get();
        // The licence text must begin with the pugixml notice, and the title comes from the
        // setting_license string.
        assertTrue(((TextView) licenses.findViewById(R.id.licenseTxtView)).getText().toString().startsWith("pugixml"));
        assertEquals(licenses.getString(R.string.setting_license), licenses.getTitle().toString());
        // The action bar shows the Up arrow, and clicking android.R.id.home must finish the
        // screen.
        assertTrue((licenses.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

        shadowOf(licenses).clickMenuItem(android.R.id.home);
        assertTrue(licenses.isFinishing());
    }
}
