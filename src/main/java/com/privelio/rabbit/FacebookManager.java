/*
 * Wraps the Facebook SDK behind two work queues, so that every login, logout and post is driven by
 * calling Pulse repeatedly. Public requests such as login, logout, postPicture and postFeed only
 * store their arguments in a Handler subclass and append it to the action queue. Each Pulse posts
 * one action to the UI thread and runs one queued response on the calling thread.
 * AsyncFacebookRunner callbacks, which run on a background thread, report back by appending
 * LoginComplete or LogoutComplete to the response queue, and those call the NotifyFunction set
 * through SetNotify. The access token and its expiry persist in the activity's private
 * preferences, and Init and SetActivity must run before Pulse or any request.
 */
package com.privelio.rabbit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.util.Log;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.AsyncFacebookRunner.RequestListener;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.Facebook.DialogListener;
import com.facebook.android.FacebookError;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

import org.json.JSONObject;

public class FacebookManager {

	private static final String TAG = "Privelio-Facebook";
	/**
	 * Request code registered with RabbitActivity in SetActivity so that authorization results
	 * reach FacebookResults, and passed again to authorizeCallback there.
	 */
	private static final int FACEBOOK_ID = 32665;
	
	/**
	 * Created lazily by the first ConfirmLogin run and set back to null by a failed LoginComplete,
	 * so the next login builds a fresh instance from the stored token.
	 */
	private Facebook mFacebook = null;
	/**
	 * Created only by ConfirmLogin; PostPicture and PostFeed call it without a null check, so a
	 * login must have run first, while Logout checks it.
	 */
	private AsyncFacebookRunner mAsyncRunner = null;
	private NotifyFunction mNotify = null;
	private RabbitActivity mActivity = null;
	private Object mAction = null;
	private SharedPreferences mPrefs;
	/**
	 * Suffix appended to every preference key, e.g. package com.example.app gives the key
	 * facebook_access_token_com.example.app.
	 */
	private String mPackageName = "";
	/**
	 * Filled from any thread by enqueueAction and drained one item per Pulse on the UI thread;
	 * both queues stay null until Init, and every access locks on the list itself.
	 */
	private LinkedList<Handler> mActionQueue = null;
	/**
	 * Filled mostly from SDK callbacks on other threads and drained one item per Pulse on the
	 * thread that calls Pulse.
	 */
	private LinkedList<Handler> mResponseQueue = null;
	private FacebookResults mFacebookResults = new FacebookResults();
	
	/**
	 * Receives each finished LoginComplete or LogoutComplete with its success flag; Pulse copies
	 * it into a handler just before running it, so a later SetNotify also applies to handlers
	 * already queued.
	 */
	public interface NotifyFunction {
		void func(Object handler, boolean success);
	}
	
	/**
	 * Drops the action without error when Init has not run yet.
	 */
	protected void enqueueAction(Handler action) {
		if(mActionQueue != null) {
			synchronized(mActionQueue) {
				mActionQueue.addLast(action);
			}
		}
	}

	protected void enqueueResponse(Handler action) {
		if(mResponseQueue != null) {
			synchronized(mResponseQueue) {
				mResponseQueue.addLast(action);
			}
		}
	}	
	
	/**
	 * Base unit of queued work; subclasses carry their arguments as fields, and notify is
	 * overwritten by Pulse before func runs, so callers need not set it.
	 */
	public class Handler {
		public RabbitActivity activity = null;
		public NotifyFunction notify = null;

		public void func() {
			
		}
	}

	public void Init() {
		mActionQueue = new LinkedList<Handler>();
		mResponseQueue = new LinkedList<Handler>();
		
	}
	
	public void SetActivity(RabbitActivity activity) {
		mActivity = activity;
		// Without this registration the SDK's authorization result would never reach mFacebook.
		mActivity.registerActivityResult(FACEBOOK_ID, mFacebookResults);
		mPackageName = "_" + mActivity.getApplicationContext().getPackageName();
	}
	
	public void SetNotify(NotifyFunction notify) {
		mNotify = notify;
	}
	
	/**
	 * Null means no token is stored: never logged in, or cleared by Login, a rejected token or a
	 * completed logout.
	 */
	public String accessToken() {
		SharedPreferences prefs = mActivity.getPreferences(Context.MODE_PRIVATE);
		String accessToken = prefs.getString("facebook_access_token" + mPackageName, null);
		return accessToken;
	}

	public boolean accessTokenExpired() {
		SharedPreferences prefs = mActivity.getPreferences(Context.MODE_PRIVATE);
		Long accessTokenExpires = prefs.getLong("facebook_access_expires" + mPackageName, 0);
		// A stored 0, also the default when nothing was saved, counts as not expired; otherwise,
		// e.g., an expiry of 1000 ms against a clock of 2000 ms is expired.
		return accessTokenExpires != 0 && accessTokenExpires < System.currentTimeMillis();
	}

	public boolean isLoggedIn() {
		// Needs a Facebook instance as well as a stored, unexpired token, so it stays false until
		// a ConfirmLogin has run in this process.
		return mFacebook != null && accessToken() != null && !accessTokenExpired();
	}

	
	/**
	 * Each call handles at most one action and one response; the action is posted and runs later
	 * on the UI thread, while the response runs synchronously here.
	 */
	public void Pulse() {
		if(mActivity != null) {
			mActivity.runOnUiThread(new Runnable() {
				public void run() {
					Handler action = null;
					// Removing under the lock keeps concurrent enqueues from SDK threads from
					// corrupting the list.
					synchronized(mActionQueue) {
						if(mActionQueue.size() > 0) {
							action = mActionQueue.remove();
						}
					}
					if(action != null) {
						action.notify = mNotify;
						action.func();
					}
				}
			});
			Handler action = null;
			synchronized(mResponseQueue) {
				if(mResponseQueue.size() > 0) {
					action = mResponseQueue.remove();
				}
			}
			if(action != null) {
				action.notify = mNotify;
				action.func();
			}
		}
	}

	private class Login extends Handler {

		public String appId;
		
		@Override
		public void func() {
			// Clearing the stored token first means a failed or cancelled dialog leaves no old
			// session behind for isLoggedIn to accept.
			final SharedPreferences prefs = mActivity.getPreferences(Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			editor.remove("facebook_access_token" + mPackageName);
			editor.remove("facebook_access_expires" + mPackageName);
			editor.commit();
			String permissions[] = {"publish_stream", "photo_upload"};
			// onComplete saves the new token and expiry before queuing success, so isLoggedIn is
			// already true when the caller is notified.
			mFacebook.authorize(mActivity, permissions, new DialogListener() {
				@Override
				public void onComplete(Bundle values) {
		            SharedPreferences.Editor editor = prefs.edit();
		            editor.putString("facebook_access_token" + mPackageName, mFacebook.getAccessToken());
	            	editor.putLong("facebook_access_expires" + mPackageName, mFacebook.getAccessExpires());
		            editor.commit();			
		            login_success();
				}
				
				@Override
				public void onFacebookError(FacebookError e) {
					login_failed();
				}

				@Override
				public void onError(DialogError e) {
					login_failed();
				}

				@Override
				public void onCancel() {
					login_failed();
				}
			});		
		}		
	}
	
	private void _login(String appId) {//performs full login
		// Queued rather than run, so the dialog starts on a later Pulse.
		Login action = new Login();
		action.appId = appId;
		action.activity = mActivity;
		enqueueAction(action);
	}	

	private class ConfirmLogin extends Handler {//quickly attempts to confirm already logged in, calls _login() if not
		
		public String appId;
		
		@Override
		public void func() {
			if(mFacebook == null) {
				mFacebook = new Facebook(appId);
				// The stored token goes with the new instance, so the check below can confirm it.
				mFacebook.setAccessToken(accessToken());
				mFacebook.setAccessExpires(mActivity.getPreferences(Context.MODE_PRIVATE).getLong("facebook_access_expires" + mPackageName, 0));
				mAsyncRunner = new AsyncFacebookRunner(mFacebook); 		
			}

			// With a stored, unexpired token a me/permissions request checks it against the
			// server; otherwise the full login dialog is queued.
			if(isLoggedIn()) {
	    		mAsyncRunner.request("me/permissions",
	    		  new AsyncFacebookRunner.RequestListener() {
	    		    @Override
	    		    public void onComplete(String response, Object state) {
	    		    	
	    		    	try {
	    		    		
			    		    JSONObject json = new JSONObject(response);
			    		    if (json != null){
			    		        JSONObject error = json.optJSONObject("error");
			    		        // An OAuthException means the server rejected the token: the
			    		        // stored copy is cleared and a full login queued, and that Login,
			    		        // not this request, sends the LoginComplete.
			    		        if (error != null && error.optString("type").equals("OAuthException")) {
									final SharedPreferences prefs = mActivity.getPreferences(Context.MODE_PRIVATE);
									SharedPreferences.Editor editor = prefs.edit();
									editor.remove("facebook_access_token" + mPackageName);
									editor.remove("facebook_access_expires" + mPackageName);
									editor.commit();
				    		        _login(appId);
				    		        return;
			    		        }
			    		    } 
	    		    	} catch(Exception e) {
	    		    		// A response that cannot be parsed as JSON ends the attempt as a
	    		    		// failure.
	    		    		login_failed();
	    		    		return;
	    		    	}
	    		    	// Any other reply, including error types other than OAuthException, counts
	    		    	// as a confirmed login.
	    		    	login_success();
	    		    }

					@Override
					public void onIOException(IOException e, Object state) {
						login_failed();
					}

					@Override
					public void onFileNotFoundException(FileNotFoundException e, Object state) {
						login_failed();
					}

					@Override
					public void onMalformedURLException(MalformedURLException e, Object state) {
						login_failed();
					}

					@Override
					public void onFacebookError(FacebookError e, Object state) {
						login_failed();
					}
	    		  }, null
	    		);
			} else {
				_login(appId);
			}
		}
	}
	
	/**
	 * The outcome arrives later as a LoginComplete through the notify function.
	 */
	public void login(String appId) {
		ConfirmLogin action = new ConfirmLogin();
		action.appId = appId;
		action.activity = mActivity;
		enqueueAction(action);
	}
	
	private void login_failed() {
		LoginComplete action = new LoginComplete();
		action.success = false;
		enqueueResponse(action);
	}

	private void login_success() {
		LoginComplete action = new LoginComplete();
		action.success = true;
		enqueueResponse(action);
	}

	//Notify(LoginComplete, success)
	public class LoginComplete extends Handler {
		public boolean success;
		public void func() {
			// Dropping the instance after a failure forces the next ConfirmLogin to rebuild it
			// from the stored preferences.
			if(!success) {
				mFacebook = null;
			}
			notify.func(this, success);
		}
	}

	private class Logout extends Handler {

		@Override
		public void func() {
			// Every outcome is reported as a successful logout, but the stored token is removed
			// only when the request completes, or at once when no login has run to start a session.
			if(mAsyncRunner == null) {
				mActivity.getPreferences(Context.MODE_PRIVATE).edit().remove("facebook_access_token" + mPackageName)
					.remove("facebook_access_expires" + mPackageName).commit();
				logout_success();
				return;
			}
			mAsyncRunner.logout(mActivity, new RequestListener() {
				@Override
				public void onComplete(String response, Object state) {
					final SharedPreferences prefs = mActivity.getPreferences(Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = prefs.edit();
					editor.remove("facebook_access_token" + mPackageName);
					editor.remove("facebook_access_expires" + mPackageName);
					editor.commit();
					logout_success();
				}
				@Override
				public void onIOException(IOException e, Object state) {
					logout_success();
				}
				@Override
				public void onFileNotFoundException(FileNotFoundException e, Object state) {
					logout_success();
				}
				@Override
				public void onMalformedURLException(MalformedURLException e, Object state) {
					logout_success();
				}
				@Override
				public void onFacebookError(FacebookError e, Object state) {
					logout_success();
				}
			});
		}
	}
	
	/**
	 * The outcome arrives later as a LogoutComplete through the notify function.
	 */
	public void logout() {
		Logout action = new Logout();
		enqueueAction(action);
	}
	
	private void logout_success() {
		// Every LogoutComplete built here carries true, whatever the request returned.
		LogoutComplete action = new LogoutComplete();
		action.success = true;
		enqueueResponse(action);
	}
	
	//Notify(LogoutComplete, success)
	public class LogoutComplete extends Handler {
		public boolean success;
		public void func() {
			notify.func(this, success);
		}
	}
	
	private class PostPicture extends Handler {
		public byte[] picture = null;
		public String caption = null;
		
		@Override
		public void func() {
			Bundle param = new Bundle();
			// Nothing is sent, and no response is queued, when either the caption or the picture
			// is null.
			if(caption != null && picture != null) {
				param.putString("message", caption);
				param.putByteArray("picture", picture);
				mAsyncRunner.request("me/photos",
				  param,
				  "POST",
				  new AsyncFacebookRunner.RequestListener() {							
					@Override
					public void onComplete(String response, Object state) {
						try {
							JSONObject json = new JSONObject(response);
							// The new photo id is appended to the photo URL, e.g. id 123 gives
							// fbid=123, and a feed post with the caption and that link is queued
							// as a separate action.
							if(json.has("id")){
								String id = json.getString("id");
								String url = "https://www.facebook.com/photo.php?fbid=" + id;
								postFeed(caption, url, null, null, null);
							}
						} catch (Exception e) {
							Log.v("privelio", "Exception " + e);
						}
					}
					// Upload failures are ignored, so the caller is never told about them.
					@Override
					public void onIOException(IOException e, Object state) {
					}
					@Override
					public void onFileNotFoundException(FileNotFoundException e, Object state) {
					}
					@Override
					public void onMalformedURLException(MalformedURLException e, Object state) {
					}
					@Override
					public void onFacebookError(FacebookError e, Object state) {
					}
				  },
				  null
				);
			}	
		}
	}
	
	private class PostFeed extends Handler {
		String message = null;
		String link = null;
		String picture = null;
		String name = null;
		String description = null;
		
		@Override
		public void func() {
			Bundle param = new Bundle();
			// Only non-null, non-empty fields go into the request, e.g. postFeed("hi", "", null,
			// null, null) sends just the message.
			if(message != null && message.length() != 0) {
				param.putString("message", message);
			}
			if(name != null && name.length() != 0) {
				param.putString("name", name);				
			}
			if(link != null && link.length() != 0) {
				param.putString("link", link);
			}
			if(picture != null && picture.length() != 0) {
				param.putString("picture", picture);
			}
			if(description != null && description.length() != 0) {
				param.putString("description", description);
			}
			mAsyncRunner.request("me/feed",
			  param,
			  "POST",
			  new RequestListener() {
				// The feed post reports nothing back, on success or on failure.
				@Override
				public void onComplete(String response, Object state) {
				}
				@Override
				public void onIOException(IOException e, Object state) {
				}
				@Override
				public void onFileNotFoundException(FileNotFoundException e, Object state) {
				}
				@Override
				public void onMalformedURLException(MalformedURLException e, Object state) {
				}
				@Override
				public void onFacebookError(FacebookError e, Object state) {
				}
			  },
			  null
			);
		}
	}
	
	//Actions
	
	public void postPicture(byte[] picture, String caption) {
		PostPicture action = new PostPicture();
		action.picture = picture;
		action.caption = caption;
		enqueueAction(action);
	}
	
	public void postFeed(String message, String link, String picture, String name, String description) {
		PostFeed action = new PostFeed();
		action.message = message;
		action.link = link;
		action.picture = picture;
		action.name = name;
		action.description = description;
		enqueueAction(action);
	}
	
	/**
	 * Scans the installed applications for the package name com.facebook.katana, stopping at the
	 * first match; a null list from the package manager gives false.
	 */
	boolean FacebookAppPresent() {
		boolean found = false;
		List<ApplicationInfo> apps = mActivity.getApplicationContext().getPackageManager().getInstalledApplications(0);
		if(apps != null) {
			ListIterator<ApplicationInfo> iter = apps.listIterator();
			while(iter.hasNext()) {
				ApplicationInfo appInfo = iter.next();
				if(appInfo.packageName.equals("com.facebook.katana")) {
					found = true;
					break;
				}
			}
		}
		return found;
	}
    private class FacebookResults implements RabbitActivity.RabbitResultCallbackIF {

    	/**
    	 * Forwards the result to the SDK only once ConfirmLogin has created mFacebook, otherwise
    	 * drops it; both methods return false in every case.
    	 */
    	public boolean resultOk(Intent data) {
            if(mFacebook != null) {
            	mFacebook.authorizeCallback(FACEBOOK_ID, Activity.RESULT_OK, data);
            }
			return false;
		}

		/**
		 * Same path as resultOk, but hands RESULT_CANCELED to the SDK.
		 */
		public boolean resultCancel(Intent data) {
            if(mFacebook != null) {
            	mFacebook.authorizeCallback(FACEBOOK_ID, Activity.RESULT_CANCELED, data);
            }
			return false;
		}
    	
    }
}
