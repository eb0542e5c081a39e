/*
 * Provides static entry points that push one locally changed model object to the server under a
 * state of 1 save, 2 update or 3 delete. Each method first calls getPDInfo to create or reuse the
 * shared dialog pd. For types that reference others, it then swaps local foreign ids for server
 * ids from the ServerLocalIdDAO mappings, using -1 when a mapping is missing. Next it shows pd,
 * sets a Callback that dismisses it, and calls the matching SyncUtil synchronizer with the
 * connectivity check as isOnline and flagSync false. Synchronization either sends the item or
 * queues it in UpdatedItems and calls finish, so pd closes on both paths.
 */
package tech.ralrera.drblog.synchronyzation;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.sql.SQLException;

import org.json.JSONException;

import tech.ralrera.drblog.Constants;
import tech.ralrera.drblog.ORM.HelperFactory;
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

public class SyncHelper {
    /**
     * Created from the Context of the first call, and again when a later call passes another
     * Context, so the dialog always belongs to the screen that starts the sync.
     */
    static ProgressDialog pd = null;

    /**
     * Translates the patient's local id into its server id before sending. With a null patient or
     * no mapping, the appointment carries patient id -1, because a missing row
     * (NullPointerException on getServer_id) and an SQLException are both only logged.
     */
    public static void synchronizationAppointment (final Context context,
                                                   Appointment appointment,
                                                   Patient patient,
                                                   int state){
        getPDInfo(context);
        int serverPatientId = -1;
        if(patient != null) {
            try {
                serverPatientId = HelperFactory.getHelper().getServerLocalIdDAO()
                        .getItemByLocalId("" + patient.getId(), Patient.class.getSimpleName())
                        .getServer_id();
            }catch (NullPointerException| SQLException e){
                e.printStackTrace();
            }
        }
        // The server patient id goes onto the object returned by clone(), while the local id
        // handed to Synchronization is read from the original appointment; Synchronization uses
        // that local id to find the appointment's own server id for updates and deletes.
        Appointment newAppointment = appointment.clone();
        newAppointment.setPatientId(serverPatientId);
        int idLocalAppointment = appointment.getId();
        try {
            // Shown before the synchronizer runs because the offline path calls finish inside
            // synchronizeWithServer; showing it afterwards would leave the non-cancelable dialog
            // open with nothing left to dismiss it.
            pd.show();
                SyncUtil.getVisitSync().setCallback(new Synchronization.Callback() {
                    @Override
                    public void finish() {
                        if(pd.isShowing()) pd.dismiss();
                    }
                }).synchronizeWithServer(newAppointment, idLocalAppointment, state, isNetAvailable(context), false);
        } catch (JSONException e) {
            e.printStackTrace();
            // Closes the dialog on failure; since it is not cancelable, leaving it open would
            // block the screen.
            pd.dismiss();
        }
    }

    /**
     * No foreign ids are translated here; the patient object itself is sent, with its own id as
     * the local id.
     */
    public static void synchronizationPatient (final Context context,
                                               Patient patient,
                                               int state /*1 - save, 2 - update, 3 - delete*/){
        getPDInfo(context);
        try {
            pd.show();

            SyncUtil.getPatientSync().setCallback(new Synchronization.Callback() {
                    @Override
                    public void finish() {
                        if(pd.isShowing()) pd.dismiss();
                    }
                }).synchronizeWithServer(patient, patient.getId(), state, isNetAvailable(context), false);

        } catch (JSONException e) {
            e.printStackTrace();
            pd.dismiss();
        }
    }

    /**
     * Same flow as synchronizationPatient for a Category, except that the callback dismisses pd
     * without checking isShowing.
     */
    public static void synchronizationCategory(Context context,
                                                  Category category,
                                                  int state /*1 - save, 2 - update, 3 - delete*/){
        getPDInfo(context);
        int idLocalCategory = category.getId();
        try {
            pd.show();
                        SyncUtil.getCategorySync().setCallback(new Synchronization.Callback() {
                            @Override
                            public void finish() {
                                pd.dismiss();
                            }
                        }).synchronizeWithServer(category, idLocalCategory, state, isNetAvailable(context), false);
                } catch (JSONException e) {
            e.printStackTrace();
            pd.dismiss();
        }
    }

    /**
     * Same flow as synchronizationCategory, through the OutlayCategory synchronizer.
     */
    public static void synchronizationOutCategory(Context context,
                                                  OutlayCategory category,
                                                  int state /*1 - save, 2 - update, 3 - delete*/){
        getPDInfo(context);
        int idLocalCategory = category.getId();
        try {
            pd.show();

            SyncUtil.getOutCategorySync().setCallback(new Synchronization.Callback() {
                        @Override
                        public void finish() {
                            pd.dismiss();
                        }
                    }).synchronizeWithServer(category, idLocalCategory, state, isNetAvailable(context), false);

        } catch (JSONException e) {
            e.printStackTrace();
            pd.dismiss();
        }
    }

    /**
     * Sends a clone of the option whose category id is replaced by the category's server id. For
     * example, category 5 mapped to server id 17 is sent as 17, and with no mapping it is sent as
     * -1.
     */
    public static void synchronizationProcedure(Context context,
                                               Option option,
                                               int state /*1 - save, 2 - update, 3 - delete*/){
        getPDInfo(context);
        Option newOption = option.clone();
        int idLocalProcedure = option.getId();
        // Skipped for deletes, because Synchronization's delete path passes only the local and
        // server ids to deleteItemOnServer and never reads the item's category.
        if (state != Constants.ITEM_STATE_DELETED){
            int categoryServerId = -1;
            int idLocalCategory = option.getCategory_id();
            try {
                // Looks up the mapping stored under the Category table name. Without one (or on
                // SQLException) the id sent is -1.
                categoryServerId = HelperFactory.getHelper().getServerLocalIdDAO()
                                    .getItemByLocalId("" + idLocalCategory, Category.class.getSimpleName())
                                    .getServer_id();
            } catch (SQLException | NullPointerException e) {
                e.printStackTrace();
            }
            newOption.setCategory_id(categoryServerId);
        }
        try {
            pd.show();

            SyncUtil.getProcedureSync().setCallback(new Synchronization.Callback() {
                        @Override
                        public void finish() {
                            pd.dismiss();
                        }
                    }).synchronizeWithServer(newOption, idLocalProcedure, state, isNetAvailable(context), false);

        } catch (JSONException e) {
            e.printStackTrace();
            pd.dismiss();
        }
    }

    /**
     * Same as synchronizationProcedure, but the category mapping is looked up under the
     * OutlayCategory table name, so outlay categories and income categories with equal local ids
     * map separately.
     */
    public static void synchronizationOutProcedure(Context context,
                                                OutlayOption option,
                                                int state /*1 - save, 2 - update, 3 - delete*/){
        getPDInfo(context);
        OutlayOption newOption = option.clone();
        int idLocalProcedure = option.getId();
        if (state != Constants.ITEM_STATE_DELETED){
            int categoryServerId = -1;
            int idLocalCategory = option.getCategory_id();
            try {
                categoryServerId = HelperFactory.getHelper().getServerLocalIdDAO()
                        .getItemByLocalId("" + idLocalCategory, OutlayCategory.class.getSimpleName())
                        .getServer_id();
            } catch (SQLException | NullPointerException e) {
                e.printStackTrace();
            }
            newOption.setCategory_id(categoryServerId);
        }
        try {
            pd.show();
            SyncUtil.getOutProcedureSync().setCallback(new Synchronization.Callback() {
                        @Override
                        public void finish() {
                            pd.dismiss();
                        }
                    }).synchronizeWithServer(newOption, idLocalProcedure, state, isNetAvailable(context), false);

        } catch (JSONException e) {
            e.printStackTrace();
            pd.dismiss();
        }
    }

    public static void synchronizationPaymentAcc(Context context,
                                               FinanceCard financeCard,
                                               int state /*1 - save, 2 - update, 3 - delete*/){
        getPDInfo(context);
        int idLocalCard = financeCard.getId();
        try {
            // Shows the dialog only if it is not already visible, so an overlapping call on the
            // same Context does not show pd twice.
            if(!pd.isShowing()) pd.show();
            SyncUtil.getPaymentAccSync().setCallback(new Synchronization.Callback() {
                        @Override
                        public void finish() {
                            pd.dismiss();
                        }
                    }).synchronizeWithServer(financeCard, idLocalCard, state, isNetAvailable(context), false);

        } catch (JSONException e) {
            e.printStackTrace();
            pd.dismiss();
        }
    }

    /**
     * Unlike the appointment and procedure methods, no clone is made here. setVisit_id and
     * setProcedure_id change the caller's MakedOption, which afterwards holds server ids or -1.
     */
    public static void synchronizationProcedureHistories(Context context,
                                                 MakedOption procHistories,
                                                 int state /*1 - save, 2 - update, 3 - delete*/){
        getPDInfo(context);
        // Read before the ids are rewritten; this local id is what Synchronization uses to find
        // the record's own server mapping.
        int idLocalProcHistory = procHistories.getId();
        if (state != Constants.ITEM_STATE_DELETED){
            int serverVisitId = -1;
            int serverProcId = -1;
            try {
                // The visit is looked up under the Appointment table name and the procedure under
                // Option. Each failed lookup leaves its own id at -1 without affecting the other.
                serverVisitId = HelperFactory.getHelper().getServerLocalIdDAO()
                        .getItemByLocalId("" + procHistories.getVisit_id(), Appointment.class.getSimpleName())
                        .getServer_id();
            } catch (SQLException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
            e.printStackTrace();
        }
            try {
                serverProcId = HelperFactory.getHelper().getServerLocalIdDAO()
                        .getItemByLocalId("" + procHistories.getProcedure_id(), Option.class.getSimpleName())
                        .getServer_id();
            } catch (SQLException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
            e.printStackTrace();
        }
            procHistories.setVisit_id(serverVisitId);
            // The procedure id is stored as text, so server id 9 becomes "9" and a missing mapping
            // becomes "-1".
            procHistories.setProcedure_id("" + serverProcId);
        }
        try {
            if(!pd.isShowing()) pd.show();
            SyncUtil.getProcedureHistoriesAccSync().setCallback(new Synchronization.Callback() {
                        @Override
                        public void finish() {
                            pd.dismiss();
                        }
                    }).synchronizeWithServer(procHistories, idLocalProcHistory, state, isNetAvailable(context), false);

        } catch (JSONException e) {
            e.printStackTrace();
            pd.dismiss();
        }
    }

    /**
     * Outlay counterpart of synchronizationProcedureHistories. The procedure id is mapped under
     * OutlayOption instead of Option, and the passed object is likewise changed in place.
     */
    public static void synchronizationProcedureHistoriesType1(Context context,
                                                         MakedOutlayOption procHistories,
                                                         int state /*1 - save, 2 - update, 3 - delete*/){
        getPDInfo(context);
        int idLocalProcHistory = procHistories.getId();
        if (state != Constants.ITEM_STATE_DELETED){
            int serverVisitId = -1;
            int serverProcId = -1;
            try {
                serverVisitId = HelperFactory.getHelper().getServerLocalIdDAO()
                        .getItemByLocalId("" + procHistories.getVisit_id(), Appointment.class.getSimpleName())
                        .getServer_id();
            } catch (SQLException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            try {
                serverProcId = HelperFactory.getHelper().getServerLocalIdDAO()
                        .getItemByLocalId("" + procHistories.getProcedure_id(), OutlayOption.class.getSimpleName())
                        .getServer_id();
            } catch (SQLException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            procHistories.setVisit_id(serverVisitId);
            procHistories.setProcedure_id("" + serverProcId);
        }
        try {
            if(!pd.isShowing()) pd.show();
            SyncUtil.getProcedureHistoriesAccSyncType1().setCallback(new Synchronization.Callback() {
                @Override
                public void finish() {
                    pd.dismiss();
                }
            }).synchronizeWithServer(procHistories, idLocalProcHistory, state, isNetAvailable(context), false);

        } catch (JSONException e) {
            e.printStackTrace();
            pd.dismiss();
        }
    }

    /**
     * Unlike the procedure methods, ids are translated for every state, including delete. The
     * visit id maps through Appointment and the payment account through FinanceCard; a visit id of
     * 0 is still looked up as "0" and becomes -1 when no mapping exists.
     */
    public static void synchronizationFinanceHistoriesType1(Context context,
                                                         Income income,
                                                         int state /*1 - save, 2 - update, 3 - delete*/){
        getPDInfo(context);
        int idLocalIncome = income.getId();

        int serverVisitId = -1;
        int serverCardId = -1;
        try {
            serverVisitId = HelperFactory.getHelper().getServerLocalIdDAO()
                    .getItemByLocalId("" + income.getVisit_id(), Appointment.class.getSimpleName())
                    .getServer_id();
        } catch (SQLException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        try {
            serverCardId = HelperFactory.getHelper().getServerLocalIdDAO()
                    .getItemByLocalId("" + income.getPayment_account_id(), FinanceCard.class.getSimpleName())
                    .getServer_id();
        } catch (SQLException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        // The server ids are set on the clone; idLocalIncome was read from the original income
        // before that.
        Income newIncome = income.clone();
        newIncome.setVisit_id(serverVisitId);
        newIncome.setPayment_account_id(serverCardId);

        try {
            if(!pd.isShowing()) pd.show();
            SyncUtil.getFinHistSyncType1().setCallback(new Synchronization.Callback() {
                @Override
                public void finish() {
                    pd.dismiss();
                }
            }).synchronizeWithServer(newIncome, idLocalIncome, state, isNetAvailable(context), false);

        } catch (JSONException e) {
            e.printStackTrace();
            pd.dismiss();
        }
    }

    /**
     * Same as synchronizationFinanceHistoriesType1 for an Outgoing, sent through the second
     * finance synchronizer.
     */
    public static void synchronizationFinanceHistoriesType2(Context context,
                                                            Outgoing outgoing,
                                                            int state /*1 - save, 2 - update, 3 - delete*/){
        getPDInfo(context);
        int idLocalOutgoing = outgoing.getId();

        int serverVisitId = -1;
        int serverCardId = -1;
        try {
            serverVisitId = HelperFactory.getHelper().getServerLocalIdDAO()
                    .getItemByLocalId("" + outgoing.getVisit_id(), Appointment.class.getSimpleName())
                    .getServer_id();
        } catch (SQLException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        try {
            serverCardId = HelperFactory.getHelper().getServerLocalIdDAO()
                    .getItemByLocalId("" + outgoing.getPayment_account_id(), FinanceCard.class.getSimpleName())
                    .getServer_id();
        } catch (SQLException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        Outgoing newOutgoing = outgoing.clone();
        newOutgoing.setVisit_id(serverVisitId);
        newOutgoing.setPayment_account_id(serverCardId);

        try {
            if(!pd.isShowing()) pd.show();
            SyncUtil.getFinHistSyncType2().setCallback(new Synchronization.Callback() {
                @Override
                public void finish() {
                    pd.dismiss();
                }
            }).synchronizeWithServer(newOutgoing, idLocalOutgoing, state, isNetAvailable(context), false);

        } catch (JSONException e) {
            e.printStackTrace();
            pd.dismiss();
        }
    }

    /**
     * Returns false when there is no active network, in which case getActiveNetworkInfo gives
     * null. A network that is still connecting counts as available, so the online path is taken
     * before the link is up.
     */
    private static boolean isNetAvailable(Context context){
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    /**
     * Applies the same title, non-cancelable flag and message that getPDInfo sets when it builds a
     * dialog.
     */
    private static void setPDInfo(ProgressDialog pd){
        pd.setTitle("Синхронизация");
        pd.setCancelable(false);
        pd.setMessage("Пожалуйста подождите");
    }

    /**
     * Creates the shared dialog on first use and for each new Context. It is not cancelable, so
     * the user cannot close it; here only a callback or a caught JSONException dismisses it.
     */
    private static ProgressDialog getPDInfo(Context context){
        // ProgressDialog wraps the Context it is given, so the wrapper's base context is compared
        // by identity with the caller's. A call from the same Activity reuses pd, and a call from
        // another Activity builds a new dialog.
        if(pd == null || ((ContextWrapper) pd.getContext()).getBaseContext() != context) {
            pd = new ProgressDialog(context);
            pd.setTitle("Синхронизация");
            pd.setCancelable(false);
            pd.setMessage("Пожалуйста подождите");
        }
        // Callers ignore this return value and use the static pd directly.
        return pd;
    }
}
