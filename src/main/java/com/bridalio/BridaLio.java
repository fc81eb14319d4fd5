/*
 * Hosts a web store page in a full-screen WebView, checks a server for a newer version of this
 * app, and installs files that the page downloads. At start-up onCreate launches the version check
 * as a background task, registers a receiver for completed downloads and configures the WebView;
 * the page's download links are queued in the system DownloadManager. When a download finishes,
 * the receiver hands a ".dd" file to RssParserSax and an ".apk" to the package installer. A shared
 * page counter, loadingPages, is raised on each page start and lowered by the handler after each
 * page finish, and the "Cargando ..." progress dialog is dismissed only when it reaches zero.
 */
package com.bridalio;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.xml.sax.XMLReader;

public class BridaLio extends Activity implements Runnable {
	WebView web;
	ProgressDialog pd;
	private Activity activity;
	/**
	 * Id of the last download queued by the WebView's download listener; the receiver reads the
	 * finished id from the broadcast instead.
	 */
	private long lastDownload = -1L;
	private DownloadManager dm;
	String lastLoadedUrl;
	TextView objecturi, size, type, name, vendor, description, installNotifyurl ;
	SAXParser sp;
	XMLReader xr;
	static final int REQUEST_INSTALL = 1;
	Thread th;
	String result;
	String[] array;
	InputStream is = null;
	String versionnueva = "1";
	TextView text;
	static int versionactual;
	String URL = "http://updates.example:8080/Wrapper/update.php5";
	SAXParserFactory spf;
	SharedPreferences pref;
	BroadcastReceiver receiver;
	/**
	 * Pages started but not yet finished; the progress dialog stays open while this is above zero.
	 */
	int loadingPages = 0;
	Map<String, String> extraHeaders = new HashMap<String, String>();
	/**
	 * Limits ".dd" handling to one completion per download start: reset to 0 in onDownloadStart
	 * and raised after the first ".dd" is handed to the parser.
	 */
	int ddCount = 0;
	String mensaje;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		objecturi = (TextView) findViewById(R.id.objecturi);
		size = (TextView) findViewById(R.id.size);
		type = (TextView) findViewById(R.id.type);
		name = (TextView) findViewById(R.id.name);
		vendor = (TextView) findViewById(R.id.vendor);
		description = (TextView) findViewById(R.id.descrition);
		installNotifyurl = (TextView) findViewById(R.id.installNotifyUrl);
		text = (TextView) findViewById(R.id.textView1);

		// Starts the version check in the background; its result later lands in this TextView
		// through onPostExecute.
		readWebpage(text);

		receiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
					Log.i("ENTRO", "ENTRO AL RECEIVER");
					long downloadId = intent.getLongExtra(
							DownloadManager.EXTRA_DOWNLOAD_ID, 0);
					DownloadManager.Query query = new DownloadManager.Query();
					query.setFilterById(downloadId);
					// Looks up the finished download by its id; the cursor is closed below whether
					// or not a row was found.
					Cursor c = dm.query(query);
					if (c.moveToFirst()) {
						int columnIndex = c
								.getColumnIndex(DownloadManager.COLUMN_STATUS);
						if (DownloadManager.STATUS_SUCCESSFUL == c
								.getInt(columnIndex)) {

							String uriString = c
									.getString(c
											.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
							Log.i("URISTRING", "" + uriString);

							String sourceUri = c.getString(c
									.getColumnIndex(DownloadManager.COLUMN_URI));
							Log.i("Dirección Download", "" + Uri.parse(sourceUri));

							// The source address decides the handling. indexOf returns -1 when the
							// text is absent, so "> 0" means the suffix appears somewhere after
							// the first character, for example ".../pack.dd".
							int index = sourceUri.indexOf(".dd");
							int indexapk = sourceUri.indexOf(".apk");

							Log.i("Entre al reveiver de download complete",
									"Entre al reveiver de download complete");
							// Only the first ".dd" completion after a download start is parsed;
							// later ones are ignored until onDownloadStart sets ddCount back to 0.
							if (index > 0 && ddCount == 0) {
								Log.i("Entre al index de .dd",
										"Entre al index de .dd");
								RssParserSax saxparser = new RssParserSax();
								saxparser
										.passContext(getApplicationContext());
								saxparser
										.passActivity(BridaLio.this);
								saxparser.execute(sourceUri);
								ddCount++;

							} else if (indexapk > 0) {
								// Installs from the local file the download was saved to, not from
								// the remote source address.
								instalar(Uri.parse(uriString));
								Toast.makeText(getApplicationContext(),
										"Es un .apk", Toast.LENGTH_LONG).show();
							}

						}
					}
					c.close();

				}
			}
		};
		dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
		// Paired with unregisterReceiver in onDestroy; dm is set just above, before any broadcast
		// can reach onReceive.
		registerReceiver(receiver, new IntentFilter(
				DownloadManager.ACTION_DOWNLOAD_COMPLETE));

		web = (WebView) findViewById(R.id.webView1);
		WebSettings webSettings = web.getSettings();
		webSettings.setJavaScriptEnabled(true);
		web.setWebViewClient(new WebViewClient());
		web.getSettings().setDomStorageEnabled(true);
		web.getSettings().setSupportZoom(false);
		web.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		web.getSettings().setPluginsEnabled(true);

		web.setWebChromeClient(new MyWebChromeClient());
		web.getSettings().setAllowFileAccess(true);
		web.getSettings().setSaveFormData(false);
		web.getSettings().setDatabaseEnabled(true);
		web.loadUrl("http://portal.example/store/ndmns/index");
		// Each setWebViewClient call replaces the client set before it, so MyWebViewClient, set a
		// few lines below, is the one that stays in place.
		web.setWebViewClient(new verMiWeb());
		// Page scripts reach JavaScriptInterface as the global object "Android", for example
		// Android.showToast("hi").
		web.addJavascriptInterface(new JavaScriptInterface(this), "Android");

		web.setWebViewClient(new MyWebViewClient());

		// Download Listener para Web View
		web.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimetype,
					long contentLength) {
				Log.i("Si entre al download listener del Webview",
						"Si entre al download Listener del WebView");
				Uri source = Uri.parse(url);

				// Download destinado a la carpeta downloads
				Environment.getExternalStoragePublicDirectory(
						Environment.DIRECTORY_DOWNLOADS).mkdirs();

				// Every download is saved under the fixed name "Descarga". It is allowed over
				// mobile or Wi-Fi, but not while roaming.
				lastDownload = dm
						.enqueue(new DownloadManager.Request(source)
								.setAllowedNetworkTypes(
										DownloadManager.Request.NETWORK_MOBILE
												| DownloadManager.Request.NETWORK_WIFI)
								.setAllowedOverRoaming(false)
								.setTitle("Descargando ...")
								.setDescription("http://portal.example/...")
								.setDestinationInExternalPublicDir(
										Environment.DIRECTORY_DOWNLOADS,
										"Descarga"));
				Log.i("DOWNLOAD", "START");
				Log.i("URL", url + "");
				Log.i("userAgent", userAgent + "");
				Log.i("contentDisposition", contentDisposition + "");
				Log.i("mimetype", mimetype + "");
				Log.i("contentLength", contentLength + "");
				ddCount = 0;
			}
		});

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back goes to the previous page while the WebView has history; otherwise the default
			// key handling runs.
			if (web.canGoBack()) {
				web.goBack();
				return true;
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	public class JavaScriptInterface {
		Context mContext;

		/** Instantiate the interface and set the context */
		JavaScriptInterface(Context c) {
			mContext = c;
		}

		/**
		 * The annotation makes the method callable from page JavaScript on newer Android releases.
		 */
		@JavascriptInterface
		public void showToast(String toast) {
			Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
		}
	}

	// Cliente que me dice las operaciones dentro del webView
	private class MyWebViewClient extends WebViewClient {

		
		        public boolean onJsAlert(WebView view, String url, String message, final JsResult result){
		                      new AlertDialog.Builder(getApplicationContext())
		                      .setTitle("javaScript dialog")
		                    .setMessage(message)
		                    .setPositiveButton(android.R.string.ok,
		                      new AlertDialog.OnClickListener() {
		                              public void onClick(DialogInterface dialog, int which) {
		                                      result.confirm();
		                              }
		                      }).setCancelable(false).create().show();
		              return true;
		      };
		 
		      @Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
	    	 // A page that starts under a new address while another is still counted is treated as
	    	 // replacing it, as in a redirect. For example, start A takes the count from 0 to 1;
	    	 // start B first drops it to 0 and then raises it back to 1; the single finish of B
	    	 // brings it to 0 and closes the dialog.
	    	 if ((lastLoadedUrl != null) && !(lastLoadedUrl.equals(url))  && (loadingPages > 0)) {
	    	     loadingPages--;
	         }
	         Log.i("bridaLio", "loadingPages from WebViewClient "+loadingPages);
	         lastLoadedUrl = url;
	         Log.i("bridaLio", "onPageStarted: "+url);
	    	 // Raises the count and shows the progress dialog if none is open.
	    	 metodoDprogresoStart(1);
	    	 
	    	 
	     }

	     @Override
	     public void onPageFinished(WebView view, String url) {
	    	 Log.i("bridaLio", "onPageFinished: "+url);
	    	 // The count is lowered later by the handler, on the main thread, not here.
	    	 metodoDprogresoStart(2);
	     }

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Loads every link inside this WebView with the extra headers, instead of handing it
			// to another app; returning true says the load was handled.
			view.loadUrl(url, extraHeaders);
			return true;
		};
	}

	final class MyWebChromeClient extends WebChromeClient {

		@Override
		public boolean onJsAlert(WebView view, String url, String message,
				JsResult result) {
			// Confirms every alert immediately, so page alerts never show a dialog. Returning true
			// tells the WebView that the alert was handled.
			result.confirm();
			return true;
		}
	}

	/**
	 * Asks the system installer to install the file at direc. EXTRA_RETURN_RESULT makes the result
	 * come back to onActivityResult under REQUEST_INSTALL.
	 */
	public void instalar(Uri direc) {
		Log.i("bridaLio", "installar en el metodo");
		Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
		intent.setData(direc);
		intent.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true);
		intent.putExtra(Intent.EXTRA_RETURN_RESULT, true);
		intent.putExtra(Intent.EXTRA_ALLOW_REPLACE, true);
		intent.putExtra(Intent.EXTRA_INSTALLER_PACKAGE_NAME,
				getApplicationInfo().packageName);
		startActivityForResult(intent, REQUEST_INSTALL);

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Undoes the registration made in onCreate.
		unregisterReceiver(receiver);
	}

	// Leer la versiona nueva desde el servidor *******************************

	public void readWebpage(View view) {
		// The background task sends its request to the URL field and parses the reply.
		parse task = new parse();
		task.execute("http://www.vogella.com");
		// Logs the value before the background task has finished, so it still shows the previous
		// version.
		Log.i("bridaLio", "Versión nueva en el metodo " + versionnueva);
	}

	// Resultado de la instalación

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_INSTALL) {
			// Resultado de la instalación.
			if (resultCode == RESULT_OK)
				Toast.makeText(this, "Instalación completada",
						Toast.LENGTH_SHORT).show();
			else if (resultCode == RESULT_CANCELED)
				Toast.makeText(this, "Instalación cancelada",
						Toast.LENGTH_SHORT).show();
			else
				Toast.makeText(this, "Instalación fallida", Toast.LENGTH_SHORT)
						.show();
			// Sends the same message as a page finish, lowering loadingPages by one if it is above
			// zero.
			handler.sendEmptyMessage(0);
		}
	}

	// Comparación de versiones de la APP *******************************
	public static int getVersionCode(Context context) {
		PackageManager pm = context.getPackageManager();
		try {
			PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
			Log.i("bridaLio", "Versión actual " + pi.versionCode);
			versionactual = pi.versionCode;
			return versionactual;
		} catch (PackageManager.NameNotFoundException e) {
		}

		return 0;
	}

	private class verMiWeb extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			view.loadUrl(url, extraHeaders);

			return true;
		}
	}

	/**
	 * 1 marks a page start and 2 marks a page finish; any other value does nothing.
	 */
	public void metodoDprogresoStart(int progreso) {
		if (progreso == 1) {
		  loadingPages++;
		  Log.i("bridaLio", "loadingMetodoProgreso "+loadingPages);
		  if (pd == null) {
			  pd = ProgressDialog.show(BridaLio.this, null, "Cargando ...", false, false );
			  Log.i("bridaLio", "Creando Progress");
		  } 
		} else if (progreso == 2) {
			
			Log.i("bridaLio", "FIN");
			handler.sendEmptyMessage(0);
		}

			 
		}	 

	// Crear handler

	Handler handler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			if (loadingPages > 0) {
				loadingPages--;
				Log.i("bridaLio", "loading from handler "+loadingPages);
				// The dialog is closed only when the last counted page finishes. pd is set to null
				// so the next page start creates a new dialog.
				if (loadingPages == 0) {
					pd.dismiss();
					pd.cancel();
					pd = null;
					Log.i("bridaLio", "entre al handler, dismisss");
				}
			}
		}
	};

	/**
	 * Fetches the latest version from the server, compares it with the installed versionCode and
	 * offers an update dialog. It returns the version text to onPostExecute.
	 */
	private class parse extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... arg0) {
			HttpClient httpClient = new DefaultHttpClient();
			HttpGet getMethod = new HttpGet(URL);

			HttpResponse webServerResponse = null;

			try {
				webServerResponse = httpClient.execute(getMethod);

			} catch (IOException e) {
			}

			// Sin respuesta del servidor: se conserva la version actual
			if (webServerResponse == null) {
				// Without a response the task returns the current versionnueva, "1" until a fetch
				// succeeds.
				return versionnueva;
			}

			HttpEntity httpEntity = webServerResponse.getEntity();

			try {
				is = httpEntity.getContent();

				BufferedReader reader = new BufferedReader(
						new InputStreamReader(is, "iso-8859-1"), 8);

				StringBuilder sb = new StringBuilder();

				String line = null;

				while ((line = reader.readLine()) != null) {

					sb.append(line + "\n");

				}

				is.close();
				result = sb.toString();

				// The version is the second "@@@"-separated piece. For example, "x@@@5\n" gives
				// "5\n", which is trimmed to 5 below; with an installed version of 3 the update
				// dialog opens.
				array = result.split("@@@");

				versionnueva = array[1];
				// Called here to fill versionactual before the comparison.
				getVersionCode(getApplicationContext());
				Log.i("Versión actual", "Versión actual " + versionactual);
				Log.i("Versión nueva", "Versión nueva " + versionnueva);

				// Comparación de versionactual vs versionnueva
				if (Integer.parseInt(versionnueva.trim()) > versionactual) {
					// Runs on the UI thread because doInBackground runs on a worker thread, and
					// the dialog must be built on the UI thread.
					runOnUiThread(new Runnable() {
						public void run() {
							Log.i("Entre versionnueva es mayor a la versionactual",
									"entro");
							AlertDialog.Builder builder = new AlertDialog.Builder(
									BridaLio.this);
							builder.setMessage(
									"Nueva actualización, ¿Deseas instalarla?")
									.setCancelable(false)
									.setPositiveButton(
											"Yes",
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int id) {
													Log.i("installar",
															"installar");

													Intent updateIntent = new Intent(
															Intent.ACTION_VIEW,
															Uri.parse("http://updates.example:8080/Wrapper/BridaLio.apk"));
													// Opens the update package address with whatever app
													// handles the link.
													startActivity(updateIntent);
												}
											})
									.setNegativeButton(
											"No",
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int id) {
													dialog.cancel();
												}
											});
							AlertDialog alertDialog = builder.create();
							alertDialog.show();
						}
					});
				} else {
					Log.i("No es mayor", "No entro");
				}
			} catch (Exception e) {
				Log.i("bridaLio", e.toString());
			} finally {
				// Shuts down the client's connections on every path after a response was received.
				httpClient.getConnectionManager().shutdown();
			}

			return versionnueva;

		}

		@Override
		protected void onPostExecute(String result) {
			Log.i("bridaLio", "Versión nueva " + versionnueva);
			// Runs on the UI thread with the value returned from doInBackground.
			text.setText(result);

		}
	}

	@Override
	public void run() {

		// Blocks the calling thread for about ten seconds, in 100 sleeps of 100 ms. An
		// interruption is printed and the loop continues.
		for (int ii = 0; ii < 100; ++ii) {

			try {

				Thread.sleep(100);

			} catch (InterruptedException e) {
				e.printStackTrace();
			}

		}

	}

}
