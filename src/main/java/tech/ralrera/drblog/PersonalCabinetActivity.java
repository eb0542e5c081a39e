/*
 * Shows and edits the signed-in user's profile. onCreate binds the form, fills it through showUser
 * from SharedPreferencesAPI, and wires two buttons: Save sends all five text fields through
 * updateUser, and the password button sends the new password through updatePassword. Each request
 * runs in an AsyncTask behind a non-cancelable progress dialog that onPostExecute dismisses on the
 * UI thread. A response holding an "exception" key goes to showError; any other counts as success.
 * After a profile save the returned JSON is written back to the preferences and the form is
 * redrawn from them.
 */
package tech.ralrera.drblog;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.RetrofitError;
import tech.ralrera.drblog.fragments.TarifFragment;
import tech.ralrera.drblog.model.UserBody;
import tech.ralrera.drblog.rest.RetrofitApi;

/**
 * Personal cabinet: the signed-in user's data as login stored it in the preferences, the profile
 * edit (PUT /users/{id}), the password change and the tariff list.
 */
public class PersonalCabinetActivity extends AppCompatActivity {

    /**
     * Bound once in onCreate; showUser, the Save handler and updatePassword's success path read or
     * write them, so they must be set before showUser runs.
     */
    private EditText etLastName, etFirstName, etMiddleName, etEmail, etPhone, etPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personal_cabinet);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        etLastName = (EditText) findViewById(R.id.etFamilia);
        etFirstName = (EditText) findViewById(R.id.etName);
        etMiddleName = (EditText) findViewById(R.id.etOtchestvo);
        etEmail = (EditText) findViewById(R.id.etEmail);
        etPhone = (EditText) findViewById(R.id.etPhoneNumber);
        etPassword = (EditText) findViewById(R.id.etPassword);
        // Runs only after the fields are bound, since it writes into them.
        showUser();

        findViewById(R.id.btnSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No check is made here, so empty fields are sent as empty strings. The
                // constructor takes first, middle and last name, then email and phone, which is
                // not the order the fields were bound in above.
                updateUser(new UserBody(
                        etFirstName.getText().toString(),
                        etMiddleName.getText().toString(),
                        etLastName.getText().toString(),
                        etEmail.getText().toString(),
                        etPhone.getText().toString()));
            }
        });
        findViewById(R.id.btnChangePassword).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty password is stopped with an error on the field and no request is sent.
                if (etPassword.getText().toString().isEmpty()) {
                    etPassword.setError("Введите новый пароль");
                } else {
                    updatePassword(etPassword.getText().toString());
                }
            }
        });

        // The tariff fragment is placed in the container once, without a back stack entry.
        getFragmentManager().beginTransaction().replace(R.id.container, new TarifFragment()).commit();
        initNavMenu();
    }

    /**
     * Fills the form from the preferences written by SharedPreferencesAPI.saveUserFromJson.
     */
    private void showUser() {
        // Besides the five text fields, the tariff, validity, expiry and status lines are
        // formatted from string resources with the saved value as argument; those four are only
        // shown and never sent back on save.
        etLastName.setText(saved(Constants.LAST_NAME));
        etFirstName.setText(saved(Constants.FIRST_NAME));
        etMiddleName.setText(saved(Constants.MIDDLE_NAME));
        etEmail.setText(saved(Constants.EMAIL));
        etPhone.setText(saved(Constants.PHONE));
        ((TextView) findViewById(R.id.tvTarif)).setText(getString(R.string.cabinet_tarif, saved(Constants.TARIF_TITLE)));
        ((TextView) findViewById(R.id.tvValidFor)).setText(getString(R.string.cabinet_valid_for, saved(Constants.TARIF_VALID_FOR)));
        ((TextView) findViewById(R.id.tvExpiredAt)).setText(getString(R.string.cabinet_expired_at, saved(Constants.EXPIRED)));
        ((TextView) findViewById(R.id.tvStatus)).setText(getString(R.string.cabinet_status, saved(Constants.STATUS)));
    }

    /** A value that was never saved shows as empty, not as the preferences' internal default. */
    private static String saved(String key) {
        String value = SharedPreferencesAPI.readString(key);
        return Constants.DEFAUL_VALUE.equals(value) ? "" : value;
    }

    private ProgressDialog showProgress() {
        // Built on this activity and made non-cancelable, so Back cannot dismiss it; the caller
        // keeps the returned dialog and dismisses it when its task ends.
        ProgressDialog pd = new ProgressDialog(this);
        pd.setTitle("Сохранение");
        pd.setCancelable(false);
        pd.setMessage("Пожалуйста подождите");
        pd.show();
        return pd;
    }

    /**
     * Shows the error under "exception": an object from the server, or a plain text.
     */
    private void showError(JSONObject response) throws JSONException {
        // Both callers check has("exception") first, so get does not throw for a missing key; a
        // string such as the one put by updatePassword's catch goes through toString.
        Object exception = response.get("exception");
        Util.showErrorMessage(exception instanceof JSONObject ? Util.getErrorMessageFromJSON((JSONObject) exception) : exception.toString(), this);
    }

    private void updateUser(final UserBody body) {
        // The dialog is shown on the UI thread before the task starts and is captured by the task
        // so onPostExecute can dismiss it.
        final ProgressDialog pd = showProgress();
        new AsyncTask<Void, Void, JSONObject>() {
            @Override
            protected JSONObject doInBackground(Void... params) {
                JSONObject response = null;
                try {
                    // The user id saved at login becomes the path parameter; the call runs on the
                    // AsyncTask's background thread, so it does not block the UI.
                    response = RetrofitApi.updateUser(SharedPreferencesAPI.readString(Constants.ID), body);
                } catch (JSONException e) {
                }
                return response;
            }

            @Override
            protected void onPostExecute(JSONObject response) {
                // onPostExecute runs on the UI thread, so the dialog and the form can be touched
                // here.
                pd.dismiss();
                try {
                    if (response.has("exception")) {
                        showError(response);
                    } else {
                        // The server's answer replaces the saved user data first and showUser then
                        // reads it back, so the form reflects the stored values rather than what
                        // was typed.
                        SharedPreferencesAPI.saveUserFromJson(response);
                        showUser();
                        Util.showMessage("Сообщение", "Данные сохранены", PersonalCabinetActivity.this);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }.execute();
    }

    private void updatePassword(final String password) {
        final ProgressDialog pd = showProgress();
        new AsyncTask<Void, Void, JSONObject>() {
            @Override
            protected JSONObject doInBackground(Void... params) {
                // Starts as an empty object so the catch below has something to put the error
                // into; a failure then reaches onPostExecute like any server refusal.
                JSONObject response = new JSONObject();
                try {
                    response = RetrofitApi.updatePassword(password);
                } catch (JSONException | RetrofitError e) {
                    // updatePassword is not wrapped: a refusal or a network failure arrives here.
                    try {
                        // The caught error's message becomes a plain string under "exception",
                        // which showError prints through toString.
                        response.put("exception", e.getMessage());
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                }
                return response;
            }

            @Override
            protected void onPostExecute(JSONObject response) {
                pd.dismiss();
                try {
                    if (response.has("exception")) {
                        showError(response);
                    } else {
                        // The field is cleared only on success, so a refused password stays in
                        // place for another try.
                        etPassword.setText("");
                        Util.showMessage("Сообщение", "Пароль изменен", PersonalCabinetActivity.this);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }.execute();
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Back closes an open drawer; otherwise the activity's default Back handling runs.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Each of the four other sections is started with an explicit intent after the drawer closes.
     */
    private void initNavMenu() {

        findViewById(R.id.btnAppointemtsBlog).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START);
                Intent intent = new Intent(PersonalCabinetActivity.this, ActivityAppointmentsBlog.class);
                startActivity(intent);
            }
        });
        findViewById(R.id.btnPatientsBase).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START);
                Intent intent = new Intent(PersonalCabinetActivity.this, ActivityPatientsBase.class);
                startActivity(intent);
            }
        });
        findViewById(R.id.btnFinance).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START);
                Intent intent = new Intent(PersonalCabinetActivity.this, ActivityFinance.class);
                startActivity(intent);
            }
        });
        findViewById(R.id.btnStatistic).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START);
                Intent intent = new Intent(PersonalCabinetActivity.this, ActivityStatistic.class);
                startActivity(intent);
            }
        });
        // Already on this screen, so the entry only closes the drawer.
        findViewById(R.id.btnPersonalCabinet).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START);
            }
        });
    }
}
