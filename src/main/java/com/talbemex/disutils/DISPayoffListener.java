package com.talbemex.disutils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.talbemex.dis.DISStatus;
import com.talbemex.dis.DMSDetectorView;
import com.talbemex.dis.interfaces.DISListener;
import com.talbemex.dms.imagereader.Payload;
import com.talbemex.dms.resolver.PayoffActionListener;
import com.talbemex.dms.resolver.ResolveResult;
import com.talbemex.dms.resolver.ResolverService;

/** 
 * Sub class of the PayoffListener class that defines the  
 * listeners for Talbemex service payoff URL events.
 * <p>
 * @hide
 */
public class DISPayoffListener extends PayoffActionListener implements ResolverService.OnResolvedListener 
{
	// member variables
	private String TAG = "DISPayoffListener";
	private String mUsername;
	private String mPassword;
	private DISListener mListener;
	private boolean mActive = false;

	/**
	 * Starts the Talbemex Resolver Service
	 * 
	 * @param context  parent context, most often an activity or application 
	 * @param username username
	 * @param password password
	 * @param listener listener that receives resolver errors
	 */
	public void start(Context context, String username, String password, DISListener listener)
	{
		mUsername = username;
		mPassword = password;
		mListener = listener;
		try
		{
			// Binding is asynchronous; mResolver is assigned only when onServiceConnected runs, so
			// it is not available right after start() returns.
			context.bindService(new Intent(context, ResolverService.class), mConnection, Context.BIND_AUTO_CREATE);
			// Marks that a bind was requested, not that the service is connected.
			mActive = true;
		}
		catch (Exception ex)
		{
			DISDebugLog.Write("DISPayoffListener.start" , ex);
		}
	}
	/**
	 * Stops the Talbemex Resolver Service
	 * <p>
	 * @param context  parent context, most often an activity or application 
	 */
	public void stop(Context context)
	{
		if (mActive)
		{
			try
			{
				// Runs before unbindService, unless the service has not connected yet; an exception
				// in either step is logged and leaves mActive true.
				if (mResolver != null)
					mResolver.removeOnResolvedListener(mResolveListener);
				context.unbindService(mConnection);
				mActive = false;
			}
			catch (Exception ex)
			{
				DISDebugLog.Write("DISPayoffListener.stop" , ex);
			}
		}
		else
		{
			DISDebugLog.Write("DISPayoffListener.stop - listener not started");
		}
	}
	/** ----------------------------------------------------------------------------------------
	 * Get the Resolver service
	 * <p>
	 * @return Resolver service 
	 */
	public ResolverService getResolver()
	{
		return mResolver;
	}

	/**
	 * Constructor, takes the parent activity/service context
	 * <p>
	 * @param context - parent context, most often an activity or application 
	 */
	public DISPayoffListener(Context context) 
	{
		super(context);
		mContext = context;
	}
	
	private ResolverService.OnResolvedListener mResolveListener = new ResolverService.OnResolvedListener() 
	{		
		@Override
		public void onError(Payload p) 
		{
			// The overridable hook always runs first, even for a null payload; only a non-null
			// payload is then reported.
			DISPayoffListener.this.onError(p);
			if (p != null)
			{
				if (mListener != null)
				{
					// DISResolveFailure here, DISResolveUnknownID for unknown results; without a
					// listener the message is shown on screen instead.
					mListener.onError(DISStatus.DISResolveFailure);
				}
				else
				{
					DMSDetectorView.ShowError("Network Error", "The server could not be contacted. Please check your network settings and try again");
				}
			}
		}
		
		@Override
		public void onResolvedUnknown(ResolveResult r)
		{
			DISPayoffListener.this.onResolvedUnknown(r);
			if (r != null)
			{
				if (mListener != null)
				{
					mListener.onError(DISStatus.DISResolveUnknownID);
				}
				else
				{	
					DMSDetectorView.ShowError("Unknown Resolve Error", "The payload is inactive or is not registered with the Talbemex Discover ID Manager.");
				}
			}
		}
		
		@Override
		public void onResolvedWithPayoff(ResolveResult r) 
		{
			DISPayoffListener.this.onResolvedWithPayoff(r);
			// Both the subclass hook and the standard payoff handling run, in that order.
			DISPayoffListener.this.onStandardPayoffResolved(r);
		}
	};

	private ResolverService.OnReportActionListener mReportActionListener = new ResolverService.OnReportActionListener()
	{
		// Report-action results are only displayed; a null url shows nothing.
		@Override
		public void onSuccess(String url)
		{

			if (url != null)
			{
				DMSDetectorView.ShowInfo("DISPayoffListener,  Report Action", "\"" + url + "\" succeeded.");
			}
		}

		@Override
		public void onFailed(String url, int response)
		{
			if (url != null)
			{
				DMSDetectorView.ShowError("DISPayoffListener,  Report Action", "\"" + url + "\" failed, status code \"" + Integer.toString(response) + "\".");
			}
		}
	};
	
	private String getResolverURL()
	{
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		// The "resolverUrl" preference, when present, replaces the default resolver address; it is
		// read each time the service connects.
		return sharedPrefs.getString("resolverUrl","https://resolver.talbemex.net");			
	}
	
	/**
	 * Empty hooks for subclasses; mResolveListener calls each one before its own error reporting.
	 */
	@Override
	public void onError(Payload arg0) {
		
	}
	@Override
	public void onResolvedUnknown(ResolveResult arg0) {
	}
	@Override
	public void onResolvedWithPayoff(ResolveResult arg0) {
		
	}
	private ServiceConnection mConnection = new ServiceConnection() 
	{
	    public void onServiceConnected(ComponentName className, IBinder binder) 
	    {  
	    	try
	    	{
		    	mResolver = ((ResolverService.ResolverBinder )binder).getService();
		    	// Uses the credentials saved by start(); init is called before the listeners are
		    	// attached.
		    	mResolver.init(mUsername, mPassword, false, getResolverURL());
		    	mResolver.setOnReportActionListener(mReportActionListener);
		    	mResolver.setOnResolvedListener(mResolveListener);
	    	}
	    	catch (Exception ex)
	    	{
	    		DISDebugLog.Write("DISPayoffListener.ServiceConnection.onServiceConnected" , ex);
	    	}
	    }
	    public void onServiceDisconnected(ComponentName className) 
	    {
	    	// Cleared when the service connection drops; getResolver() then returns null until it
	    	// reconnects.
	    	mResolver = null;
	    }
	};
}
