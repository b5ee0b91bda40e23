/*
 * Shows the user's account form in one of two modes, chosen by the extras on the launching intent.
 * With no stored user, or one without an "id", the form is editable: attemptValidate checks it,
 * copies the fields into personalUser, then either creates a customer (requestType 3) or updates
 * the user (requestType 20). Account creation continues as a chain of callbacks: create customer,
 * get a token, load the user and his modules, load connected pools, remember the email in shared
 * preferences, then open a success dialog that leads to pool settings. A user with an "id" is
 * shown read-only: fields disabled, password and newsletter rows hidden, validate button gone.
 */
package fr.welmevio.connectedpool.activities;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.android.material.textfield.TextInputLayout;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.com.events.UserEvent;
import fr.welmevio.connectedpool.com.web.Networking;
import fr.welmevio.connectedpool.com.web.WebConstants;
import fr.welmevio.connectedpool.custom_views.CurvesView;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.Utilitaires;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class PersonalActivity extends WFBLActivity {


    //Permet d'afficher les informations de l'utilisateur, de les mettre à jour, de se créer un compte et de se connecter juste après la création
    public static final int PERSONAL_ACTIVITY = 0x4242; // unique identifier

    private DateFormat dateFormat;

    private EditText etUserStatus;
    private CheckBox cbWaterairNewsletter;
    private EditText etFirstName;
    private EditText etLastName;
    private EditText etAddress;
    private EditText etCity;
    private EditText etPostalCode;
    private EditText etEmail;
    private EditText etPassword;
    private EditText etWaterairId;
    private EditText etPhone;
    private EditText etMobilePhone;
    private EditText etAddress2;

    private TextInputLayout etStatusWrapper;
    private TextInputLayout etFirstNameWrapper;
    private TextInputLayout etLastNameWrapper;
    private TextInputLayout etAddressWrapper;
    private TextInputLayout etCityWrapper;
    private TextInputLayout etPostalCodeWrapper;
    private TextInputLayout etEmailWrapper;
    private TextInputLayout etPasswordWrapper;
    private TextInputLayout etWaterairIdWrapper;
    private TextInputLayout etPhoneWrapper;
    private TextInputLayout etMobilePhoneWrapper;
    private TextInputLayout etAddress2Wrapper;

    private Button mValidateButton;
    /**
     * JSON payload the form is read from and written back to; it starts empty when signing up and
     * is the parsed "personal" extra otherwise, so keys not shown in the form pass through to the
     * server unchanged.
     */
    private JSONObject personalUser;
    private CurvesView curvesView;

    private TextView privacyTextView;

    /**
     * 3 sends a create-customer request and 20 sends an update-user request; any other value makes
     * a valid submit cancel and finish. It also decides whether an empty password is an error.
     */
    private int requestType;

    /**
     * Static list of emails that completed sign-up on this device, loaded from the
     * "adressesConnues" preference set in onCreate and written back after a successful creation.
     */
    private static ArrayList<String> adressesConnues;


    /**
     * Civility of the user; each constant pairs a fixed wire value sent in the "status" key with a
     * localized display label returned by toString.
     */
    public enum UserStatus {
        undefined("undefined"),
        madame("madame"),
        miss("miss"),
        mister("mister"),
        madameAndMister("madameAndMister"),
        company("company");
        /**
         * Value used in JSON, equal to the constant's name for every entry.
         */
        private String stringValue;
        UserStatus (String aStringValue) {
            stringValue = aStringValue;
        }

        public String getStringValue () {
            return stringValue;
        }

        /**
         * Localized label shown in the status field and the popup menu; undefined gives "", so an
         * empty field maps back to undefined.
         */
        @Override
        public String toString() {
            switch (this) {
                case madame: return App.getInstance().getString(R.string.madame);
                case miss: return App.getInstance().getString(R.string.miss);
                case mister: return App.getInstance().getString(R.string.mister);
                case madameAndMister: return App.getInstance().getString(R.string.madameAndMister);
                case company: return App.getInstance().getString(R.string.company);
                default: return "";
            }
        }

        /**
         * Reverses toString by matching the displayed label; any label with no match, including
         * text in another locale, gives undefined.
         */
        public static UserStatus fromStringRepresentation(String aRepresentation) {
            for (UserStatus UserStatus : UserStatus.values()) {
                if (UserStatus.toString().equals(aRepresentation)) {
                    return UserStatus;
                }
            }
            return undefined;
        }

        /**
         * Maps a server "status" value to a constant, e.g. "miss" gives miss; null or unknown
         * values give undefined, which then shows as an empty field.
         */
        public static UserStatus fromStringValue(String aValue) {
            for (UserStatus UserStatus : UserStatus.values()) {
                if (UserStatus.getStringValue().equals(aValue)) {
                    return UserStatus;
                }
            }
            return undefined;
        }

        /**
         * Choices offered in the popup, in menu order; undefined is left out so the user can't
         * pick it, and each position is used as the menu item id in onClickStatus.
         */
        public static ArrayList<UserStatus> getAvailableUserStatuses () {
            ArrayList<UserStatus> list = new ArrayList<>();
            list.add(madame);
            list.add(miss);
            list.add(mister);
            list.add(madameAndMister);
            list.add(company);
            return list;
        }

    }


    /**
     * Wires the toolbar, buttons and fields, then picks sign-up or read-only mode from the intent
     * extras. The launching intent must carry an extras bundle, since getExtras() is read without
     * a null check.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_personal);

        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        myToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());

        curvesView = (CurvesView) findViewById(R.id.blueCurves);
        curvesView.setType(CurvesView.CurvesType.toolbar_blue_reversed);


        TextView enteteTextView = (TextView) findViewById(R.id.enteteTextView);


        // Buttons
        mValidateButton = (Button) findViewById(R.id.validate_button);
        mValidateButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Hides the soft keyboard before validation so error messages and the focused
                // field aren't covered.
                InputMethodManager inputManager = (InputMethodManager)
                        getSystemService(Context.INPUT_METHOD_SERVICE);

                if (getCurrentFocus() != null) inputManager.hideSoftInputFromWindow(
                        getCurrentFocus().getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
                attemptValidate();
            }
        });

        // Fills the static list from the stored set; a missing key leaves it empty, and the set's
        // iteration order is not kept.
        SharedPreferences prefs =  mThisActivity.getSharedPreferences(App.getInstance().getPackageName(), Context.MODE_PRIVATE);
        Set<String> stringSet = prefs.getStringSet("adressesConnues", null);
        adressesConnues = new ArrayList<>();
        if (stringSet != null) {
            for (String adresse : stringSet) {
                adressesConnues.add(adresse);
            }
        }


        TextView title = findViewById(R.id.title);
        title.setText(String.format(getString(R.string.welcomeToTheXApp), getString(R.string.app_name)));

        privacyTextView = (TextView) findViewById(R.id.privacyTextView);
        // Wraps the localized label in an underline tag so the text looks like a link.
        privacyTextView.setText(Html.fromHtml(String.format("<u>%s</u>", getString(R.string.privacyPolicy))));

        privacyTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WebConstants.getUrl(WebConstants.URL_TERMS);
                Uri webpage = Uri.parse("https://legal.example/fr/cgu-app.html");
                Intent webIntent = new Intent(Intent.ACTION_VIEW, webpage);
                if (webIntent.resolveActivity(getPackageManager()) != null) {
                    startActivity(webIntent);
                }
            }
        });


        etFirstName = (EditText) findViewById(R.id.register_form_first_name);
        etLastName = (EditText) findViewById(R.id.register_form_last_name);
        etAddress = (EditText) findViewById(R.id.register_form_address);
        etCity = (EditText) findViewById(R.id.register_form_city);
        etPostalCode = (EditText) findViewById(R.id.register_form_postal_code);
        etEmail = (EditText) findViewById(R.id.register_form_email);
        etPassword = (EditText) findViewById(R.id.register_form_password);
        etWaterairId = (EditText) findViewById(R.id.register_form_waterair_customer_number);
        etPhone = (EditText) findViewById(R.id.register_form_phone);
        etMobilePhone = (EditText) findViewById(R.id.register_form_mobile_phone);
        etAddress2 = (EditText) findViewById(R.id.register_form_address2);
        etUserStatus = (EditText) findViewById(R.id.register_form_status);

        etFirstNameWrapper = (TextInputLayout) findViewById(R.id.register_form_first_name_wrapper);
        etLastNameWrapper = (TextInputLayout) findViewById(R.id.register_form_last_name_wrapper);
        etAddressWrapper = (TextInputLayout) findViewById(R.id.register_form_address_wrapper);
        etCityWrapper = (TextInputLayout) findViewById(R.id.register_form_city_wrapper);
        etPostalCodeWrapper = (TextInputLayout) findViewById(R.id.register_form_postal_code_wrapper);
        etEmailWrapper = (TextInputLayout) findViewById(R.id.register_form_email_wrapper);
        etPasswordWrapper = (TextInputLayout) findViewById(R.id.register_form_password_wrapper);
        etWaterairIdWrapper = (TextInputLayout) findViewById(R.id.register_form_waterair_customer_number_wrapper);
        etPhoneWrapper = (TextInputLayout) findViewById(R.id.register_form_phone_wrapper);
        etMobilePhoneWrapper = (TextInputLayout) findViewById(R.id.register_form_mobile_phone_wrapper);

        etStatusWrapper = (TextInputLayout) findViewById(R.id.register_form_status_wrapper);
        etAddress2Wrapper = (TextInputLayout) findViewById(R.id.register_form_address2_wrapper);




        // With no key listener the status field can't be typed into; its text only changes through
        // the popup menu opened on click.
        etUserStatus.setKeyListener(null);
        etUserStatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickStatus(v);
            }
        });

        cbWaterairNewsletter = (CheckBox) findViewById(R.id.register_form_waterair_newsletter_checkBox);

        


        Drawable drawable = ((ImageView) findViewById(R.id.form_imageView_user)).getDrawable();
        // mutate() gives this drawable its own state, so the color filter tints only this icon and
        // not other users of the same resource. The same is done for each of the seven icons.
        drawable.mutate();
        drawable.setColorFilter(ContextCompat.getColor(mThisActivity, R.color.primary), PorterDuff.Mode.SRC_ATOP);

        drawable = ((ImageView) findViewById(R.id.form_imageView_birthday)).getDrawable();
        drawable.mutate();
        drawable.setColorFilter(ContextCompat.getColor(mThisActivity, R.color.primary), PorterDuff.Mode.SRC_ATOP);

        drawable = ((ImageView) findViewById(R.id.form_imageView_mail)).getDrawable();
        drawable.mutate();
        drawable.setColorFilter(ContextCompat.getColor(mThisActivity, R.color.primary), PorterDuff.Mode.SRC_ATOP);

        drawable = ((ImageView) findViewById(R.id.form_imageView_location)).getDrawable();
        drawable.mutate();
        drawable.setColorFilter(ContextCompat.getColor(mThisActivity, R.color.primary), PorterDuff.Mode.SRC_ATOP);

        drawable = ((ImageView) findViewById(R.id.form_imageView_phone)).getDrawable();
        drawable.mutate();
        drawable.setColorFilter(ContextCompat.getColor(mThisActivity, R.color.primary), PorterDuff.Mode.SRC_ATOP);

        drawable = ((ImageView) findViewById(R.id.form_imageView_password)).getDrawable();
        drawable.mutate();
        drawable.setColorFilter(ContextCompat.getColor(mThisActivity, R.color.primary), PorterDuff.Mode.SRC_ATOP);

        drawable = ((ImageView) findViewById(R.id.form_imageView_pool)).getDrawable();
        drawable.mutate();
        drawable.setColorFilter(ContextCompat.getColor(mThisActivity, R.color.primary), PorterDuff.Mode.SRC_ATOP);


        // Keeps the keyboard closed when the screen opens, even though the form has text fields.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // The location row is hidden in every mode; requestType defaults to 0 when the extra is
        // absent.
        requestType = getIntent().getExtras().getInt("requestType", 0);
        findViewById(R.id.locationLayout).setVisibility(View.GONE);
        findViewById(R.id.locationSeparator).setVisibility(View.GONE);

        // An absent or empty "personal" extra means sign-up mode with a blank JSON object.
        String personalString = getIntent().getExtras().getString("personal","");

        //On va chercher si on a un personal
        if (personalString.isEmpty()) {
            personalUser = new JSONObject();
            enteteTextView.setText(R.string.signUp);
        } else {
            // On invalid JSON the exception is swallowed and the header text is left unset.
            try {
               personalUser = new JSONObject(personalString);
               enteteTextView.setText(R.string.myAccount);
            } catch (JSONException e) { }

        }

        // getString throws when "id" is absent, so id stays "" and the screen behaves as sign-up.
        String id = "";
        try {
            id = personalUser.getString("id");
        } catch (JSONException e) { }

        // A logged-in user doesn't need the welcome banner.
        if (!id.isEmpty()) {
         //On sait qu'un utilisateur est connecté
            findViewById(R.id.welcome_layout).setVisibility(View.GONE);
        }

        if (!id.isEmpty()) {

            // Each key is read in its own try, so one missing key leaves only that field blank
            // while the rest still fill in.
            try {
                etUserStatus.setText(UserStatus.fromStringValue(personalUser.getString("status")).toString());
            } catch (JSONException e) { }
            try {
                etFirstName.setText(personalUser.getString("firstName"));
            } catch (JSONException e) { }
            try {
                etLastName.setText(personalUser.getString("lastName"));
            } catch (JSONException e) { }
            try {
                etAddress.setText(personalUser.getString("addressLine1"));
            } catch (JSONException e) { }
            try {
                etAddress2.setText(personalUser.getString("addressLine2"));
            } catch (JSONException e) { }
            try {
                etCity.setText(personalUser.getString("city"));
            } catch (JSONException e) { }
            try {
                etPostalCode.setText(personalUser.getString("postalCode"));
            } catch (JSONException e) { }
            try {
                etEmail.setText(personalUser.getString("email"));
                // Email is the login name, so it can't be focused or edited once an account
                // exists.
                etEmail.setFocusable(false);
                etEmail.setClickable(false);
            } catch (JSONException e) { }
            try {
                etWaterairId.setText(personalUser.getJSONObject("waterair").getString("id"));
            } catch (JSONException e) { }
            try {
                cbWaterairNewsletter.setChecked(personalUser.getBoolean("newsletter"));
            } catch (JSONException e) { }
            try {
                etPhone.setText(personalUser.getString("otherPhone"));
            } catch (JSONException e) { }
            try {
                etMobilePhone.setText(personalUser.getString("mobilePhone"));
            } catch (JSONException e) { }

           // Read-only mode: the password, newsletter and validate controls are hidden, since
           // there is nothing to submit from this screen.
           findViewById(R.id.passwordLayout).setVisibility(View.GONE);
            findViewById(R.id.passwordSeparator).setVisibility(View.GONE);

            findViewById(R.id.newsletterLayout).setVisibility(View.GONE);

            mValidateButton.setVisibility(View.GONE);

            // Disabling each wrapper greys out and blocks its label and field together.
            etFirstNameWrapper.setEnabled(false);
            etLastNameWrapper.setEnabled(false);
            etAddressWrapper.setEnabled(false);
            etCityWrapper.setEnabled(false);
            etPostalCodeWrapper.setEnabled(false);
            etEmailWrapper.setEnabled(false);
            etPasswordWrapper.setEnabled(false);
            etWaterairIdWrapper.setEnabled(false);
            etPhoneWrapper.setEnabled(false);
            etMobilePhoneWrapper.setEnabled(false);

            etStatusWrapper.setEnabled(false);
            etAddress2Wrapper.setEnabled(false);

        }



        // Both phone hints get a "**" marker that the helper text below explains; validation at
        // least one of the two must be filled ties to it.
        etPhoneWrapper.setHint(etPhoneWrapper.getHint() + " **");
        etMobilePhoneWrapper.setHint(etMobilePhoneWrapper.getHint() + " **");
        etMobilePhoneWrapper.setHelperText("** " + getString(R.string.fillInAtLeastOneOfTheseTwoFields));

    }



    /**
     * Builds a popup listing the available statuses and writes the chosen label into the status
     * field.
     */
    private void onClickStatus(View view) {
        PopupMenu popup = new PopupMenu(mThisActivity, view, Gravity.RIGHT);

        Menu menu = popup.getMenu();
        final ArrayList<UserStatus> availableUserStatuses = UserStatus.getAvailableUserStatuses();

        // The item id is the list index, so the click handler can map an item straight back to its
        // UserStatus.
        for (int i = 0; i < availableUserStatuses.size(); i++) {
            menu.add(0, i, 0, availableUserStatuses.get(i).toString());
        }

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                // Stores the localized label, which attemptValidate later turns back into a wire
                // value with fromStringRepresentation.
                etUserStatus.setText(availableUserStatuses.get(item.getItemId()).toString());
                return false;
            }
        });

        popup.show();

    }

    // called when 'OK' is tapped
    public void attemptValidate() {

        // Every check that fails sets both hasError and focusView, so focusView is never null when
        // hasError is true. The last failing check decides focus; for example, an empty password
        // and an empty first name give focus to the first name.
        boolean hasError;
        View focusView = null;

        // Reset errors
        etFirstNameWrapper.setError(null);
        etLastNameWrapper.setError(null);
        etAddressWrapper.setError(null);
        etCityWrapper.setError(null);
        etPostalCodeWrapper.setError(null);
        etEmailWrapper.setError(null);
        etPasswordWrapper.setError(null);
        etWaterairIdWrapper.setError(null);
        etAddressWrapper.setError(null);
        etPostalCodeWrapper.setError(null);
        etCityWrapper.setError(null);
        etPhoneWrapper.setError(null);
        etMobilePhoneWrapper.setError(null);
        etStatusWrapper.setError(null);

        hasError = false;

        // An empty password is allowed only for an update (requestType 20), where the password key
        // is then dropped from the payload.
        if (TextUtils.isEmpty(etPassword.getText().toString())) {

            if (requestType != 20) {
                etPasswordWrapper.setError(getString(R.string.errorRequiredField));
                focusView = etPassword;
                hasError = true;
            }
        }
        else if (etPassword.getText().toString().length() < 6) {
            etPasswordWrapper.setError(getString(R.string.thePasswordShouldContainAtLeastSixCharacters));
            focusView = etPassword;
            hasError = true;
        }
        // The customer number is required in both create and update modes.
        if (TextUtils.isEmpty(etWaterairId.getText().toString())) {
            etWaterairIdWrapper.setError(getString(R.string.errorRequiredField));
            focusView = etWaterairIdWrapper;
            hasError = true;
        }

        // Fails only when both phones are empty. The phone wrapper gets a single space as its
        // error so it turns red without repeating the message shown under the mobile field.
        if (TextUtils.isEmpty(etPhone.getText().toString()) && TextUtils.isEmpty(etMobilePhone.getText().toString())) {
            etPhoneWrapper.setError(" ");
            etMobilePhoneWrapper.setError("**" + getString(R.string.fillInAtLeastOneOfTheseTwoFields));
            focusView = etMobilePhone;
            hasError = true;
        }

        // Empty is reported before format, so an empty email never reaches
        // Utilitaires.isEmailValid.
        if (TextUtils.isEmpty(etEmail.getText().toString())) {
            etEmailWrapper.setError(getString(R.string.errorRequiredField));
            focusView = etEmail;
            hasError = true;
        } else if (!Utilitaires.isEmailValid(etEmail.getText().toString())) {
            etEmailWrapper.setError(getString(R.string.invalidEmail));
            focusView = etEmail;
            hasError = true;
        }

        if (TextUtils.isEmpty(etLastName.getText().toString())) {
            etLastNameWrapper.setError(getString(R.string.errorRequiredField));
            focusView = etLastName;
            hasError = true;
        }
        if (TextUtils.isEmpty(etFirstName.getText().toString())) {
            etFirstNameWrapper.setError(getString(R.string.errorRequiredField));
            focusView = etFirstName;
            hasError = true;
        }

        // Nothing is sent while any field is in error; the form stays open with errors shown.
        if (hasError) {
            focusView.requestFocus();
        } else {

            // Always writes the epoch Date(0) formatted as yyyy-MM-dd in the default time zone,
            // for example 1970-01-01 at UTC, replacing any birthday already in the payload.
            try {
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                Date date = new Date(0);
                personalUser.put("birthday", dateFormat.format(date));
            } catch (Exception e) { }

            try {
                personalUser.put("firstName", etFirstName.getText().toString());
            } catch (JSONException e) { }

            try {
                personalUser.put("lastName", etLastName.getText().toString());
            } catch (JSONException e) { }

            // An empty or unmatched status label gives undefined, so the "status" key keeps its
            // earlier value or stays absent.
            UserStatus selectedStatus = UserStatus.fromStringRepresentation(etUserStatus.getText().toString());
            if (selectedStatus != UserStatus.undefined) {
                try {
                    personalUser.put("status", selectedStatus.getStringValue());
                } catch (JSONException e) { }
            }

            try {
                personalUser.put("email", etEmail.getText().toString().toLowerCase());
            } catch (JSONException e) { }

            // An empty password removes the key, so an update doesn't send a blank password.
            if (!etPassword.getText().toString().isEmpty()) {
                try {
                    personalUser.put("password", etPassword.getText().toString());
                } catch (JSONException e) { }
            } else {
                personalUser.remove("password");
            }

            // The nested object is always sent, and is empty ({}) when no customer number is
            // typed.
            JSONObject waterair = new JSONObject();

            if (!etWaterairId.getText().toString().isEmpty()) {

                try {
                    waterair.put("id", etWaterairId.getText().toString());
                } catch (JSONException e) { }
            }

            try {
                personalUser.put("waterair", waterair);
            } catch (JSONException e) { }

            boolean newsletter = cbWaterairNewsletter.isChecked();

            try {
                personalUser.put("newsletter", newsletter);
            } catch (JSONException e) { }

            // Empty phones are sent as an explicit JSON null rather than omitted, so the key is
            // present and cleared.
            if (!etPhone.getText().toString().isEmpty()) {
                try {
                    personalUser.put("otherPhone", etPhone.getText().toString());
                } catch (JSONException e) { }
            } else {
                try {
                    personalUser.put("otherPhone", JSONObject.NULL);
                } catch (JSONException e) { }

            }

            if (!etMobilePhone.getText().toString().isEmpty()) {
                try {
                    personalUser.put("mobilePhone", etMobilePhone.getText().toString());
                } catch (JSONException e) { }
            } else {
                try {
                    personalUser.put("mobilePhone", JSONObject.NULL);
                } catch (JSONException e) { }
            }

            // Only a valid form reaches this switch; the outgoing body wraps personalUser under a
            // different root key in each case.
            switch (requestType) {

                case 3:

                    // Shows the busy indicator before the chain of network calls; the success path
                    // hides it and each failure path replaces it with an error popup.
                    showBusy(true);
                    JSONObject user = new JSONObject();
                    try {
                        user.put("customer", personalUser);
                    } catch (JSONException e) { ; }


                    // First link of the sign-up chain: each step runs the next only from its
                    // success Runnable, and any failure stops the chain with the same connection
                    // error popup.
                    Networking.createCustomer(mThisActivity, user, new Runnable() {
                        @Override
                        public void run() {


                            // Password-grant token request using the email and password still in
                            // the form, so the new account is logged in right after creation.
                            JSONObject js = new JSONObject();
                            try {
                                js.put("grant_type", "password");
                                js.put("username", etEmail.getText().toString());
                                js.put("password", etPassword.getText().toString());
                            } catch (JSONException e) {
                                App.getInstance().getInfoManager().showPopupCross(mThisActivity, mThisActivity.getString(R.string.errorInternetNotAvailable));
                            }

                            // After the token is obtained, the user with his modules is loaded and
                            // then the connected pools, still only on success.
                            Networking.getUserToken(mThisActivity, js, new Runnable() {
                                @Override
                                public void run() {
                                            Networking.getUserWithHisModules(
                                                    new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            Networking.getConnectedPools(
                                                                    new Runnable() {
                                                                        @Override
                                                                        public void run() {
                                                                            try {
                                                                                // Last step: records the new email, closes the busy
                                                                                // indicator and shows the success dialog.
                                                                                SharedPreferences prefs =  mThisActivity.getSharedPreferences(App.getInstance().getPackageName(), Context.MODE_PRIVATE);
                                                                                SharedPreferences.Editor editor = prefs.edit();
                                                                                // The list is rewritten as a HashSet, so an email
                                                                                // already present appears once in the stored set.
                                                                                adressesConnues.add(personalUser.getString("email"));
                                                                                Set<String> set = new HashSet<>();
                                                                                set.addAll(adressesConnues);
                                                                                editor.putStringSet("adressesConnues", set);
                                                                                editor.apply();
                                                                                App.getInstance().getInfoManager().hide();
                                                                                showSuccessPopup();


                                                                            } catch (JSONException e) { }

                                                                        }
                                                                    },
                                                                    new Runnable() {
                                                                        @Override
                                                                        public void run() {
                                                                            // Failure of the pools request; the same popup is
                                                                            // used for every step of the chain.
                                                                            App.getInstance().getInfoManager().showPopupCross(mThisActivity, mThisActivity.getString(R.string.errorInternetNotAvailable));
                                                                        }
                                                                    });
                                                        }
                                                    },
                                                    new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            App.getInstance().getInfoManager().showPopupCross(mThisActivity, mThisActivity.getString(R.string.errorInternetNotAvailable));
                                                        }
                                                    });
                                }
                            }, new Runnable() {
                                @Override
                                public void run() {
                                    App.getInstance().getInfoManager().showPopupCross(mThisActivity, mThisActivity.getString(R.string.errorInternetNotAvailable));
                                }
                            });

                        }
                    }, new Runnable() {
                        @Override
                        public void run() {
                            App.getInstance().getInfoManager().showPopupCross(mThisActivity, mThisActivity.getString(R.string.errorInternetNotAvailable));
                        }
                    });

                    break;
                // Update path for an existing account; empty password is allowed here by the
                // validation above.
                case 20:
                    showBusy(true);
                    JSONObject userForUpdate = new JSONObject();
                    try {
                        userForUpdate.put("user", personalUser);
                    } catch (JSONException e) { ; }
                    // On success a check popup with an empty message replaces the busy indicator;
                    // the activity stays open.
                    Networking.updateUser(userForUpdate,
                            new Runnable() {
                                @Override
                                public void run() {


                                    App.getInstance().getInfoManager().showPopupCheck(mThisActivity, "");
                                }
                            },
                            new Runnable() {
                                @Override
                                public void run() {
                                    App.getInstance().getInfoManager().showPopupCross(mThisActivity, getString(R.string.errorInternetNotAvailable));
                                }
                            } );


                    break;
                // Any other request type closes the screen with RESULT_CANCELED after validation,
                // sending nothing.
                default:
                    setResult(Activity.RESULT_CANCELED);
                    finish();
                    break;
            }
        }
    }

    /**
     * Confirms account creation, tells subscribers the user is logged in, and moves on to pool
     * settings.
     */
    private void showSuccessPopup() {

        App.getInstance().getInfoManager().hide();
        // Posts a "login" UserEvent on the default EventBus so other screens can react to the new
        // session.
        EventBus.getDefault().post(new UserEvent("login"));

        AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(this);
        // Not cancelable, so the only way out is the button that continues to pool settings.
        dlgAlert.setCancelable(false);
        dlgAlert.setTitle(R.string.accountCreatedSuccessfullyTitle);
        dlgAlert.setMessage(R.string.accountCreatedSuccessfullyMessage);

        dlgAlert.setPositiveButton(R.string.done,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Flags the pool settings screen as part of installation, then finishes
                        // this activity so back doesn't return to the sign-up form.
                        Intent intent = new Intent(mThisActivity, PoolSettingsActivity.class);
                        intent.putExtra("fromInstallation", true);
                        startActivity(intent);
                        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                        finish();

                    }
                });

        // The button only exists once the dialog is shown, so its color is set on the result of
        // show().
        Button b = dlgAlert.show().getButton(DialogInterface.BUTTON_POSITIVE);
        b.setTextColor(ContextCompat.getColor(this, R.color.primary));
    }

}
