/*
 * Loads the list of tariffs from the server into a ListView and lets the user switch their tariff
 * by tapping a row. onCreateView inflates the list, creates one ProgressDialog and starts
 * getTarif. getTarif's background task fetches the JSON array, parses it into Tarif objects and
 * hands them to showTarif. The adapter callback passes the chosen tariff to updateUser, which
 * sends it with the stored user id. On success the returned user is saved, the tariff's id, title
 * and validity are written to SharedPreferences and the list's buttons are refreshed.
 */
package tech.ralrera.drblog.fragments;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.RetrofitError;
import tech.ralrera.drblog.PersonalCabinetActivity;
import tech.ralrera.drblog.R;
import tech.ralrera.drblog.SharedPreferencesAPI;
import tech.ralrera.drblog.Util;
import tech.ralrera.drblog.adapter.TarifAdapter;
import tech.ralrera.drblog.model.Tarif;
import tech.ralrera.drblog.rest.RetrofitApi;

public class TarifFragment extends Fragment {


    /**
     * Cast from getActivity, so this fragment must be hosted by PersonalCabinetActivity; it is
     * also the context of the progress dialog.
     */
    PersonalCabinetActivity cabinetActivity;
    /**
     * One dialog reused for loading and for saving; each request retitles it, shows it and
     * dismisses it in onPostExecute, and onPause cancels it.
     */
    private ProgressDialog pd;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout's root must be a ListView, since it is cast directly and later receives the
        // adapter in showTarif.
        view = (ListView) inflater.inflate(R.layout.fragment_tarif, null);
        cabinetActivity = (PersonalCabinetActivity) getActivity();
        pd = new ProgressDialog(cabinetActivity);

        getTarif();
        return view;
    }

    /**
     * Запрос на сервер для получения тарифов.
     */
    private void getTarif() {

        pd.setTitle("Подождите");
        pd.setCancelable(false);
        pd.setMessage("Подождите...");
        pd.show();


        // The network call runs off the UI thread. doInBackground returns null if getAllTarif
        // fails, and an error is shown instead of the list.
        new AsyncTask<Void, Void, JSONArray>() {
            @Override
            protected JSONArray doInBackground(Void... params) {

                JSONArray responce = null;
                try {
                    responce = RetrofitApi.getAllTarif();
                } catch (JSONException | RetrofitError e) {
                }
                return responce;
            }

            @Override
            protected void onPostExecute(JSONArray response) {
                if (response == null) {
                    pd.dismiss();
                    Util.showErrorMessage("Не удалось получить данные с сервера", getActivity());
                    return;
                }
                Log.e("RESPONSE", response.toString());
                pd.dismiss();
                // If Util.getTarifListFromJSON throws, showTarif is skipped and the list stays
                // empty; the dialog has already been dismissed above.
                ArrayList<Tarif> tarifList = null;
                try {
                    tarifList = Util.getTarifListFromJSON(response);
                    showTarif(tarifList);
                } catch (JSONException e) {
                    super.onPostExecute(response);
                }
            }
        }.execute();


    }

    private ListView view;

    /**
     * Отображение ListView с тарифами.
     */
    private void showTarif(ArrayList<Tarif> tarifList) {
        TarifAdapter adapter = new TarifAdapter(getActivity(), tarifList);
        adapter.setCallback(new TarifAdapter.Callback() {
            @Override
            public void onClick(Tarif item) {
                // A tap on a row sends a server update for that row's tariff.
                updateUser(item);
            }
        });
        view.setAdapter(adapter);
    }

    /**
     * Запрос на сервер, чтобы обновить тариф.
     */
    private void updateUser(final Tarif item) {
        // The tariff id sent to the server.
        final String idTarif = item.getId();


        pd.setTitle("Сохранение");
        pd.setCancelable(false);
        pd.setMessage("Пожалуйста подождите");
        pd.show();

        new AsyncTask<Void, Void, JSONObject>() {
            @Override
            protected JSONObject doInBackground(Void... params) {
                JSONObject r = null;
                Gson gson = new Gson();
                Log.e("BODY", gson.toJson(idTarif));
                try {
                    // The user id saved under "id" in SharedPreferences selects whose tariff is
                    // changed.
                    String id = SharedPreferencesAPI.readString("id");
                   r = RetrofitApi.updateUserTarif(id, idTarif);
                } catch (JSONException e) {
                    // A local JSON error is wrapped under the "exception" key so onPostExecute
                    // reports it through the same branch as a server error.
                    r = new JSONObject(Collections.singletonMap("exception", e.getMessage()));
                }
                return r;
            }

            @Override
            protected void onPostExecute(JSONObject response) {
                Log.e("RESPONSE", response.toString());
                pd.dismiss();
                try {
                    if (response.getString("exception") != null) {
                        // The server may send the error as a nested object, which
                        // Util.getErrorMessageFromJSON turns into text, or as a plain string shown
                        // as is.
                        String error = response.get("exception") instanceof JSONObject ? Util.getErrorMessageFromJSON(response.getJSONObject("exception")) : response.getString("exception");
                        Util.showErrorMessage(error, getActivity());
                    }
                } catch (JSONException e) {
                    // No "exception" key in the response means the update succeeded
                    try {
                        Util.showMessage("Сообщение", "Тариф изменен", getActivity());
                        // The user returned by the server is stored first, then the chosen
                        // tariff's fields, and only then is the list redrawn.
                        SharedPreferencesAPI.saveUserFromJson(response);
                        updateTarifInPrefs(item);
                        updateListView();
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                    super.onPostExecute(response);
                }

            }
        }.execute();


    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        pd.cancel();
    }

    /**
     * При смене тарифа у нас меняются местами кнопачки, поэтому нам нужно изменить кнопки и сами тарифы.
     */
    private void updateListView() {

        ((TarifAdapter) view.getAdapter()).notifyDataSetChanged();
        // ListView children exist only for visible rows, so the adapter position is shifted by the
        // first visible position: a previous tariff at position 5 with first visible row 3 is
        // child 2. A row scrolled off screen gives null and nothing is relabeled.
        int i = ((TarifAdapter) view.getAdapter()).getPrevTarifPosition();
        View v = view.getChildAt(i -
                view.getFirstVisiblePosition());
        TextView btnChange;

        if (v == null)
            return;

        else btnChange = (TextView) v.findViewById(R.id.btnChange);
        btnChange.setText("Сменить");

    }

    /**
     * Обновление тарифов в SharedPreferences.
     */
    private void updateTarifInPrefs(Tarif item) {
        // These keys are overwritten with the new tariff, so later reads of them see the change
        // without another request.
        SharedPreferencesAPI.saveString("tarif_id", item.getId());
        SharedPreferencesAPI.saveString("title", item.getTitle());
        SharedPreferencesAPI.saveString("valid_for", item.getValid_for());
    }

}
