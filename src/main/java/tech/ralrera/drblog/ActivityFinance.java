/*
 * Finance screen with a drawer and two tabs that swap one container between the transactions
 * fragment and the transfer fragment. Each selection builds a new fragment and replaces the
 * container without a back stack entry, so Back never steps between tabs. The drawer entries are
 * wired through setNavItem, where a null target only closes the drawer.
 */
package tech.ralrera.drblog;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import tech.ralrera.drblog.fragments.FinanceTransactionsFragment;
import tech.ralrera.drblog.fragments.FinanceTransferFragment;

/**
 * Finance section. Two tabs switch the container between the transactions list and the transfer
 * between cards; the list is read again each time its tab is shown.
 */
public class ActivityFinance extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_finance);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        ((TabLayout) findViewById(R.id.tabsFinance)).addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Position 0 is the transactions tab and every other position the transfer;
                // reselecting the current tab does nothing because onTabReselected is empty.
                showFragment(tab.getPosition() == 0 ? new FinanceTransactionsFragment() : new FinanceTransferFragment());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        // Adding the listener does not report the tab that is already selected, so the first
        // screen is shown here directly.
        showFragment(new FinanceTransactionsFragment());

        initNavMenu();
    }

    private void showFragment(Fragment fragment) {
        // No addToBackStack, so the previous tab's fragment is removed and cannot be brought back
        // with Back.
        getFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // An open drawer takes Back first; otherwise the default handling applies.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    private void initNavMenu() {
        setNavItem(R.id.btnAppointemtsBlog, ActivityAppointmentsBlog.class);
        setNavItem(R.id.btnPatientsBase, ActivityPatientsBase.class);
        // Already on this screen, so the entry only closes the drawer.
        setNavItem(R.id.btnFinance, null);
        setNavItem(R.id.btnStatistic, ActivityStatistic.class);
        setNavItem(R.id.btnPersonalCabinet, PersonalCabinetActivity.class);
    }

    private void setNavItem(int id, final Class<?> activity) {
        findViewById(id).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START);
                // The drawer is closed before the start, and with a null class the click ends
                // there.
                if (activity != null) startActivity(new Intent(ActivityFinance.this, activity));
            }
        });
    }
}
