/*
 * Collects six text fields into a RegisterBody when the signup button is pressed. It sends the
 * body on a background task while a non-cancellable progress dialog blocks the screen. The network
 * call runs in doInBackground, and onPostExecute reads the JSON reply on the UI thread. An
 * "exception" key counts as refusal and its absence as success. The exception value may be a
 * nested object, read through Util.getErrorMessageFromJSON, or any other value, shown as its text.
 */
package tech.ralrera.drblog.fragments;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.json.JSONException;
import org.json.JSONObject;

import tech.ralrera.drblog.R;
import tech.ralrera.drblog.Util;
import tech.ralrera.drblog.rest.RegisterBody;
import tech.ralrera.drblog.rest.RetrofitApi;

/**
 * Register screen: sends the new account to /login/signup and, on success, returns to the login
 * form. A refusal shows the server's message and keeps the form.
 */
public class RegisterFragment extends Fragment {
    private EditText etEmail, etPassword, etLastName, etFirstName, etMiddleName, etPhone;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_register, null);
        etEmail = (EditText) view.findViewById(R.id.etEmail);
        etPassword = (EditText) view.findViewById(R.id.etPassword);
        etLastName = (EditText) view.findViewById(R.id.etFamilia);
        etFirstName = (EditText) view.findViewById(R.id.etName);
        etMiddleName = (EditText) view.findViewById(R.id.etOtchestvo);
        etPhone = (EditText) view.findViewById(R.id.etPhoneNumber);
        view.findViewById(R.id.btnSignup).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The values are read at click time, empty strings included; nothing is checked
                // here before sending.
                signup(new RegisterBody(
                        etEmail.getText().toString(),
                        etPassword.getText().toString(),
                        etFirstName.getText().toString(),
                        etMiddleName.getText().toString(),
                        etLastName.getText().toString(),
                        etPhone.getText().toString()));
            }
        });
        return view;
    }

    private void signup(final RegisterBody body) {
        final ProgressDialog pd = new ProgressDialog(getActivity());
        pd.setTitle("Регистрация");
        // Not cancellable, so the user cannot leave the dialog until onPostExecute dismisses it.
        pd.setCancelable(false);
        pd.setMessage("Пожалуйста подождите");
        pd.show();
        new AsyncTask<Void, Void, JSONObject>() {

            @Override
            protected JSONObject doInBackground(Void... params) {
                // Stays null when signup throws JSONException, and onPostExecute receives that
                // null.
                JSONObject object = null;
                try {
                    object = RetrofitApi.signup(body);
                } catch (JSONException e1) {
                }
                return object;
            }

            @Override
            protected void onPostExecute(JSONObject jsonObject) {
                // Dismissed first, so the dialog closes on both branches and also when reading the
                // reply throws.
                pd.dismiss();
                try {
                    if (jsonObject.has("exception")) {
                        Object exception = jsonObject.get("exception");
                        String error = exception instanceof JSONObject ? Util.getErrorMessageFromJSON((JSONObject) exception) : exception.toString();
                        Util.showErrorMessage(error, getActivity());
                    } else {
                        Util.showMessage("Сообщение", "Регистрация прошла успешно", getActivity());
                        // Pops this fragment off the back stack, which returns to the login form
                        // beneath it after the success message is shown.
                        getFragmentManager().popBackStack();
                    }
                } catch (JSONException e) {
                    // A malformed reply is only logged; the form stays open and no message
                    // appears.
                    e.printStackTrace();
                }
                super.onPostExecute(jsonObject);
            }
        }.execute();
    }
}
