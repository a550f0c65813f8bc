/*
 * Signs a user in through Gigya, either with a login ID and password or through Facebook, then
 * turns the Gigya session into an app user. Both login replies land in onGSResponse, which fills
 * the shared GigyaUser, builds an auth token and asks Gigya for the account info. The subscription
 * window there decides premium or free before the API client trades the token for a long-lived
 * one. The visible loader doubles as the busy flag, and onSetup must run before any click.
 */
package com.talnotor.vinson.ui.function;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.app.common.base.util.DialogUtils;
import com.gigya.socialize.GSObject;
import com.gigya.socialize.GSResponse;
import com.gigya.socialize.GSResponseListener;
import com.gigya.socialize.android.GSAPI;
import com.talnotor.logging.Logger;
import com.talnotor.vinson.network.ApiClient;
import com.talnotor.vinson.app.ConfigManager;
import com.talnotor.vinson.config.VinsonApp;
import com.talnotor.vinson.managers.LanguageManager;
import com.talnotor.vinson.managers.UserManager;
import com.talnotor.vinson.pojo.Availability;
import com.talnotor.vinson.pojo.utopia.GigyaUser;
import com.talnotor.vinson.pojo.utopia.LongLivedAuthToken;
import com.talnotor.vinson.ui.activities.VinsonActivity;
import com.talnotor.vinson.util.DrawableFactory;
import com.talnotor.vinson.util.UiUtils;

import nl.sbs.sbs6.utopia.R;

import org.json.JSONObject;

public class GigyaLoginScreen extends BaseFunctionView implements View.OnClickListener, GSResponseListener
{
	protected TextView loginButton;
	protected View facebookButton;
	
	protected EditText usernameField, passwordField;
	
	private ApiClient apiClient;	
	/**
	 * One GigyaUser per setup, filled step by step by the response handlers and handed to
	 * UserManager once the long-lived token arrives.
	 */
	private GigyaUser user;
	
	private View loadingView;

	public GigyaLoginScreen(Context context, Bundle args)
	{
		super(context, false, args);
	}
	
	@Override
	protected void onAttach(VinsonActivity activity)
	{
		apiClient = VinsonApp.getInstance().getDataManager();
	}

	@Override
	protected void inflateContent(ViewGroup container)
	{
		this.contentView = inflater.inflate(R.layout.function_gigyalogin, container, false);
		
		loadingView = contentView.findViewById(R.id.login_loading);
		loadingView.setBackground(DrawableFactory.createLoaderCircle( getContext() ));
		
		loginButton = (TextView) contentView.findViewById(R.id.gigyalogin_login);
		loginButton.setOnClickListener(this);
		loginButton.setText( LanguageManager.getInstance().getValue("init_login_login") );
		
		facebookButton = contentView.findViewById(R.id.gigyalogin_facebook);
		facebookButton.setOnClickListener(this);
		
		usernameField = (EditText) contentView.findViewById(R.id.gigyalogin_username);
		usernameField.setHint( LanguageManager.getInstance().getValue("gigyalogin_username") );
		
		passwordField = (EditText) contentView.findViewById(R.id.gigyalogin_password);
		passwordField.setHint( LanguageManager.getInstance().getValue("gigyalogin_password") );
	}

	@Override
	protected void onSetup()
	{
		// Gigya must be initialized with the configured API key and domain before any request or
		// login below is sent.
		GSAPI.getInstance().initialize(activity, ConfigManager.getInstance().getConfig().custom_gigyaapikey
				, ConfigManager.getString("GigyaAPIDomain") );
		
		user = new GigyaUser();
	}

	public void onClick(View v)
	{
		// While the loader is visible a request is in flight, so further taps on either button are
		// ignored.
		if (loadingView.getVisibility() == View.VISIBLE)
			return;
		
		UiUtils.hideKeyboard(activity);
		
		if (v == loginButton)
		{
			loginWithCredentials();
		}
		else if (v == facebookButton)
		{
			loginWithFacebook();
		}
	}

	private void loginWithCredentials()
	{
		// The login ID is trimmed but the password is sent as typed; if either is empty nothing
		// happens and the loader stays hidden.
		String username = usernameField.getText().toString().trim();
		String password = passwordField.getText().toString();
		
		if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password))
			return;

		loadingView.setVisibility(View.VISIBLE);
		// Ads are switched on for the duration of the login and switched off again when the token
		// call answers or showErrorDialog runs.
		UserManager.getInstance().setAdsEnabled(true);

		GSObject params = new GSObject();
		params.put("loginID", username);
		params.put("password", password);

		// The result comes back through onGSResponse with method "accounts.login"; this screen is passed as
		// both callback arguments.
		GSAPI.getInstance().sendRequest("accounts.login", params, true, this, this);
	}
	
	private void loginWithFacebook()
	{
		loadingView.setVisibility(View.VISIBLE);
		UserManager.getInstance().setAdsEnabled(true);
		
		GSObject data = new GSObject();
		data.put("provider", "facebook");
		data.put("client_id", GSAPI.getInstance().getAPIKey());
		data.put("response_type", "token");
		data.put("redirect_uri", LanguageManager.getInstance().getValue("gigya_redirect_uri") );
		
		try
		{
			// The social login reports back through onGSResponse as method "login". An exception thrown
			// here shows the token error dialog, which also hides the loader.
			GSAPI.getInstance().login(activity, data, this, this);
		}
		catch (Exception e)
		{
			showErrorDialog( LanguageManager.getInstance().getValue("general_token_error") );
		}
	}

	/**
	 * Asks Gigya for the account record of the signed-in UID; the reply is handled by
	 * handleAccountInfo. Needs user.userID set, as applyUserFields does first.
	 */
	public void getSubscriptionTimestamps()
	{
		GSObject params = new GSObject();
		params.put("UID", user.userID);
		
		GSAPI.getInstance().sendRequest("accounts.getAccountInfo", params, true, this, this);
	}

	public void onGSResponse(String method, GSResponse response, Object userData)
	{
		Logger.debug("Gigya", method);
		// the response holds signatures and session data, so only its error code is logged
		Logger.debug("Gigya", String.valueOf(response.getErrorCode()));

		if (method.equals("accounts.login"))
		{
			handleAccountsLogin(response);
		}
		else if (method.equals("login"))
		{
			handleLogin(response);
		}
		else if (method.equals("accounts.getAccountInfo"))
		{
			handleAccountInfo(response);
		}
	}

	private void handleAccountInfo(GSResponse response)
	{
		if (!TextUtils.isEmpty(response.getErrorMessage()))
		{
			showErrorDialog( LanguageManager.getInstance().getValue("utopia_login_failed") );
		}
		else
		{
			try
			{
				// The data object must hold both configured timestamp keys; a missing key or bad
				// JSON throws and drops through to the free path below.
				JSONObject data = new JSONObject( response.getString("data", "") );
				long startTs = data.getLong( ConfigManager.getString("GigyaStartTimestampKey") );
				long endTs = data.getLong( ConfigManager.getString("GigyaEndTimestampKey") );
				
				// Premium only while the server time lies strictly between the two timestamps:
				// start 100, end 200 and server time 150 give premium, while 100 or 200 give free.
				if (startTs < apiClient.getServerTime()
						&& endTs > apiClient.getServerTime())
				{
					user.availability = Availability.MyAvailability.premium;
					
					fetchLongLivedToken(user);
					
					return;
				}
			}
			catch (Exception e)
			{
			}
			
			// Reached when the window check fails or throws; a token is then fetched for a free
			// user.
			loadingView.setVisibility(View.GONE);
			
			user.availability = Availability.MyAvailability.free;
			fetchLongLivedToken(user);
		}
	}

	private void handleLogin(GSResponse response)
	{
		// Error code 200001 only hides the loader, with no dialog and no logout.
		if (response.getErrorCode() == 200001)
		{
			loadingView.setVisibility(View.GONE);
		}
		else if (response.getErrorMessage() != null)
		{
			showErrorDialog( LanguageManager.getInstance().getValue("utopia_unknown_user") );
		}
		else
		{
			// The social login reply carries the first name and providers as top-level fields,
			// unlike the profile object of accounts.login.
			user.displayName = response.getString("firstName", (String) null);
			user.socialProviders = response.getString("providers", "");

			applyUserFields(response);
		}
	}

	private void handleAccountsLogin(GSResponse response)
	{
		// 403042 shows the utopia_invalid_userorpass text; any other non-empty error message shows
		// utopia_unknown_user.
		if (response.getErrorCode() == 403042)
		{
			showErrorDialog( LanguageManager.getInstance().getValue("utopia_invalid_userorpass") );
		}
		else if (!TextUtils.isEmpty(response.getErrorMessage()) )
		{
			showErrorDialog( LanguageManager.getInstance().getValue("utopia_unknown_user") );
		}
		else
		{
			try
			{
				// A missing or malformed profile, or one without firstName, throws and ends in the
				// login-failed dialog.
				JSONObject profile = new JSONObject( response.getString("profile", (String) null) );
				user.displayName = profile.getString("firstName");
				user.socialProviders = response.getString("socialProviders", (String) null);

				applyUserFields(response);
			}
			catch (Exception e)
			{
				showErrorDialog( LanguageManager.getInstance().getValue("utopia_login_failed") );
			}
		}
	}

	private void applyUserFields(GSResponse response)
	{
		user.signatureTimestamp = response.getString("signatureTimestamp", (String) null);
		user.userID = response.getString("UID", (String) null);
		user.UIDSignature = response.getString("UIDSignature", (String) null);
		user.availability = Availability.MyAvailability.free;
		
		user.authToken = buildAuthToken();
		
		// get subscription timestamps -> results in fetchLongLivedToken
		getSubscriptionTimestamps();
	}

	/**
	 * Joins UID, signature timestamp and UID signature with dots, Base64-encodes them without line
	 * breaks, then maps + to - and / to _ and drops = padding and any $. A null field becomes the
	 * text null.
	 */
	private String buildAuthToken()
	{
		String rawToken = user.userID+"."+user.signatureTimestamp+"."+user.UIDSignature;
		String token = android.util.Base64.encodeToString( rawToken.getBytes(), android.util.Base64.NO_WRAP );
		token = token.replace("+", "-");
		token = token.replace("/", "_");
		token = token.replace("=", "");
		token = token.replace("$", "");
		token = token.replace("+", "");
		
		
		return token;
	}

	private void fetchLongLivedToken(final GigyaUser gigyaUser)
	{
		apiClient.getLongLivedAuthToken(new Response.Listener<LongLivedAuthToken>()
		{
			@Override
			public void onResponse(LongLivedAuthToken token)
			{
				UserManager.getInstance().setAdsEnabled(false);
				loadingView.setVisibility(View.GONE);

				if (token.success)
				{
					gigyaUser.longLivedAuthToken = token.authToken;
					gigyaUser.showAdsForVOD = token.showAdsForVOD;
					
					// Only here is the user stored, with the long-lived token and ad flag from the
					// reply, before the screen closes.
					UserManager.getInstance().setUser(gigyaUser, true);
					
					goBack();
				}
				else
				{
					showErrorDialog(token.message != null ? token.message
							: LanguageManager.getInstance().getValue("general_token_error") );
				}
			}
		}, new Response.ErrorListener()
		{
			@Override
			public void onErrorResponse(VolleyError error)
			{
				loadingView.setVisibility(View.GONE);
				showErrorDialog( LanguageManager.getInstance().getValue("general_token_error") );
			}
		}, gigyaUser.authToken);
	}

	/**
	 * Common failure exit: hides the loader, ends the Gigya session, turns ads off and shows the
	 * message in an alert titled with the app name.
	 */
	private void showErrorDialog(String message)
	{
		loadingView.setVisibility(View.GONE);
		GSAPI.getInstance().logout();
		UserManager.getInstance().setAdsEnabled(false);
		
		DialogUtils.showAlertDialog( getResources().getString(R.string.app_name)
				, message, LanguageManager.getInstance().getValue("ok")
				, activity);
	}

	@Override
	public void onActivate(int currentTabIndex)
	{
	}

	@Override
	public void onDeactivate(int currentTabIndex)
	{
	}
}
