/*
 * Registers the device owner: it collects a name, country calling code and phone number, has
 * NumberValidator send and then check a confirmation code, stores the user and preferences in
 * DatabaseManager, and opens MainScreen. onCreate wires the views and listeners, and it skips the
 * form when a stored user's name is not "empty". sendCode builds the international number into the
 * phone field, and confirm saves that field rather than re-reading the input, so sendCode must run
 * before confirm on the same instance. verifyRegistrationServer posts the user to the server in
 * the background, syncs the push token and leaves for MainScreen.
 */
package imok.app.com.imok;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import imok.app.com.imok.rest.RestService;
import imok.app.com.imok.rest.endpoints.UserEndpoint;
import imok.app.com.imok.rest.models.UserModel;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class RegistrationForm extends Activity {

    Context ctx = this;
    private EditText input_nome;
    private EditText input_phone;
    private EditText input_code;

    private NumberValidator validator;

    private TextView envio;
    private TextView confirm;

    private EditText input_country;
    private TextView sigla;

    private String phone;
    private String nome;

    private TextView phone_txt;
    private TextView nome_txt;
    private TextView codigoi_txt;
    private TextView bemvindo;

    private TextView indetificacao;
    private TextView codigo_txt;

    /**
     * Set to true only after a successful confirm, so that startMainScreen adds the "first" extra
     * for a newly registered user.
     */
    private boolean tutorial;

    private DatabaseManager bd;
    private String code;

    /**
     * Registered only between onResume and onPause, so a REGISTRATION_COMPLETE broadcast sent
     * while the form is paused is not seen.
     */
    private BroadcastReceiver mRegistrationBroadcastReceiver;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_user_register);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        mRegistrationBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The default is true, so a missing key shows the error toast; only a flag
                // explicitly stored as false opens the main screen.
                boolean sentToken = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(Preferences.GCM_SEND_TOKEN_TO_SERVER, true);

                if (!sentToken) {
                    startMainScreen();
                } else {
                    Toast.makeText(RegistrationForm.this, "Erro ao registar", Toast.LENGTH_SHORT).show();
                }
            }
        };

        input_nome = (EditText) findViewById(R.id.input_name);
        input_phone = (EditText) findViewById(R.id.input_phone);
        input_code = (EditText) findViewById(R.id.input_code);
        envio = (TextView) findViewById(R.id.btn_register_send_code);
        confirm = (TextView) findViewById(R.id.btn_contact_save);

        input_country = (EditText) findViewById(R.id.country);
        sigla = (TextView) findViewById(R.id.sigla);

        // This watcher inserts separators as the user types (dashes and spaces, and parentheses in
        // some locales such as en-US), which is why validate and sendCode strip them.
        input_phone.addTextChangedListener(new PhoneNumberFormattingTextWatcher());


        validator = new NumberValidator(getApplicationContext());

        // Prefills the calling code from the SIM country; if the SIM's ISO code has no
        // CountryCodes entry this is empty and the label shows the raw ISO code.
        input_country.setText(getCountryZipCode());
        sigla.setText(getCountryId());

        bd = new DatabaseManager(getApplicationContext());
        // A user whose name is "empty" stands for no stored registration; any other name sends the
        // user to the server and straight on to MainScreen.
        User u = bd.getUser();
        bd.close();

        // Reset here and set to true in confirm once a new user is saved.
        DataContext.showHelpActivity = false;

        tutorial = false;

        if (!u.getName().equals("empty")) {
            verifyRegistrationServer(u);
        }

        envio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                sendCode(v);
            }
        });

        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                confirm(v);
            }
        });

        input_country.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every edit re-resolves the label, which becomes "?" for an unknown code;
                // validate and sendCode treat "?" as a missing country.
                sigla.setText(getCountryIdFromCode(s.toString()));
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        input_country.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                sigla.setText(getCountryIdFromCode(input_country.getText().toString()));
            }
        });

    }

    /**
     * Returns true only when every check passes, clearing old field errors first. The separators
     * are stripped from the local copy only, so the phone field keeps its formatted text.
     */
    public boolean validate(String nome, String phone) {
        boolean er = true;

        input_nome.setError(null);
        input_phone.setError(null);
        input_country.setError(null);

        if (phone.contains("-"))
            phone = phone.replace("-", "");

        if (phone.contains(" "))
            phone = phone.replace(" ", "");
        phone = phone.replace("(", "").replace(")", "");

        String error = validator.validatePhoneNumber(RegistrationForm.this, phone);

        // Numbers for country "55" need at least 10 digits: "11987654321" (11) passes, "98765432"
        // (8) fails. If the validator also reports an error, its message replaces this one on the
        // field.
        if (input_country.getText().toString().equals("55") && phone.length() < 10) {
            er = false;
            input_phone.setError(this.getString(R.string.phone_number_invalid_size));
        }

        if (!error.isEmpty()) {
            input_phone.setError(error);
            er = false;
        }

        if (sigla.getText().toString().equals("?")) {
            input_country.setError(this.getString(R.string.country_required));
            er = false;
        }

        if (nome == null || nome.isEmpty()) {
            input_nome.setError(this.getString(R.string.name_required));
            er = false;
        }

        return er;
    }

    /**
     * Here er set to true marks a failure, the opposite of validate. This method skips the "55"
     * length check that validate applies, and it stores the built number in the phone field for
     * confirm to save.
     */
    public void sendCode(View v) {

        boolean er = false;

        nome = input_nome.getText().toString();

        phone = input_phone.getText().toString();

        input_nome.setError(null);
        input_phone.setError(null);
        input_country.setError(null);

        if (phone.contains("-"))
            phone = phone.replace("-", "");

        if (phone.contains(" "))
            phone = phone.replace(" ", "");
        phone = phone.replace("(", "").replace(")", "");

        // Validation runs on the bare digits, before the leading zero is dropped and the "+" and
        // country prefix are added.
        String error = validator.validatePhoneNumber(RegistrationForm.this, phone);

        // One leading 0 of the local number is dropped, as in NewAnjo: country "55" and
        // "011987654321" become "+5511987654321".
        if (phone.startsWith("0"))
            phone = phone.substring(1, phone.length());

        phone = "+" + input_country.getText().toString() + phone;


        if (!error.isEmpty()) {
            input_phone.setError(error);
            er = true;
        }

        if (sigla.getText().toString().equals("?")) {
            input_country.setError(this.getString(R.string.country_required));
            er = true;
        }

        if (nome == null || nome.isEmpty()) {
            input_nome.setError(this.getString(R.string.name_required));
            er = true;
        }

        // The code is sent and the toast shown only when the name is present and neither the
        // validator nor the country lookup reported an error.
        if (nome != null && !nome.isEmpty() && error.isEmpty() && !er) {
            validator.sendCode(phone, nome, getApplicationContext().getResources().getString(R.string.bemvindo));
            Toast.makeText(getApplicationContext(), getApplicationContext().getResources().getString(R.string.cogido_enviado), Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Re-validates the raw field text, then checks the entered code. On a match it saves a user
     * with the phone built by the last sendCode, creates preferences with keep-location set to 1,
     * marks the tutorial, and hands over to verifyRegistrationServer.
     */
    public void confirm(View v) {

        code = input_code.getText().toString().trim();

        if (validate(input_nome.getText().toString(), input_phone.getText().toString())) {

            if (validator.verify(code)) {
                Toast.makeText(getApplicationContext(), getApplicationContext().getResources().getString(R.string.cogido_correto), Toast.LENGTH_LONG).show();

                bd = new DatabaseManager(getApplicationContext());
                nome = input_nome.getText().toString();

                User u = new User();
                u.setName(nome);
                u.setPhoneNumber(phone);

                bd.createUser(u);

                DataContext.showHelpActivity = true;

                // The preferences are keyed by the user's name, so they are built from the saved
                // User rather than from the field.
                Preferences preferences = new Preferences(u.getName(), getApplicationContext());
                preferences.setKeepLocation(1);
                bd.createPrefs(preferences);

                bd.close();

                tutorial = true;

                verifyRegistrationServer(u);


            } else {
                Toast.makeText(getApplicationContext(), getApplicationContext().getResources().getString(R.string.cogido_incorreto), Toast.LENGTH_LONG).show();
            }
        }
    }


    /**
     * Order matters: the server request starts in the background, the token is synced, then
     * MainScreen opens and this activity finishes without waiting for the server's answer.
     */
    private void verifyRegistrationServer(User user) {

        sendUserToServer(user);

        startGcmRegistrationService();

        startMainScreen();
    }

    /**
     * Runs the REST registration off the UI thread and records the outcome in the default shared
     * preferences under GCM_USER_REGISTRETED.
     */
    private void sendUserToServer(User user) {


        AsyncTask<User, Void, Void> task = new AsyncTask<User, Void, Void>() {
            @Override
            protected Void doInBackground(User... params) {

                User user = params[0];

                UserModel userModel = new UserModel();
                userModel.setName(user.getName());
                userModel.setPhoneNumber(user.getPhoneNumber());

                RestService restService = RestService.create();
                UserEndpoint.Register serviceApi =
                        restService.getRestAdapter().create(UserEndpoint.Register.class);
                // Retrofit 1 runs a call with a Callback asynchronously, so doInBackground can
                // return, and onPostExecute can sync the token again, before success or failure
                // has run.
                serviceApi.doRegister(userModel, new Callback<Void>() {
                    SharedPreferences preferences =
                            PreferenceManager.getDefaultSharedPreferences(RegistrationForm.this);

                    @Override
                    public void success(Void aVoid, Response response) {

                        // Only 200 and 204 set the flag to true; any other status that reaches
                        // success leaves the stored value as it was.
                        if (response.getStatus() == 200 || response.getStatus() == 204) {
                            preferences.edit().putBoolean(Preferences.GCM_USER_REGISTRETED, true)
                                    .apply();
                            Log.d("AA", "Registration OK");
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {

                        // Any network or HTTP failure stores false, so a later run can tell that
                        // registration did not reach the server.
                        preferences.edit().putBoolean(Preferences.GCM_USER_REGISTRETED, false)
                                .apply();

                        Log.d("AA", "Registration NOT OK");

                    }
                });

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);

                startGcmRegistrationService();
            }


        };

        task.execute(user);

    }

    @Override
    protected void onResume() {
        super.onResume();

        LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver, new IntentFilter(Preferences.REGISTRATION_COMPLETE));
    }

    @Override
    protected void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);
        super.onPause();
    }

    private void startGcmRegistrationService() {
        OneSignalTokenHelper token = new OneSignalTokenHelper(getApplicationContext());
        token.checkOneSignalTokenAndSync();

    }


    private void startMainScreen() {

        Intent i = new Intent(getApplicationContext(), MainScreen.class);
        if (tutorial) {
            i.putExtra("first", true);
        }
        startActivity(i);
        // Finishing removes the form from the back stack, so Back from MainScreen does not return
        // to it.
        finish();

    }


    /**
     * Each CountryCodes entry is read as "callingCode,ISO". With an entry "55,BR" and SIM ISO
     * "br", the uppercased ISO matches g[1] and "55" is returned; with no match it returns "".
     */
    public String getCountryZipCode() {
        String CountryID = "";
        String CountryZipCode = "";

        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        CountryID = manager.getSimCountryIso().toUpperCase();
        String[] rl = getResources().getStringArray(R.array.CountryCodes);
        for (int i = 0; i < rl.length; i++) {
            String[] g = rl[i].split(",");
            if (g[1].trim().equals(CountryID.trim())) {
                CountryZipCode = g[0];
                break;
            }
        }
        return CountryZipCode;
    }

    /**
     * Gives the uppercased SIM country ISO, for example "br" becomes "BR", shown as the initial
     * label beside the code.
     */
    public String getCountryId() {

        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return manager.getSimCountryIso().toUpperCase();
    }


    /**
     * The reverse of getCountryZipCode: both sides are trimmed, so " 55 " finds the "55" entry and
     * returns its ISO part in upper case. If nothing matches it returns "?", which the validation
     * checks read as no country chosen.
     */
    public String getCountryIdFromCode(String code) {
        String CountryID = "?";
        String[] rl = getResources().getStringArray(R.array.CountryCodes);
        for (int i = 0; i < rl.length; i++) {
            String[] g = rl[i].split(",");
            String c = g[0].trim();
            if (c.equals(code.trim())) {
                CountryID = g[1].toUpperCase();
                break;
            }
        }
        return CountryID;
    }

}
