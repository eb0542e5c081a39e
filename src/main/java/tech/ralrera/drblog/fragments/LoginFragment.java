/*
 * Signs a user in from the email, phone and password fields, offers a password-reset dialog, and
 * on success stores a bearer key and copies the account's data into the local database before
 * opening the appointments screen. Each network step calls RetrofitApi in an AsyncTask's
 * doInBackground and handles the result in onPostExecute on the main thread, where it saves
 * through the HelperFactory DAOs and starts the next step. Methods named sync first push local
 * items through a SyncUtil synchronizer, and its finish callback starts the matching download, so
 * the server gets local changes before its lists are fetched. Each step shows its own
 * non-cancelable ProgressDialog and closes it when done. Failures are carried as a JSON object
 * with an "exception" entry, either a string or a nested object, which is shown as an error
 * message.
 */
package tech.ralrera.drblog.fragments;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.gson.Gson;

import java.sql.SQLException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.RetrofitError;
import tech.ralrera.drblog.ActivityAppointmentsBlog;
import tech.ralrera.drblog.ActivityLogin;
import tech.ralrera.drblog.ORM.HelperFactory;
import tech.ralrera.drblog.R;
import tech.ralrera.drblog.SharedPreferencesAPI;
import tech.ralrera.drblog.Util;
import tech.ralrera.drblog.model.Appointment;
import tech.ralrera.drblog.model.Category;
import tech.ralrera.drblog.model.FinanceCard;
import tech.ralrera.drblog.model.Income;
import tech.ralrera.drblog.model.MakedOption;
import tech.ralrera.drblog.model.MakedOutlayOption;
import tech.ralrera.drblog.model.Option;
import tech.ralrera.drblog.model.Outgoing;
import tech.ralrera.drblog.model.OutlayCategory;
import tech.ralrera.drblog.model.OutlayOption;
import tech.ralrera.drblog.model.Patient;
import tech.ralrera.drblog.model.patients.ServerLocalItemId;
import tech.ralrera.drblog.rest.CategoryBody;
import tech.ralrera.drblog.rest.LoginBody;
import tech.ralrera.drblog.rest.ProcedureBody;
import tech.ralrera.drblog.rest.RetrofitApi;
import tech.ralrera.drblog.synchronyzation.SyncUtil;
import tech.ralrera.drblog.synchronyzation.Synchronization;

/**
 * Login screen that, after a successful login, pulls the user's data in three parallel chains.
 * Patients lead to visits; categories lead to procedures; payments lead to cards. Shared counters
 * join the chains, and the main screen opens once both history downloads have saved. The field
 * counters are reset at each login, so each gate fires at most once per attempt.
 */
public class LoginFragment extends Fragment {
    /**
     * The fields are read only when the login button is clicked, and their text is sent as typed,
     * with no check for empty input.
     */
    private EditText etEmail, etPassword, etPhone;
    private View view;
    /**
     * The host activity is cast in onCreateView, and the register button calls back into it to
     * swap in the registration screen.
     */
    private ActivityLogin activityLogin;
    // Procedure histories sync starts once both visits and procedures are loaded
    private Counter isProcHistorieCanStartSync = new Counter();
    // Finance histories sync starts once both visits and cards are loaded
    private Counter isFinHistorieCanStartSync = new Counter();
    // Main screen opens once both procedure and finance histories are loaded
    private Counter readyToStartActivity = new Counter();


    /**
     * Inflates the login layout and wires the login, register and reset buttons. It also makes
     * sure the shared database helper exists before any later step calls
     * HelperFactory.getHelper().
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        activityLogin = (ActivityLogin) getActivity();
        view = inflater.inflate(R.layout.fragment_login, null);
        etEmail = (EditText) view.findViewById(R.id.etEmail);
        etPassword = (EditText) view.findViewById(R.id.etPassword);
        etPhone = (EditText) view.findViewById(R.id.etPhoneNumber);
        view.findViewById(R.id.btnLogin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String userName = etEmail.getText().toString();
                String password = etPassword.getText().toString();
                String phone = etPhone.getText().toString();
                // Every click starts a new attempt, and login resets the three join counters
                // before sending anything.
                login(userName, phone, password);
            }
        });
        view.findViewById(R.id.btnRegister).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activityLogin.showRegisterFragment();
            }
        });
        view.findViewById(R.id.btnResetPassword).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDialog();
            }
        });
        // The helper is created only when absent and then reused. Every DAO save in the download
        // steps goes through it, so it has to exist before the first onPostExecute saves data.
        if (HelperFactory.getHelper() == null) {
            HelperFactory.setHelper(getActivity());
        }
        return view;
    }

    /**
     * Builds the reset dialog from a custom layout with its own confirm button instead of builder
     * buttons. Builder buttons close the dialog on click, and this way an empty email can be
     * flagged while the dialog stays open.
     */
    private void showDialog() {
        AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
        LinearLayout view = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.dialog_reset_password_layout, null);
        // This local etEmail hides the login field of the same name and reads the dialog's own
        // input.
        final EditText etEmail = (EditText) view.findViewById(R.id.et_email_dlg);
        adb.setView(view);
        final AlertDialog alertDialog = adb.create();
        view.findViewById(R.id.positive_btn_dlg).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // If the email is empty, the dialog stays open and the field shows an error.
                // Otherwise the dialog is cancelled before the request starts, so the progress
                // dialog does not appear on top of it.
                if (etEmail.getText().toString().isEmpty()) {
                    etEmail.setError("Введите Ваш email");
                } else {
                    alertDialog.cancel();
                    resetPassword(
                            etEmail.getText().toString()
                    );
                }
            }
        });
        alertDialog.show();
    }

    /**
     * Sends the reset request for the given email off the main thread behind a blocking progress
     * dialog. It then reports either the server's error or a success message.
     */
    private void resetPassword(final String email) {
        final ProgressDialog pd = new ProgressDialog(getActivity());
        pd.setTitle("Отправка");
        pd.setCancelable(false);
        pd.setMessage("Пожалуйста подождите");
        pd.show();
        new AsyncTask<Void, Void, JSONObject>() {

            @Override
            protected JSONObject doInBackground(Void... voids) {
                Log.e("BODY", new Gson().toJson(email));
                JSONObject object = null;
                try {
                    object = RetrofitApi.resetPassword(email);
                } catch (JSONException | RetrofitError e1) {
                    // A parse failure and a Retrofit failure both become {"exception": message}.
                    // The result handler therefore needs only one error path and never sees a
                    // request failure as an exception.
                    object = new JSONObject(Collections.singletonMap("exception", e1.getMessage()));
                }
                return object;
            }

            @Override
            protected void onPostExecute(JSONObject jsonObject) {
                Log.e("RESPONSE", jsonObject.toString());
                pd.dismiss();
                try {
                    // getString throws JSONException when there is no "exception" key. An answer
                    // without that key therefore lands in the catch below, and that catch is the
                    // success branch.
                    if (jsonObject.getString("exception") != null) {
                        // The error value may be a nested object, which
                        // Util.getErrorMessageFromJSON turns into text, or a plain string, which
                        // is shown as it is.
                        String error = jsonObject.get("exception") instanceof JSONObject ? Util.getErrorMessageFromJSON(jsonObject.getJSONObject("exception")) : jsonObject.getString("exception");
                        Util.showErrorMessage(error, getActivity());
                    }
                } catch (JSONException e1) {
                    Util.showMessage("Сообщение", "Новый пароль выслан на почту", getActivity());
                    super.onPostExecute(jsonObject);
                }
            }
        }.execute();
    }

    /** Closes the step's dialog and tells that the server's answer could not be had. */
    private void showDownloadFailed(ProgressDialog pd) {
        pd.dismiss();
        Util.showErrorMessage("Не удалось получить данные с сервера", getActivity());
    }

    /**
     * Posts the credentials in the background. When the answer holds User.auth_key, it stores the
     * key and starts the download chain; any other answer ends the attempt with an error dialog or
     * a log entry.
     */
    private void login(final String email, final String phone, final String password) {
        // Each attempt gets fresh counters. Suppose an earlier run had left the procedure gate at
        // 1 because visits arrived: without the reset, procedures alone would reach 2 in the new
        // run and start history sync before this run's visits were saved.
        isProcHistorieCanStartSync = new Counter();
        isFinHistorieCanStartSync = new Counter();
        readyToStartActivity = new Counter();
        final ProgressDialog pd = new ProgressDialog(getActivity());
        pd.setTitle("Вход");
        pd.setCancelable(false);
        pd.setMessage("Пожалуйста подождите");
        pd.show();
        new AsyncTask<Void, Void, JSONObject>() {

            @Override
            protected JSONObject doInBackground(Void... params) {
                LoginBody loginBody = new LoginBody(email, phone, password);
                JSONObject object = null;
                try {
                    object = RetrofitApi.login(loginBody);
                } catch (JSONException e1) {
                    // An answer that is not JSON is shown as an error, like a refusal.
                    object = new JSONObject(Collections.singletonMap("exception", e1.getMessage()));
                }
                return object;
            }

            @Override
            protected void onPostExecute(JSONObject jsonObject) {
                // The login dialog closes before the result is handled, so an error dialog or the
                // next step's progress dialog does not stack on top of it.
                pd.dismiss();
                try {
                    // As in resetPassword, the lookup throws when "exception" is absent, and that
                    // sends control to the success handling in the catch.
                    if (jsonObject.getString("exception") != null) {
                        String error = jsonObject.get("exception") instanceof JSONObject ? Util.getErrorMessageFromJSON(jsonObject.getJSONObject("exception")) : jsonObject.getString("exception");
                        Util.showErrorMessage(error, getActivity());
                    }
                } catch (JSONException e1) {
                    try {
                        // The key sits under User.auth_key. If either level is missing, the inner
                        // catch only logs, no download starts, and the user stays on this screen.
                        String authKey = jsonObject.getJSONObject("User").getString("auth_key");
                        // The key is saved with its "Bearer " prefix already attached, so anyone
                        // who reads "auth_key" gets the full value without adding it.
                        SharedPreferencesAPI.saveString("auth_key", "Bearer " + authKey);
                        // The chain starts only after the key is stored, because every later
                        // request runs after this point.
                        getUserInfoWithTarif();
                        e1.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                super.onPostExecute(jsonObject);
            }
        }.execute();

    }

    private void getUserInfo() {
        final ProgressDialog pd = new ProgressDialog(getActivity());
        pd.setTitle("Синхронизация");
        pd.setCancelable(false);
        pd.setMessage("Пожалуйста подождите");
        pd.show();
        new AsyncTask<Void, Void, JSONArray>() {

            @Override
            protected JSONArray doInBackground(Void... params) {
                JSONArray array = null;
                try {
                    array = RetrofitApi.getUsers();
                } catch (JSONException e) {
                }
                return array;
            }

            @Override
            protected void onPostExecute(JSONArray jsonArray) {
                Log.e("RESPONSE", jsonArray.toString());
                pd.dismiss();
                try {
                    JSONObject jsonUser = jsonArray.getJSONObject(0);
                    SharedPreferencesAPI.saveUserFromJson(jsonUser);
                    getAllPatients();
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
                super.onPostExecute(jsonArray);
            }
        }.execute();
    }

    /**
     * Fetches the user record and saves it to preferences. It then starts three chains at once,
     * patients, categories and payments, each keyed by the user's id.
     */
    private void getUserInfoWithTarif() {
        final ProgressDialog pd = new ProgressDialog(getActivity());
        pd.setTitle("Синхронизация");
        pd.setCancelable(false);
        pd.setMessage("Пожалуйста подождите");
        pd.show();
        new AsyncTask<Void, Void, JSONArray>() {

            @Override
            protected JSONArray doInBackground(Void... params) {
                JSONArray array = null;
                try {
                    array = RetrofitApi.getUserWithTarif();
                } catch (JSONException | RetrofitError e) {
                }
                return array;
            }

            @Override
            protected void onPostExecute(JSONArray jsonArray) {
                // A null array means the request or its parsing failed. doInBackground swallows
                // both, so this check is the only place the failure surfaces.
                if (jsonArray == null) {
                    showDownloadFailed(pd);
                    return;
                }
                Log.e("RESPONSE", jsonArray.toString());
                try {
                    // Only the first array element is taken as the signed-in user.
                    JSONObject jsonUser = jsonArray.getJSONObject(0);
                    // Later steps such as syncVisits, getVisits and the history gates read "id"
                    // back from preferences instead of receiving userId as a parameter.
                    SharedPreferencesAPI.saveUserFromJson(jsonUser);
                    final String userId = jsonUser.getString("id");
                    // The three calls return at once and their work runs concurrently. The chains
                    // meet only through the shared field counters, so they can finish in any
                    // order.
                    syncPatients(userId);
                    syncCategories(userId);
                    syncPayments(userId);
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }finally {
                    // Closed in finally, so this dialog goes away whether or not the user record
                    // parsed. By then the three sync dialogs are already showing.
                    pd.dismiss();
                }
                super.onPostExecute(jsonArray);
            }
        }.execute();
    }

    /**
     * Pushes local patient changes with the patient synchronizer. Its finish callback then
     * downloads the full patient list, which starts the visits branch.
     */
    private void syncPatients(final String userId) {
        final ProgressDialog pd = new ProgressDialog(getActivity());
        pd.setTitle("Синхронизация");
        pd.setCancelable(false);
        pd.setMessage("Пожалуйста подождите");
        try {
            if (!pd.isShowing()) {
                pd.show();
            }
            SyncUtil.getPatientSync()
                    .setCallback(new Synchronization.Callback() {
                        @Override
                        public void finish() {
                            // The callback closes the dialog only if it is still up, so a second
                            // call to finish does no harm.
                            if (pd.isShowing()) {
                                pd.dismiss();
                            }
                            getAllPatients();
                        }
                    })
                    .synchronizeLocalItemsWithServer(userId);
        } catch (SQLException e) {
            e.printStackTrace();
            // On an SQLException this chain stops here with an error shown. No patient download
            // follows, so the visit counts never rise and the main screen does not open.
            pd.dismiss();
            Util.showErrorMessage(e.getMessage(), getActivity());
        }
    }

    /**
     * Downloads all patients and saves them locally. It then moves on to visit sync, so visits are
     * handled only after the patient table has been filled.
     */
    private void getAllPatients() {
        final ProgressDialog pd = new ProgressDialog(getActivity());
        pd.setTitle("Получение пациентов");
        pd.setCancelable(false);
        pd.setMessage("Пожалуйста подождите");
        pd.show();
        new AsyncTask<Void, Void, JSONArray>() {

            @Override
            protected JSONArray doInBackground(Void... params) {
                JSONArray array = null;
                try {
                    array = RetrofitApi.getAllPatients();
                } catch (JSONException | RetrofitError e) {
                }
                return array;
            }

            @Override
            protected void onPostExecute(JSONArray jsonArray) {
                if (jsonArray == null) {
                    showDownloadFailed(pd);
                    return;
                }
                try {
                    LinkedList<Patient> patients = Util.getPatientsListFromJSON(jsonArray);
                    // The whole parsed list is saved in one DAO call before the chain moves on.
                    HelperFactory.getHelper().getPatientDAO().saveListItems(patients);
                    Log.e("gotted Patient", patients.toString());
                    // The next step runs only if parsing and saving succeed. A JSON or SQL failure
                    // is logged and ends this chain.
                    syncVisits();

                } catch (JSONException | SQLException e) {
                    e.printStackTrace();
                } finally {
                    pd.dismiss();
                }
                super.onPostExecute(jsonArray);
            }
        }.execute();
    }

    /**
     * Downloads visits and saves them. It then adds one arrival to both history gates, because
     * procedure history and finance history each wait for visits as well as their own data.
     */
    private void getVisits() {
        final ProgressDialog pd = new ProgressDialog(getActivity());
        pd.setTitle("Получений визитов");
        pd.setCancelable(false);
        pd.setMessage("Пожалуйста подождите");
        pd.show();
        new AsyncTask<Void, Void, JSONArray>() {

            @Override
            protected JSONArray doInBackground(Void... params) {
                JSONArray array = null;
                try {
                    array = RetrofitApi.getVisits();
                } catch (JSONException | RetrofitError e) {
                }
                return array;
            }

            @Override
            protected void onPostExecute(JSONArray jsonArray) {
                if (jsonArray == null) {
                    showDownloadFailed(pd);
                    return;
                }
                Log.e("RESPONSE", jsonArray.toString());
                try {
                    LinkedList<Appointment> visits = Util.getVisitListFromJSON(jsonArray);
                    HelperFactory.getHelper().getAppointmentDAO().saveListAppointments(visits);
                    // Visits add to both gates at once. Example: if getProcedures has already set
                    // the procedure gate to 1, this makes it 2 and procedure-history sync starts
                    // here. If visits come first, the count is 1 and getProcedures starts it
                    // later.
                    isProcHistorieCanStartSync.increment();
                    isFinHistorieCanStartSync.increment();
                    if (isProcHistorieCanStartSync.getCount() == 2){
                        syncProcHist(SharedPreferencesAPI.readString("id"));
                    }
                    // This works the same way on the finance gate: whichever of visits and cards
                    // arrives second sees 2 and starts finance-history sync.
                    if (isFinHistorieCanStartSync.getCount() == 2){
                        syncFinHist(SharedPreferencesAPI.readString("id"));
                    }
                } catch (JSONException | SQLException e1) {
                    e1.printStackTrace();
                } finally {
                    pd.dismiss();
                }
                super.onPostExecute(jsonArray);
            }
        }.execute();
    }

    /**
     * Runs the category and outlay-category synchronizers with one counter. getCategories runs
     * once, after whichever finish callback arrives second.
     */
    private void syncCategories(final String userId) {
        // The counter is local, so each call of this method has its own count. The first finish
        // makes it 1 and does nothing; the second makes it 2 and starts the download.
        final Counter counterCategory = new Counter();
        final ProgressDialog pd = new ProgressDialog(getActivity());
        // Both synchronizers share one dialog. The first finish callback closes it, and the
        // isShowing guard turns the second close into a no-op.
        pd.setTitle("Синхронизация категорий");
        pd.setCancelable(false);
        pd.setMessage("Пожалуйста подождите");
        try {
            if (!pd.isShowing()) {
                pd.show();
            }
            SyncUtil.getCategorySync()
                    .setCallback(new Synchronization.Callback() {
                        @Override
                        public void finish() {
                            if (pd.isShowing()) {
                                pd.dismiss();
                            }
                            counterCategory.increment();
                            if (counterCategory.getCount() == 2) {
                                getCategories(userId);
                            }
                        }
                    })
                    .synchronizeLocalItemsWithServer(userId);
        } catch (SQLException e) {
            // A failure here is only logged, so the second synchronizer still runs. With this
            // callback missing, though, the counter can reach only 1 and getCategories is not
            // called.
            e.printStackTrace();
        }
        try {
            if (!pd.isShowing()) {
                pd.show();
            }
            SyncUtil.getOutCategorySync()
                    .setCallback(new Synchronization.Callback() {
                        @Override
                        public void finish() {
                            if (pd.isShowing()) {
                                pd.dismiss();
                            }
                            counterCategory.increment();
                            if (counterCategory.getCount() == 2) {
                                getCategories(userId);
                            }
                        }
                    })
                    .synchronizeLocalItemsWithServer(userId);
        } catch (SQLException e) {
            e.printStackTrace();
        }

    }

    /**
     * Runs the procedure and outlay-procedure synchronizers together. getProcedures starts after
     * both have called finish.
     */
    private void syncProcedures(final String userId) {
        final ProgressDialog pd = new ProgressDialog(getActivity());
        pd.setTitle("Синхронизация процедур");
        pd.setCancelable(false);
        pd.setMessage("Пожалуйста подождите");
        // This count is local to this call and separate from the field gates. It only joins the
        // two procedure synchronizers, with the same first-1, second-2 sequence as in
        // syncCategories.
        final Counter counter = new Counter();
        try {
            if (!pd.isShowing()) {
                pd.show();
            }
            SyncUtil.getProcedureSync()
                    .setCallback(new Synchronization.Callback() {
                        @Override
                        public void finish() {
                            if (pd.isShowing()) {
                                pd.dismiss();
                            }
                            counter.increment();
                            if (counter.getCount() == 2) {
                                getProcedures();
                            }
                        }
                    })
                    .synchronizeLocalItemsWithServer(userId);
        } catch (SQLException e) {
            // As in syncCategories, a failed start is only logged. The second synchronizer still
            // runs, but the join at 2 is then out of reach.
            e.printStackTrace();
        }
        try {
            if (!pd.isShowing()) {
                pd.show();
            }
            SyncUtil.getOutProcedureSync()
                    .setCallback(new Synchronization.Callback() {
                        @Override
                        public void finish() {
                            if (pd.isShowing()) {
                                pd.dismiss();
                            }
                            counter.increment();
                            if (counter.getCount() == 2) {
                                getProcedures();
                            }
                        }
                    })
                    .synchronizeLocalItemsWithServer(userId);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs the two procedure-history synchronizers. getProcedureHistories starts after both finish
     * callbacks have fired.
     */
    private void syncProcHist(final String userId) {
        // This local counter is the inner join. The field isProcHistorieCanStartSync already
        // decided that this method should run at all.
        final Counter counter = new Counter();
        final ProgressDialog pd = new ProgressDialog(getActivity());
        pd.setTitle("Синхронизация");
        pd.setCancelable(false);
        pd.setMessage("Пожалуйста подождите");
        try {
            if (!pd.isShowing()) {
                pd.show();
            }
            SyncUtil.getProcedureHistoriesAccSyncType1()
                    .setCallback(new Synchronization.Callback() {
                        @Override
                        public void finish() {
                            if (pd.isShowing()) {
                                pd.dismiss();
                            }
                            counter.increment();
                            if (counter.getCount() == 2) {
                                // Its arrival and the one from getFinanceHistories together decide
                                // when the main screen opens.
                                getProcedureHistories();
                            }
                        }
                    })
                    .synchronizeLocalItemsWithServer(userId);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        try {
            if (!pd.isShowing()) {
                pd.show();
            }
            SyncUtil.getProcedureHistoriesAccSync()
                    .setCallback(new Synchronization.Callback() {
                        @Override
                        public void finish() {
                            if (pd.isShowing()) {
                                pd.dismiss();
                            }
                            counter.increment();
                            if (counter.getCount() == 2) {
                                getProcedureHistories();
                            }
                        }
                    })
                    .synchronizeLocalItemsWithServer(userId);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs the payment synchronizer. When it finishes, it downloads cards, which is the card half
     * of the finance-history gate.
     */
    private void syncPayments(final String userId) {
        final ProgressDialog pd = new ProgressDialog(getActivity());
        pd.setTitle("Синхронизация");
        pd.setCancelable(false);
        pd.setMessage("Пожалуйста подождите");
        // The dialog is shown right away, so the isShowing guard below finds it already up and
        // does not show it again.
        pd.show();
        try {
            if (!pd.isShowing()) {
                pd.show();
            }
            SyncUtil.getPaymentAccSync()
                    .setCallback(new Synchronization.Callback() {
                        @Override
                        public void finish() {
                            if (pd.isShowing()) {
                                pd.dismiss();
                            }
                            // Cards are fetched only after payments have been pushed, so the
                            // download reflects the local payments.
                            getCards();
                        }
                    })
                    .synchronizeLocalItemsWithServer(userId);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Pushes local visits for the user id stored in preferences, and then downloads visits. It
     * runs only after patients are saved.
     */
    private void syncVisits() {
        final ProgressDialog pd = new ProgressDialog(getActivity());
        pd.setTitle("Синхронизация");
        pd.setCancelable(false);
        pd.setMessage("Пожалуйста подождите");
        try {
            if (!pd.isShowing()) {
                pd.show();
            }
            SyncUtil.getVisitSync()
                    .setCallback(new Synchronization.Callback() {
                        @Override
                        public void finish() {
                            if (pd.isShowing()) {
                                pd.dismiss();
                            }
                            // getVisits is what adds to both history gates, so both gates depend
                            // on this callback firing.
                            getVisits();
                        }
                    })
                    .synchronizeLocalItemsWithServer(SharedPreferencesAPI.readString("id"));
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Two finance-history sync types joined by a local counter. getFinanceHistories runs after
     * both callbacks fire.
     */
    private void syncFinHist(final String userId) {
        final Counter counter = new Counter();
        final ProgressDialog pd = new ProgressDialog(getActivity());
        pd.setTitle("Синхронизация финансовой истории");
        pd.setCancelable(false);
        pd.setMessage("Пожалуйста подождите");
        try {
            if (!pd.isShowing()) {
                pd.show();
            }
            // Type 1 and type 2 run concurrently. Either one may finish first, because the counter
            // check runs in each callback.
            SyncUtil.getFinHistSyncType1()
                    .setCallback(new Synchronization.Callback() {
                        @Override
                        public void finish() {
                            if (pd.isShowing()) {
                                pd.dismiss();
                            }
                            counter.increment();
                            if (counter.getCount() == 2){
                                getFinanceHistories();
                            }
                        }
                    })
                    .synchronizeLocalItemsWithServer(userId);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        try {
            if (!pd.isShowing()) {
                pd.show();
            }
            SyncUtil.getFinHistSyncType2()
                    .setCallback(new Synchronization.Callback() {
                        @Override
                        public void finish() {
                            if (pd.isShowing()) {
                                pd.dismiss();
                            }
                            counter.increment();
                            if (counter.getCount() == 2){
                                getFinanceHistories();
                            }
                        }
                    })
                    .synchronizeLocalItemsWithServer(userId);
        } catch (SQLException e) {
            e.printStackTrace();
        }

    }

    /**
     * Downloads all categories in one request and saves them as two tables. It then starts
     * procedure sync, which needs the categories to be stored first.
     */
    private void getCategories(final String userId) {
        final ProgressDialog pd = new ProgressDialog(getActivity());
        pd.setTitle("Синхронизация");
        pd.setCancelable(false);
        pd.setMessage("Пожалуйста подождите");
        pd.show();
        new AsyncTask<Void, Void, JSONArray>() {

            @Override
            protected JSONArray doInBackground(Void... params) {
                JSONArray array = null;
                try {
                    array = RetrofitApi.getCategories();
                } catch (JSONException | RetrofitError e) {
                }
                return array;
            }

            @Override
            protected void onPostExecute(JSONArray jsonArray) {
                if (jsonArray == null) {
                    showDownloadFailed(pd);
                    return;
                }
                Log.e("RESPONSE", jsonArray.toString());
                try {
                    LinkedList<CategoryBody> categoryBodies = Util.getCategoryListFromJSON(jsonArray);
                    // One download feeds both lists, and Util splits the bodies by type into
                    // ordinary and outlay categories.
                    LinkedList<Category> categories = Util.getCategoryType1(categoryBodies);
                    LinkedList<OutlayCategory> outlayCategories = Util.getCategoryType2(categoryBodies);

                    // Both saves must succeed before syncProcedures runs. If either throws, the
                    // procedure branch and the procedure-history gate stop here.
                    HelperFactory.getHelper().getCategoryDao().saveListItems(categories);
                    HelperFactory.getHelper().getOutlayCategoryDAO().saveListItems(outlayCategories);
                    // Procedures are synced only after the categories are saved, because
                    // getProcedures reads the category id mappings from the server-local id table.
                    syncProcedures(userId);
                } catch (JSONException | SQLException e1) {
                    e1.printStackTrace();
                } finally {
                    pd.dismiss();
                }
                super.onPostExecute(jsonArray);
            }
        }.execute();
    }

    /**
     * Downloads procedures and turns them into ordinary and outlay options using the stored
     * category id mappings. It then adds the procedure half of the procedure-history gate.
     */
    private void getProcedures() {
        final ProgressDialog pd = new ProgressDialog(getActivity());
        pd.setTitle("Синхронизация");
        pd.setCancelable(false);
        pd.setMessage("Пожалуйста подождите");
        pd.show();
        new AsyncTask<Void, Void, JSONArray>() {

            @Override
            protected JSONArray doInBackground(Void... params) {
                JSONArray array = null;
                try {
                    array = RetrofitApi.getProcedures();
                } catch (JSONException | RetrofitError e) {
                }
                return array;
            }

            @Override
            protected void onPostExecute(JSONArray jsonArray) {
                if (jsonArray == null) {
                    showDownloadFailed(pd);
                    return;
                }
                Log.e("RESPONSE", jsonArray.toString());
                try {
                    LinkedList<ProcedureBody> procedureBodies = Util.getProcedureListFromJSON(jsonArray);
                    // Mappings are looked up by the table name, taken from the class's simple
                    // name. Category and OutlayCategory rows are read separately, so each option
                    // type is built against its own category ids.
                    List<ServerLocalItemId> categoryIds = HelperFactory.getHelper().getServerLocalIdDAO().getItemsByTableName(Category.class.getSimpleName());
                    List<ServerLocalItemId> outlayCategoryIds = HelperFactory.getHelper().getServerLocalIdDAO().getItemsByTableName(OutlayCategory.class.getSimpleName());
                    LinkedList<Option> options = Util.getProcedure(procedureBodies, categoryIds);
                    LinkedList<OutlayOption> outlayOptions = Util.getOutProcedure(procedureBodies, outlayCategoryIds);
                    HelperFactory.getHelper().getOptionDAO().saveListItems(options);
                    HelperFactory.getHelper().getOutlayOptionDAO().saveListItems(outlayOptions);
                    // Procedures add only to the procedure gate. Example: visits saved first leave
                    // it at 1, and this makes it 2 and starts syncProcHist. Otherwise getVisits
                    // starts it when its own increment makes 2.
                    isProcHistorieCanStartSync.increment();
                    if (isProcHistorieCanStartSync.getCount() == 2){
                        syncProcHist(SharedPreferencesAPI.readString("id"));
                    }
                } catch (JSONException | SQLException e1) {
                    e1.printStackTrace();
                } finally {
                    pd.dismiss();
                }
                super.onPostExecute(jsonArray);
            }
        }.execute();
    }

    /**
     * Downloads finance cards and saves them. It then adds the card half of the finance-history
     * gate.
     */
    private void getCards() {
        final ProgressDialog pd = new ProgressDialog(getActivity());
        pd.setTitle("Поулчение карт");
        pd.setCancelable(false);
        pd.setMessage("Пожалуйста подождите");
        pd.show();
        new AsyncTask<Void, Void, JSONArray>() {

            @Override
            protected JSONArray doInBackground(Void... params) {
                JSONArray array = null;
                try {
                    array = RetrofitApi.getCards();
                } catch (JSONException | RetrofitError e) {
                }
                return array;
            }

            @Override
            protected void onPostExecute(JSONArray jsonArray) {
                if (jsonArray == null) {
                    showDownloadFailed(pd);
                    return;
                }
                Log.e("RESPONSE", jsonArray.toString());
                try {
                    LinkedList<FinanceCard> cards = Util.getCardListFromJSON(jsonArray);
                    HelperFactory.getHelper().getFinanceCardDAO().saveListItems(cards);
                    Log.e("gotted Patient", cards.toString());
                    // Cards add only to the finance gate. If visits have already made it 1, this
                    // makes 2 and starts finance-history sync; otherwise getVisits starts it.
                    isFinHistorieCanStartSync.increment();
                    if (isFinHistorieCanStartSync.getCount() == 2){
                        syncFinHist(SharedPreferencesAPI.readString("id"));
                    }

                } catch (JSONException | SQLException e1) {
                    e1.printStackTrace();
                } finally {
                    pd.dismiss();
                }
                super.onPostExecute(jsonArray);
            }
        }.execute();
    }

    /**
     * Downloads procedure histories, saves both types, and adds one of the two arrivals the main
     * screen waits for.
     */
    private void getProcedureHistories() {
        final ProgressDialog pd = new ProgressDialog(getActivity());
        pd.setTitle("Синхронизация");
        pd.setCancelable(false);
        pd.setMessage("Пожалуйста подождите");
        pd.show();
        new AsyncTask<Void, Void, JSONArray>() {

            @Override
            protected JSONArray doInBackground(Void... params) {
                JSONArray array = null;
                try {
                    array = RetrofitApi.getProcedureHistories();
                } catch (JSONException | RetrofitError e) {
                }
                return array;
            }

            @Override
            protected void onPostExecute(JSONArray jsonArray) {
                if (jsonArray == null) {
                    showDownloadFailed(pd);
                    return;
                }
                Log.e("RESPONSE", jsonArray.toString());
                try {
                    Util.ProceduresHistories proceduresHistories = Util.getProcedureHistoriesFromJSON(jsonArray);
                    // Type 0 and type 1 from the same answer go to separate DAOs, for completed
                    // options and completed outlay options.
                    LinkedList<MakedOption> options = proceduresHistories.getType0();
                    LinkedList<MakedOutlayOption> outOptions = proceduresHistories.getType1();
                    HelperFactory.getHelper().getMakedOptionDAO().saveListItems(options);
                    HelperFactory.getHelper().getMakedOutlayOptionDAO().saveListItems(outOptions);
                    Log.e("gotted Patient", options.toString());
                    // The arrival is counted only after both saves succeed. A failed save leaves
                    // the count unchanged.
                    readyToStartActivity.increment();

                } catch (JSONException | SQLException e1) {
                    e1.printStackTrace();
                } finally {
                    pd.dismiss();
                    // The check runs in finally, so it runs even when this save failed; the count
                    // still rises only on success. Example: this save makes it 1 and nothing
                    // opens, then getFinanceHistories makes it 2 and opens the screen.
                    if (readyToStartActivity.getCount() == 2){
                        startActivity(new Intent(getActivity(), ActivityAppointmentsBlog.class));
                        // Finishing the login activity removes it from the back stack, so pressing
                        // back on the appointments screen does not return here.
                        getActivity().finish();
                    }
                }
                super.onPostExecute(jsonArray);
            }
        }.execute();
    }

    /**
     * Downloads finance histories and saves incomes and outgoings. It then adds the second arrival
     * for the main-screen gate.
     */
    private void getFinanceHistories() {
        final ProgressDialog pd = new ProgressDialog(getActivity());
        pd.setTitle("Синхронизация");
        pd.setCancelable(false);
        pd.setMessage("Пожалуйста подождите");
        pd.show();
        new AsyncTask<Void, Void, JSONArray>() {

            @Override
            protected JSONArray doInBackground(Void... params) {
                JSONArray array = null;
                try {
                    array = RetrofitApi.getFinanceHistories();
                } catch (JSONException | RetrofitError e) {
                }
                return array;
            }

            @Override
            protected void onPostExecute(JSONArray jsonArray) {
                if (jsonArray == null) {
                    showDownloadFailed(pd);
                    return;
                }
                Log.e("RESPONSE", jsonArray.toString());

                try {
                    Util.FinanceHistories financeHistories = Util.getFinanceHistoriesFromJSON(jsonArray);
                    LinkedList<Income> incomes = financeHistories.getType0();
                    // Type 0 becomes incomes and type 1 becomes outgoings. Both lists come from
                    // one parsed answer.
                    LinkedList<Outgoing> outgoings = financeHistories.getType1();
                    HelperFactory.getHelper().getIncomeDAO().saveListItems(incomes);
                    HelperFactory.getHelper().getOutgoingDAO().saveListItems(outgoings);
                    // This is the finance half of the main-screen gate. Procedure histories supply
                    // the other increment.
                    readyToStartActivity.increment();
                } catch (JSONException | SQLException e1) {
                    e1.printStackTrace();
                } finally {
                    pd.dismiss();
                    // The same check as in getProcedureHistories: whichever history save arrives
                    // second sees 2 and opens the appointments screen.
                    if (readyToStartActivity.getCount() == 2){
                        startActivity(new Intent(getActivity(), ActivityAppointmentsBlog.class));
                        getActivity().finish();
                    }
                }
                super.onPostExecute(jsonArray);
            }
        }.execute();
    }

    /**
     * A plain counter with no synchronization, used for the two-arrival joins. Every gate tests
     * for exactly 2, so a third increment would pass that value and never fire the gate again.
     */
    public class Counter{
        /**
         * It starts at 0, so a gate needs two increments to fire, one from each branch that feeds
         * it.
         */
        int count = 0;
        public void increment(){
            count++;
        }

        public int getCount() {
            return count;
        }
    }
}
