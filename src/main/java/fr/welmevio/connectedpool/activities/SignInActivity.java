/*
 * Runs the sign-in screen: it checks the typed email and password, then chains three network calls
 * (user token, then the user with his modules, then the connected pools) and, once all three
 * succeed, remembers the email and moves the user on. Emails from earlier successful sign-ins are
 * read from the app's private preferences under "adressesConnues" and offered as suggestions in
 * the email field. showBusy is turned on before each network wait, and each failure callback turns
 * it off again. After success, notifieUser opens pool settings when no pool is known yet, or the
 * main screen in a fresh task otherwise.
 */
package fr.welmevio.connectedpool.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.android.material.textfield.TextInputLayout;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.com.web.Networking;
import fr.welmevio.connectedpool.custom_views.CurvesView;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.Utilitaires;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uses mThisActivity and mEnteteTextView from BaseActivity, which this class reads but does not
 * declare.
 */
public class SignInActivity  extends BaseActivity
{
    private AutoCompleteTextView mEmailView;
    private EditText mPasswordView;
    private Button mSignInButton;

    private CurvesView      curvesView;

    private ImageView       logoImageView;
    private TextInputLayout emailWrapper;
    private ImageView       emailImageView;
    private TextInputLayout passwordWrapper;
    private ImageView       passwordImageView;

    private TextView        forgotTextView;

    /**
     * Static, so every instance shares it; onCreate rebuilds it from preferences, a successful
     * sign-in appends to it, and the email field's adapter is built directly on this list.
     */
    private static ArrayList<String> adressesConnues;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_signin);

        Toolbar myToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        if (getSupportActionBar() != null)
        {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        // Makes the toolbar's up arrow act exactly like the system back button.
        myToolbar.setNavigationOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onBackPressed();
            }
        });

        logoImageView           = (ImageView) findViewById(R.id.logo_imageView);
        logoImageView.setImageDrawable(ContextCompat.getDrawable(mThisActivity, R.drawable.logo_app));
        curvesView              = (CurvesView) findViewById(R.id.blueCurves);
        curvesView.setType(CurvesView.CurvesType.toolbar_blue_reversed);

        mEnteteTextView         = (TextView) findViewById(R.id.enteteTextView);
        mEnteteTextView.setText(R.string.signIn);

        LinearLayout frameLayout = (LinearLayout) findViewById(R.id.email_login_form);
        // setAlpha takes 0 to 255, so 204 / 255 = 0.8 gives the 80% opacity noted.
        frameLayout.getBackground().setAlpha(204);        // 80% opaque

        emailImageView          = (ImageView) findViewById(R.id.email_imageView);
        passwordImageView       = (ImageView) findViewById(R.id.password_imageView);
        mEmailView              = (AutoCompleteTextView) findViewById(R.id.email);
        mPasswordView           = (EditText) findViewById(R.id.password);

        emailWrapper            = (TextInputLayout) findViewById(R.id.emailWrapper);
        passwordWrapper         = (TextInputLayout) findViewById(R.id.passwordWrapper);
        mSignInButton           = (Button) findViewById(R.id.sign_in_button);
        forgotTextView          = (TextView) findViewById(R.id.forgotTextView);

        // The preferences file is named after the package; the success path of attemptLogin writes
        // the same file and key, so both places must change together.
        SharedPreferences sharedPrefs = mThisActivity.getSharedPreferences(App.getInstance().getPackageName(), Context.MODE_PRIVATE);
        // A null default means nothing was saved yet, and the list stays empty; the set is copied
        // so the list can grow later without touching the set returned by preferences.
        Set<String> set = sharedPrefs.getStringSet("adressesConnues", null);

        adressesConnues = new ArrayList<>();
        if (set != null)
        {
            for (String email : set)
                adressesConnues.add(email);
        }

        // The screen size in pixels is passed as the target width and height for decoding the
        // background image.
        Display display = mThisActivity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;

        ImageView v = mThisActivity.findViewById(R.id.background_imageView);
        v.setImageBitmap(Utilitaires.decodeSampledBitmapFromResource(getResources(), R.drawable.pool_background, width, height));

        // Keeps the soft keyboard closed when the screen first appears, even though the email
        // field can take focus.
        mThisActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // mutate gives this view its own drawable state, so the tint does not spread to other
        // views drawing the same resource.
        emailImageView.getDrawable().mutate();
        emailImageView.getDrawable().setColorFilter(ContextCompat.getColor(mThisActivity, R.color.primary_dark), PorterDuff.Mode.SRC_ATOP);
        passwordImageView.getDrawable().mutate();
        passwordImageView.getDrawable().setColorFilter(ContextCompat.getColor(mThisActivity, R.color.primary_dark), PorterDuff.Mode.SRC_ATOP);

        // The adapter holds the same list object as adressesConnues, not a copy.
        ArrayAdapter<String> adapter =  new ArrayAdapter<>(mThisActivity, android.R.layout.simple_dropdown_item_1line, adressesConnues);
        mEmailView.setAdapter(adapter);

        mSignInButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                InputMethodManager imm = (InputMethodManager) mThisActivity.getSystemService(Context.INPUT_METHOD_SERVICE);

                // getCurrentFocus can return null when no view has focus, and there is then no
                // window token to hide the keyboard from.
                if (mThisActivity.getCurrentFocus() != null)
                    imm.hideSoftInputFromWindow(mThisActivity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                attemptLogin();
            }
        });

        forgotTextView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Opens the password-reset page in any app that handles web links; when
                // resolveActivity finds none, the click does nothing instead of throwing.
                Uri webpage = Uri.parse("https://login.account-portal.example/password/reset");
                Intent vIntent;
                vIntent = new Intent(Intent.ACTION_VIEW, webpage);
                if (vIntent.resolveActivity(getPackageManager()) != null)
                    startActivity(vIntent);
            }
        });
    }

    /**
     * Asks for an email in a dialog; the positive button starts disabled and a text watcher
     * enables it only while the field holds text, and the click handler checks the length again
     * before sending.
     */
    private void showForgotDialog()
    {
        // Inflating against a throwaway parent with attach set to false lets the layout's XML
        // parameters apply without adding the view anywhere.
        final View dialoglayout = mThisActivity.getLayoutInflater().inflate(R.layout.forgotpassword_dialog, new LinearLayout(mThisActivity), false);

        final EditText mailEditText  = (EditText) dialoglayout.findViewById(R.id.email);
        mailEditText.setFocusable(true);

        AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(mThisActivity);
        dlgBuilder.setTitle(R.string.passwordForgotten);
        mailEditText.setSelection(0);
        dlgBuilder.setView(dialoglayout);

        dlgBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialogInterface, int i)
            {
                InputMethodManager imm = (InputMethodManager) mThisActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mailEditText.getWindowToken(), WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED);
            }
        });

        dlgBuilder.setPositiveButton(R.string.iForgotMyPassword, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialogInterface, int i)
            {
                if (mailEditText.getText().toString().length() > 0)
                    sendPasswordForgotRequest(mailEditText.getText().toString());

                InputMethodManager imm = (InputMethodManager) mThisActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mailEditText.getWindowToken(), WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED);
            }
        });
        // getButton only returns the buttons after show, so the disabling and tinting below must
        // come after this call.
        final AlertDialog aDlg = dlgBuilder.show();
        if (aDlg.getWindow() != null)
            aDlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        // Disabled at first because the field starts empty; afterTextChanged then toggles it on
        // each edit.
        aDlg.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);

        mailEditText.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2)
            {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2)
            {

            }

            @Override
            public void afterTextChanged(Editable editable)
            {
                Button okButton = aDlg.getButton(DialogInterface.BUTTON_POSITIVE);
                if (mailEditText.getText().toString().length() == 0)
                    okButton.setEnabled(false);
                else
                    okButton.setEnabled(true);
            }
        });

        aDlg.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(mThisActivity, R.color.primary));
        aDlg.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(mThisActivity, R.color.redcolor)); //red
    }

    /**
     * Both callbacks clear the busy state first; any failure shows the same no-internet popup,
     * whatever the cause.
     */
    private void sendPasswordForgotRequest(String mail)
    {
        showBusy(true);
        Networking.requestNewPassword(mail, new Runnable()        // run if succeed
        {
            @Override
            public void run()
            {
                showBusy(false);
                showSuccessPopup();
            }
        }, new Runnable()         // run if fail
        {
            @Override
            public void run()
            {
                showBusy(false);
                App.getInstance().getInfoManager().showPopupCross(mThisActivity, mThisActivity.getString(R.string.errorInternetNotAvailable));
            }
        });
    }

    private void showSuccessPopup()
    {
        AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(mThisActivity);
        // Not cancelable, so only the Done button closes it; its empty listener is enough because
        // dialog buttons dismiss by default.
        dlgBuilder.setCancelable(false);
        dlgBuilder.setTitle(R.string.password);
        dlgBuilder.setMessage(R.string.forgottenPasswordRequestSent);

        dlgBuilder.setPositiveButton(R.string.done, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
            }
        });

        AlertDialog aDlg = dlgBuilder.show();
        aDlg.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(mThisActivity, R.color.primary));
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Clears the busy state whenever the screen comes back, for example after notifieUser
        // opened pool settings without finishing this activity.
        showBusy(false);
    }

    /**
     * Validates locally, then starts the network chain. The password is checked before the email,
     * so when both fail both errors show and focus ends on the email field, because the later
     * check overwrites focusView.
     */
    public void attemptLogin()
    {
        // Reset errors.
        emailWrapper.setError(null);
        passwordWrapper.setError(null);

        // Store values at the time of the login attempt.
        String email = mEmailView.getText().toString();
        String password = mPasswordView.getText().toString();
        boolean cancel = false;
        View focusView = null;
        // Check that a password was entered.
        if (TextUtils.isEmpty(password))
        {
            passwordWrapper.setError(getString(R.string.errorRequiredField));
            focusView = mPasswordView;
            cancel = true;
        }
        // Check for a valid email address.
        if (TextUtils.isEmpty(email))
        {
            emailWrapper.setError(getString(R.string.errorRequiredField));
            focusView = mEmailView;
            cancel = true;
        }
        else if (!Utilitaires.isEmailValid(email))
        {
            emailWrapper.setError(getString(R.string.invalidEmail));
            focusView = mEmailView;
            cancel = true;
        }

        if (cancel)
        {
            // focusView is never null here, because each branch that sets cancel also sets
            // focusView.
            focusView.requestFocus();
        }
        else
        {
            showBusy(true);

            JSONObject params = new JSONObject();
            try
            {
                params.put("grant_type", "password");
                // The email is lower-cased here and again when stored, so the address sent and the
                // one remembered match.
                params.put("username", email.toLowerCase());
                params.put("password", password);
            }
            catch (JSONException e)
            {
                showBusy(false);
                App.getInstance().getInfoManager().showPopupCross(mThisActivity, mThisActivity.getString(R.string.errorInternetNotAvailable));
            }

            // Each request starts only from the previous one's success callback: token, then the
            // user with modules, then the connected pools.
            Networking.getUserToken(mThisActivity, params, new Runnable()        // run if succeed
            {
                @Override
                public void run()
                {
                    Networking.getUserWithHisModules(new Runnable()        // run if succeed
                    {
                        @Override
                        public void run()
                        {
                            Networking.getConnectedPools(new Runnable()        // run if succeed
                            {
                                @Override
                                public void run()
                                {
                                    //all is fine, store email in list
                                    SharedPreferences sharedPrefs = mThisActivity.getSharedPreferences(App.getInstance().getPackageName(), Context.MODE_PRIVATE);
                                    SharedPreferences.Editor editor = sharedPrefs.edit();
                                    // The list can hold a duplicate in memory if the address was
                                    // already known, but the HashSet copy drops it before saving;
                                    // a list of [a, a] is saved as {a}.
                                    adressesConnues.add(email.toLowerCase());
                                    Set<String> set = new HashSet<>();
                                    set.addAll(adressesConnues);
                                    editor.putStringSet("adressesConnues", set);
                                    // apply writes in the background; the in-memory list is
                                    // already updated for this session.
                                    editor.apply();

                                    //do following startup process
                                    App.getInstance().getInfoManager().hide();
                                    // Only the progress indicator is hidden, not showBusy(false),
                                    // so the sign-in button stays disabled during navigation;
                                    // onResume re-enables it if the user comes back.
                                    notifieUser();
                                }
                            }, new Runnable()         // run if fail
                            {
                                @Override
                                public void run()
                                {
                                    showBusy(false);
                                    App.getInstance().getInfoManager().showPopupCross(mThisActivity, mThisActivity.getString(R.string.errorInternetNotAvailable));
                                }
                            });
                        }
                    }, new Runnable()         // run if fail
                    {
                        @Override
                        public void run()
                        {
                            //just show popup
                            showBusy(false);
                            App.getInstance().getInfoManager().showPopupCross(mThisActivity, mThisActivity.getString(R.string.errorInternetNotAvailable));
                        }
                    });
                }
            }, new Runnable()         // run if fail
            {
                @Override
                public void run()
                {
                    // A failed token request only clears the busy state here, leaving the fields
                    // as typed for another attempt.
                    showBusy(false);
                }
            });
        }
    }

    public void showBusy(boolean show)
    {
        // Disables the button and halves its alpha while busy, so a second tap cannot start
        // another login chain.
        mSignInButton.setEnabled(!show);
        mSignInButton.setAlpha(show ? 0.5f : 1.0f);
        if (show)
            App.getInstance().getInfoManager().showProgress(mThisActivity);
        else
            App.getInstance().getInfoManager().hide();
    }

    /**
     * Reads the pools list that getConnectedPools filled. With no pool, pool settings opens with
     * "fromInstallation" set and this screen stays below it; otherwise the main screen opens in a
     * new task that clears this one, so back cannot return to sign-in.
     */
    public void notifieUser()
    {
        if (DataManager.getInstance().getConnectedPoolsList().isEmpty())
        {
            Intent intent = new Intent(mThisActivity, PoolSettingsActivity.class);             // no pool yet
            intent.putExtra("fromInstallation", true);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
        }
        else
        {
            Intent intent = new Intent(mThisActivity, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
        }
    }

    public void onClickNoAccount()
    {
        Intent intent = new Intent(mThisActivity, PersonalActivity.class);
        intent.putExtra("requestType", 3);
        // The request code 3 matches the requestType extra passed to PersonalActivity.
        startActivityForResult(intent, 3);
        mThisActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }
}
