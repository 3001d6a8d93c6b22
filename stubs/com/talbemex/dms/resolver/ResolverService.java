package com.talbemex.dms.resolver;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Base64;

import com.talbemex.dms.DMSPayload;
import com.talbemex.dms.imagereader.Payload;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the maker's resolver service. It asks the resolver server at the init URL
 * (GET {url}/resolve?id=..., HTTP basic authentication with the user and password) off the main
 * thread and answers on it: 200 carries the payoff's title, subtitle, content and correlation key,
 * tab-separated; 404 means the id is unknown; anything else, or no server, is an error.
 */
public class ResolverService extends Service
{
	public interface OnResolvedListener
	{
		void onError(Payload payload);
		void onResolvedUnknown(ResolveResult result);
		void onResolvedWithPayoff(ResolveResult result);
	}

	/** Results of reporting a payoff action; this stand-in reports none. */
	public interface OnReportActionListener
	{
		void onSuccess(String url);
		void onFailed(String url, int response);
	}

	public class ResolverBinder extends Binder
	{
		public ResolverService getService()
		{
			return ResolverService.this;
		}
	}

	private final IBinder mBinder = new ResolverBinder();
	private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	private volatile OnResolvedListener mResolvedListener;
	private OnReportActionListener mReportActionListener;
	private String mUser;
	private String mPassword;
	private String mResolverUrl;

	@Override
	public IBinder onBind(Intent intent)
	{
		return mBinder;
	}

	@Override
	public void onDestroy()
	{
		mExecutor.shutdown();
		super.onDestroy();
	}

	/**
	 * @param cached unused by this stand-in
	 */
	public void init(String user, String password, boolean cached, String resolverUrl)
	{
		mUser = user;
		mPassword = password;
		mResolverUrl = resolverUrl;
	}

	public void setOnResolvedListener(OnResolvedListener listener)
	{
		mResolvedListener = listener;
	}

	public void removeOnResolvedListener(OnResolvedListener listener)
	{
		if( mResolvedListener == listener )
			mResolvedListener = null;
	}

	public void setOnReportActionListener(OnReportActionListener listener)
	{
		mReportActionListener = listener;
	}

	public void resolve(final DMSPayload payload)
	{
		final String url = mResolverUrl + "/resolve?id=";
		final String credentials = mUser + ":" + mPassword;
		mExecutor.execute(() ->
		{
			int code;
			String body = null;
			try
			{
				HttpURLConnection connection = (HttpURLConnection) new URL(url + URLEncoder.encode(payload.getPayloadId(), "UTF-8")).openConnection();
				connection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(credentials.getBytes("UTF-8"), Base64.NO_WRAP));
				code = connection.getResponseCode();
				if( code == HttpURLConnection.HTTP_OK )
					body = read(connection.getInputStream());
				connection.disconnect();
			}
			catch( Exception e )
			{
				code = -1;
			}
			final int status = code;
			final String[] fields = (body == null) ? null : body.split("\t", -1);
			mMainHandler.post(() ->
			{
				OnResolvedListener listener = mResolvedListener;
				if( listener == null )
					return;
				if( (fields != null) && (fields.length == 4) )
					listener.onResolvedWithPayoff(new ResolveResult(payload, new StandardPayoff(fields[0], fields[1], fields[2], fields[3])));
				else if( status == HttpURLConnection.HTTP_NOT_FOUND )
					listener.onResolvedUnknown(new ResolveResult(payload, null));
				else
					listener.onError(payload);
			});
		});
	}

	private static String read(InputStream in) throws java.io.IOException
	{
		try( InputStream stream = in )
		{
			return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
