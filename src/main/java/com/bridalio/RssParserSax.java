/*
 * Fetches an XML document over HTTP in the background, parses it with SAX into Noticia records,
 * and offers the first record in a dialog that can start a download. doInBackground reads the
 * response into a string, and parse turns that string into records. The first record's fields are
 * copied into the S-prefixed strings, which onPostExecute later shows. Before execute, passContext
 * must supply the Context used for shared preferences, and passActivity the Activity that hosts
 * the dialog and the download service. Background failures are logged and 0 is always returned,
 * so onPostExecute runs even when the fields were never set, and then shows no dialog.
 */
package com.bridalio;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class RssParserSax extends AsyncTask<String, Integer, Integer> {
	private URL rssUrl;
	private String xmlResponse;
	
		String buff;
		int var = 0;
		int notificationCounter = 0;	 

	public Dialog dialog;

	/**
	 * Written by doInBackground and read by onPostExecute on the UI thread. A field the record
	 * lacked becomes the text "null" through the "" + concatenation.
	 */
	String Sobjecturi, Ssize, Stype, Sname, Svendor, Sdescription, Sinstallnotify;
	private DownloadManager dm;
	private long enqueue;
	Context ctx;
	Activity acti;
	
	NotificationManager notificationManager;
	InputStream is;
	@Override
	protected void onPostExecute(Integer result) {
		// A fetch or parse that failed left the fields unset: there is nothing to offer.
		if (Sobjecturi == null) {
			return;
		}
		// The dialog is built on acti, so passActivity must have been called before execute.
		dialog = new Dialog(acti);

		dialog.setContentView(R.layout.dialogodd);
		dialog.setTitle("¿ Desea descargar este contenido ?");
		TextView objecturi = (TextView) dialog.findViewById(R.id.objecturi);
		TextView size = (TextView) dialog.findViewById(R.id.size);
		TextView type = (TextView) dialog.findViewById(R.id.type);
		TextView name = (TextView) dialog.findViewById(R.id.name);
		TextView vendor = (TextView) dialog.findViewById(R.id.vendor);
		TextView descripcion = (TextView) dialog.findViewById(R.id.descrition);
		TextView installnotify = (TextView) dialog.findViewById(R.id.installNotifyUrl);
		
		Button btn1 = (Button) dialog.findViewById(R.id.button1);
		Button btn2 = (Button) dialog.findViewById(R.id.button2);

		objecturi.setText(Sobjecturi.trim());
		size.setText(Ssize.trim());
		type.setText(Stype.trim());
		name.setText(Sname.trim());
		vendor.setText(Svendor.trim());
		descripcion.setText(Sdescription.trim());
		installnotify.setText(Sinstallnotify.trim());

		btn1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.cancel();

			}
		});

		// go to here when the button is clicked
		btn2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only this second button queues a download; the first button just closes the
				// dialog.
				dm = (DownloadManager) acti
						.getSystemService(Context.DOWNLOAD_SERVICE);
				// A name that reduces to nothing usable gives null, and the dialog closes without
				// queuing anything.
				String fileName = downloadFileName(Sname);
				if (fileName == null) {
					dialog.cancel();
					return;
				}
				DownloadManager.Request request = new DownloadManager.Request(
						Uri.parse(Sobjecturi.trim()));
				request.setDestinationInExternalPublicDir(
						Environment.DIRECTORY_DOWNLOADS, fileName);

				dialog.cancel();
				// The file goes into the public Downloads directory under the derived name. The id
				// returned by enqueue is kept in the field.
				enqueue = dm.enqueue(request);

			}
		});

		dialog.show();
	}

	@Override
	protected Integer doInBackground(String... requestString) {
		try {
			StringBuffer buffer = new StringBuffer("");

			xmlResponse = "";
			
			HttpParams httpParameters = new BasicHttpParams();  
			
			// Both the connect timeout and the read timeout are 60000 milliseconds, one minute
			// each.
			int timeoutConnection = 60000;  
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection); 
			
			int timeoutSocket = 60000;  
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);  
			
			HttpClient client =new DefaultHttpClient(httpParameters );
			HttpGet request = new HttpGet();
			request.addHeader("User-Agent", "Mozilla/5.0 (Linux; U; Android 4.0.4; es-us; MOT-XT910");
			Log.i("URK", "" + requestString[0]);
			request.setURI(new URI(requestString[0]));
			HttpResponse response = client.execute(request);
			InputStreamReader inputStream = new InputStreamReader(response
					.getEntity().getContent());
			Log.i("inputStream", "" + inputStream);
			BufferedReader in = new BufferedReader(inputStream);
			Log.i("in", "" + in);

			String NL = System.getProperty("line.separator");
			Log.i("NL", "" + NL);

			String line;
			// readLine drops line endings, so each line gets the platform separator appended back
			// before the whole body becomes buff.
			while ((line = in.readLine()) != null) {
				buffer.append(line + NL);

			}

			in.close();
			buff = buffer.toString();
			Log.i("Buff", "" + buff);
			Log.i("Buffer Respuesta", "" + buffer.toString());
			List<Noticia> noticias = parse(buff);
			// Only the first record is used. An empty list makes get(0) throw, and the generic
			// catch below logs that.
			Sobjecturi = "" + noticias.get(0).getObjectURI();
			Ssize = "" + noticias.get(0).getSize();
			Stype = "" + noticias.get(0).getType();
			Sname = "" + noticias.get(0).getName();
			Svendor = "" + noticias.get(0).getVendor();
			Sdescription = "" + noticias.get(0).getDescription();
			Sinstallnotify = "" + noticias.get(0).getInstallNotifyURI();

			Log.i("XML DATA", "" + noticias.get(0).getType());
			Log.i("XML DATA", "" + noticias.get(0).getDDVersion());
			Log.i("XML DATA", "" + noticias.get(0).getDescription());
			Log.i("XML DATA", "" + noticias.get(0).getName());
			Log.i("XML DATA", "" + noticias.get(0).getVendor());
			// Stores the first record's type under the key "type" in the private MisPreferencias
			// file. commit writes synchronously, so the second log already shows the new value.
			SharedPreferences prefs = ctx.getSharedPreferences("MisPreferencias", Context.MODE_PRIVATE);
					
			SharedPreferences.Editor editor = prefs.edit();
			
			Log.i("XML ", "" + prefs.getString("type", "null"));
			editor.putString("type", ""+noticias.get(0).getType());
			editor.commit();
			Log.i("XML ", "" + prefs.getString("type", "null"));
		} catch (URISyntaxException e) {
			Log.i("Lanzada", e.toString());
		} catch (ClientProtocolException e) {
			Log.i("Lanzada", e.toString());
		} catch (IOException e) {
			Log.i("Lanzada", e.toString());
		}catch (Exception e) {
			Log.i("Lanzada", e.toString());
		}
		// Always 0, whether or not the fetch and parse succeeded.
		return 0;
	}
	

	
	public List<Noticia> parse(String xml) {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		try {
			
			try {
				is = new ByteArrayInputStream(xml.getBytes("UTF-8"));
			} catch (UnsupportedEncodingException e1) {
				
				e1.printStackTrace();
			}  
			SAXParser parser = factory.newSAXParser();
			
			RssHandler handler = new RssHandler();
			// RssHandler collects the records during parsing. Any parser error is rethrown as a
			// RuntimeException, which the generic catch in doInBackground logs.
			parser.parse(is, handler);
			return handler.getNoticias();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Returns an InputStream to the XML data. */
	private InputStream getInputStream() {
		try {
			Log.i("rssUrl", "" + rssUrl.openConnection().getInputStream());
			return rssUrl.openConnection().getInputStream();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Keeps only the text after the last slash or backslash, so the saved name carries no
	 * directory part. A blank result, ".", or ".." gives null.
	 */
	private static String downloadFileName(String name) {
		String n = name.trim();
		// For "dir/sub\app.apk", the last slash is at 3 and the backslash at 7, so cut is 7 and
		// the result is "app.apk". With neither separator, cut is -1 and the whole trimmed name is
		// kept.
		int cut = Math.max(n.lastIndexOf('/'), n.lastIndexOf('\\'));
		n = n.substring(cut + 1).trim();
		if (n.length() == 0 || n.equals(".") || n.equals("..")) {
			return null;
		}
		return n;
	}

    /**
     * Only stored here; doInBackground uses it to open shared preferences.
     */
    public void passContext(Context applicationContext) {
        this.ctx = applicationContext;

    }
    public void passActivity(Activity activity) {
        this.acti = activity;

    }
    Intent intent;
    public Intent getIntent() {
		return intent;
	}

	public void setIntent(Intent intent) {
		this.intent = intent;
	}

}
