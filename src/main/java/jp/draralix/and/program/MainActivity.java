/*
 * Hosts a WebView game loaded from the bundled index.html and exposes a JavaScript bridge named
 * "android". Through the bridge the page stores and reads strings in the "DataSave" preferences,
 * plays looping music and sound effects from the wav asset folder, opens URLs and starts in-app
 * purchases. Replies go back to the page as javascript: URLs calling onNativeCallback with the
 * caller's handle id, or doMore after an accepted purchase. onCreate sets up the purchase helper,
 * then runs an inventory query that writes an owned SKU into the same preferences the bridge
 * reads. Sound effects exist only between onResume and onPause.
 */
package jp.draralix.and.program;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.draralix.and.program.util.IabHelper;
import jp.draralix.and.program.util.IabResult;
import jp.draralix.and.program.util.Inventory;
import jp.draralix.and.program.util.Purchase;

public class MainActivity extends Activity {
	/**
	 * The one WebView that hosts the page and receives every callback script; bridge methods reach
	 * it only through runOnUiThread.
	 */
	private WebView web;

	// voice
	private boolean is_soundon;
	/**
	 * Maps sound-effect names used by the page to sample ids returned by SoundPool.load; rebuilt
	 * on each resume because those ids belong to one pool instance.
	 */
	private Map<String, Integer> se_list = new HashMap<String, Integer>();
	/**
	 * Background music player; null when no track is playing or after stopBGM, and kept through
	 * pause so onResume can continue it.
	 */
	private MediaPlayer media_player;
	/**
	 * Recreated in every onResume and released in onPause.
	 */
	private SoundPool sound_pool;

	// in-app purchase
	IabHelper mHelper;
	/**
	 * Request code passed to launchPurchaseFlow so the purchase screen's result comes back through
	 * onActivityResult.
	 */
	static final int RC_REQUEST = 10000;

	/**
	 * Runs when a purchase flow ends; the already-owned response counts as success before the
	 * helper or purchase checks, so buying an owned item again still triggers doMore on the page.
	 */
	private IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			Log.d("###", "Purchase2-1 finished: " + result + ", purchase: " + purchase);
			Log.d("###", "Purchase2-2 result.getResponse() = " + result.getResponse());
			if (result.getResponse() == 7) {
				// ITEM_ALREADY_OWNED (7) - すでにこのアイテムを所有している
				Log.d("###", "Purchase2-3 すでにてにいれている");
				doPurchaseSuccess();
				return;
			}

			if (mHelper == null) {
				return;
			}
			if (purchase == null) {
				return;
			}

			// A success result goes to the payload check; so does a failure whose SKU is the test
			// product id. Both then reach doPurchaseSuccess.
			if ("android.test.purchased".equals(purchase.getSku()) || !result.isFailure()) {
				if (purchase != null && verifyDeveloperPayload(purchase)) {
					doPurchaseSuccess();
				}
			}
		}
	};
	/**
	 * Walks the owned in-app SKUs and stores the first purchase that exists and passes the payload
	 * check, with the SKU as both key and value, so the page can find it with loadData(sku). The
	 * break means one SKU at most is recorded per query.
	 */
	private IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			Log.d("###", "Purchase0-2 finished: " + result + " inventory=" + inventory + " res=" + result.getResponse() + " helper="
					+ mHelper);
			if (result.isFailure()) {
				return;
			}
			if (mHelper == null) {
				return;
			}
			Inventory iv = (Inventory) inventory;
			List<String> sku_list = iv.getAllOwnedSkus("inapp");
			Log.d("###", "Purchase0-2 sku_list:" + sku_list);
			for (int t = 0; t < sku_list.size(); t++) {
				Purchase x = iv.getPurchase(sku_list.get(t));
				boolean ok = (x != null && verifyDeveloperPayload(x)) ? true : false;
				Log.d("###", t + ":[" + sku_list.get(t) + "]" + (ok ? "yes" : "no"));
				if (ok) {
					SharedPreferences sp = getSharedPreferences("DataSave", Context.MODE_PRIVATE);
					Editor editor = sp.edit();
					editor.putString(sku_list.get(t), sku_list.get(t));
					editor.apply();
					break;
				}
			}
		}
	};

	/****************************************************************************************
	 * 
	 * 初期化（含む購入情報取得）
	 * 
	 *****************************************************************************************/
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// 購入情報の取得
		mHelper = new IabHelper(this,
				"MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAv+pOCv3zNhOJnBbowvefi9IwM5P4vMYTfV+WgVvDiWiG8UaPyqgt31LmhWxF7gnyA0utrEMFdwf/4E0iAKTPIQMnHSAkVgBM3WwbkQmaDE+OaL7I2AcvrH+DoUPUX3biuftvMY5MMHvpRi/HNWX4DMigwuFRKnKjB3ZxBbxjcUeNltXH1DCDvHI+lwEUafHYQAHST5OJzER1hrKYMpJaVTPPyXrbY4H56POLCLlDMef+2vprsWfWGl16+IdPQV9R1m8+p9UMvm4ysqxO7+CLfERRqTsXi7w5o4IN0oWPKotEZzKywq0RsmevPWrX2TNLXkAnvnl9/LAqzgIx6VYbGQIDAQAB");

		// The inventory query is issued only from this callback after setup succeeds, so nothing
		// is queried when setup fails or onDestroy has already nulled mHelper.
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				if (mHelper == null) {
					Log.d("###", "Purchase helper is null.");
					return;
				}
				if (result.isFailure()) {
					Log.d("###", "Purchase helper is fail.");
					return;
				}
				Log.d("###", "Purchase helper start.");
				mHelper.queryInventoryAsync(mGotInventoryListener);
			}
		});

		// WebViewセットアップ
		web = findViewById(R.id.webView1);
		// A plain WebViewClient keeps page navigation inside this WebView instead of handing links
		// to another app.
		web.setWebViewClient(new WebViewClient());

		//JavaScriptを有効にする
		WebSettings settings = web.getSettings();
		// Needed for the page script and for the javascript: URLs that deliver native callbacks.
		settings.setJavaScriptEnabled(true);
		//インタフェースを取り付ける
		web.addJavascriptInterface(new JsInterface(), "android");

		// HTML読み込み
		web.loadUrl("file:///android_asset/index.html");

		// ボリューム調整ボタンでメディアの音量を変更できるようにします
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// セーブデータ取得
		SharedPreferences sp = this.getSharedPreferences("DataSave", MODE_PRIVATE);
		// Sound defaults to on; only a stored value containing "off" disables it, so a missing key
		// leaves sound enabled.
		String save_music = sp.getString("sound", "");
		if (save_music.indexOf("off") != -1) {
			this.is_soundon = false;
		} else {
			this.is_soundon = true;
		}
	}

	/*
	 * JsInterface：javascriptインタフェース
	 */
	private class JsInterface {
		/*
		 * ログ
		 */
		@JavascriptInterface
		public void log(String msg) {
			Log.d("###", msg);
		}

		/*
		 * ブラウザで開く
		 */
		@JavascriptInterface
		public void open(String url) {
			Log.d("###", "open=" + url);
			// Goes through openBrowser's chain of fallbacks.
			openBrowser(url);
		}

		/*
		 * レビュー
		 */
		@JavascriptInterface
		public void openReview() {
			Intent i = new Intent(Intent.ACTION_VIEW);
			// A market: URI asks the store app to show this package's listing.
			i.setData(Uri.parse("market://details?id=" + getPackageName()));
			startActivity(i);
		}

		/*
		 * save data
		 */
		@JavascriptInterface
		public void saveData(String name, String value) {
			// Writes to the same "DataSave" file used by the sound setting and the inventory
			// listener, so the page can overwrite keys such as "sound".
			SharedPreferences sp = getSharedPreferences("DataSave", MODE_PRIVATE);
			Editor editor = sp.edit();
			editor.putString(name, value);
			editor.apply();
		}

		/*
		 * load data
		 */
		@JavascriptInterface
		public void loadData(String name, final String handle_id) {
			SharedPreferences sp = getSharedPreferences("DataSave", MODE_PRIVATE);
			// Missing keys come back empty. The bridge call returns at once; the page gets the
			// value later through onNativeCallback with the same handle_id, which lets it match
			// replies to requests.
			String value = sp.getString(name, "");
			Log.d("###", "[load]name=" + name + " handle_id=" + handle_id + " value=" + value);

			// JavascriptInterface methods run off the main thread, while WebView calls must happen
			// on the UI thread.
			runOnUiThread(new Runnable() {
				public void run() {
					Log.d("###", "javascript:this.onNativeCallback('" + handle_id + "','" + value + "');");
					web.loadUrl("javascript:this.onNativeCallback('" + handle_id + "','" + value + "');");
				}
			});
		}

		/*
		 * 言語コード取得
		 */
		@JavascriptInterface
		public void getLanguage(final String handle_id) {
			// The code comes from the lang string resource, so it follows the resource qualifiers
			// picked for the device locale.
			String value = getString(R.string.lang);
			Log.d("###", "lang=" + value);
			runOnUiThread(new Runnable() {
				public void run() {
					web.loadUrl("javascript:this.onNativeCallback('" + handle_id + "','" + value + "');");
				}
			});
		}

		/*
		 * 購入処理
		 */
		@JavascriptInterface
		public void purchase(String purchase_id) {
			// The outcome arrives later through mPurchaseFinishedListener.
			doPurchase(purchase_id);
		}

		/*
		 * BGM停止
		 */
		@JavascriptInterface
		public void stopBGM() {
			Log.d("###", "stopBGM");
			// After release the player can't be reused, so nulling it tells playBGM and onResume
			// that nothing is playing.
			if (media_player != null) {
				media_player.stop();
				media_player.reset();
				media_player.release();
				media_player = null;
			}
		}

		/*
		 * BGM実行
		 */
		@JavascriptInterface
		public void playBGM(String arg) {
			Log.d("###", "playBGM[" + arg + "]");

			// Requests made while sound is off are dropped, not queued; setSound("on") starts the
			// title track itself.
			if (is_soundon == false) {
				return;
			}

			try {
				// Any current track is torn down first so only one music player exists; arg is a
				// file name under assets/wav, e.g. "bgm_title.wav" opens wav/bgm_title.wav.
				if (media_player != null) {
					media_player.stop();
					media_player.reset();
					media_player.release();
					media_player = null;
				}
				media_player = new MediaPlayer();
				AssetFileDescriptor fd = getAssets().openFd("wav/" + arg);
				media_player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				setVolumeControlStream(AudioManager.STREAM_MUSIC);
				media_player.prepare();
				media_player.setLooping(true); //ループ再生するか
				media_player.start(); //再生
				Log.d("###", "bgm start!");
			} catch (IOException e) {
				e.printStackTrace();
				Log.d("### playBGM ", e.toString());
			}
		}

		/*
		 * SE再生
		 */
		@JavascriptInterface
		public void playSE(String arg) {
			Log.d("###", "palySE[" + arg + "]");

			if (is_soundon == false) {
				return;
			}

			// Names must match the keys loaded in onResume, e.g. "se_tap" without .wav; the call
			// uses volume 1.0 on both channels, priority 0, no loop and normal rate 1.
			if (se_list.containsKey(arg)) {
				sound_pool.play(se_list.get(arg), 1.0f, 1.0f, 0, 0, 1);
				Log.d("###", "palySE did it");
			} else {
				Log.d("###", "palySE[" + arg + "] not found!");
			}
		}

		@JavascriptInterface
		public void setSound(String arg) {
			// Any argument containing "on" enables sound ("off" does not contain it); the setting
			// is saved before music starts or stops, and enabling it starts the title track at
			// once.
			if (arg.indexOf("on") != -1) {
				is_soundon = true;
				saveData("sound", "on");
				playBGM("bgm_title.wav");
			} else {
				is_soundon = false;
				saveData("sound", "off");
				stopBGM();
			}
		}
	}

	/**
	 * Tries two browser activities by explicit class name, moving on when
	 * ActivityNotFoundException is thrown, then falls back to an implicit VIEW intent resolved by
	 * the system.
	 */
	public void openBrowser(String url) {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			intent.setClassName("com.android.browser", "com.android.browser.BrowserActivity");
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			try {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				intent.setClassName("com.android.chrome", "com.google.android.apps.chrome.Main");
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			} catch (ActivityNotFoundException e2) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
		}
	}

	//---------------------------------------------------------------------------

	/*
	 * 開始
	 */
	@Override
	protected void onResume() {
		super.onResume();

		// Continues music paused in onPause; a track stopped by stopBGM is null and stays silent.
		if (media_player != null) {
			media_player.start();
		}

		// SoundPool.Builder needs API 21; older devices use the constructor with 5 streams, newer
		// ones allow 16.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			sound_pool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
		} else {
			AudioAttributes audioAttributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME)
					.setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build();
			sound_pool = new SoundPool.Builder().setAudioAttributes(audioAttributes).setMaxStreams(16).build();
		}

		// Cleared because ids from the released pool don't apply to the new one; if one asset
		// fails to open, the entries after it are skipped and only a log line remains.
		se_list.clear();
		try {
			se_list.put("se_beep", new Integer(sound_pool.load(getAssets().openFd("wav/se_beep.wav"), 1)));
			se_list.put("se_cheer", new Integer(sound_pool.load(getAssets().openFd("wav/se_cheer.wav"), 1)));
			se_list.put("se_cheer_kids", new Integer(sound_pool.load(getAssets().openFd("wav/se_cheer_kids.wav"), 1)));
			se_list.put("se_dontmine", new Integer(sound_pool.load(getAssets().openFd("wav/se_dontmine.wav"), 1)));
			se_list.put("se_move1", new Integer(sound_pool.load(getAssets().openFd("wav/se_move1.wav"), 1)));
			se_list.put("se_move2", new Integer(sound_pool.load(getAssets().openFd("wav/se_move2.wav"), 1)));
			se_list.put("se_move3", new Integer(sound_pool.load(getAssets().openFd("wav/se_move3.wav"), 1)));
			se_list.put("se_put", new Integer(sound_pool.load(getAssets().openFd("wav/se_put.wav"), 1)));
			se_list.put("se_star", new Integer(sound_pool.load(getAssets().openFd("wav/se_star.wav"), 1)));
			se_list.put("se_start", new Integer(sound_pool.load(getAssets().openFd("wav/se_start.wav"), 1)));
			se_list.put("se_tap", new Integer(sound_pool.load(getAssets().openFd("wav/se_tap.wav"), 1)));
		} catch (Exception e) {
			Log.d("###", e.toString());
		}

		// Loading is asynchronous and this listener does nothing, so playSE can run before a
		// sample is ready.
		sound_pool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
			public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Releasing frees the loaded samples, which onResume reloads; the music player is only
		// paused, so it keeps its position.
		if (sound_pool != null) {
			sound_pool.release();
		}

		if (media_player != null) {
			media_player.pause();
		}
	}

	/**
	 * 課金ボタンを押したときの処理
	 */
	void doPurchase(String purchase_id) {
		Log.d("###", "Purchase1-1 start: purchase_id=[" + purchase_id + "]");
		// Fixed payload sent with every purchase; verifyDeveloperPayload only logs it back.
		String payload = "amgames";
		mHelper.launchPurchaseFlow(this, purchase_id, RC_REQUEST, mPurchaseFinishedListener, payload);
		Log.d("###", "Purchase1-2 start: after launchPurchaseFlow");
	}

	/**
	 * Logs the developer payload; every purchase is accepted.
	 */
	boolean verifyDeveloperPayload(Purchase p) {
		String payload = p.getDeveloperPayload();
		Log.d("###", "payload:[" + payload + "]");
		return true;
	}

	/**
	 * Tells the page through doMore on the UI thread, both for new purchases and for items already
	 * owned.
	 */
	void doPurchaseSuccess() {
		Log.d("###", "課金成功やで");
		runOnUiThread(new Runnable() {
			public void run() {
				web.loadUrl("javascript:this.doMore();");
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d("###", "onActivityResult");
		if (mHelper == null)
			return;

		// Pass on the activity result to the helper for handling
		if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
			// not handled, so handle it ourselves (here's where you'd
			// perform any handling of activity results not related to in-app
			// billing...
			Log.d("###", "IAB not handled");
			// Results the helper doesn't claim go to the default Activity handling.
			super.onActivityResult(requestCode, resultCode, data);
		} else {
			Log.d("###", "IAB handled");
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Nulling the helper makes the setup and purchase listeners return early for callbacks
		// that arrive after destruction.
		if (mHelper != null) {
			mHelper.dispose();
			mHelper = null;
		}
	}

}
