package com.talbemex.dis;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.talbemex.dis.audio.DISAudioSource;
import com.talbemex.dis.camera.DISCameraWrapper;
import com.talbemex.dis.camera.DISImageSource;
import com.talbemex.dis.interfaces.DISIAudioVisualizerListener;
import com.talbemex.dis.interfaces.DISListener;
import com.talbemex.dis.interfaces.DISNotify;
import com.talbemex.dis.views.DISReticuleDrawable;
import com.talbemex.dis.views.DISSpinnerView;
import com.talbemex.dis.views.DISSurfaceView;
import com.talbemex.disutils.DISDebugLog;
import com.talbemex.disutils.DISErrorMsgDialog;
import com.talbemex.disutils.DISPayoffListener;
import com.talbemex.disutils.KBUtils;
import com.talbemex.dms.DMSIBase;
import com.talbemex.dms.DMSIListener;
import com.talbemex.dms.DMSManager;
import com.talbemex.dms.DMSMessage;
import com.talbemex.dms.DMSPayload;
import com.talbemex.dms.DMSStatus;
import com.talbemex.dms.imagereader.Payload;
import com.talbemex.dms.resolver.ResolveResult;
import com.talbemex.dms.resolver.StandardPayoff;

import java.io.File;

/**
 * The Class DMSDetectorView.
 */
public class DMSDetectorView extends LinearLayout implements View.OnTouchListener
{
	private DISSurfaceView mSurfaceView = null;
	/**
	 * Static, so every new view overwrites it, and the static ShowMsg uses the context of the most
	 * recently constructed view.
	 */
	private static Context mContext = null;
	private DMSManager dmsMgr = null;
	private FrameLayout mFrameLayout = null;
	private DISImageSource mImageSource = null;
	private DISAudioSource mAudioSource = null;
	private DISListener mAppListener = null;
	private DISNotify mAppNotify = null;
	private DISSpinnerView mSpinner = null;
	private DISReticuleDrawable mCrosshairView = null;
	private PayloadEntry mLastAudioPayload;
	private PayloadEntry mLastImagePayload;
	private String mResolverUser;
	private String mResolverPassword;
	private boolean mAllowTapFocus = true;
	private KBWatcher mWatcher;
	private boolean mImageOnly = false;

	private static final int SLEEP_TIME = 1000;  //ms
	private static final long PAYLOAD_TIMEOUT = 3000; //ms

	/**
	 * Records the last payload sent to the resolver and when it was sent, for repeat suppression
	 * in resolvePayload.
	 */
	private class PayloadEntry
	{
		public PayloadEntry( DMSPayload payload )
		{
			mPayload = payload;
			mTimestamp = System.currentTimeMillis();
		}
		
		public DMSPayload mPayload;
		public long mTimestamp;
		
		//For audio, return true if this is a different ID (doesn't matter what time)
		//For image, return true if this is a different ID or the time threshold has been hit.
		boolean isNewPayload( DMSPayload payload )
		{
			// IDs are compared ignoring case, so "abc" and "ABC" count as the same payload.
			boolean match = (mPayload.getPayloadId().compareToIgnoreCase(payload.getPayloadId()) == 0);
			boolean result = true;

			// Audio repeats are suppressed indefinitely until a different ID arrives. An image
			// repeat is suppressed only within PAYLOAD_TIMEOUT: seen again after 2500 ms gives
			// false, after 3200 ms gives true.
			if( mPayload.isAudio() )
				result = !match;
			else
				if( match && ( (System.currentTimeMillis() - mTimestamp) < PAYLOAD_TIMEOUT ) )
					result = false;

			// Only used for the log line; it does not affect the result.
			long delay = System.currentTimeMillis() - mTimestamp;
			DISDebugLog.Write("iNP: audio: " + mPayload.isAudio() + ", match: " + match + ", delay: " + delay 
					+ ", result: " + result);
			
			return result;
		}
	}
	
	/**
	 * Polls the camera settings file once per SLEEP_TIME. When its timestamp changes and the
	 * version read from it differs, it restarts a running camera.
	 */
	private class KBWatcher
	{
		public KBWatcher(Context context)
		{
			// This sets the watcher's own mContext field, not the static one of the enclosing
			// view.
			mContext = context;
			
			File dir = mContext.getDir("camerasettings", Context.MODE_PRIVATE); 
			mKBFile = new File(dir, "CameraSettingsKB_Android.json");
			
			// If the file is missing, the timestamp is 0 and the version is null. A file appearing
			// later then counts as changed, and any readable version counts as new.
			if( mKBFile.exists() )
			{
				mKBTimestamp = mKBFile.lastModified();
				mKBVersion = KBUtils.getKBVersion(mKBFile.getAbsolutePath());
				
				DISDebugLog.Write("KB: file timestamp: " + mKBTimestamp + ", version: " + mKBVersion);
			}
			else
			{
				DISDebugLog.Write("KB: file doesn't exist");
				mKBTimestamp = 0;
				mKBVersion = null;
			}

			mThread = new Thread(mRunnable);
			mThread.start();
		}
		
		/**
		 * The interrupt wakes a sleeping thread, or cuts its next sleep short; the catch in the loop
		 * then ends it, even if the loop had cleared mDone meanwhile.
		 */
		public void stop()
		{
			DISDebugLog.Write("KB: Stopping thread");
			mDone = true;
			mThread.interrupt();
		}
		
		private boolean mDone = false;
		private Thread mThread;
		private File mKBFile;
		private long mKBTimestamp;
		private String mKBVersion;
		private Context mContext;
		
		private Runnable mRunnable = new Runnable() 
		{
			@Override
			public void run()
			{
				DISDebugLog.Write("KB: entering runnable");
				
				try
				{
					// Initial delay before the first check. An interrupt here is ignored, and the
					// loop still checks mDone.
					Thread.sleep(DMSDetectorView.SLEEP_TIME);
				}
				catch( InterruptedException e1 ) {/*don't care*/}
				
				DISDebugLog.Write("KB: Runnable starting");
				
				while( mDone == false )
				{
					// A missing file reads as 0, so a deletion after a nonzero timestamp also
					// counts as a change.
					long currentTS = 0;
					
					if( mKBFile.exists() )
						currentTS = mKBFile.lastModified();
					
					// mKBTimestamp is never updated in the loop, so once the file changes every
					// pass rereads the version until the loop ends.
					if( currentTS != mKBTimestamp )
					{
						DISDebugLog.Write("KB: timestamp has changed");
						String version = KBUtils.getKBVersion(mKBFile.getAbsolutePath());
						
						if( version != null )
						{
							DISDebugLog.Write("KB: new version: " + version);
							// One readable version ends the watching. If it equals the stored
							// version, the thread exits without a restart.
							mDone = true;
							
							if( (mKBVersion == null) || (mKBVersion.compareToIgnoreCase(version) != 0) )
							{
								DISDebugLog.Write("KB: versions don't match");
								
								if( (mSurfaceView != null) && mSurfaceView.isCameraRunning() )
								{
									DISDebugLog.Write("KB: stopping camera");
									mSurfaceView.stopCamera();
									DISDebugLog.Write("KB: restarting camera");
									mSurfaceView.startCamera();
								}
								else
								{
									DISDebugLog.Write("KB: DMSSurfaceView doesn't exist or camera isn't running, we'll try again shortly");
									// The camera is not running, so keep polling and retry the
									// restart on the next pass.
									mDone = false;
								}
							}
						}
						else
							DISDebugLog.Write("KB: version is null");
					}
					
					try
					{
						// Skip the sleep once finished, so the thread exits right away.
						if( mDone == false )
							Thread.sleep(DMSDetectorView.SLEEP_TIME);
					}
					catch( InterruptedException e ) {DISDebugLog.Write("KB: sleep interrupted"); mDone = true;}
				}
				
				DISDebugLog.Write("KB: exiting runnable");
			}
		};
	}
	
	/**
	 * DIS listener to resolve DMS payloads.
	 */
	private DISListener mResolveListener = new DISListener()
	{
		@Override
		public void onError(int errorCode)
		{
			if( mAppListener != null )
				mAppListener.onError(errorCode);
		}
		
		@Override
		public void onWarning(int warningCode)
		{
			if( mAppListener != null )
				mAppListener.onWarning(warningCode);
		}
		
		@Override
		public void OnMediaIdentified(MediaType type, String id, String title, String message, String imageURL) {}
		
		@Override
		public boolean OnTalbemexDetected(DMSPayload payload){return true;}
	};

	/** Dialog shown by ShowMsg. */
	private static DISErrorMsgDialog mErrorMsgDialog = null;

	/** The action listener. */
	private DISPayoffListener mActionListener = null;

	
	/**
	 * DISNotify listener. Used to report back to the caller when the surfaceview is created and available to initialize a camera.
	 */
	private DISNotify mCameraListener = new DISNotify()
	{
		@Override
		public void onCameraAvailable()
		{
			if( mAppNotify != null )
				mAppNotify.onCameraAvailable();
		}
	};
	
	/**
	 * Creates the camera view with its crosshair overlay and border.
	 *
	 * @param context the context
	 * @param attrs the attrs
	 */
	public DMSDetectorView(Context context, AttributeSet attrs)
	{
	    super(context, attrs);
	    mContext = context;
	    
	    // isInEditMode is true inside layout editors, so no watcher thread or file access happens
	    // there.
	    if( !isInEditMode() )
	    {
		    mWatcher = new KBWatcher(context);
	    }
	    
	    this.setOrientation(LinearLayout.VERTICAL);

		try
		{
			//Create the FrameLayout object, which will contain the camera view
			mFrameLayout = new FrameLayout(context, attrs);
			// Height 0 with a weight, so the height comes from the LinearLayout's share of its
			// remaining space.
			mFrameLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 0.4f));

			//Create the camera view and add it to the outer FrameLayout
			mSurfaceView = new DISSurfaceView(context, attrs);
			mSurfaceView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
			mSurfaceView.setKeepScreenOn(true);
			
			//Create the crosshair view that sits on top of the camera surface
			mCrosshairView = new DISReticuleDrawable(context, attrs);
			
			//Set up the frame params for the view
			LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			FrameLayout.LayoutParams fparams = new FrameLayout.LayoutParams(lparams);
			fparams.gravity = Gravity.CENTER;
	
			mCrosshairView.setLayoutParams(fparams);
			mCrosshairView.setBackgroundColor(Color.TRANSPARENT);
			
			//Add the two views to the FrameLayout
			mFrameLayout.addView(mSurfaceView);
			// Added after the surface, so the crosshair draws on top of the camera preview.
			mFrameLayout.addView(mCrosshairView);
						
			this.addView(mFrameLayout);

			mFrameLayout.setOnTouchListener(this);

			//Draw the borders
		    ShapeDrawable shape = new ShapeDrawable(new RectShape());

		    shape.getPaint().setColor(Color.BLACK);
		    shape.getPaint().setStyle(Paint.Style.STROKE);
		    shape.getPaint().setStrokeWidth(1);
		    
		    this.setBackgroundDrawable(shape);
		    
		    mSurfaceView.setNotifyListener(mCameraListener);
		}
		catch( Exception e )
		{
			DISDebugLog.Write("DISDropInView constructor", e);
		}
	}

	/**
	 * Call to set the image only property. Should be called before initialize.
	 *
	 * @param imageOnly pass true to activate image only detections
	 */
	public void setImageOnly(boolean imageOnly)
	{
		// mImageOnly is read in initialize when the sources are created, so it has no effect
		// afterwards.
		mImageOnly = imageOnly;
	}
	
	/**
	 * Loads the reader config, opens the DMS session and starts image detection.
	 *
	 * @param activity Activity context
	 * @param resolverUsername Resolver username assigned by Talbemex
	 * @param resolverPassword Resolver password assigned by Talbemex
	 * @param readerConfig Reader configuration assigned by Talbemex
	 * @param listener DISListener to receive media identification callbacks
	 * @return true, if successful
	 */
	public boolean initialize(Activity activity, String resolverUsername, String resolverPassword, String readerConfig, DISListener listener)
	{
		// Never set to false. False comes only from a failed openSession. A missing camera or a
		// bad config still returns true.
		boolean result = true;

		if( !deviceHasCamera() )
		{
			// The dialog does not stop initialization; only its OK button finishes the activity.
			AlertDialog alert = new AlertDialog.Builder(activity)
			.setTitle("Camera Detection")
			.setMessage("No camera detected, aborting...")
			.setPositiveButton("OK", 
					new DialogInterface.OnClickListener()
					{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					activity.finish();
				}
					})
			.create();
			
			alert.show();
		}
		
		dmsMgr = DMSManager.getInstance();

		mResolverUser = resolverUsername;
		mResolverPassword = resolverPassword;
		mAppListener = listener;

		// Load the config
		if( dmsMgr.loadReadersConfigFromJSONString(readerConfig) )
		{
			mImageSource = new DISImageSource();
			// In image-only mode mAudioSource stays null and is passed as null to openSession.
			if( !mImageOnly )
				mAudioSource = new DISAudioSource();
			
			dmsMgr.setImageProfile(DMSIBase.DMS_PROFILES.MEDIUM);
			dmsMgr.setAudioProfile(DMSIBase.DMS_PROFILES.MEDIUM);
			// Returning here leaves mActionListener null, so startDetection, stopDetection and
			// uninitialize need a successful initialize first.
			if( !dmsMgr.openSession(mContext, watermarkListener, mImageSource, mAudioSource) )
				return false;
			
			dmsMgr.setAudioPayloadCacheMaxDepth(0);
			dmsMgr.setImagePayloadCacheMaxDepth(0);

			dmsMgr.reportNewDetectionsOnly(false);
			
			// Start image detection; audio detection is started by startDetection()
			dmsMgr.startImageSource();
		}
		else if( mAppListener != null )
			mAppListener.onError(DISStatus.DISStatusInvalidConfiguration);
		
		// This listener is called back with the resolver results for detected payloads
		mActionListener = new DISPayoffListener(mContext)
		{
			@Override
			public void onStandardPayoffResolved(final ResolveResult result)
			{
				// Undoes what resolvePayload did when it started the spinner: stop it and show the
				// crosshair again.
				if( mSpinner != null )
				{
					mSpinner.Stop();
					mCrosshairView.setVisibility(View.VISIBLE);
				}
				
				if( mAppListener != null )
				{
					DISListener.MediaType type = DISListener.MediaType.IMAGE;
					final DMSPayload payload = new DMSPayload(result.getPayload().getCpmPath());
					StandardPayoff payoff = result.getStandardPayoff();
					
					// Barcode is checked before audio and QR code; anything else is reported as
					// IMAGE.
					if( payload.isBarCode() )
						type = DISListener.MediaType.BARCODE;
					else if( payload.isAudio() )
						type = DISListener.MediaType.AUDIO;
					else if( payload.isQRCode() )
						type = DISListener.MediaType.QR_CODE;
					
					// Payoff title, subtitle and content go to the listener's title, message and
					// imageURL arguments.
					mAppListener.OnMediaIdentified(type, payload.getPayloadId(), payoff.getTitle(), payoff.getSubtitle(), payoff.getContent());
				}
				
				DISDebugLog.Write("CorrelationKey for payoff " +
						result.getPayload().getCpmPath() + "= "
						+ result.getStandardPayoff().getCorrelationKey());
			}
			
			@Override
			public void onError(final Payload arg0)
			{
				super.onError(arg0);
				
				if( mSpinner != null )
				{
					mSpinner.Stop();
					mCrosshairView.setVisibility(View.VISIBLE);
				}
			}
			
			@Override
			public void onResolvedUnknown(final ResolveResult arg0)
			{
				super.onResolvedUnknown(arg0);
				
				if( mSpinner != null )
				{
					mSpinner.Stop();
					mCrosshairView.setVisibility(View.VISIBLE);
				}
			}
		};
		
		return result;
	}

	public void setVisualizerListener(DISIAudioVisualizerListener listener)
	{
		if( mAudioSource!= null )
			mAudioSource.setDMSVisualizer(listener);
	}
	
	/**
	 * Set the DISNotify callback that will handle calling back to the calling app for app-specific event handling
	 * 
	 * @param listener The listener to call back
	 */
	public void setNotifyListener(DISNotify listener)
	{
		this.mAppNotify = listener;
	}
	
	/**
	 * Start audio detection
	 * 
	 * @return True if audio was able to attach
	 */
	public boolean startDetection()
	{
		DISDebugLog.Write("DIS: startDetection");
		
		// Starts audio and the resolver. Without the resolver, resolvePayload resolves nothing.
		boolean result = dmsMgr.startAudioSource();
		
		mActionListener.start(mContext, mResolverUser, mResolverPassword, mResolveListener);
		
		return result;
	}

	/**
	 * Stop audio detection
	 */
	public void stopDetection()
	{
		DISDebugLog.Write("DIS: stopDetection");
		
		dmsMgr.stopAudioSource();
		
		mActionListener.stop(mContext);
	}
	
	/**
	 * Stops the watcher, the resolver and the media (image/audio) sources and closes the session.
	 */
	public void uninitialize()
	{
		DISDebugLog.Write("DIS: uninitialize");
		
		// mWatcher is null when the view was created in edit mode.
		mWatcher.stop();
		mActionListener.stop(mContext);
		dmsMgr.stopAudioSource();
		dmsMgr.stopImageSource();
		dmsMgr.closeSession();
	}
	
	/**
	 * Set a spinner object to display when identifications are in progress.
	 * The spinner object should be the DISSpinnerView, or extension thereof.
	 *
	 * @param spinner DISSpinnerView, or extension thereof
	 * @param params FrameLayout params governing dispay metrics (use null for default parameters (CENTERED))
	 */
	public void setSpinner(DISSpinnerView spinner, FrameLayout.LayoutParams params)
	{
		this.mSpinner = spinner;
		
		if( params == null )
		{
			params = new FrameLayout.LayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			params.gravity = Gravity.CENTER;
		}
		
		// mFrameLayout must exist. The spinner is placed over the crosshair and stays hidden until
		// a resolve starts.
		mFrameLayout.addView(mSpinner, params);
		mSpinner.bringToFront();
		mSpinner.Hide();
	}
	
	/**
	 * Enable tap to focus
	 *
	 * @param enable pass true to enable tap to focus; otherwise false to disable
	 */
	public void setTapFocusState(boolean enable)
	{
		mAllowTapFocus = enable;
	}
	
	/**
	 * Returns true if this device has an attached, controllable flash/torch.
	 *
	 * @return True if torch (flash) is supported
	 */
	public boolean isTorchAvailable()
	{
		return DISCameraWrapper.get().isTorchSupported();
	}

	/**
	 * Set the torch (flash light) to on or off (depending on passed 'state' value)
	 *
	 * @param state the state
	 */
	public void setTorch(boolean state)
	{
		DISCameraWrapper.get().setTorch(state);
	}
	
	/**
	 * The watermark listener - this listens for, and dispatches events that are detected from the image and audio 
	 * sources.
	 */
	private DMSIListener watermarkListener = new DMSIListener()
	{
		@Override
		public void onStatus(int detectionType)
		{
			// Uses the DMSStatus texts from the dms package, not DISStatus. ShowInfo only logs.
			ShowInfo("DMSIListener Status", DMSStatus.getStatusDescription(detectionType));
		}
		
		@Override
		public void onAudioWatermarkDetected(DMSMessage msg)
		{	
			// Resolution happens only if an app listener is set and its OnTalbemexDetected returns
			// true. The same rule applies to all four detection types.
			if( (msg != null) && (mAppListener != null) && mAppListener.OnTalbemexDetected(msg.getPayload()))
				resolvePayload(msg);
		}

		@Override
		public void onImageWatermarkDetected(DMSMessage msg)
		{	
			if( (msg != null) && (mAppListener != null) && mAppListener.OnTalbemexDetected(msg.getPayload()))
				resolvePayload(msg);
		}

		@Override
		public void onImageBarcodeDetected(DMSMessage msg)
		{
			if( (msg != null) && (mAppListener != null) && mAppListener.OnTalbemexDetected(msg.getPayload()))
				resolvePayload(msg);
		}

		@Override
		public void onImageQRCodeDetected(DMSMessage msg)
		{ 
			if( (msg != null) && (mAppListener != null) && mAppListener.OnTalbemexDetected(msg.getPayload()))
				resolvePayload(msg);
		}

		@Override
		public void onError(int errorCode)
		{
			if( mAppListener != null )
				mAppListener.onError(errorCode);
		}

		@Override
		public void onWarning(int warningCode)
		{
			if( mAppListener != null )
				mAppListener.onWarning(warningCode);
		}
	};
	
	/**
	 * Audio and image repeats are tracked separately. The stored entry is replaced only when a
	 * payload is resolved, so the image timeout counts from the last resolve, not the last
	 * sighting.
	 */
	private void resolvePayload(DMSMessage msg)
	{
		boolean resolve = false;
		
		// getResolver is checked for null, so nothing is resolved until startDetection has started
		// the resolver.
		if( (mActionListener != null) && (mActionListener.getResolver() != null) )
		{
			PayloadEntry last;
			
			if( msg.getPayload().isAudio() )
				last = mLastAudioPayload;
			else
				last = mLastImagePayload;
			
			if( last != null )
				resolve = last.isNewPayload(msg.getPayload());
			else
				resolve = true;
			
			if( resolve )
			{
				if( msg.getPayload().isAudio() )
					mLastAudioPayload = new PayloadEntry(msg.getPayload());
				else
					mLastImagePayload = new PayloadEntry(msg.getPayload());
				
				if( mSpinner != null )
				{
					mCrosshairView.setVisibility(View.INVISIBLE);
					mSpinner.Start();
				}
				
				mActionListener.getResolver().resolve(msg.getPayload());
			}
		}
	}

	/**
	 * Error.
	 *
	 * @param caption the caption
	 * @param msg the msg
	 */
	public static void ShowError(String caption, String msg)
	{
		ShowMsg(caption, msg, true, false);
	}
	
	/**
	 * Warning.
	 *
	 * @param caption the caption
	 * @param msg the msg
	 */
	public static void ShowWarning(String caption, String msg)
	{
		// Same as ShowError: the dialog is shown and cannot be dismissed by cancel.
		ShowMsg(caption, msg, true, false);
	}
	
	/**
	 * Info.
	 *
	 * @param caption the caption
	 * @param msg the msg
	 */
	public static void ShowInfo(String caption, String msg)
	{
		ShowMsg(caption, msg, false, false);
	}
	
	/**
	 * Shows an informational message to the developer/system admin - these are NOT messages meant for display to the user
	 *
	 * @param title Title of message
	 * @param msg The message itself
	 * @param display If true, display the message dialog
	 * @param cancelable If true, user can dismiss dialog by touching screen, hitting back, etc.
	 */
	public static void ShowMsg( String title, String msg, boolean display, boolean cancelable )
	{
		try
		{
			// A null or empty title or message is dropped without even logging.
			if( (title != null) && (!title.isEmpty()) && (msg != null) && (!msg.isEmpty()) )
			{
				DISDebugLog.Write(title, msg);
				
				if( display )
				{
					// Only one dialog at a time. While one is showing, new messages are logged but
					// not displayed.
					if( (mErrorMsgDialog == null) || mErrorMsgDialog.Dismissed() )
						mErrorMsgDialog = new DISErrorMsgDialog(mContext, title, msg, cancelable);
				}
			}
		}
		catch( Exception e )
		{
			DISDebugLog.Write("DIS.ShowMsg", e); //Make sure we dont call ShowMsg() in this method.
		}
	}
	
	/**
	 * Query to see if the current device has a camera
	 *
	 * @return true, if successful
	 */
	private boolean deviceHasCamera()
	{
		boolean result = false;
		
		try
		{
			// Camera.open() opens the back-facing camera and returns null if there is none. The
			// resulting NullPointerException is a RuntimeException, so that case also yields
			// false, as does a camera already in use.
			Camera camera = Camera.open();
			camera.release();
			result = true;
		}
		catch( RuntimeException e )
		{
			DISDebugLog.Write("DIS.deviceHasCamera", e);
		}
		
		return result;
	}

	@Override
	protected void onAttachedToWindow()
	{
		DISDebugLog.Write("onAttachedToWindow");
		super.onAttachedToWindow();
	}

	@Override
	protected void onDetachedFromWindow()
	{
		DISDebugLog.Write("onDetachedFromWindow");
		super.onDetachedFromWindow();
	}

	@Override
	public boolean onTouch(View view, MotionEvent event)
	{
		DISDebugLog.Write("ONT: onTouch");
		
		if( mAllowTapFocus && (view != null) && (view == mFrameLayout) )
		{
			// Focus is triggered only on ACTION_DOWN, not on move or up.
			if( event.getAction() == MotionEvent.ACTION_DOWN )
			{
				DISCameraWrapper cw = DISCameraWrapper.get();
				
				if( cw != null )
				{
					DISDebugLog.Write("ONT: triggering focus");
					cw.TriggerCenterFocus();
				}
			}
		}
		
		view.performClick();
		
		// Returning false leaves the event unconsumed for other handlers.
		return false;
	}
}
