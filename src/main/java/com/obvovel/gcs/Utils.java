/*
 * Bridges one Android activity to native code through static state: OnCreate stores the activity,
 * and most methods assert it is set until OnDestroy clears it. Downloads with resume, JSON POST
 * requests, connectivity probes and file hashing run on new threads. Their results reach native
 * callbacks through RunOnMainThread, which uses a supplied RunnableHandler if one was given and
 * the activity's UI thread otherwise. A broadcast receiver keeps a shared connected flag, and the
 * two failure helpers read it to swap in a no-internet error code. OnNewIntent queues taps on push
 * notifications in shared preferences, and CheckPushNotificationActions delivers and clears them.
 */
package com.obvovel.gcs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.telephony.TelephonyManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.concurrent.locks.ReentrantLock;

import org.junit.Assert;

@SuppressWarnings("unused")
public class Utils {
	/**
	 * When one is supplied, RunOnMainThread gives every callback to it instead of calling
	 * runOnUiThread, so the host picks the thread that runs native callbacks.
	 */
	public interface RunnableHandler {void handle(Runnable runnable);}
	public static class NetworkChangeReceiver extends BroadcastReceiver {
		/**
		 * Starts true, so failures reported before the first connectivity broadcast keep their own
		 * error codes.
		 */
		public static boolean connected = true;
		/**
		 * Rewrites the flag on every connectivity broadcast and then tells native code which way
		 * it changed. A missing ConnectivityManager or active network counts as disconnected.
		 */
		@Override
		public void onReceive(final Context context, final Intent intent) {
			ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetInfo = connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
			connected = activeNetInfo != null && activeNetInfo.isConnected();
			if (connected) {
				RunOnMainThread(new Runnable() {@Override public void run() {Utils.OnInternetConnected();}});
			} else {
				RunOnMainThread(new Runnable() {@Override public void run() {Utils.OnInternetDisconnected();}});
			}
		}
	}
	/**
	 * Set by OnCreate and cleared by OnDestroy. While it is null, the guarded methods fail their
	 * assertions and RunOnMainThread drops callbacks.
	 */
	@SuppressLint("StaticFieldLeak")
	private static Activity activity;
	private static NetworkChangeReceiver networkChangeReceiver;
	/**
	 * new Handler() binds to the looper of the thread that first loads this class, and
	 * PostRunnable's delayed runnable runs on that thread.
	 */
	private static Handler handler = new Handler();
	/**
	 * The single pending delayed runnable. Non-null means one is queued on handler.
	 */
	private static Runnable runnable;
	private static RunnableHandler runnableHandler;

	private static int downloadIndex;
	/**
	 * The connection of the newest PostRequest. A newer request disconnects it, and an older
	 * request whose connection no longer matches reports no failure.
	 */
	private static HttpURLConnection prevConnection;
	/**
	 * Used only as a monitor by the synchronized blocks in PostRequest.
	 */
	private static final ReentrantLock connectionLock = new ReentrantLock();

	/**
	 * Codes passed to OnFail. DLC_ERROR_NO_INTERNET_CONNECTION replaces any of them when the
	 * connected flag is false at delivery.
	 */
	private static int
	DLC_ERROR_NOT_ENOUGH_SPACE = 0,
	DLC_ERROR_NO_INTERNET_CONNECTION = 1,
	DLC_ERROR_TIMEOUT = 2,
	DLC_ERROR_CANNOT_CONNECT = 3,
	DLC_ERROR_UNRESOLVED_HOST = 4,
	DLC_ERROR_UNKNOWN = 5;
	/**
	 * Codes passed to OnRequestFail. REQUEST_ERROR_NO_INTERNET_CONNECTION replaces any of them
	 * while the connected flag is false.
	 */
	private static int
	REQUEST_ERROR_UNKNOWN = 0,
	REQUEST_ERROR_TIMEOUT = 7,
	REQUEST_ERROR_NO_INTERNET_CONNECTION = 8,
	REQUEST_ERROR_CANNOT_CONNECT = 9,
	REQUEST_ERROR_UNRESOLVED_HOST = 10;

	/**
	 * The activity is stored before anything else because OnNewIntent asserts it is set. Then the
	 * connectivity receiver is registered, native Init runs and the launching intent is processed.
	 * On Android O and later, a notification channel is built from manifest meta-data. Finally all
	 * shown notifications are cancelled.
	 */
	public static void OnCreate(@NonNull Activity _activity) {
		// A second call without OnDestroy in between throws an AssertionError.
		Assert.assertNull("OnCreate already called.", activity);
		activity = _activity;

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		networkChangeReceiver = new NetworkChangeReceiver();
		activity.registerReceiver(networkChangeReceiver, intentFilter);
		Init();
		OnNewIntent(activity.getIntent());
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
			if (notificationManager != null) {
				// A missing meta-data bundle or a bad channel value lands in the catch. Channel
				// creation is then skipped, and startup goes on.
				try {
					//noinspection ConstantConditions
					Bundle data = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA).metaData;
					String channelId = data.getString("com.obvovel.gcs.notification_channel_id");
					String channelName = data.getString("com.obvovel.gcs.notification_channel_name");
					NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
					//noinspection ConstantConditions
					notificationChannel.setDescription(data.getString("com.obvovel.gcs.notification_channel_description"));
					notificationManager.createNotificationChannel(notificationChannel);
				} catch (Exception error) {error.printStackTrace();}
			}
		}
		// Runs on every API level, so each OnCreate clears the app's notifications.
		NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		if (notificationManager != null) {notificationManager.cancelAll();}
	}
	/**
	 * OnDestroy does not clear runnableHandler, so it stays in force for later OnCreate calls made
	 * through the one-argument form.
	 */
	public static void OnCreate(@NonNull Activity _activity, @NonNull RunnableHandler _runnableHandler) {
		runnableHandler = _runnableHandler;
		OnCreate(_activity);
	}
	/**
	 * Adds one "message:action" entry to the comma-separated NOTIFICATIONS queue in the app-wide
	 * GCS::SHARED store. For example, a stored "hi:open" with message "bye" and action "play"
	 * becomes "hi:open,bye:play".
	 */
	public static void OnNewIntent(@NonNull Intent intent) {
		Assert.assertNotNull("Must call com.obvovel.gcs.Utils.OnCreate(this); in OnCreate activity method first.", activity);
		Bundle notification = intent.getBundleExtra("notification");
		if (notification != null) {
			String actionId = intent.getAction();
			String message = notification.getString("message");
			if (actionId != null && message != null) {
				SharedPreferences sharedPreferences = activity.getApplicationContext().getSharedPreferences("GCS::SHARED", Context.MODE_PRIVATE);

				String messages = sharedPreferences.getString("NOTIFICATIONS", "");

				if (messages.length() > 0) {
					messages += "," + message;
				} else {
					messages += message;
				}
				messages += ":" + actionId;

				SharedPreferences.Editor editor = sharedPreferences.edit();
				editor.putString("NOTIFICATIONS", messages);
				editor.apply();
			}
			// The default -1 means the bundle carries no id, and no notification is cancelled.
			int notificationId = notification.getInt("id", -1);
			if (notificationId >= 0) {
				NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
				if (notificationManager != null) {
					notificationManager.cancel(notificationId);
				}
			}
		}
	}
	/**
	 * Unregistering twice raises IllegalArgumentException, which is printed. After this,
	 * RunOnMainThread drops callbacks, and the guarded methods fail until OnCreate runs again.
	 */
	public static void OnDestroy() {
		Assert.assertNotNull("Must call com.obvovel.gcs.Utils.OnCreate(this); in OnCreate activity method first.", activity);
		try {activity.unregisterReceiver(networkChangeReceiver);} catch (IllegalArgumentException error) {error.printStackTrace();}
		networkChangeReceiver = null;
		activity = null;
	}

	/**
	 * Uses the activity's own preferences, which are kept apart from the GCS::SHARED store that
	 * holds the notification queue.
	 */
	public static void SaveCache(@NonNull String key, @NonNull String value) {
		Assert.assertNotNull("Must call com.obvovel.gcs.Utils.OnCreate(this); in OnCreate activity method first.", activity);
		SharedPreferences sharedPreferences = activity.getPreferences(Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString(key, value);
		editor.apply();
	}
	/**
	 * A missing key gives "", so it cannot be told apart from a stored empty value.
	 */
	@NonNull public static String LoadCache(@NonNull String key) {
		Assert.assertNotNull("Must call com.obvovel.gcs.Utils.OnCreate(this); in OnCreate activity method first.", activity);
		return activity.getPreferences(Context.MODE_PRIVATE).getString(key, "");
	}

	/**
	 * Returns "" if the package info lookup fails.
	 */
	@NonNull public static String GetVersion() {
		Assert.assertNotNull("Must call com.obvovel.gcs.Utils.OnCreate(this); in OnCreate activity method first.", activity);
		try {
			return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
		} catch (Exception error) {
			error.printStackTrace();
			return "";
		}
	}
	/**
	 * Returns -1 if the package info lookup fails.
	 */
	public static int GetBuild() {
		Assert.assertNotNull("Must call com.obvovel.gcs.Utils.OnCreate(this); in OnCreate activity method first.", activity);
		try {
			return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
		} catch (Exception error) {
			error.printStackTrace();
			return -1;
		}
	}
	@NonNull
	public static String GetDeviceModel() {return Build.MODEL;}
	@NonNull
	public static String GetDeviceOSVersion() {return Build.VERSION.RELEASE;}
	/**
	 * Prefers the network country code in upper case, so "us" becomes "US". Without an activity,
	 * the resulting NullPointerException is caught, and the default locale's country is used
	 * instead.
	 */
	@NonNull public static String GetDeviceRegion() {
		try {
			TelephonyManager telephonyManager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
			if (telephonyManager != null) {
				String region = telephonyManager.getNetworkCountryIso();
				if (region.length() > 0) return region.toUpperCase();
			}
		} catch (Exception error) {
			error.printStackTrace();
		}
		return Locale.getDefault().getCountry().toUpperCase();
	}
	@SuppressLint("HardwareIds")
	@NonNull public static String GetDeviceIdentifier() {
		try {
			return Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
		} catch (Exception error) {
			error.printStackTrace();
			return "";
		}
	}
	@NonNull
	public static String GetDeviceLanguage() {return Locale.getDefault().getLanguage();}
	/**
	 * The path is relative to GetPathToRootFolder. The result is the file's MD5 as 32 lower-case
	 * hex digits, or "" if the file cannot be opened or read.
	 */
	@NonNull public static String GetFileHash(@NonNull String _path) {
		InputStream inputStream = null;
		String hash = "";
		_path = GetPathToRootFolder() + _path;
		try {
			inputStream = new FileInputStream(_path);
			byte[] buffer = new byte[1024];
			MessageDigest messageDigest = MessageDigest.getInstance("MD5");
			int bytesRead = 0;
			while (bytesRead != -1) {
				bytesRead = inputStream.read(buffer);
				if (bytesRead > 0) {
					messageDigest.update(buffer, 0, bytesRead);
				}
			}
			hash = ConvertHashToString(messageDigest.digest());
		} catch (Exception error) {
			error.printStackTrace();
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (Exception error) {
					error.printStackTrace();
				}
			}
		}
		return hash;
	}
	/**
	 * Incremented on the calling thread, so ids start at 1 and are handed out in call order.
	 */
	private static int dlcCheckIndex;
	public static native void OnCalculatedHash(int index, String hash);
	/**
	 * Returns the id at once. The hash is worked out on a new thread and arrives later as
	 * OnCalculatedHash(id, hash), where "" means failure.
	 */
	public static int GetFileHashAsync(@NonNull final String _path) {
		dlcCheckIndex++;
		final int index = dlcCheckIndex;
		new Thread(new Runnable() {
			@Override
			public void run() {
				final String hash = GetFileHash(_path);
				RunOnMainThread(new Runnable() {
					@Override
					public void run() {
						OnCalculatedHash(index, hash);
					}
				});
			}
		}).start();
		return index;
	}

	/**
	 * Hashes the string's bytes in the platform default charset and returns 40 lower-case hex
	 * digits. Returns "" when the provider has no SHA1 algorithm.
	 */
	@NonNull public static String GetDataHash(@NonNull String data) {
		MessageDigest messageDigest;

		try {
			messageDigest = MessageDigest.getInstance("SHA1");
		} catch (NoSuchAlgorithmException e) {
			return "";
		}

		messageDigest.update(data.getBytes());

		return AsHex(messageDigest.digest());
	}

	/**
	 * Download callbacks, each queued through RunOnMainThread with the listener value and id given
	 * by DownloadFile.
	 */
	public static native void OnFail(long _listener, int _id, int _errorCode);
	public static native void OnRegisterProgress(long _listener, int _id, long _downloadProgress, long _totalDownloadProgress);
	public static native void OnFinish(long _listener, int _id);
	/**
	 * Downloads into path + ".tmp" and renames it to path when done, reporting progress per read
	 * chunk. The listener is an opaque value handed back unchanged, and _totalSize is passed
	 * through as the progress total.
	 */
	public static int DownloadFile(final long _listener, final @NonNull String _url, final @NonNull String _path, final int _totalSize) {
		// Ids wrap modulo 1000: after 999 comes 0, then 1 again.
		downloadIndex++;
		downloadIndex %= 1000;
		final int downloadId = downloadIndex;
		// Taken on the calling thread, since a retry may come after OnDestroy.
		final String filePath = GetPathToRootFolder() + _path;
		(new Thread() {
			@Override
			public void run() {
				// Only a SocketException loops. Every other outcome reports once and ends the
				// thread.
				int retryAttempts = 3;
				while (retryAttempts > 0) {
					try {
						File file = new File(filePath);
						// Creates any missing parent folders so that the .tmp file can be opened.
						file.getParentFile().mkdirs();

						boolean fileExists = false;
						long downloadTotal = 0;

						try {
							fileExists = (new File(filePath + ".tmp")).exists();
						} catch (Exception error) {
							error.printStackTrace();
						}

						// The catches run from narrow to wide. UnknownHostException and
						// SocketTimeoutException must come before IOException, which covers both.
						try {
							if (fileExists) {
								downloadTotal = (new File(filePath + ".tmp")).length();
							}

							URL url = new URL(_url);
							HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
							urlConnection.setUseCaches(false);
							// A stalled server ends in a SocketTimeoutException, reported as TIMEOUT.
							urlConnection.setConnectTimeout(120000);
							urlConnection.setReadTimeout(120000);

							// A leftover .tmp file means a resume. If it holds 4096 bytes, the
							// header is "bytes=4096-" and a 206 answer below is appended to it.
							if (fileExists) {
								String byteRange = "bytes=" + downloadTotal + "-";
								urlConnection.setRequestProperty("Range", byteRange);
							}

							urlConnection.connect();

							int responseCode = urlConnection.getResponseCode();
							switch (responseCode) {
								case HttpURLConnection.HTTP_PARTIAL:
								case HttpURLConnection.HTTP_OK:
									// Only a partial answer continues the .tmp file; a 200 is the
									// whole file, which replaces it.
									if (responseCode == HttpURLConnection.HTTP_OK) downloadTotal = 0;
									InputStream input = new BufferedInputStream(urlConnection.getInputStream());
									// Append mode follows a 206 answer. A 200 truncates the .tmp
									// file and starts it over.
									OutputStream output = new FileOutputStream(filePath + ".tmp", responseCode == HttpURLConnection.HTTP_PARTIAL);

									byte[] buffer = new byte[1024];
									int bufferLength;

									while ((bufferLength = input.read(buffer)) != -1) {
										// Progress counts bytes already in the .tmp file. A resume
										// from 4096 bytes that reads 1024 reports 5120.
										final long finalDownloadTotal = downloadTotal + bufferLength;

										RunOnMainThread(new Runnable() {
											@Override
											public void run() {
												OnRegisterProgress(_listener, downloadId, finalDownloadTotal, _totalSize);
											}
										});

										// A failed write is reported as NOT_ENOUGH_SPACE with no
										// retry. The .tmp file is left in place, so a later call
										// resumes from it.
										try {
											output.write(buffer, 0, bufferLength);
										} catch (IOException error) {
											error.printStackTrace();
											OnDLCDownloadFailed(_listener, downloadId, DLC_ERROR_NOT_ENOUGH_SPACE);
											output.close();
											input.close();
											return;
										}
										downloadTotal += bufferLength;
									}

									output.flush();
									output.close();
									input.close();

									// Paths must not be the same
									(new File(filePath)).delete();
									(new File(filePath + ".tmp")).renameTo(new File(filePath));

									// OnFinish is queued only after the streams are closed and the
									// rename has been attempted.
									RunOnMainThread(new Runnable() {
										@Override
										public void run() {
											OnFinish(_listener, downloadId);
										}
									});
									return;
								// Status 408 or 504 is a timeout. Any other status, such as 404,
								// is reported as UNKNOWN.
								case HttpURLConnection.HTTP_CLIENT_TIMEOUT:
								case HttpURLConnection.HTTP_GATEWAY_TIMEOUT:
									OnDLCDownloadFailed(_listener, downloadId, DLC_ERROR_TIMEOUT);
									return;
								default:
									OnDLCDownloadFailed(_listener, downloadId, DLC_ERROR_UNKNOWN);
									return;
							}
						} catch (UnknownHostException error) {
							OnDLCDownloadFailed(_listener, downloadId, DLC_ERROR_UNRESOLVED_HOST);
							return;
						} catch (SocketException error) {
							// Same retry rule as in PostRequest: 3 attempts with 500 ms between
							// them, then the download fails as CANNOT_CONNECT. An interrupt during
							// the sleep reaches the outer catch and is reported as UNKNOWN.
							retryAttempts--;
							Thread.sleep(500);
						} catch (SocketTimeoutException error) {
							OnDLCDownloadFailed(_listener, downloadId, DLC_ERROR_TIMEOUT);
							return;
						} catch (IOException error) {
							OnDLCDownloadFailed(_listener, downloadId, DLC_ERROR_CANNOT_CONNECT);
							return;
						} catch (Exception e) {
							OnDLCDownloadFailed(_listener, downloadId, DLC_ERROR_UNKNOWN);
							return;
						}
					} catch (Exception error) {
						OnDLCDownloadFailed(_listener, downloadId, DLC_ERROR_UNKNOWN);
						return;
					}
				}
				// Reached only after three SocketExceptions.
				OnDLCDownloadFailed(_listener, downloadId, DLC_ERROR_CANNOT_CONNECT);
			}
		}).start();

		// The id is returned before any network work, and every callback for this download carries
		// it.
		return downloadId;
	}

	/**
	 * POSTs _data as JSON with a Content-Hash header and passes the response body and its
	 * Content-Hash to OnRequestSuccess. Each call disconnects the previous request's connection,
	 * and failure paths report only while their connection is still prevConnection.
	 */
	public static void PostRequest(final long _request, final @NonNull String _url, final @NonNull String _data, final @NonNull String _hash) {
		(new Thread(new Runnable() {
			@Override
			public void run() {
				int retryAttempts = 3;
				while (retryAttempts > 0) {
					try {
						final HttpURLConnection connection;
						// If request A is running when B starts, A's connection is disconnected
						// and prevConnection becomes B's. A's I/O then fails, A finds the
						// connections differ, and A reports nothing.
						synchronized (connectionLock) {
							if (prevConnection != null) {
								prevConnection.disconnect();
								prevConnection = null;
							}
							URL url = new URL(_url);
							connection = (HttpURLConnection) url.openConnection();
							prevConnection = connection;
						}

						// A chunk length of 0 selects the default size, so the body streams
						// without a Content-Length.
						connection.setChunkedStreamingMode(0);
						connection.setConnectTimeout(120000);
						connection.setReadTimeout(120000);
						connection.setDoInput(true);
						connection.setDoOutput(true);
						connection.setRequestMethod("POST");
						connection.setRequestProperty("Content-Type", "application/json");
						connection.setRequestProperty("Content-Hash", _hash);

						try {
							OutputStream os = connection.getOutputStream();
							// The body is encoded in the platform default charset.
							os.write(_data.getBytes());
							os.close();

							int responseCode = connection.getResponseCode();

							// A 504 is reported with REQUEST_ERROR_UNKNOWN, and the body is not
							// read.
							if (responseCode == HttpURLConnection.HTTP_GATEWAY_TIMEOUT) {
								boolean validSession;
								synchronized (connectionLock) {
									validSession = prevConnection == connection;
								}
								if (validSession) {
									OnPostRequestFailed(_request, "Gateway timeout", REQUEST_ERROR_UNKNOWN);
								}
							} else {
								// For error statuses, getInputStream throws, so a 500 ends in the
								// IOException catch as CANNOT_CONNECT.
								final String result = InputStreamToString(connection.getInputStream());
								final String responseHash = connection.getHeaderField("Content-Hash");

								// The body has already been read in full, but a response without
								// Content-Hash is treated as a failure.
								if (responseHash == null) {
									boolean validSession;
									synchronized (connectionLock) {
										validSession = prevConnection == connection;
									}
									if (validSession) {
										OnPostRequestFailed(_request, "Response hash not found", REQUEST_ERROR_UNKNOWN);
									}
								} else {
									RunOnMainThread(new Runnable() {
										@Override
										public void run() {
											OnRequestSuccess(_request, result, responseHash);
										}
									});
								}
							}
						} catch (UnknownHostException error) {
							boolean validSession;
							synchronized (connectionLock) {
								validSession = prevConnection == connection;
							}
							if (validSession) {
								OnPostRequestFailed(_request, "Unknown host", REQUEST_ERROR_UNRESOLVED_HOST);
							}
						} catch (SocketException error) {
							// Up to 3 attempts with 500 ms between them. Each retry opens a fresh
							// connection and takes over prevConnection. A request cut off by a
							// newer one ends here without a retry. After the third SocketException
							// the request fails as CANNOT_CONNECT.
							synchronized (connectionLock) {
								if (prevConnection != connection) return;
							}
							retryAttempts--;
							Thread.sleep(500);
							continue;
						} catch (SocketTimeoutException error) {
							boolean validSession;
							synchronized (connectionLock) {
								validSession = prevConnection == connection;
							}
							if (validSession) {
								OnPostRequestFailed(_request, "Socket timeout", REQUEST_ERROR_TIMEOUT);
							}
						} catch (IOException error) {
							boolean validSession;
							synchronized (connectionLock) {
								validSession = prevConnection == connection;
							}
							if (validSession) {
								OnPostRequestFailed(_request, "Cannot connect", REQUEST_ERROR_CANNOT_CONNECT);
							}
						}
						// Every handled outcome ends the thread. Only the SocketException branch
						// loops.
						return;
					} catch (Exception error) {
						OnPostRequestFailed(_request, "Unknown error", REQUEST_ERROR_UNKNOWN);
						return;
					}
				}
				OnPostRequestFailed(_request, "Cannot connect", REQUEST_ERROR_CANNOT_CONNECT);
			}
		})).start();
	}

	/**
	 * Available blocks times block size on external storage. For example, 1000 blocks of 4096
	 * bytes gives 4096000.
	 */
	public static long GetFreeSpaceOnDevice() {
		StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
		return GetAvailableBlocks(stat) * GetBlocksSize(stat);
	}
	/**
	 * Milliseconds since boot, counting time spent in deep sleep.
	 */
	public static long GetUpTime() {
		return SystemClock.elapsedRealtime();
	}

	/**
	 * Uses the app's external files folder, or its internal files folder when external storage is
	 * unavailable. The trailing "/" lets relative paths be appended directly, as in root +
	 * "dlc/a.bin".
	 */
	@NonNull
	public static String GetPathToRootFolder() {
		Assert.assertNotNull("Must call gcs.Utils.OnCreate(this); in OnCreate activity method first.", activity);
		File file = activity.getExternalFilesDir(null);
		if (file == null) file = new File(activity.getFilesDir(), "");
		Assert.assertNotNull(file);
		return file.getAbsolutePath() + "/";
	}

	/**
	 * Checks on demand, in the same way as the receiver, and returns false when there is no
	 * ConnectivityManager.
	 */
	public static boolean IsConnectedToInternet() {
		Assert.assertNotNull("Must call gcs.Utils.OnCreate(this); in OnCreate activity method first.", activity);
		ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivityManager != null) {
			NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
			return activeNetInfo != null && activeNetInfo.isConnected();
		}
		return false;
	}

	/**
	 * Allows one pending runnable at a time. When it fires, runnable is cleared before OnRunnable
	 * is queued, so OnRunnable may call PostRunnable again.
	 */
	public static void PostRunnable(int delay) {
		Assert.assertNull("PostRunnable already called. Call RemoveRunnable first.", runnable);
		runnable = new Runnable() {
			@Override
			public void run() {
				runnable = null;
				RunOnMainThread(new Runnable() {
					@Override
					public void run() {
						OnRunnable();
					}
				});
			}
		};
		handler.postDelayed(runnable, delay);
	}

	// Lower-case hex, high nibble first
	@NonNull private static String convertToHex(@NonNull byte[] data) {
		StringBuilder builder = new StringBuilder();
		for (byte b : data) {
			int[] nibbles = {(b >>> 4) & 0xf, b & 0xf};
			for (int nibble : nibbles) {
				builder.append((char) (nibble <= 9 ? '0' + nibble : 'a' + nibble - 10));
			}
		}
		return builder.toString();
	}

	/**
	 * With nothing pending, it does nothing.
	 */
	public static void RemoveRunnable() {
		if (runnable != null) {
			handler.removeCallbacks(runnable);
			runnable = null;
		}
	}

	public static native void OnRunnable();

	/**
	 * Tries _urls[0] through _urls[size - 1] in order. The first 200 answer reports true and
	 * stops, and if none answers 200 it reports false. Any exception, including an index past the
	 * array's end, is printed and counts as a failed URL.
	 */
	public static void CheckInternetConnection(@NonNull final String[] _urls, final int size) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				for (int i = 0; i < size; ++i) {
					try {
						URL url = new URL(_urls[i]);
						HttpURLConnection urlc = (HttpURLConnection) url.openConnection();
						urlc.setRequestProperty("User-Agent", "Test");
						urlc.setRequestProperty("Connection", "close");
						// Only connecting is bounded at 5 seconds. No read timeout is set.
						urlc.setConnectTimeout(5000);
						urlc.connect();

						if (urlc.getResponseCode() == HttpURLConnection.HTTP_OK) {
							urlc.disconnect();
							RunOnMainThread(new Runnable() {
								@Override
								public void run() {
									OnInternetConnectionCheck(true);
								}
							});
							return;
						} else {
							urlc.disconnect();
						}
					} catch (Exception error) {
						error.printStackTrace();
					}
				}
				RunOnMainThread(new Runnable() {
					@Override
					public void run() {
						OnInternetConnectionCheck(false);
					}
				});
			}
		}).start();
	}

	/**
	 * Reads the queue, clears it right away on the calling thread so entries are not delivered
	 * twice, and then delivers each entry on the main thread.
	 */
	public static void CheckPushNotificationActions() {
		Assert.assertNotNull("Must call com.obvovel.gcs.Utils.OnCreate(this); in OnCreate activity method first.", activity);
		SharedPreferences sharedPreferences = activity.getApplicationContext().getSharedPreferences("GCS::SHARED", Context.MODE_PRIVATE);

		String messages = sharedPreferences.getString("NOTIFICATIONS", "");

		if (messages.length() > 0) {
			final String[] messagesData = messages.split(",");

			// split drops trailing empty strings, so a value made only of commas yields an empty
			// array.
			if (messagesData.length > 0) {
				RunOnMainThread(new Runnable() {
					@Override
					public void run() {
						for (String message : messagesData) {
							// Only entries with exactly two colon-separated parts are delivered.
							// "bye:play" gives message "bye" and action "play", while "a:b:c" is
							// skipped.
							String[] data = message.split(":");
							if (data.length == 2) {
								OnPushNotificationAction(data[0], data[1]);
							}
						}
					}
				});
			}

			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putString("NOTIFICATIONS", "");
			editor.apply();
		}
	}

	/**
	 * The connected flag is read when the callback runs on the main thread, not when the failure
	 * happened.
	 */
	private static void OnPostRequestFailed(final long _request, final String _message, final int _errorCode) {
		RunOnMainThread(new Runnable() {
			@Override
			public void run() {
				OnRequestFail(_request, _message, NetworkChangeReceiver.connected ? _errorCode : REQUEST_ERROR_NO_INTERNET_CONNECTION);
			}
		});
	}
	/**
	 * Like OnPostRequestFailed, but it swaps in DLC_ERROR_NO_INTERNET_CONNECTION.
	 */
	private static void OnDLCDownloadFailed(final long _listener, final int _id, final int _errorCode) {
		RunOnMainThread(new Runnable() {
			@Override
			public void run() {
				OnFail(_listener, _id, NetworkChangeReceiver.connected ? _errorCode : DLC_ERROR_NO_INTERNET_CONNECTION);
			}
		});
	}
	public static native void Init();
	public static native void OnRequestSuccess(long _request, String _response, String _hash);
	public static native void OnRequestFail(long _request, String _error, int _errorCode);
	public static native void OnInternetConnectionCheck(boolean _hasInternet);
	public static native void OnInternetConnected();
	public static native void OnInternetDisconnected();
	public static native void OnPushNotificationAction(String _message, String _action);

	/**
	 * From API 18 the long getters are used. Older releases only offer the int forms.
	 */
	private static long GetAvailableBlocks(StatFs stat) {return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 ? stat.getAvailableBlocksLong() : stat.getAvailableBlocks();}
	private static long GetBlocksSize(StatFs stat) {return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 ? stat.getBlockSizeLong() : stat.getBlockSize();}

	private static void RunOnMainThread(@NonNull Runnable runnable) {
		// A callback that arrives after OnDestroy, from a thread or a delayed runnable, has no
		// game to reach and is dropped.
		final Activity currentActivity = activity;
		if (currentActivity == null) return;
		// The activity was copied to a local first, so an OnDestroy on another thread cannot null
		// it between the check and this use. runOnUiThread runs the callback at once when called
		// on the UI thread and posts it otherwise.
		if (runnableHandler != null) {
			runnableHandler.handle(runnable);
		} else {
			currentActivity.runOnUiThread(runnable);
		}
	}
	/**
	 * Decodes UTF-8 in 512-char chunks until read returns -1. Closing the reader also closes the
	 * stream.
	 */
	@NonNull private static String InputStreamToString(@NonNull InputStream inputStream) throws IOException {
		final int NBUF = 512;

		final InputStreamReader in  = new InputStreamReader(inputStream, "UTF-8");
		final StringWriter writer = new StringWriter();
		final char[] buffer = new char[NBUF];

		while (true) {
			final int length = in.read(buffer);
			if (length != -1) {
				writer.write(buffer, 0, length);
			} else {
				break;
			}
		}
		in.close();

		return writer.toString();
	}

	/**
	 * Adding 0x100 forces three hex digits, and substring(1) drops the leading 1. Byte 0x0a gives
	 * 266, which is "10a" and becomes "0a". Byte -1 gives 511, which is "1ff" and becomes "ff".
	 */
	@NonNull private static String ConvertHashToString(@NonNull byte[] md5bytes) {
		StringBuilder myHash = new StringBuilder();
		for (byte md5byte : md5bytes) {
			myHash.append(Integer.toString((md5byte & 0xff) + 0x100, 16).substring(1));
		}
		return myHash.toString();
	}

	/**
	 * Pads values below 0x10 with a "0", so 0x05 becomes "05" and 0xab becomes "ab". The output
	 * matches ConvertHashToString.
	 */
	private static String AsHex(byte[] buf) {
		StringBuilder strbuf = new StringBuilder(buf.length * 2);
		for (byte b : buf) {
			if ((b & 0xff) < 0x10)
				strbuf.append("0");
			strbuf.append(Long.toString(b & 0xff, 16));
		}
		return strbuf.toString();
	}
}
