/*
 * Keeps a process-wide application instance, restores and applies a user-chosen UI language, and
 * on request builds one shared HTTP client with a disk cache that the image loader also uses.
 * setLocale stores the language in private preferences, and onCreate reads it back. applyLocale
 * pushes the language into the app and system resource configurations and into the JVM default
 * locale. initNetworking must run once after onCreate, and a second call only logs.
 */
package de.lanbevan.multioberhausen;

import okhttp3.Cache;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Response;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.LocaleList;
import android.os.StatFs;
import android.util.Log;

import com.jakewharton.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;

import de.lanbevan.multioberhausen.content.BackendManager;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

public class MultiApplication extends android.app.Application {

	private static MultiApplication instance;
	private SharedPreferences prefs;
	private Locale locale = null;

	private static volatile OkHttpClient httpClient;

	@Override
	public void onCreate() {
		super.onCreate();

		// getInstance returns null until this line runs.
		instance = this;
		prefs = getSharedPreferences("globalPrefs", MODE_PRIVATE);
		String lang = prefs.getString("locale", null);
		if (lang != null) {
			// Any stored language other than "de" falls back to English.
			applyLocale(lang.equals("de") ? Locale.GERMAN : Locale.ENGLISH);
		}

	}

	public void setLocale(Locale locale) {
		prefs.edit().putString("locale", locale.getLanguage()).apply();

		applyLocale(locale);
	}

	public Locale getLocale() {
		return this.locale != null ? this.locale : Locale.getDefault();
	}

	@SuppressWarnings("deprecation")
	private void applyLocale(Locale locale) {
		if (locale != null) {
			Configuration config = getBaseContext().getResources().getConfiguration();
			Configuration sysConfig = Resources.getSystem().getConfiguration();

			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) { // api < 17
				config.locale = locale;
				sysConfig.locale = locale;
			} else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) { // api 17 to 23
				config.setLocale(locale);
				sysConfig.setLocale(locale);
			} else { // api 24+
				// Only the language code is passed, so on API 24 and later any country part of the
				// locale is dropped.
				config.setLocales(LocaleList.forLanguageTags(locale.getLanguage()));
				sysConfig.setLocales(LocaleList.forLanguageTags(locale.getLanguage()));
			}

			getBaseContext().getResources().updateConfiguration(config,
			                                                    getResources().getDisplayMetrics());
			Resources.getSystem().updateConfiguration(sysConfig,
			                                          Resources.getSystem().getDisplayMetrics());

			Locale.setDefault(locale);
			this.locale = locale;
		}
	}

	public static MultiApplication getInstance() {
		return instance;
	}

	/*********************************
	 * Networking                    *
	 ********************************/

	public synchronized void initNetworking() {
		if (httpClient != null) {
			// singleton-ness violated
			Log.wtf("MultiApplication", "Instances already exist");
			return;
		}

		// Backend strategy and disk cache setup
		BackendManager.getInstance(); // Initialize singleton

		File cacheDirectory = new File(this.getCacheDir(), File.separator + "okhttp");
		if (!cacheDirectory.exists()) cacheDirectory.mkdir();

		OkHttpClient.Builder builder = new OkHttpClient.Builder();
		builder.cache(new Cache(cacheDirectory, calculateCacheSize(cacheDirectory)));
		builder.addNetworkInterceptor(new Interceptor() {
			@Override
			public Response intercept(Chain chain) throws IOException {
				// Each network response is rewritten to be privately cacheable for 2419200 seconds
				// (28 days). The expires header is removed so it cannot override that lifetime.
				return chain.proceed(chain.request()).newBuilder().header("cache-control", "private, max-age=2419200")
				          .removeHeader("expires")
				          .build();
			}
		});

		httpClient = builder.build();

		try {
			// Picasso.setSingletonInstance throws if a singleton already exists, and the catch
			// absorbs that failure too.
			Picasso.setSingletonInstance(new Picasso.Builder(this).defaultBitmapConfig(Bitmap.Config.RGB_565)
			                                                      .downloader(new OkHttp3Downloader(httpClient))
			                                                      .indicatorsEnabled(false)
			                                                      .build());
		} catch (Exception e) {
			// ignore image loader setup failures
		}
	}

	/**
	 * Sizes the cache at 2% of the filesystem's total block count times its block size, bounded to
	 * between 5 MB and 50 MB. For example, 16 GB gives about 328 MB, capped to 50 MB. 1 GB gives
	 * about 20 MB, which is kept. 100 MB gives about 2 MB, raised to 5 MB.
	 */
	private static long calculateCacheSize(File cacheDirectory) {
		long size = 5 * 1024 * 1024; // 5 MB default

		try {
			// If StatFs rejects the path with an IllegalArgumentException, the 5 MB default is
			// kept.
			StatFs fs = new StatFs(cacheDirectory.getAbsolutePath());
			@SuppressWarnings("deprecation")
			long available =
					Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2 ? fs.getBlockCount() : fs.getBlockCountLong();
			@SuppressWarnings("deprecation")
			long blockSize =
					Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2 ? fs.getBlockSize() : fs.getBlockSizeLong();
			size = available * blockSize / 50;
		}
		catch (IllegalArgumentException ignored) {
		}

		// Bound inside min/max size for disk cache.
		return Math.max(Math.min(size, 50 * 1024 * 1024), 5 * 1024 * 1024);
	}

}
