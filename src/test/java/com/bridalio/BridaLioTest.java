/*
 * Drives BridaLio under Robolectric against a local HttpServer that serves both the update answer
 * and store descriptors. A test calls serve first when it needs the server, then start, which
 * builds the activity and fills the activity and dm fields that every later helper reads.
 * pageDownloads fires the WebView's download listener and takes the new DownloadManager id. finish
 * then marks that request successful and broadcasts its completion, which triggers BridaLio's
 * install or descriptor handling. stopServer runs after each test so the next one can bind the
 * port again.
 */
package com.bridalio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Each job of BridaLio as it is started. The update server and the store's download host are one
 * HTTP server on this machine, port 8080, which stubs/hosts names for updates.example and
 * portal.example.
 */
@RunWith(RobolectricTestRunner.class)
public class BridaLioTest {
	/**
	 * Base of every store URL the tests use; descriptor builds its objectURI and installNotifyURI
	 * from it, and the /store/ context answers all of them.
	 */
	static final String STORE = "http://portal.example:8080/store/";

	/**
	 * Stays null until serve runs; noNewerVersionOffersNothing sets it back to null so stopServer
	 * does not stop an already stopped server.
	 */
	HttpServer server;
	/**
	 * Kept so finishedApkStartsTheInstaller can recreate the same activity.
	 */
	ActivityController<BridaLio> controller;
	BridaLio activity;
	DownloadManager dm;

	/**
	 * Builds one <media> record in the default namespace, so its qualified names carry no prefix
	 * and RssHandler's name matches still hold. The name is inserted unescaped, which lets tests
	 * pass path-like names such as "notas/..".
	 */
	static String descriptor(String name) {
		return "<?xml version=\"1.0\"?>\n<media xmlns=\"http://www.openmobilealliance.org/xmlns/dd\">\n"
				+ "<type>application/vnd.android.package-archive</type>\n"
				+ "<objectURI>" + STORE + "juego.apk</objectURI>\n<size>1024</size>\n"
				+ "<name>" + name + "</name>\n<DDVersion>1.0</DDVersion>\n<vendor>Brida</vendor>\n"
				+ "<description>Un juego</description>\n"
				+ "<installNotifyURI>" + STORE + "notify</installNotifyURI>\n</media>\n";
	}

	/** Answers the update check with updateAnswer, and any file under /store/ with descriptor. */
	void serve(final String updateAnswer, final String descriptor) throws Exception {
		// Binding a fixed port means a second serve in one test must come after stopping the first
		// server, as noNewerVersionOffersNothing does.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8080), 0);
		// HttpServer routes by the longest matching context prefix, so any path under /store/ gets
		// the descriptor, while a path like /falta/ matches no context and gets HttpServer's 404.
		server.createContext("/Wrapper/update.php5", e -> answer(e, updateAnswer));
		server.createContext("/store/", e -> answer(e, descriptor));
		server.start();
	}

	static void answer(HttpExchange e, String body) throws java.io.IOException {
		byte[] bytes = body.getBytes("UTF-8");
		// The length is the UTF-8 byte count, not the character count. An empty body gives 0,
		// which HttpServer treats as chunked encoding, so serve(..., "") still sends an empty 200
		// response.
		e.sendResponseHeaders(200, bytes.length);
		// Closing the response stream ends the exchange.
		try (OutputStream out = e.getResponseBody()) {
			out.write(bytes);
		}
	}

	@After
	public void stopServer() {
		if (server != null) {
			server.stop(0);
		}
	}

	/**
	 * Polls up to 200 times with 50 ms pauses, about 10 s in all. Each round idles the main looper
	 * so callbacks posted by background work get to run. The final assert turns a timeout into a
	 * "timed out" failure.
	 */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue("timed out", done.getAsBoolean());
	}

	/** Starts BridaLio and lets its update check end. */
	void start() throws InterruptedException {
		controller = Robolectric.buildActivity(BridaLio.class).setup();
		activity = controller.get();
		dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
		final String hello = activity.getString(R.string.hello);
		// The update check counts as ended once textView1 no longer shows R.string.hello;
		// version() trims, so a match with only surrounding whitespace still counts as unchanged.
		waitFor(() -> !hello.equals(version()));
	}

	String version() {
		return ((TextView) activity.findViewById(R.id.textView1)).getText().toString().trim();
	}

	WebView web() {
		return (WebView) activity.findViewById(R.id.webView1);
	}

	/** The page starts a download of url; returns its id. */
	long pageDownloads(String url) {
		// Calls the listener directly with empty content disposition and mime type and a length of
		// 0, as the page would, then reads back the id the activity enqueued.
		shadowOf(web()).getDownloadListener().onDownloadStart(url, "Mozilla", "", "", 0);
		return newestDownload();
	}

	/**
	 * Returns the id of the last row the query yields, or -1 when nothing is queued; tests compare
	 * two calls to see whether anything new was queued.
	 */
	long newestDownload() {
		Cursor c = dm.query(new DownloadManager.Query());
		long id = -1;
		while (c.moveToNext()) {
			id = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_ID));
		}
		return id;
	}

	/** The DownloadManager ends download id successfully and says so. */
	void finish(long id) {
		// The status is set on the shadow request before the broadcast, so the activity sees a
		// successful download when it looks the id up; idling then runs its receiver.
		shadowOf(shadowOf(dm).getRequest(id)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
		activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
				.putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Download id ends: the installer gets its local file, and "Es un .apk" is shown. */
	void assertFinishedDownloadIsInstalled(long id) {
		finish(id);
		Intent install = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
		// The installer must get the request's local destination, not the URL it was downloaded
		// from.
		assertEquals(shadowOf(shadowOf(dm).getRequest(id)).getDestination(), install.getData());
		assertEquals("Es un .apk", ShadowToast.getTextOfLatestToast());
	}

	/** A .dd download ends; returns the descriptor dialog once it shows. */
	Dialog descriptorDialog(String name) throws Exception {
		// "sin version" lacks the name@@@version form; noNewerVersionOffersNothing shows that such
		// an answer leaves the version unchanged.
		serve("sin version", descriptor(name));
		start();
		finish(pageDownloads(STORE + "juego.dd"));
		// The dialog appears only after the descriptor has been fetched from the server, so this
		// polls instead of idling once.
		waitFor(() -> ShadowDialog.getLatestDialog() != null);
		return ShadowDialog.getLatestDialog();
	}

	static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	@Test
	public void startLoadsTheStoreWithJavaScriptAndRegistersTheDownloadReceiver() throws Exception {
		start();
		assertEquals("http://portal.example/store/ndmns/index", shadowOf(web()).getLastLoadedUrl());
		assertTrue(web().getSettings().getJavaScriptEnabled());
		assertTrue(shadowOf(web()).getJavascriptInterface("Android") instanceof BridaLio.JavaScriptInterface);
		assertTrue(shadowOf(activity.getApplication())
				.hasReceiverForIntent(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)));
	}

	@Test
	public void newerVersionOffersTheUpdate() throws Exception {
		// "BridaLio@@@2" carries name and version; 2 is above the installed 1, so the update is
		// offered, whereas "BridaLio@@@1" in the next test offers nothing.
		serve("BridaLio@@@2", "");
		start();
		assertEquals("2", version());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Nueva actualización, ¿Deseas instalarla?", shadowOf(dialog).getMessage());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent update = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, update.getAction());
		assertEquals(Uri.parse("http://updates.example:8080/Wrapper/BridaLio.apk"), update.getData());

		// The second start reuses the still running server, so the same offer appears again; this
		// time the negative button must close it without starting any activity.
		start();
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void noNewerVersionOffersNothing() throws Exception {
		serve("BridaLio@@@1", "");
		start();
		assertEquals("1", version());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// Frees the port before the next serve binds it.
		server.stop(0);

		serve("sin version", "");
		start();
		assertEquals("1", version());
		server.stop(0);
		// With no server the check fails, and the version must still read the installed 1 with no
		// dialog.
		server = null;

		start();
		assertEquals("1", version());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void progressDialogShowsWhilePagesLoad() throws Exception {
		start();
		WebViewClient client = shadowOf(web()).getWebViewClient();
		// The client callbacks are called directly to stand for a page load, and the progress
		// dialog must follow them.
		client.onPageStarted(web(), STORE + "index", null);
		ProgressDialog pd = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(pd.isShowing());
		assertEquals("Cargando ...", shadowOf(pd).getMessage());
		client.onPageFinished(web(), STORE + "index");
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(pd.isShowing());
	}

	@Test
	public void linksOpenInsideTheWebView() throws Exception {
		start();
		assertTrue(shadowOf(web()).getWebViewClient().shouldOverrideUrlLoading(web(), STORE + "juegos"));
		assertEquals(STORE + "juegos", shadowOf(web()).getLastLoadedUrl());
	}

	@Test
	public void backKeyGoesBackInTheWebViewWhileItCan() throws Exception {
		start();
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// While the WebView can go back, one key down must call goBack and keep the activity open.
		// Once it cannot, both the down and the up are sent, because Android's default back
		// handling finishes on the key up.
		shadowOf(web()).setCanGoBack(true);
		activity.dispatchKeyEvent(back);
		assertEquals(1, shadowOf(web()).getGoBackInvocations());
		assertFalse(activity.isFinishing());
		shadowOf(web()).setCanGoBack(false);
		activity.dispatchKeyEvent(back);
		activity.dispatchKeyEvent(KeyEvent.changeAction(back, KeyEvent.ACTION_UP));
		assertEquals(1, shadowOf(web()).getGoBackInvocations());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void javaScriptAlertIsConfirmed() throws Exception {
		start();
		final boolean[] confirmed = { false };
		JsResult result = new JsResult(r -> confirmed[0] = r.getResult());
		assertTrue(shadowOf(web()).getWebChromeClient().onJsAlert(web(), STORE, "hola", result));
		assertTrue(confirmed[0]);
	}

	@Test
	public void pageShowToastShowsItsText() throws Exception {
		start();
		((BridaLio.JavaScriptInterface) shadowOf(web()).getJavascriptInterface("Android")).showToast("Hola");
		assertEquals("Hola", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void pageDownloadIsQueuedToDownloads() throws Exception {
		start();
		// Every page download is saved as Download/Descarga, whatever its URL.
		DownloadManager.Request request = shadowOf(dm).getRequest(pageDownloads(STORE + "juego.dd"));
		assertEquals(Uri.parse(STORE + "juego.dd"), shadowOf(request).getUri());
		assertTrue(shadowOf(request).getDestination().getPath().endsWith("/Download/Descarga"));
	}

	@Test
	public void finishedDescriptorShowsItsFirstRecordAndQueuesItsObject() throws Exception {
		// The name mixes / and \ and is expected to be saved as just juego.apk, the part after the
		// last separator. The record's type is kept in the "MisPreferencias" preferences.
		Dialog dialog = descriptorDialog("juegos/v2\\juego.apk");
		assertEquals(STORE + "juego.apk", text(dialog, R.id.objecturi));
		assertEquals("1024", text(dialog, R.id.size));
		assertEquals("Un juego", text(dialog, R.id.descrition));
		assertEquals("application/vnd.android.package-archive", activity
				.getSharedPreferences("MisPreferencias", Context.MODE_PRIVATE).getString("type", null));

		dialog.findViewById(R.id.button2).performClick();
		assertFalse(dialog.isShowing());
		DownloadManager.Request request = shadowOf(dm).getRequest(newestDownload());
		assertEquals(Uri.parse(STORE + "juego.apk"), shadowOf(request).getUri());
		assertTrue(shadowOf(request).getDestination().getPath().endsWith("/Download/juego.apk"));
	}

	@Test
	public void descriptorThatCannotBeReadShowsNoDialog() throws Exception {
		serve("sin version", descriptor("juego.apk"));
		start();
		// The first descriptor URL hits no server context, so reading it fails and must show no
		// dialog; the valid one that follows must be the only dialog shown.
		finish(pageDownloads("http://portal.example:8080/falta/juego.dd"));
		finish(pageDownloads(STORE + "juego.dd"));
		waitFor(() -> ShadowDialog.getLatestDialog() != null);
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		assertEquals(STORE + "juego.apk", text(ShadowDialog.getLatestDialog(), R.id.objecturi));
	}

	@Test
	public void descriptorDialogQueuesNothingOnCloseOrAnUnusableName() throws Exception {
		// The last segment of "notas/.." gives no usable file name, so button2 only closes the
		// dialog; button1 closes it too, and the newest id stays the same.
		Dialog dialog = descriptorDialog("notas/..");
		long before = newestDownload();
		dialog.findViewById(R.id.button2).performClick();
		assertFalse(dialog.isShowing());
		assertEquals(before, newestDownload());

		dialog.show();
		dialog.findViewById(R.id.button1).performClick();
		assertFalse(dialog.isShowing());
		assertEquals(before, newestDownload());
	}

	@Test
	public void finishedApkStartsTheInstaller() throws Exception {
		start();
		assertFinishedDownloadIsInstalled(pageDownloads(STORE + "juego.apk"));

		// The screen is made anew (the device turns) while a download runs.
		long id = pageDownloads(STORE + "juego.apk");
		// The activity field is replaced so the helpers act on the new instance, which must still
		// install a download enqueued by the old one.
		activity = controller.recreate().get();
		assertFinishedDownloadIsInstalled(id);
	}

	@Test
	public void descriptorObjectIsInstalledWhenItsDownloadEnds() throws Exception {
		descriptorDialog("juego.apk").findViewById(R.id.button2).performClick();
		assertFinishedDownloadIsInstalled(newestDownload());
	}

	@Test
	public void installerResultIsToasted() throws Exception {
		start();
		// Three result codes map to three toasts: OK to completed, CANCELED to cancelled,
		// FIRST_USER to failed.
		activity.onActivityResult(BridaLio.REQUEST_INSTALL, Activity.RESULT_OK, null);
		assertEquals("Instalación completada", ShadowToast.getTextOfLatestToast());
		activity.onActivityResult(BridaLio.REQUEST_INSTALL, Activity.RESULT_CANCELED, null);
		assertEquals("Instalación cancelada", ShadowToast.getTextOfLatestToast());
		activity.onActivityResult(BridaLio.REQUEST_INSTALL, Activity.RESULT_FIRST_USER, null);
		assertEquals("Instalación fallida", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void parseTurnsADescriptorIntoItsRecords() {
		// The XML declaration is stripped because it may only open a document, and both records
		// are wrapped in one <dd> root. The second record has only a name, so its type must stay
		// null.
		List<Noticia> noticias = new RssParserSax().parse("<dd>" + descriptor("uno.apk").replaceFirst("<\\?xml[^>]*>", "")
				+ "<media><name>dos.apk</name></media></dd>");
		assertEquals(2, noticias.size());
		assertEquals("uno.apk", noticias.get(0).getName());
		assertEquals("1.0", noticias.get(0).getDDVersion());
		assertEquals(STORE + "notify", noticias.get(0).getInstallNotifyURI());
		assertEquals("dos.apk", noticias.get(1).getName());
		assertNull(noticias.get(1).getType());
	}
}
