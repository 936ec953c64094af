/*
 * Robolectric tests that drive MainActivity through the JavaScript bridge its WebView registers as
 * "android", then check the outcome through the WebView's last loaded URL, started intents, the
 * "DataSave" preferences, the private music player and "###" debug logs. Each test builds its own
 * activity with start(), after setUp has cleared the billing store's static state, which would
 * otherwise carry over between tests. Answers to the page come back as javascript: URLs that call
 * onNativeCallback with the handle the page passed in.
 */
package jp.draralix.and.program;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.util.Log;
import android.webkit.WebView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;

import jp.draralix.and.program.util.IabHelper;
import jp.draralix.and.program.util.Purchase;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private static final String SKU = "more";
	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	@Before
	public void setUp() {
		IabHelper.bought.clear();
		IabHelper.pays = false;
		// Gives every data source an empty media info, so a player can be prepared on any file
		// name without registering each one first.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo());
	}

	private void start() {
		// setup() runs the activity through create, start and resume, so the page and bridge
		// already exist when a test calls in.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
	}

	private WebView web() {
		return activity.findViewById(R.id.webView1);
	}

	private String lastUrl() {
		return shadowOf(web()).getLastLoadedUrl();
	}

	// calls the bridge that the page reaches as `android`
	private void call(String method, String... args) throws Exception {
		Object bridge = shadowOf(web()).getJavascriptInterface("android");
		// Every bridge argument is a String, so the lookup matches a method with exactly that many
		// String parameters; call("openReview") finds the no-argument method.
		Class<?>[] types = new Class<?>[args.length];
		Arrays.fill(types, String.class);
		Method m = bridge.getClass().getMethod(method, types);
		// Needed when the bridge's class is not public, even though the method itself is.
		m.setAccessible(true);
		// The cast spreads the array as separate arguments instead of passing it as one.
		m.invoke(bridge, (Object[]) args);
	}

	private SharedPreferences saved() {
		return activity.getSharedPreferences("DataSave", Context.MODE_PRIVATE);
	}

	private MediaPlayer player() throws Exception {
		// Read reflectively because the field is private; the tests expect it to be null once
		// music stops or sound is off.
		Field f = MainActivity.class.getDeclaredField("media_player");
		f.setAccessible(true);
		return (MediaPlayer) f.get(activity);
	}

	private boolean logged(String msg) {
		// Matches only whole messages logged at debug level under the "###" tag.
		return ShadowLog.getLogsForTag("###").stream().anyMatch(item -> item.type == Log.DEBUG && item.msg.equals(msg));
	}

	@Test
	public void startsWithThePageAndTheBridge() {
		start();
		assertTrue(web().getSettings().getJavaScriptEnabled());
		assertNotNull(shadowOf(web()).getJavascriptInterface("android"));
		assertEquals("file:///android_asset/index.html", lastUrl());
	}

	@Test
	public void savedDataLoadsBackAndUnsavedIsEmpty() throws Exception {
		start();
		call("saveData", "name", "value");
		call("loadData", "name", "h1");
		// A saved key comes back as 'value'; a key never saved comes back as an empty string, not
		// null.
		assertEquals("javascript:this.onNativeCallback('h1','value');", lastUrl());
		call("loadData", "never", "h2");
		assertEquals("javascript:this.onNativeCallback('h2','');", lastUrl());
	}

	@Test
	public void languageIsEnglishByDefault() throws Exception {
		start();
		call("getLanguage", "h");
		assertEquals("javascript:this.onNativeCallback('h','en');", lastUrl());
	}

	@Test
	@Config(qualifiers = "ja")
	public void languageIsJapaneseOnAJapaneseDevice() throws Exception {
		start();
		call("getLanguage", "h");
		assertEquals("javascript:this.onNativeCallback('h','ja');", lastUrl());
	}

	@Test
	public void logReachesAndroidLog() throws Exception {
		start();
		call("log", "hello from the page");
		assertTrue(logged("hello from the page"));
	}

	@Test
	public void openStartsTheStockBrowserAndFallsBackToChrome() throws Exception {
		start();
		call("open", "https://example.com/");
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("https://example.com/", intent.getDataString());
		assertEquals("com.android.browser.BrowserActivity", intent.getComponent().getClassName());

		ComponentName chrome = new ComponentName("com.android.chrome", "com.google.android.apps.chrome.Main");
		// With this on, starting an intent that no activity resolves fails, so the stock browser
		// launch cannot succeed and the fallback is taken once Chrome is registered for https
		// views.
		shadowOf(activity.getApplication()).checkActivities(true);
		IntentFilter browsing = new IntentFilter(Intent.ACTION_VIEW);
		browsing.addCategory(Intent.CATEGORY_DEFAULT);
		browsing.addDataScheme("https");
		shadowOf(activity.getPackageManager()).addActivityIfNotPresent(chrome);
		shadowOf(activity.getPackageManager()).addIntentFilterForActivity(chrome, browsing);
		call("open", "https://example.com/");
		intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(chrome, intent.getComponent());
		assertEquals("https://example.com/", intent.getDataString());
	}

	@Test
	public void openReviewStartsTheStorePage() throws Exception {
		start();
		call("openReview");
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("market://details?id=jp.draralix.and.program", intent.getDataString());
	}

	@Test
	public void musicLoopsPausesWithTheActivityAndStops() throws Exception {
		start();
		call("playBGM", "bgm_title.wav");
		MediaPlayer mp = player();
		assertEquals(State.STARTED, shadowOf(mp).getState());
		assertTrue(mp.isLooping());
		// The controller's pause and resume must carry the player between PAUSED and STARTED.
		controller.pause();
		assertEquals(State.PAUSED, shadowOf(mp).getState());
		controller.resume();
		assertEquals(State.STARTED, shadowOf(mp).getState());
		call("stopBGM");
		assertNull(player());
		// Stopping releases the player (END) as well as clearing the field.
		assertEquals(State.END, shadowOf(mp).getState());
	}

	@Test
	public void soundEffectPlaysOnlyWhenLoaded() throws Exception {
		start();
		call("playSE", "se_tap");
		assertTrue(logged("palySE did it"));
		// Cleared so the earlier success message cannot satisfy the assertFalse below.
		ShadowLog.clear();
		call("playSE", "se_unknown");
		assertTrue(logged("palySE[se_unknown] not found!"));
		assertFalse(logged("palySE did it"));
	}

	@Test
	public void soundSwitchIsSavedAndSilencesMusicAndEffects() throws Exception {
		start();
		call("playBGM", "bgm_title.wav");
		MediaPlayer mp = player();
		call("setSound", "off");
		assertEquals("off", saved().getString("sound", ""));
		assertEquals(State.END, shadowOf(mp).getState());
		call("playBGM", "bgm_title.wav");
		call("playSE", "se_tap");
		assertNull(player());
		assertFalse(logged("palySE did it"));

		// A second activity reads the saved "off", so music stays silent after a restart.
		start();
		call("playBGM", "bgm_title.wav");
		assertNull(player());

		call("setSound", "on");
		assertEquals("on", saved().getString("sound", ""));
		// Switching back on starts the music requested while sound was off.
		assertEquals(State.STARTED, shadowOf(player()).getState());
	}

	@Test
	public void purchaseUnlocksOnlyWhenPaidOrAlreadyBought() throws Exception {
		start();
		call("purchase", SKU);
		// With pays false the store answers canceled, so nothing new loads and the page URL is
		// unchanged.
		assertEquals("file:///android_asset/index.html", lastUrl());

		IabHelper.pays = true;
		call("purchase", SKU);
		assertEquals("javascript:this.doMore();", lastUrl());

		IabHelper.pays = false;
		// Loading a blank page first means the assertion below can pass only if the already-owned
		// answer triggers doMore again.
		web().loadUrl("about:blank");
		call("purchase", SKU);
		assertEquals("javascript:this.doMore();", lastUrl());
	}

	@Test
	public void skuBoughtAtTheStoreIsSavedAtStart() {
		// Marks the item as bought before start, so the inventory query made at startup finds it
		// and saves the SKU under its own name.
		IabHelper.bought.put(SKU, new Purchase("inapp", SKU, "amgames"));
		start();
		assertEquals(SKU, saved().getString(SKU, ""));
	}
}
