/*
 * Runs Twitter sign-in, sign-out and posting through the twitter4j library as small Handler jobs
 * held on two queues. Public calls only enqueue actions. The host must call Pulse repeatedly, and
 * each call runs at most one action and then one response on the calling thread. Actions do the
 * network and preference work and enqueue response jobs such as LoginComplete, which report to the
 * NotifyFunction set with SetNotify. Tokens live in the activity's private preferences, and the
 * browser authorization step continues through an activity callback registered in Init, which must
 * run before anything is queued.
 */
package com.privelio.rabbit;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedList;

import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.User;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

public class TwitterManager 
{
	/**
	 * Receives the finished response job and its success flag.
	 */
	public interface NotifyFunction
	{
		void func(Object source, boolean result);
	}
	
	private NotifyFunction mNotify = null;

	private RabbitActivity mActivity = null;

	/**
	 * Both are null until Init, so jobs enqueued earlier are dropped without notice.
	 */
	private LinkedList<Handler> mActionQueue = null;
	private LinkedList<Handler> mResponseQueue = null;

	protected void enqueueAction(Handler action)
	{
		if(mActionQueue != null)
		{
			synchronized(mActionQueue)
			{
				mActionQueue.addLast(action);
			}
		}
	}

	protected void enqueueResponse(Handler action)
	{
		if(mResponseQueue != null)
		{
			synchronized(mResponseQueue)
			{
				mResponseQueue.addLast(action);
			}
		}
	}

	private String mConsumerKey = "";
	private String mConsumerSecret = "";
	private String mOAuthCallbackUrl = "x-oauthflow-twitter://callback";

	/**
	 * Registers the resume callback that continues a browser sign-in, stores the consumer
	 * credentials and creates both queues.
	 */
	public void Init(RabbitActivity activity, String key, String secret)
	{
		mActivity = activity;
		mActivity.registerRabbitActivityCallback(new TwitterActivityCallback());

		mConsumerKey = key;
		mConsumerSecret = secret;

		mActionQueue = new LinkedList<Handler>();
		mResponseQueue = new LinkedList<Handler>();
	}

	public void SetActivity(RabbitActivity activity)
	{
		mActivity = activity;
	}

	public void SetNotify(NotifyFunction fxn)
	{
		mNotify = fxn;
	}

	/**
	 * Makes a blocking credential check against the service with the stored access token; missing
	 * tokens or any exception, such as no network, give false.
	 */
	public boolean isLoggedIn()
	{
		User user = null;
        try
        {
        	if(mActivity != null)
        	{
        		SharedPreferences prefs = mActivity.getPreferences(Context.MODE_PRIVATE);
        		if(prefs != null)
        		{
	        		String access_token = prefs.getString("twitter_access_token", null);
	        		String access_token_secret =  prefs.getString("twitter_access_secret", null);

	        		if(access_token != null && access_token_secret != null && mConsumerKey != null && mConsumerSecret != null)
	        		{
	        			ConfigurationBuilder cb = new ConfigurationBuilder();
	        			Configuration configuration = cb.setOAuthConsumerKey(mConsumerKey)
		        								.setOAuthConsumerSecret(mConsumerSecret)
		        								.setOAuthAccessToken(access_token)
		        								.setOAuthAccessTokenSecret(access_token_secret)
		        								.build();
	        			Twitter twitter = new TwitterFactory(configuration).getInstance();
	        			user = twitter.verifyCredentials();
	        		}
        		}
        	}
        }
        catch (Exception e)
        {
        }
        
		return (user != null);
	}

	/**
	 * Because the action runs before the response queue is read, a response it enqueues can run in
	 * the same pulse if none was waiting. notify is copied onto each job just before it runs, so
	 * SetNotify also reaches jobs already queued.
	 */
	public void Pulse()
	{
		if(mActivity != null)
		{
			Handler action = null;
			if(mActionQueue != null)
			{
				synchronized(mActionQueue)
				{
					if(mActionQueue.size() > 0) action = mActionQueue.remove();
				}
			}

			if(action != null)
			{
				action.notify = mNotify;
				action.func();
			}

			action = null;
			if(mResponseQueue != null)
			{
				synchronized(mResponseQueue)
				{
					if(mResponseQueue.size() > 0) action = mResponseQueue.remove();
				}
			}

			if(action != null)
			{
				action.notify = mNotify;
				action.func();
			}
		}
	}

	/**
	 * Starts sign-in: ConfirmLogin checks the stored tokens first and falls back to the browser
	 * flow only when they fail.
	 */
	public void login()
	{
		TwitterManager.ConfirmLogin action = new TwitterManager.ConfirmLogin();
		action.activity = mActivity;
		enqueueAction(action);
	}
	
	/**
	 * Queues the browser flow directly, skipping the stored-token check.
	 */
	public void _login()
	{
		TwitterManager.Login action = new TwitterManager.Login();
		action.activity = mActivity;
		enqueueAction(action);
	}

	/**
	 * Results are queued as LoginComplete jobs, so the callback always arrives through Pulse.
	 */
	private void login_failed()
	{
		LoginComplete action = new LoginComplete();
		action.success = false;
		enqueueResponse(action);
	}

	private void login_success()
	{
		LoginComplete action = new LoginComplete();
		action.success = true;

		enqueueResponse(action);
	}

	/**
	 * Takes the callback URI from the intent the activity was resumed with.
	 */
	private void login_response()
	{
		TwitterManager.LoginResponse response = new TwitterManager.LoginResponse();
		response.uri = mActivity.getIntent().getData();
		enqueueResponse(response);
	}

	/**
	 * Only onResume matters here; the other lifecycle events are ignored.
	 */
	private class TwitterActivityCallback implements RabbitActivity.RabbitActivityCallbackIF
	{
		// a pending request token means we are returning from the authorization page
		public void onResume()
		{
			if(mActivity != null)
        	{
        		SharedPreferences prefs = mActivity.getPreferences(Context.MODE_PRIVATE);
        		if(prefs != null)
        		{
        			String request_token = prefs.getString("twitter_request_token", null);
        			if(request_token != null)
        			{
        				TwitterManager.this.login_response();
        			}
        		}
        	}
		}
		public void onPause() {}
		public void onStop() {}
		public void onDestroy() {}
	}

	/**
	 * Runs the blocking check on the Pulse thread; on failure it queues Login, which runs on a
	 * later pulse.
	 */
	private class ConfirmLogin extends Handler
	{
		public void func ()
		{
			if (isLoggedIn())
			{
				login_success();
			}
			else
			{
				_login();
	        }
	    }
	}
	
	/**
	 * Gets a request token, then saves its token, secret and authorization URL and opens the URL
	 * in a viewer. The saved request token is what makes onResume queue LoginResponse when the
	 * user returns.
	 */
	private class Login extends Handler
	{
		public void func ()
		{
			try
			{
				SharedPreferences prefs = mActivity.getPreferences(Context.MODE_PRIVATE);

				mLastLoginTime = System.currentTimeMillis();

				ConfigurationBuilder cb = new ConfigurationBuilder();
				cb.setOAuthConsumerKey(mConsumerKey);
				cb.setOAuthConsumerSecret(mConsumerSecret);
				cb.setUseSSL(true);

				Configuration configuration = cb.build();

				Twitter twitter = new TwitterFactory(configuration).getInstance();

				RequestToken twitterRequestToken = twitter.getOAuthRequestToken(mOAuthCallbackUrl);
				String authURL = twitterRequestToken.getAuthenticationURL();
				
				SharedPreferences.Editor prefs_editor = prefs.edit();
				prefs_editor.putString("twitter_request_token", twitterRequestToken.getToken());
				prefs_editor.putString("twitter_request_secret", twitterRequestToken.getTokenSecret());
				prefs_editor.putString("twitter_authorization_url", authURL);
				prefs_editor.commit();
				
				@SuppressWarnings("unchecked")
				HashMap urlInfo = new HashMap();
				urlInfo.put("Path", authURL);
				
				mActivity.launchRabbitSubActivity(Intent.ACTION_VIEW, 0, null, urlInfo);
			}
			catch (Exception e)
			{
				// A failure, such as no network for the request token, ends the login as failed.
				Log.v("Privelio-Twitter","Error: "+e);
				login_failed();
			}
        }
    }


	/**
	 * Exchanges the saved request token and the URI's verifier for an access token, stores it and
	 * drops the request token on success; every path enqueues exactly one LoginComplete.
	 */
	public class LoginResponse extends Handler
	{
		public Uri uri;
		public boolean success;
		
		public void func ()
		{
			Uri callback_uri = Uri.parse(mOAuthCallbackUrl);

			SharedPreferences prefs = mActivity.getPreferences(Context.MODE_PRIVATE);
			final String request_token = prefs.getString("twitter_request_token", null);
			final String request_token_secret = prefs.getString("twitter_request_secret", null);

			// Only a URI with the callback's scheme and a verifier is exchanged; any other URI, such
			// as a denied authorization, ends the login as failed and drops the request token.
			if(uri != null && callback_uri != null && callback_uri.getScheme().equals(uri.getScheme()))
			{
				String oauth_token = uri.getQueryParameter("oauth_token");
				String oauth_verifier = uri.getQueryParameter("oauth_verifier");

				if(oauth_token != null && oauth_verifier != null && mConsumerKey != null && mConsumerSecret != null)
				{
					Twitter twitter = null;
					try
					{
						RequestToken reqToken = new RequestToken(request_token, request_token_secret);
						ConfigurationBuilder configurationBuilder = new ConfigurationBuilder();
						configurationBuilder.setOAuthConsumerKey(mConsumerKey);
						configurationBuilder.setOAuthConsumerSecret(mConsumerSecret);
						configurationBuilder.setUseSSL(true);
						Configuration configuration = configurationBuilder.build();
						twitter = new TwitterFactory(configuration).getInstance();
						
						AccessToken accToken = twitter.getOAuthAccessToken(reqToken, oauth_verifier);

						SharedPreferences.Editor prefs_editor = prefs.edit();
						prefs_editor.putString("twitter_access_token", accToken.getToken());
						prefs_editor.putString("twitter_access_secret", accToken.getTokenSecret());
						prefs_editor.remove("twitter_request_token");
						prefs_editor.commit();

						login_success();
					}
					catch (Exception e)
					{
						login_failed();
	        		}
					return;
				}
			}
			prefs.edit().remove("twitter_request_token").commit();
			login_failed();
		}

	}

	public void logout()
	{
		Logout action = new Logout();
		enqueueAction(action);
	}

	private void logout_success()
	{
		LogoutComplete response = new LogoutComplete();
		response.success = true;
		enqueueResponse(response);
	}

	private long mLastLoginTime = 0;

	/**
	 * Sign-out only removes the stored access token and secret and always reports success.
	 */
	private class Logout extends Handler
	{
		public void func ()
		{
			SharedPreferences.Editor prefs_editor = mActivity.getPreferences(Context.MODE_PRIVATE).edit();
			prefs_editor.remove("twitter_access_token");
			prefs_editor.remove("twitter_access_secret");
			prefs_editor.commit();
			logout_success();
        }
    }

	/**
	 * Returns the stored token, or null when none has been saved.
	 */
	public String accessToken()
	{
		return mActivity.getPreferences(Context.MODE_PRIVATE).getString("twitter_access_token", null);
	}

	/**
	 * Response job that hands itself and its result to notify, which Pulse sets just before
	 * running it.
	 */
	public class LoginComplete extends Handler
	{
		public boolean success;

		public void func()
		{
			notify.func(this, success);
		}
	}

	public class LogoutComplete extends Handler
	{
		public boolean success;

		public void func()
		{
			notify.func(this, success);
		}
	}

	public void postPicture(String picture, String caption)
	{
		PostPicture post = new PostPicture();
		post.picture = picture;
		post.caption = caption;
		enqueueAction(post);
	}

	/**
	 * Unlike the other actions, this posts on an AsyncTask worker so the upload does not block
	 * Pulse; errors are only logged and no response is queued.
	 */
	private class PostPicture extends Handler
	{
		String picture;
		String caption;

		public void func()
		{
			PostPictureAsyncTask PostPictureInstance = new PostPictureAsyncTask ();
            PostPictureInstance.execute(true);
        }

		private class PostPictureAsyncTask extends AsyncTask<Boolean, Void, Boolean>
		{
			protected Boolean doInBackground(Boolean... params)
			{
				SharedPreferences prefs = mActivity.getPreferences(Context.MODE_PRIVATE);
        		String access_token = prefs.getString("twitter_access_token", null);
        		String access_token_secret =  prefs.getString("twitter_access_secret", null);

        		ConfigurationBuilder cb = new ConfigurationBuilder();
    			Configuration configuration = cb.setOAuthConsumerKey(mConsumerKey)
    											.setOAuthConsumerSecret(mConsumerSecret)
    											.setOAuthAccessToken(access_token)
    											.setOAuthAccessTokenSecret(access_token_secret)
    											.build();
    			// picture is a file path; the image is attached as media to a status whose text is
    			// caption.
    			File file = new File(picture);
    			StatusUpdate status = new StatusUpdate(caption);
    			status.setMedia(file);

    			Twitter twitter = new TwitterFactory(configuration).getInstance();
    			try
    			{
    				twitter.updateStatus(status);
    			}
    			catch(Exception e)
    			{
    				Log.v("Privelio-Twitter","Error: "+e);
    			}
				
				return true;
			}
		}
	}

	public void postFeed(String message, String link, String picture, String name, String description)
	{
		PostFeed post = new PostFeed();
		post.message = message;
		post.link = link;
		post.picture = picture;
		post.name = name;
		post.description = description;
		enqueueAction(post);
	}

	private class PostFeed extends Handler
	{
		String message;
		String link;
		String picture;
		String name;
		String description;

		// posts the first non-empty field as the status text
		public void func()
		{
			try
			{
    			StatusUpdate status = null;
    			if (message != null && message.length() != 0)
    				status = new StatusUpdate(message);
    			else if (link != null && link.length() != 0)
    				status = new StatusUpdate(link);
    			else if (picture != null && picture.length() != 0)
    				status = new StatusUpdate(picture);
    			else if (name != null && name.length() != 0)
    				status = new StatusUpdate(name);
    			else if (description != null && description.length() != 0)
    				status = new StatusUpdate(description);
    			// Runs on the Pulse thread and blocks it for the network call; failures are only
    			// logged and no response is queued.
    			SharedPreferences prefs = mActivity.getPreferences(Context.MODE_PRIVATE);
        		String access_token = prefs.getString("twitter_access_token", null);
        		String access_token_secret =  prefs.getString("twitter_access_secret", null);

        		Configuration configuration = new ConfigurationBuilder()
    											.setOAuthConsumerKey(mConsumerKey)
    											.setOAuthConsumerSecret(mConsumerSecret)
    											.setOAuthAccessToken(access_token)
    											.setOAuthAccessTokenSecret(access_token_secret)
    											.build();

    			Twitter twitter = new TwitterFactory(configuration).getInstance();
    			twitter.updateStatus(status);
			}
			catch(Exception e)
			{
				Log.v("Privelio-Twitter","Error: "+e);
			}
    	}
	}

	/**
	 * Base job for both queues; func does nothing here and subclasses override it. Only the
	 * sign-in actions set activity.
	 */
	public class Handler
	{
		public RabbitActivity activity = null;
		public NotifyFunction notify = null;

		public void func() {}
	}
}
