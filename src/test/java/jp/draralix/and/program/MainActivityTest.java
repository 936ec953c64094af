package jp.draralix.and.program;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	@Test
	public void startsWithThePageAndTheBridge() {
		WebView web = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.webView1);
		assertTrue(web.getSettings().getJavaScriptEnabled());
		assertNotNull(shadowOf(web).getJavascriptInterface("android"));
		assertEquals("file:///android_asset/index.html", shadowOf(web).getLastLoadedUrl());
	}
}
