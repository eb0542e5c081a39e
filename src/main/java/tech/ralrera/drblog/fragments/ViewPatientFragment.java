/*
 * Shows one patient's card read-only: personal fields, that patient's appointments, and totals of
 * visits, payments and time. The patient must be passed in with setPatient before the view is
 * created, because initViews and onResume read it. initViews binds the views, filters the current
 * user's stored appointments down to this patient and wires the buttons. onResume recomputes the
 * totals each time the screen returns, and onPause restores the app bar and floating button that
 * onResume hid and asks the activity to refresh its data. Tapping the email or phone field opens a
 * small dialog to send, call or copy.
 */
package tech.ralrera.drblog.fragments;

import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import tech.ralrera.drblog.ActivityPatientsBase;
import tech.ralrera.drblog.ORM.HelperFactory;
import tech.ralrera.drblog.R;
import tech.ralrera.drblog.SharedPreferencesAPI;
import tech.ralrera.drblog.adapter.AppointmantsAdapter;
import tech.ralrera.drblog.model.Appointment;
import tech.ralrera.drblog.model.Patient;

public class ViewPatientFragment extends Fragment {

    private View view;
    private TextView etFamilia;
    private TextView etName;
    private TextView etOtchestvo;
    private TextView etBirthdayDate;
    private TextView etPhoneNumber;
    private TextView etEmail;
    private TextView etProffesion;
    private TextView etNote;
    private TextView tvPaymentSum;
    private TextView tvVisitSum;
    private TextView tvSummaryTime;
    private ListView llAppointments;
    private TextView etCurdNumber;


    /**
     * Cast from getActivity, so the host must be ActivityPatientsBase; it supplies back
     * navigation, app bar and fab control, and data refresh.
     */
    ActivityPatientsBase activity;
    /**
     * Set from outside through setPatient; every query and field on this screen depends on it.
     */
    private Patient patient;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        activity = (ActivityPatientsBase) getActivity();


        view = inflater.inflate(R.layout.view_patient_fragment, null);
        initViews();
        return view;
    }

    private void initViews() {

        // Cancel behaves like the back key, returning to the previous back-stack entry.
        view.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.onBackPressed();
            }
        });

        // This button opens the editor: an EditablePatientFragment for the same patient object
        // replaces this one, and the transaction goes on the back stack so back returns here,
        // where onResume recomputes the totals.
        view.findViewById(R.id.btnSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentManager fm = getFragmentManager();

                EditablePatientFragment patientFragment = new EditablePatientFragment();
                patientFragment.setPatient(patient);
                fm.beginTransaction().replace(R.id.container, patientFragment).addToBackStack(AppointmentsFragment.class.getName()).commit();

            }
        });


        etCurdNumber = (TextView) view.findViewById(R.id.etCurdNumber);
        etFamilia = (TextView) view.findViewById(R.id.etFamilia);
        etName = (TextView) view.findViewById(R.id.etName);
        etOtchestvo = (TextView) view.findViewById(R.id.etOtchestvo);
        etBirthdayDate = (TextView) view.findViewById(R.id.etBirthdayDate);
        etPhoneNumber = (TextView) view.findViewById(R.id.etPhoneNumber);
        etEmail = (TextView) view.findViewById(R.id.etEmail);
        etProffesion = (TextView) view.findViewById(R.id.etProffesion);
        etNote = (TextView) view.findViewById(R.id.etNote);
        tvVisitSum = (TextView) view.findViewById(R.id.tvVisitSum);
        tvPaymentSum = (TextView) view.findViewById(R.id.tvPaymentSum);
        tvSummaryTime = (TextView) view.findViewById(R.id.tvSummaryTime);

        llAppointments = (ListView) view.findViewById(R.id.llAppointments);

        try {
            // Reads every appointment of the user whose id is stored under "id" and keeps those
            // whose patient id equals this patient's id, compared as ints.
            List<Appointment> list = HelperFactory.getHelper().getAppointmentDAO().getAllAppointments(SharedPreferencesAPI.readString("id"));
            List<Appointment> appointments = new ArrayList<Appointment>();
            for (Appointment appointment : list) {
                if (appointment.getPatientId() == patient.getId().intValue())
                    appointments.add(appointment);
            }
            AppointmantsAdapter adapter = new AppointmantsAdapter(activity, appointments);
            llAppointments.setAdapter(adapter);
            // Called after the adapter is set, so the static helper shared with
            // AppointmentsFragment works on the filled list.
            AppointmentsFragment.setListViewHeightBasedOnChildren(llAppointments);

        } catch (SQLException e) {
            // On a database error the list is left without an adapter, but the text fields below
            // are still filled.
            e.printStackTrace();
        }

        if (patient != null) {
            etCurdNumber.setText(patient.getCard_number());
            etFamilia.setText(patient.getLast_name());
            etName.setText(patient.getFirst_name());
            etOtchestvo.setText(patient.getMiddle_name());
            etBirthdayDate.setText(patient.getBithday());
            etPhoneNumber.setText(patient.getPhone());
            etEmail.setText(patient.getEmail());
            etProffesion.setText(patient.getPosfession());
            etNote.setText(patient.getNode());
        }

        // The contact fields are clickable; each opens a dialog that acts on the text currently
        // shown in that field.
        etEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showEmailClickDialog();
            }
        });

        etPhoneNumber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPhoneClickDialog();
            }
        });


    }

    /**
     * Методо вызова диалогового окна клика по адресу электронной почты.
     */
    private void showEmailClickDialog() {
        // A new dialog is built on every tap; one listener serves both buttons and tells them
        // apart by view id.
        final Dialog emailClickDIalog = new Dialog(activity);

        View.OnClickListener onClickEmailDialog = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (view.getId() == R.id.btnSendEmail) {
                    // A mailto URI built from the shown address targets email apps; the + "" turns
                    // the field's CharSequence into a String. The chooser lets the user pick the
                    // app, and the body begins with the patient's full name.
                    Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", etEmail.getText() + "", null));
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, "dr.Blog");
                    emailIntent.putExtra(Intent.EXTRA_TEXT, "Уважаемый " + patient.getFullName());
                    startActivity(Intent.createChooser(emailIntent, "Отправить E-Mail"));
                    emailClickDIalog.dismiss();
                } else if (view.getId() == R.id.btnCopy) {
                    setClipboard(activity, etEmail.getText() + "");
                    emailClickDIalog.dismiss();
                }
            }

        };

        // The no-title feature must be requested before setContentView; the transparent window
        // background lets the layout's own shape show.
        emailClickDIalog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        emailClickDIalog.setContentView(R.layout.dialog_email_click);
        emailClickDIalog.findViewById(R.id.btnSendEmail).setOnClickListener(onClickEmailDialog);
        emailClickDIalog.findViewById(R.id.btnCopy).setOnClickListener(onClickEmailDialog);
        emailClickDIalog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        emailClickDIalog.show();

    }

    /**
     * Метод вызова диалогового окна клика по номеру телефона
     */
    private void showPhoneClickDialog() {
        final Dialog phoneClickDIalog = new Dialog(activity);

        View.OnClickListener onClickPhoneDialog = new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                if (view.getId() == R.id.btnSendSMS) {
                    // An sms URI built from the shown number opens a messaging app with that
                    // recipient.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.fromParts("sms", etPhoneNumber.getText() + "", null)));
                    phoneClickDIalog.dismiss();
                } else if (view.getId() == R.id.btnCopy) {
                    setClipboard(activity, etPhoneNumber.getText() + "");
                    phoneClickDIalog.dismiss();

                } else if (view.getId() == R.id.btnCall) {
                    // ACTION_DIAL only opens the dialer with the number filled in; the user still
                    // places the call.
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + etPhoneNumber.getText()));
                    startActivity(intent);
                    phoneClickDIalog.dismiss();
                }

            }

        };

        phoneClickDIalog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        phoneClickDIalog.setContentView(R.layout.dialog_phone_click);
        phoneClickDIalog.findViewById(R.id.btnCall).setOnClickListener(onClickPhoneDialog);
        phoneClickDIalog.findViewById(R.id.btnSendSMS).setOnClickListener(onClickPhoneDialog);
        phoneClickDIalog.findViewById(R.id.btnCopy).setOnClickListener(onClickPhoneDialog);
        phoneClickDIalog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        phoneClickDIalog.show();

    }

    /**
     * Метод добавления текста в буфер обмена.
     */
    private void setClipboard(Context context, String text) {
        // ClipData arrived with Honeycomb (API 11); older devices use the text-only
        // android.text.ClipboardManager, newer ones set a plain-text clip labelled "Copied Text"
        // as the primary clip.
        int sdk = android.os.Build.VERSION.SDK_INT;
        if(sdk < android.os.Build.VERSION_CODES.HONEYCOMB) {
            android.text.ClipboardManager clipboard = (android.text.ClipboardManager) context
                    .getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setText(text);
        } else {
            android.content.ClipboardManager clipboard = (android.content.ClipboardManager) context
                    .getSystemService(Context.CLIPBOARD_SERVICE);
            android.content.ClipData clip = android.content.ClipData
                    .newPlainText("Copied Text", text);
            clipboard.setPrimaryClip(clip);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Hidden while this card is visible and shown again in onPause, so the two pairs of calls
        // must stay matched.
        activity.hideAppBar();
        activity.hideFab();

        int vistinCount = 0;
        double paymentSum = 0;
        long summaryTime = 0;

        // Totals are rebuilt from the database on each resume rather than kept, so changes made
        // while away are counted.
        try {

            List<Appointment> list = HelperFactory.getHelper().getAppointmentDAO().getAllAppointments(SharedPreferencesAPI.readString("id"));

            for (Appointment appointment : list) {
                if (appointment.getPatientId() == patient.getId().intValue()) {
                    vistinCount = vistinCount + 1;
                    paymentSum = paymentSum + appointment.getGotedCash();
                    summaryTime = summaryTime + appointment.getTotalTimeMillis();
                }
            }

            tvVisitSum.setText(vistinCount + " раз");
            tvPaymentSum.setText(paymentSum + " рублей");
            // Integer division truncates to whole minutes, so 150000 ms gives 2 minutes. The
            // payment sum is a double, so 1500 is shown as "1500.0 рублей".
            tvSummaryTime.setText(summaryTime / DateUtils.MINUTE_IN_MILLIS + " минут");

        } catch (SQLException e) {
            e.printStackTrace();
        }


    }

    @Override
    public void onPause() {
        super.onPause();

        activity.showAppBar();
        activity.showFab();
        // Asks the host activity to refresh its data whenever this screen leaves the foreground.
        activity.updateData();
    }

    /**
     * Must be called before the fragment is shown; the patient is held only in this field and not
     * in the fragment's arguments.
     */
    public void setPatient(Patient patient) {
        this.patient = patient;
    }

    public Patient getPatient() {
        return patient;
    }
}
