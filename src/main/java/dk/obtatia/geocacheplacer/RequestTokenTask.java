/*
 * Runs the first step of an OAuth 1.0a login with the signpost library, off the UI thread.
 * doInBackground fetches a request token and opens the returned authorization URL in a browser. It
 * then keeps the token and secret in fields that the getters expose. getAccessToken does the
 * second step: given the redirect URL that carries oauth_verifier, it exchanges the consumer's
 * request token for an access token. The same URL serves as the request, access and authorize
 * endpoint.
 */
package dk.obtatia.geocacheplacer;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.OAuthProvider;
import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthProvider;
import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;
import oauth.signpost.exception.OAuthNotAuthorizedException;

public class RequestTokenTask extends AsyncTask<String, Void, String> {
	private static final String TAG = GeocachePlacerApplication.class
			.getSimpleName();

	private static final String CONSUMER_KEY = "YOUR_CONSUMER_KEY";
	private static final String CONSUMER_SECRET = "YOUR_CONSUMER_SECRET";
	private static final String OAUTH_URL = "https://staging.geocaching.com/OAuth/mobileoauth.ashx";  
	private static final String CALLBACK_URL = "https://whatever/workaround";

	private final Context mContext;
	String requestTokenValue;
	String requestTokenSecret;

	/**
	 * The MainActivity is kept as the Context used to start the browser activity.
	 */
	public RequestTokenTask(MainActivity mainActivity) {
		super();
		this.mContext = mainActivity;

	}

	@Override
	protected String doInBackground(String... arg0) {
		Log.d(TAG, "requestTokentask - doInBackground");

		try {
			OAuthConsumer consumer = new CommonsHttpOAuthConsumer(
					CONSUMER_KEY, CONSUMER_SECRET);
			OAuthProvider provider = new CommonsHttpOAuthProvider(
					OAUTH_URL, OAUTH_URL, OAUTH_URL);
			// Fetches the request token into consumer and returns the URL the user must open to
			// authorize it.
			String url = provider.retrieveRequestToken(consumer, CALLBACK_URL);
            Log.d(TAG, "url=" + url);
			Log.d(TAG, "Token1=" + requestTokenValue);
			Log.d(TAG, "Token2 present=" + (requestTokenSecret != null));
			// NO_HISTORY keeps the browser page out of the back stack after the user leaves it.
			Intent intentBrowser = new Intent(Intent.ACTION_VIEW,
					Uri.parse(url)).setFlags(
					Intent.FLAG_ACTIVITY_NO_HISTORY
							| Intent.FLAG_ACTIVITY_SINGLE_TOP
							| Intent.FLAG_FROM_BACKGROUND);
			mContext.startActivity(intentBrowser);
            requestTokenValue = consumer.getToken();
            requestTokenSecret = consumer.getTokenSecret();
		} catch (Exception e) {
			Log.e(getClass().getName(), "Error retrieving request token", e);
		}
		return requestTokenSecret;
	}

	/**
	 * Takes a String parameter, so it does not override AsyncTask.onPreExecute() and AsyncTask
	 * does not call it.
	 */
	protected String onPreExecute(String result) {
		super.onPreExecute();
		return result;

	}

	/**
	 * Has no parameter, so it does not override onProgressUpdate(Void...).
	 */
	protected void onProgressUpdate() {
	}

	@Override
	protected void onPostExecute(String result) {
		Log.d(TAG, "RequestTokenTask - onPostExecute - result present=" + (result != null));
		Log.d(TAG, "requestTokenValue=" + requestTokenValue);
		Log.d(TAG, "requestTokenSecret present=" + (requestTokenSecret != null));
        super.onPostExecute(result);
	}

    public String getTokenValue() {
        return requestTokenValue;
    }

    public String getTokenSecret() {
        return requestTokenSecret;
    }

    /**
     * html must be a URL string. If it has no oauth_verifier query parameter, getQueryParameter
     * returns null. Each signpost exception is wrapped in a plain Exception, and the access token
     * secret stays inside oAuthConsumer.
     */
    public String getAccessToken(
			CommonsHttpOAuthProvider oAuthProvider,
			CommonsHttpOAuthConsumer oAuthConsumer, String html) throws Exception {
		String verifier = Uri.parse(html).getQueryParameter("oauth_verifier");
		String acctoken = "";
		String token = oAuthConsumer.getToken();
		String tokenSecret = oAuthConsumer.getTokenSecret();
		oAuthConsumer.setTokenWithSecret(token, tokenSecret);
		try {
			oAuthProvider.setOAuth10a(true);
			oAuthProvider.retrieveAccessToken(oAuthConsumer, verifier);
			acctoken = oAuthConsumer.getToken();
		} catch (OAuthMessageSignerException e) {
			throw new Exception(e);
		} catch (OAuthNotAuthorizedException e) {
			throw new Exception(e);
		} catch (OAuthExpectationFailedException e) {
			throw new Exception(e);
		} catch (OAuthCommunicationException e) {
			throw new Exception(e);
		}
		Log.d(TAG, "AccToken present=" + (acctoken != null));
		return acctoken;
	}

}
