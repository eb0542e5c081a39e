/*
 * Shows the current user's patients in a scrolling list, lets the user re-sort them by tapping a
 * column tab, and opens patient fragments in the shared container. onCreate wires the toolbar,
 * drawer, add button, sort tabs and list, then loads patients for the id stored under Constants.ID
 * through the ORM helper. Selecting a tab sets currentCompare and calls updateData, which
 * re-queries, sorts and swaps in a fresh adapter. List taps index into the patients field, which
 * updateData replaces with its sorted list. The drawer buttons start the other top-level
 * activities, and Back closes an open drawer before leaving.
 */
package tech.ralrera.drblog;

import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;

import java.sql.SQLException;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import tech.ralrera.drblog.ORM.HelperFactory;
import tech.ralrera.drblog.adapter.PatientListAdapter;
import tech.ralrera.drblog.adapter.RecyclerItemClickListener;
import tech.ralrera.drblog.fragments.AppointmentsFragment;
import tech.ralrera.drblog.fragments.EditablePatientFragment;
import tech.ralrera.drblog.fragments.ViewPatientFragment;
import tech.ralrera.drblog.model.Patient;

public class ActivityPatientsBase extends AppCompatActivity {

    private FloatingActionButton fab;
    private View app_bar;
    private RecyclerView listPatients;
    /**
     * Backing list for the rows; onCreate and updateData replace it with each query, and tapped
     * positions are looked up in it.
     */
    private List<Patient> patients;


    private TabLayout tabsCompare;
    /**
     * Sort keys chosen by the tabs; only their being distinct matters, since the comparator tests
     * them by equality.
     */
    private final int COMPARE_CURD_NUMBER = 1;
    private final int COMPARE_FAMILIA = 2;
    private final int COMPARE_NAME = 3;
    private final int COMPARE_OTCHESTVO = 4;
    private final int COMPARE_PHONE_NUMBER = 5;
    private final int COMPARE_BDAY = 6;
    private final int COMPARE_PROFESSION = 7;

    /**
     * Starts on card number, but the list loaded in onCreate stays in query order until a tab is
     * selected and updateData sorts it.
     */
    private int currentCompare = COMPARE_CURD_NUMBER;

    /**
     * Public toggles so code holding this activity can hide or restore the add button.
     */
    public void hideFab() {

        fab.setVisibility(View.GONE);
    }

    public void showFab() {

        fab.setVisibility(View.VISIBLE);
    }

    private PatientListAdapter patientListAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_patients_base);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        fab = (FloatingActionButton) findViewById(R.id.fab);

        // The add button swaps a new EditablePatientFragment into the container and pushes the
        // transaction on the back stack, so Back returns to the list.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                FragmentManager fragmentManager = getFragmentManager();
                EditablePatientFragment editablePatientFragment = new EditablePatientFragment();
                fragmentManager.beginTransaction().replace(R.id.container, editablePatientFragment).addToBackStack(AppointmentsFragment.class.getName()).commit();

            }
        });

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Links the drawer to the toolbar's navigation icon; syncState then matches the icon to
        // whether the drawer is open.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        app_bar = findViewById(R.id.app_bar);

        tabsCompare = (TabLayout) findViewById(R.id.tabsCompare);
        tabsCompare.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {

                // The tab is identified by its displayed text, compared ignoring case; a label
                // matching none of these leaves currentCompare unchanged, yet updateData still
                // re-queries and re-sorts by the previous key.
                if (tab.getText().toString().equalsIgnoreCase("Карта"))
                    currentCompare = COMPARE_CURD_NUMBER;
                else if (tab.getText().toString().equalsIgnoreCase("Фамилия"))
                    currentCompare = COMPARE_FAMILIA;
                else if (tab.getText().toString().equalsIgnoreCase("Имя"))
                    currentCompare = COMPARE_NAME;
                else if (tab.getText().toString().equalsIgnoreCase("Отч-во"))
                    currentCompare = COMPARE_OTCHESTVO;
                else if (tab.getText().toString().equalsIgnoreCase("Тел."))
                    currentCompare = COMPARE_PHONE_NUMBER;
                else if (tab.getText().toString().equalsIgnoreCase("ДР"))
                    currentCompare = COMPARE_BDAY;
                else if (tab.getText().toString().equalsIgnoreCase("Проф."))
                    currentCompare = COMPARE_PROFESSION;

                updateData();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });


        // The ORM helper is a shared holder created lazily; it has to exist before the DAO calls
        // below, and an existing one is reused rather than replaced.
        if (HelperFactory.getHelper() == null) HelperFactory.setHelper(getApplicationContext());

        listPatients = (RecyclerView) findViewById(R.id.listPatients);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        listPatients.setLayoutManager(linearLayoutManager);

        try {
            // Patients are filtered by the user id saved earlier; if none was saved, readString
            // returns Constants.DEFAUL_VALUE and that string is passed instead.
            patients = HelperFactory.getHelper().getPatientDAO().getAllPatients(SharedPreferencesAPI.readString(Constants.ID));
            Log.e("PATIENTS", patients.toString());

            patientListAdapter = new PatientListAdapter(this, patients);
            listPatients.setAdapter(patientListAdapter);

            // A tap reloads the adapter's rows, then opens a ViewPatientFragment for the patient
            // at the tapped position in the patients field, again on the back stack.
            listPatients.addOnItemTouchListener(
                    new RecyclerItemClickListener(getBaseContext(), listPatients, new RecyclerItemClickListener.OnItemClickListener() {
                        @Override public void onItemClick(View view, int position) {

                            try {
                                patientListAdapter.updateList(HelperFactory.getHelper().getPatientDAO().getAllPatients(SharedPreferencesAPI.readString(Constants.ID)));
                            } catch (SQLException e) {
                                e.printStackTrace();
                            }

                            FragmentManager fragmentManager = getFragmentManager();
                            ViewPatientFragment viewPatientFragment = new ViewPatientFragment();
                            viewPatientFragment.setPatient(patients.get(position));
                            fragmentManager.beginTransaction().replace(R.id.container, viewPatientFragment).addToBackStack(AppointmentsFragment.class.getName()).commit();
                        }

                        @Override
                        public void onLongItemClick(View view, int position) {

                        }
                    })
            );

        } catch (SQLException e) {
            // On a query failure the error is only printed; the list gets no adapter and no click
            // listener, and patients stays null.
            e.printStackTrace();
        }


        // Drawer buttons are hooked up even when loading patients failed.
        initNavMenu();

    }

    public void hideAppBar() {

        app_bar.setVisibility(View.GONE);
    }

    public void showAppBar() {

        app_bar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onBackPressed() {
        // An open drawer consumes the first Back press; only with it closed does Back pop a
        // fragment from the back stack or finish the activity.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }


    /**
     * Re-reads the user's patients, sorts them in place by currentCompare, and swaps a new adapter
     * over the sorted list into the view.
     */
    public void updateData() {
        try {
            patients = HelperFactory.getHelper().getPatientDAO().getAllPatients(SharedPreferencesAPI.readString(Constants.ID));
            Collections.sort(patients, new Comparator<Patient>() {
                @Override
                public int compare(Patient o1, Patient o2) {
                    // A missing field sorts after a present one; an unknown code yields 0 (treated
                    // as equal). Collections.sort is stable, so such pairs keep their DAO order. For
                    // example, two patients without card numbers stay where the query put them.
                    int result = 0;
                    if (currentCompare == COMPARE_CURD_NUMBER)
                        result = compareNullsLast(o1.getCard_number(), o2.getCard_number());
                    else if (currentCompare == COMPARE_FAMILIA)
                        result = compareNullsLast(o1.getLast_name(), o2.getLast_name());
                    else if (currentCompare == COMPARE_NAME)
                        result = compareNullsLast(o1.getFirst_name(), o2.getFirst_name());
                    else if (currentCompare == COMPARE_OTCHESTVO)
                        result = compareNullsLast(o1.getMiddle_name(), o2.getMiddle_name());
                    else if (currentCompare == COMPARE_PHONE_NUMBER)
                        result = compareNullsLast(o1.getPhone(), o2.getPhone());
                    else if (currentCompare == COMPARE_BDAY)
                        result = compareNullsLast(o1.getBithday(), o2.getBithday());
                    else if (currentCompare == COMPARE_PROFESSION)
                        result = compareNullsLast(o1.getPosfession(), o2.getPosfession());

                    return result;
                }
            });
            // The false flag tells swapAdapter not to remove and recycle the current views before
            // the new adapter takes over.
            PatientListAdapter adapter = new PatientListAdapter(getBaseContext(), patients);
            listPatients.swapAdapter(adapter, false);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Orders two possibly null strings with nulls last: ("A", null) gives -1, (null, "A") gives 1,
     * two nulls give 0. Otherwise String.compareTo compares by character code, so it is
     * case-sensitive and every uppercase Latin letter sorts before every lowercase one, for
     * example "Z" before "a".
     */
    private static int compareNullsLast(String first, String second) {
        if (first == null || second == null) return first == null ? (second == null ? 0 : 1) : -1;
        return first.compareTo(second);
    }

    /**
     * Each drawer button closes the drawer and, except the one for this screen, starts the
     * matching activity on top of this one without finishing it.
     */
    private void initNavMenu() {

        findViewById(R.id.btnAppointemtsBlog).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START);
                Intent intent = new Intent(ActivityPatientsBase.this, ActivityAppointmentsBlog.class);
                startActivity(intent);
            }
        });
        // This screen's own entry only closes the drawer.
        findViewById(R.id.btnPatientsBase).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START);
            }
        });

        findViewById(R.id.btnFinance).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START);
                Intent intent = new Intent(ActivityPatientsBase.this, ActivityFinance.class);
                startActivity(intent);
            }
        });

        findViewById(R.id.btnStatistic).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START);
                Intent intent = new Intent(ActivityPatientsBase.this, ActivityStatistic.class);
                startActivity(intent);
            }
        });

        findViewById(R.id.btnPersonalCabinet).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START);
                Intent intent = new Intent(ActivityPatientsBase.this, PersonalCabinetActivity.class);
                startActivity(intent);
            }
        });
    }
}
