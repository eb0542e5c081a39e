/*
 * Shows a menu of five buttons, each calling the host activity's method to open one statistics
 * view: new patients, finished appointments, working time, income or outgoings. It holds the host
 * activity cast to ActivityStatistic, so it works only inside that activity.
 */
package tech.ralrera.drblog.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import tech.ralrera.drblog.ActivityStatistic;
import tech.ralrera.drblog.R;

public class FragmentStatisticList extends Fragment {

    private ActivityStatistic acttivity;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_statistick_list, null);
        // The cast throws ClassCastException if the fragment is attached to any other activity, so
        // the clicks below can rely on these methods.
        acttivity = (ActivityStatistic) getActivity();
        // Listeners call the activity on click, so the activity set here must still be the host at
        // that moment.
        view.findViewById(R.id.btnNewPatients).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                acttivity.showNewPatients();
            }
        });
        view.findViewById(R.id.btnAppointments).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                acttivity.showFinishedAppointments();
            }
        });
        view.findViewById(R.id.btnWorkTime).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                acttivity.showWorkingTime();
            }
        });

        view.findViewById(R.id.btnTotalMonay).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                acttivity.showMonayGpaph();
            }
        });

        view.findViewById(R.id.btnUoutgoing).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                acttivity.showOutgoingGpaph();
            }
        });
        return view;
    }
}
