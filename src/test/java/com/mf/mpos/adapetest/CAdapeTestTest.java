/*
 * Runs CAdapeTest.Test on a freshly set-up Activity and checks the latest AlertDialog: it must be
 * showing and have the expected title, and the static mTextView text must include the device model
 * and the version from Controler.SDKVer.
 */
package com.mf.mpos.adapetest;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Build;

import com.mf.mpos.pub.Controler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CAdapeTestTest {
	@Test
	public void dialogShowsModelAndSdkVersion() {
		// The activity goes through setup so that it can host a shown dialog.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		CAdapeTest.Test(activity);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("适配性测试", shadowOf(dialog).getTitle().toString());
		String text = CAdapeTest.mTextView.getText().toString();
		assertTrue(text.contains(Build.MODEL));
		assertTrue(text.contains(Controler.SDKVer()));
	}
}
