/*
 * Hosts the appointments journal in one container whose content is swapped by fragment
 * transactions. The month, week and day buttons go through showView, which empties the back stack
 * before replacing the view, so those choices never pile up. The new-appointment editor and
 * showCurrentDay instead push their transaction onto the back stack, so Back first returns to the
 * view under them. onBackPressed closes an open drawer before anything else, and the drawer
 * entries close it and start the other sections.
 */
package tech.ralrera.drblog;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import tech.ralrera.drblog.fragments.AppointmentsFragment;
import tech.ralrera.drblog.fragments.CalendarFragment;
import tech.ralrera.drblog.fragments.DayFragment;
import tech.ralrera.drblog.fragments.WeekFragment;
import tech.ralrera.drblog.model.Appointment;

/**
 * Appointments journal. The month, week and day views take turns in the container; a bar switches
 * between them and opens the editor for a new appointment, and the drawer links to the other
 * sections.
 */
public class ActivityAppointmentsBlog extends AppCompatActivity {

    /**
     * Taken once in onCreate and shared by every transaction of this activity, including those run
     * from the click listeners.
     */
    private FragmentManager fragmentManager;
    private AppointmentsFragment appointmentsFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_appointments_blog);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        // Puts the toolbar's drawer indicator in line with the drawer's current open or closed
        // state.
        toggle.syncState();

        fragmentManager = getFragmentManager();
        // The journal opens on the month view.
        fragmentManager.beginTransaction().replace(R.id.container, new CalendarFragment()).commit();

        // Each bar button builds a new fragment on every click, so a view starts fresh rather than
        // keeping its earlier state.
        findViewById(R.id.btnMonth).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showView(new CalendarFragment());
            }
        });
        findViewById(R.id.btnWeek).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showView(new WeekFragment());
            }
        });
        findViewById(R.id.btnDay).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showView(new DayFragment());
            }
        });
        // An editor without an appointment id makes a new appointment.
        findViewById(R.id.btnNewAppointment).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppointmentsFragment appointmentsFragment = new AppointmentsFragment();
                setAppointmentsFragment(appointmentsFragment);
                // addToBackStack lets Back undo this replace and bring back the view the editor
                // covered; a later showView pops this entry away.
                fragmentManager.beginTransaction().replace(R.id.container, appointmentsFragment).addToBackStack(AppointmentsFragment.class.getName()).commit();
            }
        });

        initNavMenu();
    }

    /**
     * Replaces the shown view; a day or an editor opened on top of the last one is dropped.
     */
    private void showView(Fragment fragment) {
        // A null name with the inclusive flag pops every entry, so an editor or a day from
        // showCurrentDay is discarded and Back afterwards finds an empty stack and leaves the
        // activity.
        fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        // A plain replace with no back stack entry, so a switch between month, week and day cannot
        // be undone with Back.
        fragmentManager.beginTransaction().replace(R.id.container, fragment).commit();
    }

    /**
     * Opens the day view at the appointment's date; Back returns to the view it came from.
     */
    public void showCurrentDay(Appointment appointment) {
        // Starts at the current moment; if the start date fails to parse, the trace is printed and
        // the day view opens on today.
        Calendar calendar = Calendar.getInstance();
        try {
            // The start date must read weekday abbreviation, comma, day.month.year, then
            // hours:minutes; a SimpleDateFormat built without a locale expects the weekday name in
            // the device's default locale.
            calendar.setTime(new SimpleDateFormat("EE, dd.MM.yyyy HH:mm").parse(appointment.getStartDate()));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        DayFragment dayFragment = new DayFragment();
        // The target date is set before the transaction is committed, so the fragment holds it
        // before it is attached.
        dayFragment.setDateToGO(calendar);
        fragmentManager.beginTransaction().replace(R.id.container, dayFragment).addToBackStack(DayFragment.class.getName()).commit();
    }

    public void setAppointmentsFragment(AppointmentsFragment appointmentsFragment) {
        this.appointmentsFragment = appointmentsFragment;
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // An open drawer takes Back; only when it is closed does Back pop the fragment back stack
        // or, when that is empty, finish the activity.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Each drawer entry closes the drawer first; the four others then start their section's
     * activity with an explicit intent.
     */
    private void initNavMenu() {

        // Already on this screen, so the entry only closes the drawer.
        findViewById(R.id.btnAppointemtsBlog).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START);
            }
        });
        findViewById(R.id.btnPatientsBase).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START);
                Intent intent = new Intent(ActivityAppointmentsBlog.this, ActivityPatientsBase.class);
                startActivity(intent);
            }
        });

        findViewById(R.id.btnFinance).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START);
                Intent intent = new Intent(ActivityAppointmentsBlog.this, ActivityFinance.class);
                startActivity(intent);
            }
        });

        findViewById(R.id.btnStatistic).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START);
                Intent intent = new Intent(ActivityAppointmentsBlog.this, ActivityStatistic.class);
                startActivity(intent);
            }
        });

        findViewById(R.id.btnPersonalCabinet).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START);
                Intent intent = new Intent(ActivityAppointmentsBlog.this, PersonalCabinetActivity.class);
                startActivity(intent);
            }
        });
    }
}
