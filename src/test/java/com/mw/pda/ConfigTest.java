/*
 * Drives ConfigActivity, where the server address is typed or scanned and stored as webview_url in
 * the pda_config preferences. saveTyped builds a fresh screen, types the text and presses save;
 * saved reads back what reached storage, so each test checks normalisation and rejection through
 * the stored value. Scanner input is read from the file named by the scanner.input property, which
 * is cleared after every test so it cannot reach later ones.
 */
package com.mw.pda;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;

import com.leyou.gongchuang.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ConfigTest {

    @After
    public void noScannerInput() {
        System.clearProperty("scanner.input");
    }

    static String saved() {
        // Null means nothing is stored, which both rejected input and clearing leave.
        return RuntimeEnvironment.getApplication().getSharedPreferences("pda_config", 0).getString("webview_url", null);
    }

    static ConfigActivity saveTyped(String text) {
        ConfigActivity activity = Robolectric.buildActivity(ConfigActivity.class).setup().get();
        activity.urlEdit.setText(text);
        activity.saveButton.performClick();
        return activity;
    }

    @Test
    public void savedAddressOpensMainActivityWhichLoadsIt() {
        ConfigActivity activity = saveTyped("127.0.0.1:8080");
        // A bare host and port gain an http scheme and a trailing slash.
        assertEquals("http://127.0.0.1:8080/", saved());
        assertEquals("配置已保存", ShadowToast.getTextOfLatestToast());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());

        // Building MainActivity from the started intent shows the stored address is what it loads.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertEquals("http://127.0.0.1:8080/", shadowOf(main.webView).getLastLoadedUrl());
    }

    @Test
    public void addressRules() {
        ConfigActivity empty = saveTyped("  ");
        assertEquals(View.VISIBLE, empty.errorText.getVisibility());
        assertEquals(empty.getString(R.string.config_url_empty), empty.errorText.getText().toString());

        ConfigActivity invalid = saveTyped("abc");
        assertEquals(invalid.getString(R.string.config_url_invalid), invalid.errorText.getText().toString());
        // Rejected input stores nothing.
        assertEquals(null, saved());

        saveTyped("http://a.com/http://a.com/");
        // Text holding the same address twice is saved as a single copy.
        assertEquals("http://a.com/", saved());
    }

    @Test
    public void clearAsksThenEmptiesFieldAndStore() {
        saveTyped("10.0.0.5");
        ConfigActivity activity = Robolectric.buildActivity(ConfigActivity.class).setup().get();
        assertEquals("http://10.0.0.5/", activity.urlEdit.getText().toString());
        activity.clearButton.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Nothing is cleared until the dialog's positive button is pressed.
        assertEquals("http://10.0.0.5/", saved());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Page.idle();
        assertEquals("", activity.urlEdit.getText().toString());
        assertEquals(null, saved());
        assertEquals("配置已清除", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void scanKeyFillsTheAddressFromTheHardwareScanner() throws Exception {
        File input = File.createTempFile("scan", ".txt");
        Files.writeString(input.toPath(), "http://127.0.0.1:8080/pda\n");
        System.setProperty("scanner.input", input.getPath());
        ConfigActivity activity = Robolectric.buildActivity(ConfigActivity.class).setup().get();
        assertTrue(activity.scanController.ready);

        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, 280)));
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, 280)));
        // Both key events for this code are consumed; the scanned text arrives asynchronously, so
        // the field is polled until it matches.
        Page.await(() -> activity.urlEdit.getText().toString().equals("http://127.0.0.1:8080/pda"));
        // The cursor is left at the end of the filled text.
        assertEquals(activity.urlEdit.length(), activity.urlEdit.getSelectionStart());

        activity.saveButton.performClick();
        // The file's trailing newline is dropped and a slash appended on save.
        assertEquals("http://127.0.0.1:8080/pda/", saved());
    }
}
