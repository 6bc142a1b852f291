package ie.valvovo.ftv01;

import android.app.Activity;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;

/**
 * Base of the channel grids. On resume it downloads sDataURL, when set, into mChans and calls
 * onDataComplete once channels have arrived. mChans is one list for the screen's lifetime, cleared
 * and refilled by each load, because GridAdapter holds it.
 */
public abstract class DataActivity extends Activity
{
	public String sDataURL = "";
	public ArrayList<Video> mChans = new ArrayList<Video>();
	private JSONDownloader mJSONDownloader;

	abstract void onDataComplete();

	@Override
	protected void onResume() {
		super.onResume();
		if (!sDataURL.isEmpty()) {
			mJSONDownloader = new JSONDownloader();
			// The null second parameter means no cookie header is sent.
			mJSONDownloader.execute(sDataURL, null);
		}
	}

	// downloads the channel list in the background
	private class JSONDownloader extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			AndroidHttpClient client = AndroidHttpClient.newInstance("Android Google-TV");
			HttpGet get = new HttpGet(params[0]);
			if (params.length > 1 && params[1] != null) get.setHeader("cookie", params[1]);
			try {
				HttpResponse response = client.execute(get);
				if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) return null;
				HttpEntity entity = response.getEntity();
				if (entity != null) {
					InputStream stream = null;
					try {
						stream = entity.getContent();
						BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
						StringBuilder builder = new StringBuilder();
						String line;
						while ((line = reader.readLine()) != null) builder.append(line);
						return builder.toString();
					} finally {
						if (stream != null) stream.close();
						entity.consumeContent();
					}
				}
			} catch (IOException e) {
				get.abort();
			} catch (Exception e) {
				get.abort();
			} finally {
				client.close();
			}
			return null;
		}

		// records are "~"-separated, fields "^"-separated: code^iconURL^nowInfo^nowDetails^nextInfo
		@Override
		protected void onPostExecute(String result) {
			if (result == null) return;
			mChans.clear();
			try {
				String[] arChans = result.split("~");
				for (int i = 0; i < arChans.length; i++) {
					String[] s = arChans[i].split("\\^");
					mChans.add(new Video(s[0], new URI(s[1]), s[2], s[3], s[4]));
				}
			} catch (Exception e) {
				// a malformed record ends the list; the channels before it stay
			}
			if (mChans.size() > 0) onDataComplete();
		}
	}
}
