/*
 * Shows one list made of the current user's income and outgoing records plus the finance
 * transfers, all read from the local database when the view is created and handed to a
 * transactions adapter.
 */
package tech.ralrera.drblog.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import tech.ralrera.drblog.ORM.HelperFactory;
import tech.ralrera.drblog.R;
import tech.ralrera.drblog.SharedPreferencesAPI;
import tech.ralrera.drblog.adapter.AdapterTransactions;
import tech.ralrera.drblog.model.FinanceTransactions;

public class FinanceTransactionsFragment extends Fragment {

    private View view;
    private ListView lvTransactions;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_finance_transactions, null);

        lvTransactions = (ListView) view.findViewById(R.id.lvTransactions);
        List<FinanceTransactions> transactionses = new ArrayList<>();


        // Records are appended in the order income, outgoing, transfers, with no sorting here; if
        // a query throws, the records gathered before it are still shown.
        try {
            transactionses.addAll(HelperFactory.getHelper().getIncomeDAO().getItems(SharedPreferencesAPI.readString("id")));
            transactionses.addAll(HelperFactory.getHelper().getOutgoingDAO().getItems(SharedPreferencesAPI.readString("id")));
            // Unlike the two queries above, transfers are fetched without the user id.
            transactionses.addAll(HelperFactory.getHelper().getFinanceTransferDAO().getAllFinanceTransfers());
        } catch (SQLException e) {
            e.printStackTrace();
        }

        // The adapter is built only here, so changes made elsewhere appear once the view is
        // created again.
        AdapterTransactions adapterTransactions = new AdapterTransactions(getActivity(), transactionses);
        lvTransactions.setAdapter(adapterTransactions);


        return view;
    }
}
