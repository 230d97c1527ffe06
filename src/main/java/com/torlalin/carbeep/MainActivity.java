/*
 * Runs the entry screen of the app and signs a user in or up through a Facebook account. onCreate
 * goes straight to HostActivity when a signed-in flag is stored; otherwise it shows the sign-in
 * and sign-up buttons and reports the install once through GetRegister. A Facebook login reaches
 * the same chain from onfbloginclick or onActivityResult: the user's profile is read, turned into
 * a Registration.aspx request run by ExecuteSignUp, and passed to loginUserToApp. loginUserToApp
 * either uploads a first profile and opens AddCarActivity, or stores the returned friends and
 * search settings and opens HostActivity. The profile values are held in fields shared by these
 * async callbacks, and pd is the one progress dialog they all show and dismiss.
 */
package com.torlalin.carbeep;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;
import android.support.v4.content.LocalBroadcastManager;

import com.torlalin.carbeep.database.DatabaseFunctions;
import com.torlalin.carbeep.objects.Global;
import com.torlalin.carbeep.objects.MyFriend;
import com.torlalin.carbeep.objects.PreferenceData;
import com.torlalin.carbeep.service.XMPPChatService;
import com.torlalin.carbeep.utilities.JSONParser;
import com.torlalin.carbeep.utilities.Logcat;
import com.torlalin.carbeep.utilities.PhoneDetails;
import com.torlalin.carbeep.utilities.Utility;
import com.actionbarsherlock.app.SherlockActivity;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Login screen that chains Facebook session callbacks, background tasks and server calls, writing
 * results into PreferenceData and DatabaseFunctions.
 */
public class MainActivity extends SherlockActivity
{
	/**
	 * Log tag used by every Logcat call in this class.
	 */
	public static final String tag = "MainActivity";
	private Button buttonSignIn, buttonSignUp;
	/**
	 * Facebook Graph picture URL built in the picture task and opened there without following
	 * redirects.
	 */
	private URL imageURL;
	/**
	 * Profile picture decoded by updateProfile before it is uploaded.
	 */
	private Bitmap bmp;
	private ImageView imageBack;
	/**
	 * Profile values from the Graph user, filled in the picture task's onPostExecute and read
	 * later by ExecuteSignUp, loginUserToApp and updateProfile; fbGENDER is the upper-cased gender
	 * from which fbGender takes its first letter.
	 */
	private String url_image, fbId, fbUserName, fbFName, fbLName, fbGender,
			fbEmail, fbBday, fbGENDER, fbgender, password, url_image_string;
	/**
	 * Single progress dialog shared by the login flow, ExecuteSignUp and onResume; code checks it
	 * for null before dismissing because it is only created on demand.
	 */
	private ProgressDialog pd;
	/**
	 * UpdateProfile.aspx request built in loginUserToApp for a newly created account.
	 */
	private String update_url = "";
	/**
	 * Set when the birthday was replaced by the 99-year default, so updateProfile can tell the
	 * user after a successful upload.
	 */
	private boolean default_age = false;

	//
	// Life cycle methods
	//
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// A stored signedIn flag skips the login screen entirely; startApp also finishes this
		// activity, so no layout is set.
		if (PreferenceData.getBoolPref("signedIn", this))
		{
			startApp();
		}
		else
		{
			setContentView(R.layout.activity_main);
			initGlobal();

			// Restores a cached Facebook session if one exists, so a later tap on the login button
			// can take the already-opened branch.
			Session.openActiveSessionFromCache(this);

			// The install report runs until GetRegister's onPostExecute sets reg_called, so
			// normally once per installation.
			if (!(PreferenceData.getBoolPref("reg_called", this)))
			{
				String plmn = PhoneDetails.getPLMN(MainActivity.this);
				String devcieid = PhoneDetails.getDeviceId(MainActivity.this);
				new GetRegister().execute(plmn, devcieid);
			}
		}
	}

	/**
	 * Replaces any dialog still showing with a fresh non-cancelable one, so two dialogs are never
	 * left on screen.
	 */
	private void showProgressDialog()
	{
		if (pd != null && pd.isShowing())
		{
			pd.dismiss();
		}
		pd = new ProgressDialog(this);
		pd.setMessage("Authenticating...");
		pd.setCancelable(false);
		pd.setCanceledOnTouchOutside(false);
		pd.show();
	}

	/**
	 * Click handler for the Facebook button. An open session goes straight to reading the profile;
	 * otherwise a new login is started and its result arrives in onActivityResult.
	 */
	public void onfbloginclick(View v)
	{
		showProgressDialog();

		// A closed Facebook session cannot be reopened, so a new one is built and made active.
		Session session = Session.getActiveSession();
		if (session == null || session.getState().isClosed())
		{
			session = new Session.Builder(MainActivity.this).build();
			Session.setActiveSession(session);
		}
		// Only an open session reads the profile here; when it is not open, the dialog stays up
		// while the login screen shows and onResume dismisses it.
		if (session.isOpened())
		{
			if (pd != null && pd.isShowing())
			{
				pd.dismiss();
			}
			// The callback can run more than once as the session state changes; signup starts only
			// while the session is open.
			Session.openActiveSession(this, true, new Session.StatusCallback()
			{
				@Override
				public void call(Session session, SessionState state,
						Exception exception)

				{
					// A failed login only removes the dialog; the isOpened check below is false,
					// so no signup follows.
					if (state == SessionState.CLOSED_LOGIN_FAILED)
					{
						if (pd != null && pd.isShowing())
						{
							pd.dismiss();
						}
					}
					if (session.isOpened())
					{
						// Asks Graph for the current user; a null user ends the flow with nothing
						// sent.
						Request.newMeRequest(session,
								new Request.GraphUserCallback()
								{
									@Override
									public void onCompleted(GraphUser user,
											Response response)
									{
										if (user != null)
										{
											// Resolves the picture URL off the main thread; a
											// non-null result is the gate for the signup that
											// follows in onPostExecute.
											new AsyncTask<GraphUser, Integer, URL>()
											{
												GraphUser u;

												@Override
												protected URL doInBackground(
														GraphUser... params)
												{
													u = params[0];
													URL imgURL = null;
													try
													{
														imageURL = new URL(
																"https://graph.facebook.com/"
																		+ u.getId()
																		+ "/picture?type=large");
														// The string form of the unredirected Graph picture
														// URL is what travels on to ExecuteSignUp and
														// updateProfile; the resolved Location URL is only
														// checked for null.
														url_image_string = "https://graph.facebook.com/"
																+ u.getId()
																+ "/picture?type=large";
														HttpURLConnection ucon = (HttpURLConnection) imageURL
																.openConnection();
														// With redirects switched off, the connection
														// returns the redirect itself, so its Location
														// header holds the real image address.
														ucon.setInstanceFollowRedirects(false);
														URL secondURL = new URL(
																ucon.getHeaderField("Location"));
														imgURL = secondURL;
													} catch (MalformedURLException e1)
													{
														e1.printStackTrace();
													} catch (IOException e1)
													{
														e1.printStackTrace();
													}
													// Stays null when one of the caught exceptions is
													// thrown, which makes onPostExecute skip the signup.
													return imgURL;
												}

												@Override
												protected void onPostExecute(
														URL result)
												{
													// The dialog goes away before the result check, so a
													// failed lookup does not leave it showing.
													if (pd != null
															&& pd.isShowing())
													{
														pd.dismiss();
													}
													// Runs on the main thread after doInBackground, so u
													// is already set from params[0].
													if (result != null)
													{
														fbId = u.getId();
														fbFName = u
																.getFirstName();
														fbLName = u.getLastName();
														Calendar calendar = Calendar
																.getInstance();

														// With current year Y the fallback birth date is
														// 1/1/(Y-99), the age that updateProfile later
														// reports to the user.
														int year = calendar
																.get(Calendar.YEAR);
														// 99 years default age
														int defaultyearOfBirth = year - 99;
														// Any exception while reading the birthday, such as
														// a non-numeric year, falls back to the default date
														// and sets default_age.
														try
														{
															fbBday = u
																	.getBirthday();

															if ((u.getBirthday() != null)
																	&& (u.getBirthday() != ""))
															{
																fbBday = u
																		.getBirthday();
																// Takes everything after the last '/', e.g.
																// "05/14/1990" gives "1990"; a string with no '/'
																// gives lastIndexOf -1 + 1 = 0, so the whole string
																// is parsed.
																String yearfromfb = u
																		.getBirthday()
																		.substring(
																				u.getBirthday()
																						.lastIndexOf(
																								"/") + 1,
																				u.getBirthday()
																						.length());
																// A year part shorter than 4 digits (e.g. "85") or
																// later than Y-18 (under 18) is replaced by the
																// default date; an unparseable year throws and hits
																// the catch.
																int yearfromfbint = Integer
																		.parseInt(yearfromfb);
																// if no year or
																// user is under 18
																if (yearfromfb.length() < 4
																		|| yearfromfbint > year - 18)
																{
																	fbBday = "1/1/"
																			+ defaultyearOfBirth;
																	default_age = true;
																}

															} else
															{
																fbBday = "1/1/"
																		+ defaultyearOfBirth;
																default_age = true;
															}
														} catch (Exception e)
														{
															fbBday = "1/1/"
																	+ defaultyearOfBirth;
															default_age = true;
														}

														// A missing gender becomes "", which keeps the
														// capitalising step below from failing on an empty
														// string.
														fbgender = u.asMap()
																.get("gender") != null ? u.asMap()
																.get("gender")
																.toString() : "";

														fbGENDER = fbgender
																.toUpperCase();
														// Capitalises only the first letter: "male" becomes
														// "MALE", then "M" + "ale" = "Male".
														fbGender = fbgender.length() > 0 ? fbGENDER
																.substring(0, 1)
																+ fbgender
																		.substring(
																				1,
																				fbgender.length()) : "";
														// When the map has no "email" key, toString on the
														// null value throws and the catch uses the
														// fbId-based fallback address.
														try
														{
															fbEmail = u.asMap()
																	.get("email")
																	.toString();
															if ((u.asMap()
																	.get("email")
																	.toString() != null)
																	&& (u.asMap()
																			.get("email")
																			.toString() != ""))
															{
																fbEmail = u.asMap()
																		.get("email")
																		.toString();
															} else
															{
																fbEmail = fbId
																		+ "@social-signup.example";
															}
														} catch (Exception e)
														{
															fbEmail = fbId
																	+ "@social-signup.example";
														}

														// The display name is first and last name joined by
														// one space; ExecuteSignUp stores it as userName.
														fbUserName = fbFName
																+ " " + fbLName;

														password = fbId;

														// Every user value is Uri.encode'd before going into
														// the query; the preference part is fixed at all
														// genders, ages 17 to 127 and nearby 0.
														String signup_url = Global.SERVER_URL + "Registration.aspx?email="
																+ Uri.encode(fbEmail)
																+ "&UserName="
																+ Uri.encode(fbUserName)
																+ "&Password="
																+ Uri.encode(password)
																+ "&gender="
																+ Uri.encode(fbGender)
																+ "&birthdate="
																+ Uri.encode(fbBday)
																+ "&pgender=All&pminage=17&pmaxage=127&pnearby=0&facebookid="
																+ Uri.encode(fbId);

														// Stores the profile locally before the request, so
														// these preferences exist even if the signup then
														// fails.
														saveFBInfoLocally(
																fbFName,
																fbLName,
																fbGender,
																fbBday,
																fbEmail,
																fbUserName,
																fbId);
														Log.e("Sign up through FB url: ",
																signup_url);
														// Offline, only a toast is shown and no signup
														// request is sent.
														if (Utility
																.isOnline(MainActivity.this))
														{
															new ExecuteSignUp()
																	.execute(
																			signup_url,
																			fbUserName,
																			password,
																			url_image_string);
														} else
														{
															Toast.makeText(
																	MainActivity.this,
																	MainActivity.this
																			.getString(R.string.network_not_available),
																	Toast.LENGTH_LONG)
																	.show();
														}
													}

												}
											}.execute(user);
										}
									}
								}).executeAsync();
					}
				}
			});
		} else if (!session.isOpened())
		{
			// Starts a fresh login. Single sign-on through an installed app is suppressed, and the
			// callback is null, so the outcome is handled only in onActivityResult.
			Session.OpenRequest op = new Session.OpenRequest(this);
			op.setLoginBehavior(SessionLoginBehavior.SUPPRESS_SSO);
			op.setCallback(null);
			// Asks for basic profile, email and birthday, the fields the signup reads from the
			// Graph user.
			List<String> permissions = new ArrayList<String>();
			permissions.add("public_profile");
			permissions.add("email");
			permissions.add("user_birthday");
			op.setPermissions(permissions);
			Session newSession = new Session.Builder(this).build();
			Session.setActiveSession(newSession);
			newSession.openForPublish(op);
		}
	}

	/**
	 * Receives the result of the login started in onfbloginclick and, once the session is open,
	 * runs the same profile-to-signup chain.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// The active session must see the activity result to finish its pending login before
		// isOpened below can be true.
		if (Session.getActiveSession() != null)
		{
			Session.getActiveSession().onActivityResult(this, requestCode,
					resultCode, data);

		}
		// A closed session is replaced so that openActiveSession below works on a usable object.
		Session session = Session.getActiveSession();
		if (session == null || session.getState().isClosed())
		{
			session = new Session.Builder(MainActivity.this).build();
			Session.setActiveSession(session);
		}
		// Unlike onfbloginclick, this path does not call saveFBInfoLocally before the signup; the
		// profile is saved later only for a new account in loginUserToApp.
		if (session.isOpened())
		{
			Session.openActiveSession(this, true, new Session.StatusCallback()
			{

				@Override
				public void call(Session session, SessionState state,
						Exception exception)

				{
					if (state == SessionState.CLOSED_LOGIN_FAILED)
					{
						if (pd != null && pd.isShowing())
						{
							pd.dismiss();
						}
					}
					if (session.isOpened())
					{
						// make request to the /me API to get Graph user
						Request.newMeRequest(session,
								new Request.GraphUserCallback()
								{

									@Override
									public void onCompleted(GraphUser user,
											Response response)
									{

										if (user != null)
										{
											// Same picture-URL check as in onfbloginclick: null
											// skips the signup, and the unredirected Graph URL is
											// the one passed on.
											new AsyncTask<GraphUser, Integer, URL>()
											{
												GraphUser u;

												@Override
												protected URL doInBackground(
														GraphUser... params)
												{
													u = params[0];
													URL imgURL = null;
													try
													{
														imageURL = new URL(
																"https://graph.facebook.com/"
																		+ u.getId()
																		+ "/picture?type=large");
														url_image_string = "https://graph.facebook.com/"
																+ u.getId()
																+ "/picture?type=large";
														HttpURLConnection ucon = (HttpURLConnection) imageURL
																.openConnection();
														ucon.setInstanceFollowRedirects(false);
														URL secondURL = new URL(
																ucon.getHeaderField("Location"));
														imgURL = secondURL;
													} catch (MalformedURLException e1)
													{
														e1.printStackTrace();
													} catch (IOException e1)
													{
														e1.printStackTrace();
													}
													return imgURL;
												}

												@Override
												protected void onPostExecute(
														URL result)
												{
													if (pd != null
															&& pd.isShowing())
													{
														pd.dismiss();
													}
													// Builds the signup values with the same birthday,
													// gender and email fallbacks as in onfbloginclick.
													if (result != null)
													{
														fbId = u.getId();
														fbFName = u
																.getFirstName();
														fbLName = u.getLastName();
														Calendar calendar = Calendar
																.getInstance();

														int year = calendar
																.get(Calendar.YEAR);
														// 99 years default age
														int defaultyearOfBirth = year - 99;
														try
														{
															fbBday = u
																	.getBirthday();

															if ((u.getBirthday() != null)
																	&& (u.getBirthday() != ""))
															{
																fbBday = u
																		.getBirthday();
																String yearfromfb = u
																		.getBirthday()
																		.substring(
																				u.getBirthday()
																						.lastIndexOf(
																								"/") + 1,
																				u.getBirthday()
																						.length());
																int yearfromfbint = Integer
																		.parseInt(yearfromfb);
																// if no year or
																// user is under 18
																if (yearfromfb.length() < 4
																		|| yearfromfbint > year - 18)
																{
																	fbBday = "1/1/"
																			+ defaultyearOfBirth;
																	default_age = true;
																}

															} else
															{
																fbBday = "1/1/"
																		+ defaultyearOfBirth;
																default_age = true;
															}
														} catch (Exception e)
														{
															fbBday = "1/1/"
																	+ defaultyearOfBirth;
															default_age = true;
														}

														fbgender = u.asMap()
																.get("gender") != null ? u.asMap()
																.get("gender")
																.toString() : "";

														fbGENDER = fbgender
																.toUpperCase();
														fbGender = fbgender.length() > 0 ? fbGENDER
																.substring(0, 1)
																+ fbgender
																		.substring(
																				1,
																				fbgender.length()) : "";
														try
														{
															fbEmail = u.asMap()
																	.get("email")
																	.toString();
															if ((u.asMap()
																	.get("email")
																	.toString() != null)
																	&& (u.asMap()
																			.get("email")
																			.toString() != ""))
															{
																fbEmail = u.asMap()
																		.get("email")
																		.toString();
															} else
															{
																fbEmail = fbId
																		+ "@social-signup.example";
															}
														} catch (Exception e)
														{
															fbEmail = fbId
																	+ "@social-signup.example";
														}

														fbUserName = fbFName
																+ " " + fbLName;

														password = fbId;

														// Same Registration.aspx request as in
														// onfbloginclick, with the encoded profile values
														// and fixed preferences.
														String signup_url = Global.SERVER_URL + "Registration.aspx?email="
																+ Uri.encode(fbEmail)
																+ "&UserName="
																+ Uri.encode(fbUserName)
																+ "&Password="
																+ Uri.encode(password)
																+ "&gender="
																+ Uri.encode(fbGender)
																+ "&birthdate="
																+ Uri.encode(fbBday)
																+ "&pgender=All&pminage=17&pmaxage=127&pnearby=0&facebookid="
																+ Uri.encode(fbId);

														Log.e("Sign up through FB url: ",
																signup_url);
														// Offline, only a toast is shown and nothing is
														// sent.
														if (Utility
																.isOnline(MainActivity.this))
														{
															new ExecuteSignUp()
																	.execute(
																			signup_url,
																			fbUserName,
																			password,
																			url_image_string);
														} else
														{
															Toast.makeText(
																	MainActivity.this,
																	MainActivity.this
																			.getString(R.string.network_not_available),
																	Toast.LENGTH_LONG)
																	.show();
														}

													}

												}
											}.execute(user);
										}
									}
								}).executeAsync();

					}

				}
			});
		}
	}

	/**
	 * Clears all stored preferences, including the signedIn flag onCreate checks.
	 */
	protected void signOut()
	{
		PreferenceData.clearData(this);
	}

	/**
	 * Finishes after starting HostActivity so that Back does not return to the login screen.
	 */
	private void startApp()
	{
		Intent intentHost = new Intent(MainActivity.this, HostActivity.class);
		startActivity(intentHost);
		finish();
	}

	/**
	 * Wires the two buttons. Each one opens its screen and finishes this activity.
	 */
	private void initGlobal()
	{
		buttonSignIn = (Button) findViewById(R.id.button_signin);
		buttonSignUp = (Button) findViewById(R.id.button_signup);
		imageBack = (ImageView) findViewById(R.id.button_background);

		buttonSignIn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intentSignin = new Intent(MainActivity.this,
						SignInActivity.class);
				startActivity(intentSignin);
				finish();
			}
		});
		buttonSignUp.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intentSignup = new Intent(MainActivity.this,
						SignUpActivity.class);
				startActivity(intentSignup);
				finish();
			}
		});

	}

	/**
	 * Cancels any Picasso load still targeting imageBack before the view goes away.
	 */
	@Override
	protected void onDestroy()
	{
		System.gc();
		Picasso.with(this).cancelRequest(imageBack);
		super.onDestroy();
	}

	/**
	 * Removes a progress dialog left showing, such as the one onfbloginclick shows before handing
	 * over to the login screen.
	 */
	@Override
	protected void onResume()
	{
		if (pd != null && pd.isShowing())
		{
			pd.dismiss();
		}
		super.onResume();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	/**
	 * Clears the stored Facebook token. When there is no active session, one is created for the
	 * given context only so the token can be cleared through it.
	 */
	public static void callFacebookLogout(Context context)
	{
		Session session = Session.getActiveSession();
		// An already closed session is left untouched.
		if (session != null)
		{
			if (!session.isClosed())
			{
				session.closeAndClearTokenInformation();
			}
		} else
		{

			session = new Session(context);
			Session.setActiveSession(session);

			session.closeAndClearTokenInformation();

		}

	}

	/**
	 * Sends the signup request. Params are, in order: the Registration.aspx URL, user name,
	 * password and picture URL.
	 */
	class ExecuteSignUp extends AsyncTask<String, Void, JSONObject>
	{
		@Override
		protected void onPreExecute()
		{
			// Reuses the dialog from the login flow if there is one, which may already be
			// dismissed, and shows it again with the processing message.
			if (pd == null)
			{
				pd = new ProgressDialog(MainActivity.this);
			}
			pd.setMessage(getString(R.string.processing_please_wait));
			pd.setCancelable(false);
			pd.show();
			super.onPreExecute();
		}

		@Override
		protected JSONObject doInBackground(String... params)
		{
			JSONObject object = null;
			JSONParser jParser = new JSONParser();
			// Copies params 1 to 3 into the shared fields, so later steps use the values handed to
			// this task.
			fbUserName = params[1];
			password = params[2];
			url_image_string = params[3];
			try
			{
				Logcat.e(tag, "SignUp Url : " + params[0]);
				// Any failure leaves object null, which onPostExecute treats as no response.
				object = jParser.getJSONFromUrl(params[0], null);
			} catch (Exception e)
			{
			}
			return object;
		}

		@Override
		protected void onPostExecute(JSONObject result)
		{
			try
			{
				if (pd != null)
				{
					pd.dismiss();
				}
				if (result != null)
				{

					// Only a non-null "Result" is acted on; a response without it is ignored apart
					// from the dialog dismissal above.
					if (result.has("Result") && !result.isNull("Result"))
					{
						String resultString = result.getString("Result");
						Logcat.e(tag, "result : " + resultString);
						if (resultString.equals("ok"))
						{
							Logcat.e(tag, "result : " + result);
							// The numeric ID is stored as a string, e.g. 42 becomes "42"; later
							// URL building and database calls read it back as userId.
							if (result.has("ID"))
							{
								PreferenceData.setStringPref(
										"userId", MainActivity.this,
										result.getInt("ID") + "");
							}

							PreferenceData.setStringPref(
									"userPassword",
									MainActivity.this, password);

							// The chat service is started only after userId and userPassword have
							// been stored.
							Intent intent = new Intent(MainActivity.this,
									XMPPChatService.class);
							startService(intent);

							loginUserToApp(result);

						} else
						{
							// Any other Result text is shown to the user and the Facebook session
							// is cleared, so the next tap starts a fresh login.
							pd.dismiss();
							Toast.makeText(MainActivity.this, resultString,
									Toast.LENGTH_LONG).show();
							callFacebookLogout(MainActivity.this);
						}
					}
				} else
				{
					// A null response means the request or JSON parsing failed; only the dialog is
					// removed.
					pd.dismiss();
					Logcat.e(tag, "SignUp class on post execute");
				}
			} catch (Exception e)
			{
				Logcat.e(tag, "SignUp Error : " + e.toString());
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * Marks the user signed in and enables both sounds. Which branch runs depends on the response
	 * keys: ID without any of the three list keys is handled as a new account, and any list key as
	 * an existing one.
	 */
	private void loginUserToApp(JSONObject result)
	{
		PreferenceData.setBoolPref("signedIn", MainActivity.this,
				true);
		PreferenceData.setStringPref("userName", MainActivity.this,
				fbUserName);
		PreferenceData.setBoolPref("beepSound", MainActivity.this,
				true);
		PreferenceData.setBoolPref("notificationSound",
				MainActivity.this, true);

		// When result is null, or has none of the keys either branch needs, only the preferences
		// above are written and the activity stays open.
		if (result != null)
		{
			ArrayList<MyFriend> myFriends = new ArrayList<MyFriend>();
			// A new account has an ID but no stored search criteria, friends or blocked list.
			if (result.has("Result") && result.has("ID")
					&& !result.has("DefaultSearchCriteria")
					&& !result.has("FriendList")
					&& !result.has("NoneFriendBlockedList"))
			{
				if (Utility.isOnline(MainActivity.this))
				{
					// Sends the first profile: names, gender and birth date are encoded, while
					// country, city and mood are fixed (empty, empty and -1).
					update_url = Global.SERVER_URL + "UpdateProfile.aspx?userid="
							+ Uri.encode(PreferenceData.getStringPref(
									"userId", MainActivity.this))
							+ "&name="
							+ Uri.encode(fbFName)
							+ "&lastname="
							+ Uri.encode(fbLName)
							+ "&gender="
							+ Uri.encode(fbGender)
							+ "&Dateofbirth="
							+ Uri.encode(fbBday)
							+ "&Country=&City=&mood=-1&pgender=All&pminage=17&pmaxage=127&pnearby=0";
					// Overwrites the search preferences with defaults again, after signedIn was
					// set above.
					saveFBInfoLocally(fbFName, fbLName, fbGender, fbBday,
							fbEmail, fbUserName, fbId);
					Logcat.e(tag, "UpdateProfile : " + update_url);
					// Params are the update URL and the picture URL to download and attach.
					new updateProfile().execute(update_url, url_image_string);
				} else
				{
					Toast.makeText(MainActivity.this,
							getString(R.string.network_not_available),
							Toast.LENGTH_LONG).show();
				}

				// Runs right after the upload task is queued, so finish() is called here before
				// updateProfile's onPostExecute runs.
				startAddCarActivity();
			} else if (result.has("DefaultSearchCriteria")
					|| result.has("FriendList")
					|| result.has("NoneFriendBlockedList"))
			{
				// Copies the server's search criteria into preferences; a malformed object is
				// logged and the remaining steps still run.
				if (result.has("DefaultSearchCriteria")
						&& !result.isNull("DefaultSearchCriteria"))
				{

					try
					{
						JSONObject json = result
								.getJSONObject("DefaultSearchCriteria");
						if (json.has("pgender") && !json.isNull("pgender"))
						{
							PreferenceData.setStringPref(
									"showGender",
									MainActivity.this,
									json.getString("pgender"));
						}
						if (json.has("pminage") && !json.isNull("pminage"))
						{
							// Ages are stored minus 17, so a server pminage of 18 is saved as 1;
							// pmaxage is shifted the same way.
							PreferenceData.setIntPref("showMinAge",
									MainActivity.this,
									json.getInt("pminage")
											- 17);
						}
						if (json.has("pmaxage") && !json.isNull("pmaxage"))
						{
							PreferenceData.setIntPref("showMaxAge",
									MainActivity.this,
									json.getInt("pmaxage")
											- 17);
						}
						if (json.has("pnearby") && !json.isNull("pnearby"))
						{
							PreferenceData.setIntPref("showNearby",
									MainActivity.this,
									json.getInt("pnearby"));
						}

					} catch (Exception e)
					{
						Logcat.e(tag,
								"loginUserToApp Exception : " + e.toString());
					}
				}

				// Replaces the stored friends for this user with the list from the response; an
				// empty list leaves none stored.
				if (result.has("FriendList") && !result.isNull("FriendList"))
				{
					String userId = PreferenceData.getStringPref(
							"userId", MainActivity.this);
					myFriends = MyFriend.getMyFriends(result, userId);
					// The delete comes first so that friends missing from the new list do not
					// linger.
					DatabaseFunctions.deleteAllFriends(userId);
					if (myFriends.size() > 0)
					{
						for (MyFriend myFriend : myFriends)
						{
							DatabaseFunctions.addFriend(myFriend.getUserId(),
									userId, myFriend.getUserName(),
									myFriend.getStatus(),
									myFriend.getProfilePic(),
									myFriend.getDistance(),
									myFriend.getGender(), myFriend.getMood(),
									myFriend.getMoodId());
						}
					}
				}

				// Non-friend blocked users are replaced the same way, each stored with status
				// UNKNOWN_BLOCKED instead of its own status.
				if (result.has("NoneFriendBlockedList")
						&& !result.isNull("NoneFriendBlockedList"))
				{
					String userId = PreferenceData.getStringPref(
							"userId", MainActivity.this);
					myFriends = MyFriend.getUnknownBlocked(result, userId);
					DatabaseFunctions.deleteAllUnknown(userId);
					if (myFriends.size() > 0)
					{
						for (MyFriend myFriend : myFriends)
						{
							DatabaseFunctions.addFriend(myFriend.getUserId(),
									userId, myFriend.getUserName(),
									DatabaseFunctions.UNKNOWN_BLOCKED, myFriend.getProfilePic(),
									myFriend.getDistance(),
									myFriend.getGender(), myFriend.getMood(),
									myFriend.getMoodId());
						}
					}
				}
				// Opens the main screen after the local data has been refreshed.
				startHostActivity();
			}

		}
	}

	/**
	 * Downloads the profile picture and posts it with the update URL; params are the update URL
	 * and the picture URL.
	 */
	class updateProfile extends AsyncTask<String, Void, JSONObject>
	{
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
		}

		@Override
		protected JSONObject doInBackground(String... params)
		{
			JSONObject object = null;

			try
			{
				Logcat.e(tag, "UpdateProfile Url : " + params[0]);
				// A failed download or decode leaves bmp null; convertImageToFile then returns
				// null and the request goes out without a picture part.
				URL uimg = new URL(params[1]);
				bmp = BitmapFactory.decodeStream(uimg.openConnection()
						.getInputStream());
				object = multipartUpload(params[0], bmp);
			} catch (Exception e)
			{
			}
			return object;
		}

		/**
		 * On "ok", saves the returned picture path, warns when the age was defaulted, and
		 * finishes.
		 */
		@Override
		protected void onPostExecute(JSONObject result)
		{
			try
			{
				if (result != null)
				{
					Logcat.e(tag, "Update Result : " + result.toString());
					if (result.has("Result") && !result.isNull("Result"))
					{
						String resultString = result.getString("Result");
						if (resultString.equals("ok"))
						{
							if (result.has("ProfilePic")
									&& !result.isNull("ProfilePic"))
							{
								PreferenceData.setStringPref(
										"profilePic",
										MainActivity.this,
										result.getString("ProfilePic"));
							}
							// Set during profile parsing when the Facebook birthday was missing,
							// unreadable or under 18.
							if (default_age)
							{
								Toast.makeText(
										MainActivity.this,
										"Your Age is set to 99, Go to profile to change it",
										Toast.LENGTH_LONG).show();
							}
							// The activity was already finished by startAddCarActivity, so this
							// call has no further visible effect.
							finish();
						} else
						{
							Toast.makeText(MainActivity.this, resultString,
									Toast.LENGTH_LONG).show();

						}
					}
				} else
				{
					Logcat.e(tag, "Update Profile class on post execute");
				}
			} catch (Exception e)
			{
				Logcat.e(tag, "UpdateProfile Error : " + e.toString());
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * POSTs to url with a multipart body holding the bitmap as "ProfilePic" when it could be
	 * encoded, and parses the reply as JSON; any failure returns null.
	 */
	public JSONObject multipartUpload(String url, Bitmap bitmap)
	{
		HttpEntity httpEntity = null;
		HttpResponse httpResponse;
		JSONObject jsonObj = null;

		// Null when the bitmap could not be compressed; the part is then left out instead of
		// failing the request.
		ByteArrayBody file = convertImageToFile(bitmap);
		try
		{
			HttpClient httpClient = new DefaultHttpClient();
			HttpPost httpPost = new HttpPost(url);

			MultipartEntity multipartEntity = new MultipartEntity();

			if (file != null)
			{
				multipartEntity.addPart("ProfilePic", file);
			}

			httpPost.setEntity(multipartEntity);
			httpResponse = httpClient.execute(httpPost);
			httpEntity = httpResponse.getEntity();
			// The entire reply body must be one JSON object; anything else throws, is logged, and
			// yields null.
			jsonObj = new JSONObject(EntityUtils.toString(httpEntity));

		} catch (Exception e)
		{
			Logcat.e(tag, "multipart error : " + e.toString());
		}
		return jsonObj;
	}

	/**
	 * Encodes the bitmap as PNG in memory, named "profpic.png"; a null bitmap throws inside the
	 * try, so null is returned.
	 */
	private ByteArrayBody convertImageToFile(Bitmap bmp)
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ByteArrayBody btfile = null;
		try
		{
			bmp.compress(Bitmap.CompressFormat.PNG, 100, baos);
			byte[] imageBytes = baos.toByteArray();

			btfile = new ByteArrayBody(imageBytes, "profpic.png");
		} catch (Exception e)
		{
			Logcat.e(tag, "Error writing bitmap : " + e.toString());
		}
		return btfile;
	}

	/**
	 * Writes the Facebook profile into preferences and resets the search criteria to defaults.
	 */
	private void saveFBInfoLocally(String fbFName, String fbLName,
			String fbGender, String fbBday, String fbEmail, String fbUserName,
			String fbId)
	{
		PreferenceData.setStringPref("name", MainActivity.this,
				fbFName);
		PreferenceData.setStringPref("lastName", MainActivity.this,
				fbLName);
		PreferenceData.setStringPref("gender", MainActivity.this,
				fbGender);
		PreferenceData.setStringPref("birthday",
				MainActivity.this, fbBday);
		PreferenceData.setStringPref("email", MainActivity.this,
				fbEmail);
		PreferenceData.setStringPref("userName", MainActivity.this,
				fbUserName);
		PreferenceData.setStringPref("fbId", MainActivity.this,
				fbId);
		// initialize default SearchCriteria
		PreferenceData.setStringPref("showGender",
				MainActivity.this, "All");
		// The local defaults are age 0 to 120 with nearby 0; the server values written in
		// loginUserToApp replace them for existing accounts.
		PreferenceData.setIntPref("showMinAge", MainActivity.this,
				0);
		PreferenceData.setIntPref("showMaxAge", MainActivity.this,
				120);
		PreferenceData.setIntPref("showNearby", MainActivity.this,
				0);
	}

	/**
	 * The "addCar" extra tells AddCarActivity it was opened from this screen; finishing keeps Back
	 * from returning here.
	 */
	private void startAddCarActivity()
	{
		Intent intentAddCar = new Intent(MainActivity.this, AddCarActivity.class);
		intentAddCar.putExtra("addCar", "MainActivity");
		startActivity(intentAddCar);
		finish();
	}

	private void startHostActivity()
	{
		Intent intentHost = new Intent(MainActivity.this, HostActivity.class);
		startActivity(intentHost);
		finish();
	}

	/**
	 * Asks XMPPChatService to stop by sending a local broadcast, not by calling stopService.
	 */
	private void stopChatService()
	{
		Intent chatIntent = new Intent("chatBroadcastSend");
		chatIntent.putExtra("chatAction", XMPPChatService.ACTION_TYPE_STOP);
		LocalBroadcastManager.getInstance(this).sendBroadcast(chatIntent);
	}

	/**
	 * Reports the install with the network PLMN and device id and returns the reply as a string.
	 */
	public class GetRegister extends AsyncTask<String, Integer, String>
	{

		@Override
		protected String doInBackground(String... params)
		{
			JSONParser jsonParser = new JSONParser();

			// The query joins both params with the fixed Global.referer parameters.
			String url = Global.SERVER_URL + "install.aspx?plmn=" + params[0]
					+ "&deviceid=" + params[1] + "&" + Global.referer;
			Log.e("url", url);
			return jsonParser.getStringFromUrl(url);
		}

		@Override
		protected void onPostExecute(String result)
		{
			try
			{
				// The flag is set whatever the reply was, so onCreate does not report again on
				// later launches.
				PreferenceData.setBoolPref("reg_called", MainActivity.this,
						true);
			} catch (Exception e)
			{
			}
			super.onPostExecute(result);
		}
	}
}
