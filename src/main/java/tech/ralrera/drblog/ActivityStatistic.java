/*
 * Hosts the statistics screens: onCreate sets up the toolbar and drawer, puts
 * FragmentStatisticList in the container as the root view, makes sure the ORM helper exists, and
 * wires the drawer buttons. The show methods swap one of the detail fragments into the same
 * container and push the change on the back stack, so Back returns to the list. The fragment
 * manager is cached in onCreate, so the show methods depend on it having run. Back first closes an
 * open drawer.
 */
package tech.ralrera.drblog;

import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import tech.ralrera.drblog.ORM.HelperFactory;
import tech.ralrera.drblog.fragments.FragmentFinishedAppointments;
import tech.ralrera.drblog.fragments.FragmentNewPatients;
import tech.ralrera.drblog.fragments.FragmentOutgoingMonay;
import tech.ralrera.drblog.fragments.FragmentStaticticGottedMonay;
import tech.ralrera.drblog.fragments.FragmentStatisticList;
import tech.ralrera.drblog.fragments.FragmentWorkingTimeGraph;

public class ActivityStatistic extends AppCompatActivity {

    private View app_bar;
    /**
     * Set in onCreate and reused by every show method.
     */
    private FragmentManager fragmentManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_statistic);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);


        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();


        fragmentManager = getFragmentManager();
        // The root list is added without a back stack entry, so popping all detail fragments ends
        // on it and one more Back leaves the activity.
        fragmentManager.beginTransaction().replace(R.id.container, new FragmentStatisticList()).commit();

        app_bar = findViewById(R.id.app_bar);

        // Created here when absent so the ORM helper exists for the screens; commit only schedules
        // the transaction above rather than running it at once.
        if (HelperFactory.getHelper() == null) HelperFactory.setHelper(getApplicationContext());

        initNavMenu();

    }

    /**
     * Each show method creates a new fragment instance, so returning to a chart rebuilds it; the
     * back stack entry is named after the fragment class.
     */
    public void showNewPatients() {
        fragmentManager.beginTransaction().replace(R.id.container, new FragmentNewPatients()).addToBackStack(FragmentNewPatients.class.getName()).commit();
    }

    public void showFinishedAppointments() {
        fragmentManager.beginTransaction().replace(R.id.container, new FragmentFinishedAppointments()).addToBackStack(FragmentFinishedAppointments.class.getName()).commit();
    }

    public void showWorkingTime() {
        fragmentManager.beginTransaction().replace(R.id.container, new FragmentWorkingTimeGraph()).addToBackStack(FragmentWorkingTimeGraph.class.getName()).commit();
    }

    public void showMonayGpaph() {
        fragmentManager.beginTransaction().replace(R.id.container, new FragmentStaticticGottedMonay()).addToBackStack(FragmentStaticticGottedMonay.class.getName()).commit();
    }

    public void showOutgoingGpaph() {
        fragmentManager.beginTransaction().replace(R.id.container, new FragmentOutgoingMonay()).addToBackStack(FragmentOutgoingMonay.class.getName()).commit();
    }


    /**
     * Public toggles for the app bar, for code holding a reference to this activity.
     */
    public void hideAppBar() {

        app_bar.setVisibility(View.GONE);
    }

    public void showAppBar() {

        app_bar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first; otherwise it pops the last shown detail fragment, or
        // finishes the activity when only the root list remains.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }


    /**
     * Drawer buttons close the drawer and start the chosen activity on top of this one; the
     * statistics button only closes the drawer because this is that screen.
     */
    private void initNavMenu() {

        findViewById(R.id.btnAppointemtsBlog).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START);
                Intent intent = new Intent(ActivityStatistic.this, ActivityAppointmentsBlog.class);
                startActivity(intent);
            }
        });
        findViewById(R.id.btnPatientsBase).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START);
                Intent intent = new Intent(ActivityStatistic.this, ActivityPatientsBase.class);
                startActivity(intent);
            }
        });

        findViewById(R.id.btnFinance).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START);
                Intent intent = new Intent(ActivityStatistic.this, ActivityFinance.class);
                startActivity(intent);
            }
        });

        findViewById(R.id.btnStatistic).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START);
            }
        });

        findViewById(R.id.btnPersonalCabinet).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START);
                Intent intent = new Intent(ActivityStatistic.this, PersonalCabinetActivity.class);
                startActivity(intent);
            }
        });
    }
}
