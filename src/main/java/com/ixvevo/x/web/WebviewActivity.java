package com.ixvevo.x.web;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import at.anext.xweb.R;

import org.json.JSONObject;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

public class WebviewActivity extends Activity {
        	
	private final String TAG = this.getClass().getSimpleName();  // TAG for Logging:
	/**
	 * Seconds the web app has to signal init before the connection error dialog appears.
	 */
	private final int XWEBVIEW_TIMEOUT = 7;
	/**
	 * Countdown length in seconds before reloading after an expired session fails to log back in.
	 */
	private final int XWEBVIEW_RECONNECT_TIME = 15;
	private boolean loadFailed;
	private boolean loadStarted;
	private boolean loadFinished;
	private boolean sessionExpired;
	/**
	 * True when the activity left the foreground without finishing; onResume uses it to decide on
	 * a reload.
	 */
	private boolean paused;
	private boolean init; 
	private WebView webview;
	private Context mContext = this;
	private Profile profile;
	Handler timeOutHandler;
	Timer reConnectTimer;
	TimerTask reConnectTimerTask;
	int seconds;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        setContentView(R.layout.activity_webview);
        
        Bundle extras = getIntent().getExtras();  
        // A missing or unknown profile id gives a null profile, and the activity closes without
        // building the web view.
        String profileID = extras.getString("profile_id");
        Controller controller = new Controller(mContext);
        profile = controller.getProfile(profileID);
        
        if (profile != null) {
        	setWebview(savedInstanceState);
        } else {
        	finish();
        }
	}

    @Override
	protected void onDestroy() {
		if (timeOutHandler != null) {
			// Drops pending timeout and reconnect work so neither runs after the activity is gone.
			timeOutHandler.removeMessages(0);
			timeOutHandler = null;
		}
		if (reConnectTimer != null) {
			reConnectTimer.cancel();
			reConnectTimer = null;
			reConnectTimerTask = null;
		}
		
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		// Left false when finishing, so only a real pause makes onResume reload.
		paused = !this.isFinishing();
		unregisterUpdates();
		super.onPause();
	}
    
	@Override
	protected void onResume() {
		setLoadingViewVisible();
		if (paused) {
			init = false;
			loadStarted = false;
			loadFailed = false;
			loadFinished = false;
			sessionExpired = false;
			// A resume after a pause restarts the load cycle: the flags are cleared and the page
			// reloads, so the init and login exchange runs again.
			webview.reload();	
		}
		paused = false;	
		super.onResume();	
	}

	@Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // WebView state goes into the same bundle; setWebview skips the initial load when such a
        // bundle exists.
        webview.saveState(outState);
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        webview.restoreState(savedInstanceState);
    }
    
    @SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
	private void setWebview(Bundle savedInstanceState) {
        webview = (WebView) findViewById(R.id.webView);
        webview.getSettings().setJavaScriptEnabled(true);
        
		webview.setWebViewClient(new WebViewClient()
		{
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				
				boolean retVal = true;
				
				// xweb://<action>[:<param>] is the bridge from the web app to the activity
				if (url.startsWith("xweb://")) {
					
					final String urlWithoutScheme = url.substring(7);
					
					if (urlWithoutScheme != null && !urlWithoutScheme.equals("")) {	

						// params[0] is the action and params[1] its optional argument.
						String[] params = urlWithoutScheme.split(":");
						
						if (params != null && params.length > 0) {
							String action = params[0];
							if (action.equals("logout")) {
								runOnUiThread(new Runnable() {
		                            @Override
		                            public void run() {
		                            	logout();
									}
								});
							} else if (action.equals("init")) {
								// Recording init disarms the timeout check armed in loadRequest;
								// the credentials are then sent.
								init = true;
								doLogin();
							} else if (action.equals("login-callback")) {
								
								final String param = params[1];
								
								// The result is handled one second later on the UI thread; only
								// the exact string "true" counts as success.
								new Handler().postDelayed(new Runnable() {
									public void run() {
										runOnUiThread(new Runnable() {
				                            @Override
				                            public void run() {
				                            	boolean success = param != null && param.equals("true");
				                            	loginCallbackFromWebview(success);
											}
										});
									}
								}, 1000);
							} else if(action.equals("session-expired")) {
								sessionExpiredFromWebview();
							}	
						}
					}
				} else {
					// Ordinary URLs get the default WebViewClient decision.
					retVal = super.shouldOverrideUrlLoading(view, url);
				}
				
				return retVal;
			}
			
			@Override
			public void onPageFinished(WebView view, String url) {
					
					// Only http pages from the profile's host, during a started and unfinished
					// load, trigger initApp, and only once per load.
					if (url.startsWith("http://")) {	
						
						String host = null;
						
						try {
							host = (new URL(url)).getHost();
						} catch (MalformedURLException e) {
							e.printStackTrace();
						}
						
						if (host != null && host.equals(profile.host) && loadStarted && !loadFailed && !loadFinished) {
							loadFinished = true;
							loadStarted = false;
							initApp();							
						}
						super.onPageFinished(view, url);
				}
			}
			
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				
				String host = null;
				
				try {
					host = (new URL(url)).getHost();
				} catch (MalformedURLException e) {
					e.printStackTrace();
				}
				
				// Only the first page start from the profile's host in a load cycle resets the
				// flags; later starts change nothing until the flags are cleared again.
				if (loadStarted == false && host != null && host.equals(profile.host)) {	
					loadStarted = true;
					loadFailed = false;
					loadFinished = false;
				}
					
				super.onPageStarted(view, url, favicon);
			}
				
		});
		
		if (savedInstanceState == null) { 
			// With a saved bundle, the page comes from onRestoreInstanceState instead.
			loadRequest();
        }
	}
    
    private void setLoadingViewVisible() {
    	final LinearLayout loadingViewContainer = (LinearLayout) findViewById(R.id.loadingContainer);
    	final LinearLayout reConnectViewContainer = (LinearLayout) findViewById(R.id.reconnectContainer);
    	webview.setVisibility(View.INVISIBLE);
    	loadingViewContainer.setVisibility(View.VISIBLE);
    	reConnectViewContainer.setVisibility(View.INVISIBLE);
    }
    
    private void setWebviewVisible() {
    	final LinearLayout loadingViewContainer = (LinearLayout) findViewById(R.id.loadingContainer);
    	final LinearLayout reConnectViewContainer = (LinearLayout) findViewById(R.id.reconnectContainer);
    	webview.setVisibility(View.VISIBLE);
    	loadingViewContainer.setVisibility(View.INVISIBLE);
    	reConnectViewContainer.setVisibility(View.INVISIBLE);
    }
        
    private void setReConnectViewVisible() {
    	final LinearLayout loadingViewContainer = (LinearLayout) findViewById(R.id.loadingContainer);
    	final LinearLayout reConnectViewContainer = (LinearLayout) findViewById(R.id.reconnectContainer);
    	webview.setVisibility(View.INVISIBLE);
    	loadingViewContainer.setVisibility(View.INVISIBLE);
    	reConnectViewContainer.setVisibility(View.VISIBLE);
    }
    
    private void loadRequest() {
    	setLoadingViewVisible();
		// The flags are cleared right after the load is requested, before any page callback for it
		// arrives.
		webview.loadUrl(getRequestURL());
		init = false;
        loadStarted = false;
        loadFailed = false;
        loadFinished = false;
		sessionExpired = false;
		
		if (timeOutHandler != null) {
	        timeOutHandler.removeMessages(0);
	        timeOutHandler = null;
		}
	        
        // report an error if the web app has not signalled "init" in time
        timeOutHandler = new Handler();
        timeOutHandler.postDelayed(new Runnable() {
			public void run() {
				if (!init) {
					handleError();
				}
			}
		}, XWEBVIEW_TIMEOUT * 1000);
    }
    
	private String getRequestURL() {
		return "http://" + profile.host + ":" + profile.port + "/xweb/index.html";
	}
    
    private void loginCallbackFromWebview(boolean success) {
    	// Outside an expired session, a failed login is final and its dialog closes the activity.
    	// During an expired session, success shows the page again and failure schedules a
    	// reconnect after one second.
    	if (sessionExpired == false) {
	    	if (success) {	
	    		setWebviewVisible();     		
	        } else {	        		        	
	        	AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
	        	builder.setTitle(R.string.error)
		        	.setMessage(R.string.invalidUsernameOrPassword)
		        	.setIcon(android.R.drawable.ic_dialog_alert)
		        	.setPositiveButton(R.string.ok, new AlertDialog.OnClickListener() {
		        	    public void onClick(DialogInterface dialog, int which) {
		        	    	dialog.dismiss();
		        	    	WebviewActivity.this.finish();
		        	    }
		        	});
	        	
	        	AlertDialog alert = builder.create();
	        	alert.show();
	        }
    	} else {
    		if (success) {
    			sessionExpired = false;
    			setWebviewVisible(); 
    		} else {
    			new Handler().postDelayed(new Runnable() {
    				public void run() {
    					tryReconnect();
    				}
    			}, 1000);
    		}
    	}
    }
    
    private void sessionExpiredFromWebview() {
    	sessionExpired = true;	
    	// While paused no countdown starts; onResume reloads the page instead.
    	if(!paused) {
    		tryReconnect();
    	}
    }

    private void logout() {
    	finish();
    }
        
    private void initApp() {
		// Runs in the loaded page: sets window.isApp and, only if window.app already exists,
		// replaces it with a new App.
		webview.loadUrl("javascript: " + 
			"window.isApp = true; " +
			"if (window.app) { " +
				"window.app = new App(); " +
			"}");
    }
    
	private void doLogin() {
		// JSONObject.quote turns each value into an escaped string literal, so quotes or
		// backslashes in the credentials cannot break the script.
		webview.loadUrl("javascript: app.login(" + JSONObject.quote(profile.username) + ", " + JSONObject.quote(profile.password) + ");");
    }
	
	private void unregisterUpdates() {
		// Skipped once the session has expired.
		if (!sessionExpired) {
			webview.loadUrl("javascript: app.unregisterUpdates();");
		}
	}
    
    private void handleError() {
    	// The host fills the format placeholder of the localized message.
    	String message = String.format(getResources().getString(R.string.canNotConnectToHost), this.profile.host);
    	
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setTitle(R.string.error)
    		.setMessage(message)
        	.setIcon(android.R.drawable.ic_dialog_alert)
        	.setPositiveButton(R.string.yes, new AlertDialog.OnClickListener() {
        	    public void onClick(DialogInterface dialog, int which) {
        	    	dialog.dismiss();
        	    	WebviewActivity.this.finish();
        	    }
        	});
    	
    	AlertDialog alert = builder.create();
    	alert.show();
    }
	
	private void tryReconnect() {
		// While a countdown is running, further calls do nothing.
		if (reConnectTimer == null) {
	        setReConnectViewVisible();
			seconds = XWEBVIEW_RECONNECT_TIME;
			reConnectTimer = new Timer();
			reConnectTimerTask = new TimerTask() {
			  @Override
			  public void run() {
			    runOnUiThread(new Runnable() {
			      public void run() {
			    	seconds--;
			    	
			        if(seconds <= 0) {	
						// Clearing the timer lets a later tryReconnect start a fresh countdown.
						if(reConnectTimer != null) {
							reConnectTimer.cancel();
							reConnectTimer = null;
							reConnectTimerTask = null;
						}
	
						loadRequest();
					} else {
	 			    	String message = String.format(getResources().getString(R.string.reconnectSeconds), seconds);
	 			    	TextView reConnectTextView = (TextView) findViewById(R.id.textViewReconnect);
			    		reConnectTextView.setText(message);
					}
			      }
			    });
			  }
			};
			
			// The first tick comes after 1 ms, then one every 1000 ms, each decrementing seconds
			// on the UI thread. Starting from 15, the text shows 14 down to 1, and the 15th tick,
			// about 14 s in, cancels the timer and calls loadRequest.
			reConnectTimer.schedule(reConnectTimerTask, 1, 1000);
		}
	}
}
