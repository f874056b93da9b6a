/*
 * Runs a two-step password recovery screen. Register reads one field that holds either an email or
 * a mobile number and asks the server to start recovery. The email path ends on a finish panel.
 * The phone path stores the typed number and swaps in a second panel. ChangePass then uses that
 * number to send the activation code and the new password. Every path first puts the tapped button
 * into a busy state, and every failing path puts back its idle text, icon and enabled state, so
 * the user can retry.
 */
package ir.obrelin.doqa;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import ir.obrelin.doqa.API.ApiClient;
import ir.obrelin.doqa.Utility.ResponseBodyReader;
import ir.obrelin.doqa.Utility.StringUtils;
import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class ForgetPassActivity extends AppCompatActivity
{
	/**
	 * Held so the anonymous Retrofit callbacks can pass an Activity context to Toast. It is set in
	 * onCreate before any button can be tapped.
	 */
	private Activity activity;
	/**
	 * The number exactly as typed, such as "09xxxxxxxxx". It is set only when the phone recovery
	 * request succeeds, and ChangePass relies on it being set by then.
	 */
	private String phoneNumber;

	@Override
	protected void attachBaseContext(Context newBase)
	{
		// Wrapping the base context here, before any layout is inflated, lets Calligraphy apply
		// the configured font to the views.
		super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forgetpass);
		activity = this;
		// Sets the font file and the attribute that the wrapper from attachBaseContext reads when
		// it styles views.
		CalligraphyConfig.initDefault(new CalligraphyConfig.Builder().setDefaultFontPath("fonts/BYekan.ttf").setFontAttrId(R.attr.fontPath).build());
	}

	public void Back(View view)
	{
		onBackPressed();
	}

	/**
	 * The busy state is set before validation, so the disabled holder blocks repeat taps while a
	 * request is in flight. Each branch below either hands off to a callback or restores the idle
	 * state itself.
	 */
	public void Register(View view)
	{
		hideKeyboard();
		findViewById(R.id.sendholder).setEnabled(false);
		((TextView)findViewById(R.id.sendbutton)).setText("لطفا صبر کنید...");
		findViewById(R.id.sendprogressbar).setVisibility(View.VISIBLE);
		findViewById(R.id.sendImage).setVisibility(View.GONE);

		// Lowercasing changes only letters, so a phone number passes through as digits after
		// trimming.
		final String emailOrPhone = ((EditText)findViewById(R.id.EmailPhone)).getText().toString().trim().toLowerCase();
		// The email test runs first. A string of digits never matches the email pattern, so it
		// falls through to the phone test.
		if (!emailOrPhone.isEmpty() && isValidEmail(emailOrPhone))
		{
			ApiClient.getServices().UserForgetPassEmail(emailOrPhone, new Callback<String>()
					{
						@Override
						public void success(String s, Response response)
						{
							showEmailResult(s, response);
						}

						public void showEmailResult(String s, Response response)
						{
							// An empty reply is treated the same as a connection failure.
							if (StringUtils.isEmpty(s))
							{
								Toast.makeText(activity, "خطا در برقراری ارتباط !!!", Toast.LENGTH_LONG).show();
								findViewById(R.id.sendholder).setEnabled(true);
								((TextView)findViewById(R.id.sendbutton)).setText("بازیابی");
								findViewById(R.id.sendprogressbar).setVisibility(View.GONE);
								findViewById(R.id.sendImage).setVisibility(View.VISIBLE);
							}
							else
								if (s.contains("ثبت نشده"))
								{
									Toast.makeText(activity, "ایمیل وارد شده ثبت نشده است", Toast.LENGTH_LONG).show();
									findViewById(R.id.sendholder).setEnabled(true);
									((TextView)findViewById(R.id.sendbutton)).setText("بازیابی");
									findViewById(R.id.sendprogressbar).setVisibility(View.GONE);
									findViewById(R.id.sendImage).setVisibility(View.VISIBLE);
								}
								else
									if (s.contains("ارسال شد"))
									{
										// A success here hides the whole details panel.
										// phoneNumber is not set on this path, so the
										// change-password panel is never shown from it.
										findViewById(R.id.DetailsHolder).setVisibility(View.GONE);
										findViewById(R.id.FinishHolder).setVisibility(View.VISIBLE);
									}
									else
									{
										Toast.makeText(activity, "خطا در برقراری ارتباط !!!", Toast.LENGTH_LONG).show();
										findViewById(R.id.sendholder).setEnabled(true);
										((TextView)findViewById(R.id.sendbutton)).setText("بازیابی");
										findViewById(R.id.sendprogressbar).setVisibility(View.GONE);
										findViewById(R.id.sendImage).setVisibility(View.VISIBLE);
									}
						}

						@Override
						public void failure(RetrofitError error)
						{
							Toast.makeText(activity, "خطا در برقراری ارتباط !!!", Toast.LENGTH_LONG).show();
							findViewById(R.id.sendholder).setEnabled(true);
							((TextView)findViewById(R.id.sendbutton)).setText("بازیابی");
							findViewById(R.id.sendprogressbar).setVisibility(View.GONE);
							findViewById(R.id.sendImage).setVisibility(View.VISIBLE);
						}
					});
		}
		else
			if (!emailOrPhone.isEmpty() && emailOrPhone.length() == 11 && emailOrPhone.startsWith("09"))
			{
				// substring(1) drops the leading zero, so the server receives the 10-digit form.
				ApiClient.getServices().UserForgetPassPhone(emailOrPhone.substring(1), new Callback<String>()
						{
							@Override
							public void success(String s, Response response)
							{
								showPhoneResult(s, response);
							}

							// Any successful reply is accepted without reading its body. The
							// original 11-digit input is stored here for the reset request.
							public void showPhoneResult(String s, Response response)
							{
								phoneNumber = emailOrPhone;
								findViewById(R.id.RegisterHolder).setVisibility(View.GONE);
								findViewById(R.id.ChangeHolder).setVisibility(View.VISIBLE);
							}

							@Override
							public void failure(RetrofitError error)
							{
								// Any exception while reading the error body lands in the catch
								// and is reported as a connection error. One example is a failure
								// where no HTTP response came back.
								try
								{
									String errorText = ResponseBodyReader.readString(error.getResponse().getBody());
									// An error body that mentions "phone" is taken to mean the
									// number is not registered.
									if (errorText.contains("phone"))
									{
										Toast.makeText(activity, "شماره تلفن وارد شده وجود ندارد", Toast.LENGTH_LONG).show();
										findViewById(R.id.sendholder).setEnabled(true);
										((TextView)findViewById(R.id.sendbutton)).setText("بازیابی");
										findViewById(R.id.sendprogressbar).setVisibility(View.GONE);
										findViewById(R.id.sendImage).setVisibility(View.VISIBLE);
									}
									else
									{
										Toast.makeText(activity, "خطا در برقراری ارتباط !!!", Toast.LENGTH_LONG).show();
										findViewById(R.id.sendholder).setEnabled(true);
										((TextView)findViewById(R.id.sendbutton)).setText("بازیابی");
										findViewById(R.id.sendprogressbar).setVisibility(View.GONE);
										findViewById(R.id.sendImage).setVisibility(View.VISIBLE);
									}
								}
								catch (Exception e)
								{
									Toast.makeText(activity, "خطا در برقراری ارتباط !!!", Toast.LENGTH_LONG).show();
									findViewById(R.id.sendholder).setEnabled(true);
									((TextView)findViewById(R.id.sendbutton)).setText("بازیابی");
									findViewById(R.id.sendprogressbar).setVisibility(View.GONE);
									findViewById(R.id.sendImage).setVisibility(View.VISIBLE);
								}
							}
						});
			}
			else
			{
				Toast.makeText(activity, "ورودی وارد شده معتبر نمی باشد", Toast.LENGTH_LONG).show();
				findViewById(R.id.sendholder).setEnabled(true);
				((TextView)findViewById(R.id.sendbutton)).setText("بازیابی");
				findViewById(R.id.sendprogressbar).setVisibility(View.GONE);
				findViewById(R.id.sendImage).setVisibility(View.VISIBLE);
			}
	}

	/**
	 * The checks run in this order: activation code, empty password, password length, then
	 * confirmation match. Only the first failing check is reported.
	 */
	public void ChangePass(View view)
	{
		hideKeyboard();
		findViewById(R.id.changeholder).setEnabled(false);
		((TextView)findViewById(R.id.changebutton)).setText("لطفا صبر کنید...");
		findViewById(R.id.changeprogressbar).setVisibility(View.VISIBLE);
		findViewById(R.id.changeImage).setVisibility(View.GONE);

		String password = ((EditText)findViewById(R.id.Password)).getText().toString().trim();
		String passwordConfirm = ((EditText)findViewById(R.id.PasswordConfirm)).getText().toString().trim();
		String activateCode = ((EditText)findViewById(R.id.ActivateCode)).getText().toString().trim();
		if (activateCode.isEmpty())
		{
			Toast.makeText(activity, "کد فعال سازی وارد شده معتبر نمی باشد", Toast.LENGTH_LONG).show();
			findViewById(R.id.changeholder).setEnabled(true);
			((TextView)findViewById(R.id.changebutton)).setText("تایید");
			findViewById(R.id.changeprogressbar).setVisibility(View.GONE);
			findViewById(R.id.changeImage).setVisibility(View.VISIBLE);
		}
		else
			if (password.isEmpty())
			{
				Toast.makeText(activity, "رمز عبور جدید وارد نشده است", Toast.LENGTH_LONG).show();
				findViewById(R.id.changeholder).setEnabled(true);
				((TextView)findViewById(R.id.changebutton)).setText("تایید");
				findViewById(R.id.changeprogressbar).setVisibility(View.GONE);
				findViewById(R.id.changeImage).setVisibility(View.VISIBLE);
			}
			else
				if (password.length() < 6 || password.length() > 40)
				{
					Toast.makeText(activity, "رمز عبور باید بین 6 تا 40 کاراکتر باشد", Toast.LENGTH_LONG).show();
					findViewById(R.id.changeholder).setEnabled(true);
					((TextView)findViewById(R.id.changebutton)).setText("تایید");
					findViewById(R.id.changeprogressbar).setVisibility(View.GONE);
					findViewById(R.id.changeImage).setVisibility(View.VISIBLE);
				}
				else
					if (!passwordConfirm.isEmpty() && passwordConfirm.equals(password))
					{
						// The stored number is cut the same way as in Register, so both requests
						// send the same 10-digit form.
						ApiClient.getServices().ResetPass(phoneNumber.substring(1), activateCode, password, passwordConfirm,
								new Callback<Response>()
								{
									@Override
									public void success(Response s, Response response)
									{
										showResetResult(s, response);
									}

									public void showResetResult(Response s, Response response)
									{
										String result = ResponseBodyReader.readString(s.getBody());

										// Success is detected only by this substring. Any other
										// text besides "Invalid token" falls to the generic error
										// toast.
										if (result.contains("Password changed"))
										{
											findViewById(R.id.DetailsHolder).setVisibility(View.GONE);
											// This second finish panel is separate from the one
											// the email path shows.
											findViewById(R.id.FinishHolder2).setVisibility(View.VISIBLE);
										}
										else
											if (result.contains("Invalid token"))
											{
												Toast.makeText(activity, "کد فعال سازی درست نمی باشد", Toast.LENGTH_LONG).show();
												findViewById(R.id.changeholder).setEnabled(true);
												((TextView)findViewById(R.id.changebutton)).setText("تایید");
												findViewById(R.id.changeprogressbar).setVisibility(View.GONE);
												findViewById(R.id.changeImage).setVisibility(View.VISIBLE);
											}
											else
											{
												Toast.makeText(activity, "خطا در برقراری ارتباط !!!", Toast.LENGTH_LONG).show();
												findViewById(R.id.changeholder).setEnabled(true);
												((TextView)findViewById(R.id.changebutton)).setText("تایید");
												findViewById(R.id.changeprogressbar).setVisibility(View.GONE);
												findViewById(R.id.changeImage).setVisibility(View.VISIBLE);
											}
									}

									@Override
									public void failure(RetrofitError error)
									{
										Toast.makeText(activity, "خطا در برقراری ارتباط !!!", Toast.LENGTH_LONG).show();
										findViewById(R.id.changeholder).setEnabled(true);
										((TextView)findViewById(R.id.changebutton)).setText("تایید");
										findViewById(R.id.changeprogressbar).setVisibility(View.GONE);
										findViewById(R.id.changeImage).setVisibility(View.VISIBLE);
									}
								});
					}
					else
					{
						Toast.makeText(activity, "رمز عبور و تکرار آن برابر نمی باشند", Toast.LENGTH_LONG).show();
						findViewById(R.id.changeholder).setEnabled(true);
						((TextView)findViewById(R.id.changebutton)).setText("تایید");
						findViewById(R.id.changeprogressbar).setVisibility(View.GONE);
						findViewById(R.id.changeImage).setVisibility(View.VISIBLE);
					}
	}

	/**
	 * Closes this screen the same way the back button does.
	 */
	public void Login(View view)
	{
		super.onBackPressed();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * Each field's own window token is passed, so the keyboard is hidden whichever of the four
	 * fields had focus.
	 */
	private void hideKeyboard()
	{
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(findViewById(R.id.EmailPhone).getWindowToken(), 0);
		imm.hideSoftInputFromWindow(findViewById(R.id.ActivateCode).getWindowToken(), 0);
		imm.hideSoftInputFromWindow(findViewById(R.id.Password).getWindowToken(), 0);
		imm.hideSoftInputFromWindow(findViewById(R.id.PasswordConfirm).getWindowToken(), 0);
	}

	/**
	 * The empty check returns false for null or empty input before the pattern is applied.
	 * Register already excludes empty input before calling this.
	 */
	public boolean isValidEmail(String target)
	{
		return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
	}
}
