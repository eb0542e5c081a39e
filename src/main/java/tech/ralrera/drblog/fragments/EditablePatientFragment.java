/*
 * Builds a patient form that starts empty or is filled from a patient given to setPatient before
 * the view is created. On save it checks the required fields and, for a new patient only, rejects
 * a phone already used by a stored patient of the current user id. It then writes the patient to
 * the local database through the patient DAO. Last, it hands the patient and a new or updated
 * state to the patient sync, with a blocking progress dialog until the sync reports it has
 * finished. The birthday lives in a Calendar field that the date picker listener writes and the
 * save code reads, so save stores the last picked or loaded date as yyyy-MM-dd. Resume and pause
 * hide and then restore the host activity's app bar and fab, and pause also asks the host to
 * refresh its data.
 */
package tech.ralrera.drblog.fragments;

import android.app.DatePickerDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONException;

import tech.ralrera.drblog.ActivityPatientsBase;
import tech.ralrera.drblog.Constants;
import tech.ralrera.drblog.ORM.HelperFactory;
import tech.ralrera.drblog.R;
import tech.ralrera.drblog.SharedPreferencesAPI;
import tech.ralrera.drblog.model.Patient;
import tech.ralrera.drblog.synchronyzation.SyncUtil;
import tech.ralrera.drblog.synchronyzation.Synchronization;

/**
 * Form for both adding and editing a patient. A patient given to setPatient before the view is
 * built fills the fields and is updated on save; without one, save adds a new patient.
 */
public class EditablePatientFragment extends Fragment {
    private View view;
    private EditText etCurdNumber;
    private EditText etFamilia;
    private EditText etName;
    private EditText etOtchestvo;
    private TextView etBirthdayDate;
    private EditText etPhoneNumber;
    private EditText etEmail;
    private EditText etProffesion;
    private EditText etNote;
    private TextView tvTitle;

    /**
     * Cast in onCreateView, so attaching this fragment to any other activity type fails there with
     * a ClassCastException.
     */
    ActivityPatientsBase activity;

    /**
     * Source of the saved birthday: the date listener writes into it and savePatient formats it,
     * while the text view only displays it.
     */
    private Calendar birthdayCalendar = Calendar.getInstance();

    /**
     * Null means add mode; savePatient stores the newly created patient here, so a later save in
     * the same fragment updates it instead of creating another.
     */
    private Patient patient;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Must be set before initViews, because the button handlers and the date dialog all use
        // it.
        activity = (ActivityPatientsBase) getActivity();
        view = inflater.inflate(R.layout.patient_fragment, null);

        initViews();

        return view;
    }

    private void initViews() {

        view.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                activity.onBackPressed();
            }
        });
        view.findViewById(R.id.btnSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A database error in validation or save only prints the trace, and onBackPressed
                // is skipped, so the form stays open for another try.
                try {
                    if (fieldsValid()) {

                        savePatient();
                        activity.onBackPressed();
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        });

        etCurdNumber = (EditText) view.findViewById(R.id.etCurdNumber);
        etFamilia = (EditText) view.findViewById(R.id.etFamilia);
        etName = (EditText) view.findViewById(R.id.etName);
        etOtchestvo = (EditText) view.findViewById(R.id.etOtchestvo);
        etBirthdayDate = (TextView) view.findViewById(R.id.etBirthdayDate);
        etPhoneNumber = (EditText) view.findViewById(R.id.etPhoneNumber);
        etEmail = (EditText) view.findViewById(R.id.etEmail);
        etProffesion = (EditText) view.findViewById(R.id.etProffesion);
        etNote = (EditText) view.findViewById(R.id.etNote);
        tvTitle = (TextView) view.findViewById(R.id.tvTitle);

        initDatePick(birthdayCalendar, etBirthdayDate);

        // Fields are filled only when setPatient was called before the view was built; a later
        // call does not refresh them.
        if (patient != null) {

            tvTitle.setText("Редактирование");
            SimpleDateFormat stringDateFormat = new SimpleDateFormat("yyyy-MM-dd");
            etCurdNumber.setText(patient.getCard_number());
            etFamilia.setText(patient.getLast_name());
            etName.setText(patient.getFirst_name());
            etOtchestvo.setText(patient.getMiddle_name());
            etBirthdayDate.setText(patient.getBithday());
            Date birthday = null;
            try {
                birthday = stringDateFormat.parse(patient.getBithday());
                // keep the same Calendar instance that the date picker listener updates
                birthdayCalendar.setTime(birthday);
            } catch (ParseException e) {
                e.printStackTrace();
            }

            etPhoneNumber.setText(patient.getPhone());
            etEmail.setText(patient.getEmail());
            etProffesion.setText(patient.getPosfession());
            etNote.setText(patient.getNode());
        }
    }

    private void initDatePick(final Calendar calendar, final TextView textView) {
        final DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                // The picker's month is zero-based like Calendar.MONTH, so it is stored unchanged;
                // year 1990, month 2, day 5 shows as 1990-03-05.
                calendar.set(Calendar.YEAR, year);
                calendar.set(Calendar.MONTH, month);
                calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);


                SimpleDateFormat stringDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                textView.setText(stringDateFormat.format(calendar.getTime()));
            }
        };
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                showDatePickDialog(dateListener);
            }
        });
    }
    private void showDatePickDialog(DatePickerDialog.OnDateSetListener dateListener) {
        // The dialog opens on today's date, read fresh here, not on the date already held in the
        // birthday calendar.
        Calendar cal = Calendar.getInstance();
        DatePickerDialog datePicker = new DatePickerDialog(activity, R.style.DialogTheme, dateListener, cal.get(Calendar.YEAR),
                cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
        datePicker.setCancelable(true);
        datePicker.show();
    }

    /**
     * Checks each required field in turn and sets an error on every empty one instead of stopping
     * at the first, so all problems show at once; the note is the only optional field. The
     * duplicate-phone lookup can throw SQLException.
     */
    private boolean fieldsValid() throws SQLException {

        boolean valid = true;

        if (etCurdNumber.getText().toString().length() == 0) {

            etCurdNumber.setError("Обязательное поле!");
            valid = false;
        }
        if (etFamilia.getText().toString().length() == 0) {

            etFamilia.setError("Обязательное поле!");
            valid = false;
        }
        if (etName.getText().toString().length() == 0) {

            etName.setError("Обязательное поле!");
            valid = false;
        }
        if (etOtchestvo.getText().toString().length() == 0) {

            etOtchestvo.setError("Обязательное поле!");
            valid = false;
        }
        if (etBirthdayDate.getText().toString().length() == 0) {

            etBirthdayDate.setError("Обязательное поле!");
            valid = false;
        }
        if (etPhoneNumber.getText().toString().length() == 0) {
            etPhoneNumber.setError("Обязательное поле!");
            valid = false;
        } else if (patient == null){
            String phoneNubmer = etPhoneNumber.getText().toString();
            List<Patient> patientList = HelperFactory.getHelper().getPatientDAO().getItems(SharedPreferencesAPI.readString("id"));
            // This loop variable hides the patient field only inside the loop.
            for (Patient patient : patientList) {

                if (patient.getPhone().equalsIgnoreCase(phoneNubmer)) {
                    valid = false;
                    etPhoneNumber.setError("Пациент с таким номером уже существует");
                    break;
                }
            }
        }
        if (etEmail.getText().toString().length() == 0) {

            etEmail.setError("Обязательное поле!");
            valid = false;
        }
        if (etProffesion.getText().toString().length() == 0) {
            etProffesion.setError("Обязательное поле!");
            valid = false;
        }

        return valid;
    }
    /**
     * Copies every form field into the patient, creates or updates it in the local database, then
     * starts the sync with ITEM_STATE_NEW or ITEM_STATE_UPDATED; if the database call throws, no
     * sync is started.
     */
    private void savePatient() throws SQLException{
        SimpleDateFormat stringDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        int state;
        if (patient == null){
            state = Constants.ITEM_STATE_NEW;
            patient = new Patient();
            patient.setCard_number(etCurdNumber.getText().toString());
            patient.setLast_name(etFamilia.getText().toString());
            patient.setFirst_name(etName.getText().toString());
            patient.setMiddle_name(etOtchestvo.getText().toString());
            patient.setBithday(stringDateFormat.format(birthdayCalendar.getTime()));
            patient.setPhone(etPhoneNumber.getText().toString());
            patient.setEmail(etEmail.getText().toString());
            patient.setPosfession(etProffesion.getText().toString());
            patient.setNode(etNote.getText().toString());
            // created_at is stored as whole seconds since the epoch in text form, so 1700000000123
            // ms becomes "1700000000".
            Timestamp timestamp = new Timestamp(System.currentTimeMillis());
            patient.setCreated_at(timestamp.getTime()/1000 + "");
            // The user id and the user group id are both filled from the same stored "id" value.
            patient.setUser_id(SharedPreferencesAPI.readString("id"));
            patient.setUser_group_id(SharedPreferencesAPI.readString("id"));
            try {
                HelperFactory.getHelper().getPatientDAO().create(patient);
            } catch (SQLException e) {
                // The form stays in add mode, so the next save creates the patient again.
                patient = null;
                throw e;
            }
        }else {
            // The edit path leaves created_at as it was, so the patient keeps its original
            // creation time.
            state = Constants.ITEM_STATE_UPDATED;
            patient.setCard_number(etCurdNumber.getText().toString());
            patient.setLast_name(etFamilia.getText().toString());
            patient.setFirst_name(etName.getText().toString());
            patient.setMiddle_name(etOtchestvo.getText().toString());
            patient.setBithday(stringDateFormat.format(birthdayCalendar.getTime()));
            patient.setPhone(etPhoneNumber.getText().toString());
            patient.setEmail(etEmail.getText().toString());
            patient.setPosfession(etProffesion.getText().toString());
            patient.setNode(etNote.getText().toString());
            patient.setUser_id(SharedPreferencesAPI.readString("id"));
            patient.setUser_group_id(SharedPreferencesAPI.readString("id"));
            HelperFactory.getHelper().getPatientDAO().update(patient);
        }

        // Reached only after the create or update call returned without an exception.
        synchronization(patient, state);
    }


    /**
     * Passes the patient, its local id, the new or updated state and the current connectivity to
     * the patient sync. The progress dialog is closed by the callback's finish, or here if a
     * JSONException is thrown.
     */
    private void synchronization(final Patient patient, final int state) {
        int idLocalPatient = -1;
        ConnectivityManager cm =
                (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // A null NetworkInfo, meaning no active network, counts as offline; a network that is
        // still connecting counts as online.
        boolean isConnected = activeNetwork != null &&
                activeNetwork.isConnectedOrConnecting();

        final ProgressDialog pd = new ProgressDialog(getActivity());
        pd.setTitle("Синхронизация");
        // Not cancelable, so the user waits until the sync callback or a JSONException closes it.
        pd.setCancelable(false);
        pd.setMessage("Пожалуйста подождите");

        idLocalPatient = patient.getId();
        try {
            pd.show();
            SyncUtil.getPatientSync().setCallback(new Synchronization.Callback() {
                @Override
                public void finish() {
                    pd.dismiss();
                }
            }).synchronizeWithServer(patient, idLocalPatient, state, isConnected, false);
        } catch (JSONException e) {
            e.printStackTrace();
            pd.dismiss();
        }
    }
    @Override
    public void onResume() {
        super.onResume();

        // The app bar and fab stay hidden while this form is visible; onPause shows them again.
        activity.hideAppBar();
        activity.hideFab();
    }

    @Override
    public void onPause() {
        super.onPause();

        activity.showAppBar();
        activity.showFab();
        // Leaving by save or cancel pauses this fragment, so the host gets the chance to show a
        // patient that was just saved.
        activity.updateData();
    }

    /**
     * Call before the view is created to open the form in edit mode; passing null or never calling
     * it keeps add mode.
     */
    public void setPatient(Patient patient) {
        this.patient = patient;
    }

    public Patient getPatient() {
        return patient;
    }
}
