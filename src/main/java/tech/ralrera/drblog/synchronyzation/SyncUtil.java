/*
 * Keeps one lazily created Synchronization per stored entity type (patients, visits, both kinds of
 * category, both kinds of procedure, payment accounts, both kinds of procedure history, incomes
 * and outgoings), each built with that type's DAO and its simple class name. Every instance
 * overrides the add, update and delete hooks so that the request runs on an AsyncTask through
 * RetrofitApi, and an add whose response holds a numeric "id" records it with
 * updateLocalIdWithServer. When flagSyncLocalItems is set, items that point at other items first
 * have those references replaced by server ids found with getItemByLocalId; if that fails, the
 * item goes back to saveUpdatedItem unsent. Back on the main thread the response chooses between
 * saveUpdatedItem and deleteUpdateItemFromTable, and the instance's callback, if one is set, is
 * finished after that choice.
 */
package tech.ralrera.drblog.synchronyzation;

import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;

import java.sql.SQLException;

import org.json.JSONException;
import org.json.JSONObject;

import tech.ralrera.drblog.Application;
import tech.ralrera.drblog.SharedPreferencesAPI;
import tech.ralrera.drblog.ORM.AppointmentDAO;
import tech.ralrera.drblog.ORM.CategoryDao;
import tech.ralrera.drblog.ORM.FinanceCardDAO;
import tech.ralrera.drblog.ORM.HelperFactory;
import tech.ralrera.drblog.ORM.IncomeDAO;
import tech.ralrera.drblog.ORM.MakedOptionDAO;
import tech.ralrera.drblog.ORM.MakedOutlayOptionDAO;
import tech.ralrera.drblog.ORM.OptionDAO;
import tech.ralrera.drblog.ORM.OutgoingDAO;
import tech.ralrera.drblog.ORM.OutlayCategoryDAO;
import tech.ralrera.drblog.ORM.OutlayOptionDAO;
import tech.ralrera.drblog.ORM.PatientDAO;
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
import tech.ralrera.drblog.rest.CategoryBody;
import tech.ralrera.drblog.rest.FinanceHistoriesBody;
import tech.ralrera.drblog.rest.PatientRequest;
import tech.ralrera.drblog.rest.PaymentAccountBody;
import tech.ralrera.drblog.rest.ProcedureBody;
import tech.ralrera.drblog.rest.RetrofitApi;
import tech.ralrera.drblog.rest.VisitBody;
import tech.ralrera.drblog.synchronyzation.base.BaseItem;

/**
 * All state is static, so every caller shares the same eleven Synchronization objects, and once a
 * field is set its getter never builds a second instance of that type.
 */
public class SyncUtil {
    /**
     * Set on the first call to getPatientSync and returned from then on. No code in this class
     * resets any of these fields to null, so the DAO captured when an instance is built stays in
     * use for as long as the class is loaded.
     */
    private static Synchronization<Patient> patientSynchronization = null;
    private static Synchronization<Appointment> synchronizationAppointments = null;
    private static Synchronization<Category> categorySynchronization = null;
    private static Synchronization<OutlayCategory> outCategorySync = null;
    private static Synchronization<Option> procedureSynchronization = null;
    private static Synchronization<OutlayOption> outProcedureSync = null;
    private static Synchronization<FinanceCard> paymentAccSync = null;
    /**
     * procHistAccSync and procHistAccSyncType1 hold the MakedOption and MakedOutlayOption
     * instances, and finHistSyncType1 and finHistSyncType2 the Income and Outgoing ones. Each pair
     * posts to the same server endpoints. The first pair differs in the name under which the
     * procedure is looked up.
     */
    private static Synchronization<MakedOption> procHistAccSync = null;
    private static Synchronization<MakedOutlayOption> procHistAccSyncType1 = null;
    private static Synchronization<Income> finHistSyncType1 = null;
    private static Synchronization<Outgoing> finHistSyncType2 = null;

    /**
     * Returns the shared patient synchronization, creating it on first use. A patient references
     * no other stored item, so unlike visits, procedures or histories nothing is rewritten to
     * server ids before the request is sent.
     */
    public static Synchronization<Patient> getPatientSync() {
        // The DAO is fetched on every call, even when the instance already exists and the value is
        // then unused. If getHelper() or getPatientDAO() throws SQLException, patientDao stays
        // null, and on a first call that null is what the constructor receives.
        PatientDAO patientDao = null;
        try {
            patientDao = HelperFactory.getHelper().getPatientDAO();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        if (patientSynchronization == null) {
            // Built as an anonymous subclass of the raw Synchronization type. The third argument,
            // "Patient" from getSimpleName(), is the same string the visit paths pass to
            // getItemByLocalId when they look up a patient's server id, so both sides follow the
            // model class name.
            patientSynchronization = new Synchronization(Application.getInstance(), patientDao, Patient.class.getSimpleName()) {
                @Override
                public void saveItemOnServer(BaseItem item, int idLocalItem, int state, boolean flagSyncLocalItems) {
                    // Each call starts a new AsyncTask. doInBackground runs on a worker thread, so
                    // the network request and updateLocalIdWithServer stay off the main thread.
                    // onPostExecute runs on the main thread, where saveUpdatedItem,
                    // deleteUpdateItemFromTable and the callback are called. saveItemOnServer
                    // itself returns as soon as the task is queued, before any response exists.
                    new AsyncTask<Void, Void, JSONObject>() {
                        @Override
                        protected JSONObject doInBackground(Void... params) {
                            JSONObject jsonObject = null;
                            try {
                                // Logs the Patient model itself through Gson, not the
                                // PatientRequest that is built from it on the next line and
                                // actually passed to addPatient.
                                Log.e("JSON ADD", new Gson().toJson(item));
                                jsonObject = RetrofitApi.addPatient(new PatientRequest((Patient) item));
                                try {
                                    // The id is read and mapped here on the worker thread, before
                                    // onPostExecute runs. Example: idLocalItem 7 and a response
                                    // {"id": 42} call updateLocalIdWithServer(7, 42). A response
                                    // without a numeric "id" throws JSONException, and a null
                                    // result throws NullPointerException. Both are only printed,
                                    // so the response still reaches onPostExecute unchanged.
                                    int serverId = jsonObject.getInt("id");
                                    updateLocalIdWithServer(idLocalItem, serverId);
                                } catch (NullPointerException | JSONException | SQLException e) {
                                    e.printStackTrace();
                                }

                            } catch (JSONException e) {
                                // Only a JSONException thrown by addPatient lands here. The null
                                // result then makes onPostExecute take the saveUpdatedItem branch.
                                jsonObject = null;
                            }
                            return jsonObject;
                        }

                        @Override
                        protected void onPostExecute(JSONObject jsonObject) {
                            Log.e("gotted Patient", "" + jsonObject);
                            // isNull is true for a missing key or a JSON null. So only a null
                            // result (the call threw) or a response with a non-null "exception"
                            // value goes to saveUpdatedItem. Any other response removes the entry
                            // via deleteUpdateItemFromTable, but only when flagSyncLocalItems is
                            // set.
                            if (jsonObject == null || !jsonObject.isNull("exception")) {
                                saveUpdatedItem(item.getId(), item.getUserId(), state);
                            } else if (flagSyncLocalItems) {
                                deleteUpdateItemFromTable(idLocalItem);
                            }
                            // The callback is finished after saveUpdatedItem or
                            // deleteUpdateItemFromTable has been called, on either outcome, so
                            // finish() is reached once for every add that gets as far as starting
                            // its task.
                            if (getCallback() != null)
                                getCallback().finish();
                            super.onPostExecute(jsonObject);
                        }
                    }.execute();
                }

                // Sends changes for an existing patient, addressed by serverItemId. Results are
                // handled the same way as in saveItemOnServer.
                @Override
                public void updateItemOnServer(BaseItem item, int idLocalItem, int serverItemId, int state, boolean flagSyncLocalItems) {
                    // Same threading as the add path. The request goes to updatePatient rather
                    // than addPatient, and the outcome is judged by the same rule on the
                    // "exception" key.
                    new AsyncTask<Void, Void, JSONObject>() {
                        @Override
                        protected JSONObject doInBackground(Void... params) {
                            JSONObject jsonObject = null;
                            try {
                                Log.e("JSON ADD", new Gson().toJson(item));
                                // The update is addressed by serverItemId as a string. Unlike the
                                // add path, nothing is read back from the response and no id
                                // mapping is written.
                                jsonObject = RetrofitApi.updatePatient(serverItemId + "", new PatientRequest((Patient) item));
                            } catch (JSONException | NullPointerException e) {
                                // NullPointerException is caught here as well as JSONException. A
                                // failure of either kind while building the PatientRequest or
                                // calling updatePatient yields a null result, and the patient goes
                                // back to saveUpdatedItem.
                                jsonObject = null;
                            }
                            return jsonObject;
                        }

                        @Override
                        protected void onPostExecute(JSONObject jsonObject) {
                            Log.e("gotted Patient", "" + jsonObject);
                            if (jsonObject == null || !jsonObject.isNull("exception")) {
                                saveUpdatedItem(item.getId(), item.getUserId(), state);
                            } else if (flagSyncLocalItems) {
                                deleteUpdateItemFromTable(idLocalItem);
                            }
                            if (getCallback() != null)
                                getCallback().finish();
                            super.onPostExecute(jsonObject);
                        }
                    }.execute();
                }

                // A patient delete sends nothing. The method returns without calling
                // saveUpdatedItem, deleteUpdateItemFromTable or getCallback().finish(), so a
                // caller waiting on the callback gets no finish() from this path.
                @Override
                public void deleteItemOnServer(int idLocalItem, int serverItemId, int state, boolean flagSyncLocalItems) {}

            };
        }
        // After the first call this returns the same object whatever the DAO lookup above
        // produced.
        return patientSynchronization;
    }

    /**
     * Returns the shared visit synchronization. A visit refers to a patient, whose id is rewritten
     * to the server id when flagSyncLocalItems is set.
     */
    public static Synchronization<Appointment> getVisitSync() {
        // Fetched on each call like the patient DAO. Only the value from the call that creates the
        // instance reaches the constructor.
        AppointmentDAO appointmentDAO = null;
        try {
            appointmentDAO = HelperFactory.getHelper().getAppointmentDAO();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        if (synchronizationAppointments == null) {
            // Tagged "Appointment". The procedure history, income and outgoing paths use this same
            // string to find a visit's server id.
            synchronizationAppointments = new Synchronization(Application.getInstance(), appointmentDAO, Appointment.class.getSimpleName()) {
                @Override
                public void saveItemOnServer(BaseItem item, int idLocalItem, int state, boolean flagSyncLocalItems) {
                    // The cast keeps the caller's object, so setPatientId below changes the
                    // Appointment that was passed in, not a copy. After a successful lookup,
                    // item.getId() still returns the local visit id, while the patient id already
                    // holds the server one.
                    Appointment appointment = (Appointment) item;
                    // -1 marks an unresolved patient. It stays -1 whenever the lookup throws,
                    // because the assignment never happens.
                    int patientServerId = -1;
                    // the visit has to reference the patient by its server id
                    if (flagSyncLocalItems) {
                        try {
                            // The local patient id becomes a string key, e.g. patient 5 is looked
                            // up as "5" under "Patient". A mapping whose server id is 31 changes
                            // the appointment to patient 31. If getItemByLocalId yields null,
                            // getServer_id() throws NullPointerException, which the catch
                            // (Exception e) below absorbs.
                            patientServerId = HelperFactory.getHelper().
                                    getServerLocalIdDAO().getItemByLocalId(appointment.getPatientId() + "",
                                    Patient.class.getSimpleName()).getServer_id();
                            appointment.setPatientId(patientServerId);
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            // The finally block runs after success as well as failure, but acts
                            // only while patientServerId is still -1. The item then goes back to
                            // saveUpdatedItem, the callback is finished, and the method returns
                            // before any VisitBody or request exists, so with the flag set a visit
                            // is never sent while its patient id is still local.
                            if (patientServerId == -1) {
                                try {
                                    saveUpdatedItem(item.getId(), item.getUserId(), state);
                                } catch (NullPointerException e) {
                                    e.printStackTrace();
                                }
                                if (getCallback() != null) getCallback().finish();
                                // This return inside finally ends the method normally. A mapping
                                // whose stored server id is itself -1 would also take this exit.
                                return;
                            }
                        }
                    }
                    // Built after the rewrite above, so with flagSyncLocalItems set the body
                    // carries the server patient id. With flagSyncLocalItems false the patient id
                    // that the caller set is sent unchanged.
                    final VisitBody visitBody = new VisitBody(appointment);
                    new AsyncTask<Void, Void, JSONObject>() {
                        @Override
                        protected JSONObject doInBackground(Void... params) {
                            JSONObject jsonObject = null;
                            try {
                                Log.e("JSON ADD", new Gson().toJson(visitBody));
                                // addVisit receives the VisitBody, and the log line above prints
                                // that same body, so here the log shows the object that is sent.
                                jsonObject = RetrofitApi.addVisit(visitBody);
                                try {
                                    // Example: idLocalItem 12 answered with {"id": 88} calls
                                    // updateLocalIdWithServer(12, 88). A failure here is only
                                    // printed, so onPostExecute still judges the response on its
                                    // own.
                                    int serverId = jsonObject.getInt("id");
                                    updateLocalIdWithServer(idLocalItem, serverId);
                                } catch (NullPointerException | JSONException | SQLException e) {
                                    e.printStackTrace();
                                }

                            } catch (JSONException e) {
                                jsonObject = null;
                            }
                            return jsonObject;
                        }

                        @Override
                        protected void onPostExecute(JSONObject jsonObject) {
                            Log.e("gotted Patient", "" + jsonObject);
                            // Decides on the response alone. A response that has neither "id" nor
                            // "exception" records no mapping in doInBackground, yet it is still
                            // removed through deleteUpdateItemFromTable when flagSyncLocalItems is
                            // set.
                            if (jsonObject == null || !jsonObject.isNull("exception")) {
                                saveUpdatedItem(item.getId(), item.getUserId(), state);
                            } else if (flagSyncLocalItems) {
                                deleteUpdateItemFromTable(idLocalItem);
                            }
                            if (getCallback() != null)
                                getCallback().finish();
                            super.onPostExecute(jsonObject);
                        }
                    }.execute();
                }

                // Same patient id resolution as saveItemOnServer, followed by an update addressed
                // by serverItemId.
                @Override
                public void updateItemOnServer(BaseItem item, int idLocalItem, int serverItemId, int state, boolean flagSyncLocalItems) {

                    // Repeats the resolution from saveItemOnServer on the same Appointment object,
                    // so the caller's patient id is overwritten on this path too.
                    Appointment appointment = (Appointment) item;
                    int patientServerId = -1;
                    // the visit has to reference the patient by its server id
                    if (flagSyncLocalItems) {
                        try {
                            patientServerId = HelperFactory.getHelper().
                                    getServerLocalIdDAO().getItemByLocalId(appointment.getPatientId() + "",
                                    Patient.class.getSimpleName()).getServer_id();
                            appointment.setPatientId(patientServerId);
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            // Same early exit as the add path. With an unresolved patient no
                            // update request is built and updateVisit is never reached.
                            if (patientServerId == -1) {
                                try {
                                    saveUpdatedItem(item.getId(), item.getUserId(), state);
                                } catch (NullPointerException e) {
                                    e.printStackTrace();
                                }
                                if (getCallback() != null) getCallback().finish();
                                return;
                            }
                        }
                    }

                    // Built after the patient id rewrite, so with flagSyncLocalItems set the
                    // update carries the server patient id.
                    final VisitBody body = new VisitBody(appointment);
                    new AsyncTask<Void, Void, JSONObject>() {
                        @Override
                        protected JSONObject doInBackground(Void... params) {
                            JSONObject jsonObject = null;
                            try {
                                Log.e("JSON ADD", new Gson().toJson(body));
                                // Addressed by serverItemId as a string, e.g. 88 becomes "88". The
                                // visit's own local id plays no part in the request.
                                jsonObject = RetrofitApi.updateVisit(serverItemId + "", body);
                            } catch (JSONException | NullPointerException e) {
                                jsonObject = null;
                            }
                            return jsonObject;
                        }

                        @Override
                        protected void onPostExecute(JSONObject jsonObject) {
                            Log.e("gotted Patient", "" + jsonObject);

                            if (jsonObject == null || !jsonObject.isNull("exception")) {
                                saveUpdatedItem(item.getId(), item.getUserId(), state);
                            } else if (flagSyncLocalItems) {
                                deleteUpdateItemFromTable(idLocalItem);
                            }
                            if (getCallback() != null)
                                getCallback().finish();
                            super.onPostExecute(jsonObject);
                        }
                    }.execute();
                }

                @Override
                public void deleteItemOnServer(int idLocalItem, int serverItemId, int state, boolean flagSyncLocalItems) {}

            };
        }
        return synchronizationAppointments;
    }

    /**
     * Returns the shared category synchronization. A category references nothing, so nothing is
     * looked up before sending. Procedures later resolve their category through getItemByLocalId
     * under "Category", the tag given to this instance.
     */
    public static Synchronization<Category> getCategorySync() {
        // As in the other getters, a SQLException leaves this DAO null for the constructor on a
        // first call.
        CategoryDao categoryDao = null;
        try {
            categoryDao = HelperFactory.getHelper().getCategoryDao();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        if (categorySynchronization == null) {
            categorySynchronization = new Synchronization(Application.getInstance(), categoryDao, Category.class.getSimpleName()) {
                @Override
                public void saveItemOnServer(BaseItem item, int idLocalItem, int state, boolean flagSyncLocalItems) {
                    // The CategoryBody is built from the item on the calling thread, before the
                    // task starts, and that one body is both logged and sent.
                    final CategoryBody categoryBody = new CategoryBody((Category) item);
                    new AsyncTask<Void, Void, JSONObject>() {
                        @Override
                        protected JSONObject doInBackground(Void... params) {
                            JSONObject jsonObject = null;
                            try {
                                Log.e("JSON ADD", new Gson().toJson(categoryBody));
                                // addCategory is also the endpoint the outlay category path calls,
                                // with a CategoryBody built the same way.
                                jsonObject = RetrofitApi.addCategory(categoryBody);
                                try {
                                    // Example: local category 3 answered with {"id": 15} calls
                                    // updateLocalIdWithServer(3, 15). The procedure paths look
                                    // that category up as "3" under "Category".
                                    int serverId = jsonObject.getInt("id");
                                    updateLocalIdWithServer(idLocalItem, serverId);
                                } catch (NullPointerException | JSONException | SQLException e) {
                                    e.printStackTrace();
                                }

                            } catch (JSONException e) {
                                jsonObject = null;
                            }
                            return jsonObject;
                        }

                        @Override
                        protected void onPostExecute(JSONObject jsonObject) {
                            Log.e("gotted Patient", "" + jsonObject);
                            if (jsonObject == null || !jsonObject.isNull("exception")) {
                                saveUpdatedItem(item.getId(), item.getUserId(), state);
                            } else if (flagSyncLocalItems) {
                                deleteUpdateItemFromTable(idLocalItem);
                            }
                            if (getCallback() != null)
                                getCallback().finish();
                            super.onPostExecute(jsonObject);
                        }
                    }.execute();
                }

                // Updates a category by serverItemId. The response only decides between
                // saveUpdatedItem and deleteUpdateItemFromTable.
                @Override
                public void updateItemOnServer(BaseItem item, int idLocalItem, int serverItemId, int state, boolean flagSyncLocalItems) {
                    // The update sends a new CategoryBody. Nothing about the category is resolved
                    // or rewritten first.
                    final CategoryBody body = new CategoryBody((Category) item);
                    new AsyncTask<Void, Void, JSONObject>() {
                        @Override
                        protected JSONObject doInBackground(Void... params) {
                            JSONObject jsonObject = null;
                            try {
                                Log.e("JSON ADD", new Gson().toJson(body));
                                jsonObject = RetrofitApi.updateCategory(serverItemId + "", body);
                            } catch (JSONException | NullPointerException e) {
                                jsonObject = null;
                            }
                            return jsonObject;
                        }

                        @Override
                        protected void onPostExecute(JSONObject jsonObject) {
                            Log.e("gotted Patient", "" + jsonObject);

                            if (jsonObject == null || !jsonObject.isNull("exception")) {
                                saveUpdatedItem(item.getId(), item.getUserId(), state);
                            } else if (flagSyncLocalItems) {
                                deleteUpdateItemFromTable(idLocalItem);
                            }
                            if (getCallback() != null)
                                getCallback().finish();
                            super.onPostExecute(jsonObject);
                        }
                    }.execute();
                }

                // Deletes a category on the server by serverItemId. Unlike add and update, this
                // path leaves the queue as it is on a null response.
                @Override
                public void deleteItemOnServer(int idLocalItem, int serverItemId, int state, boolean flagSyncLocalItems) {
                    // The delete task receives no item, only ids. onPostExecute judges its outcome
                    // by a rule that differs from add and update.
                    new AsyncTask<Void, Void, JSONObject>() {
                        @Override
                        protected JSONObject doInBackground(Void... params) {
                            JSONObject jsonObject = null;
                            try {
                                // serverItemId goes into the request as its decimal string, e.g. 17
                                // becomes "17".
                                jsonObject = RetrofitApi.deleteCategory(serverItemId + "");
                            } catch (JSONException e) {
                                jsonObject = null;
                            }
                            return jsonObject;
                        }

                        @Override
                        protected void onPostExecute(JSONObject jsonObject) {
                            // There are three outcomes. A null result (JSONException in
                            // deleteCategory) changes nothing and only finishes the callback. A
                            // response with a non-null "exception" goes to saveUpdatedItem keyed
                            // by idLocalItem. Any other response removes the entry when
                            // flagSyncLocalItems is set.
                            if (jsonObject != null) {
                                if (!jsonObject.isNull("exception")) {
                                    // There is no item on this path, so the row is queued for
                                    // the logged-in user.
                                    saveUpdatedItem(idLocalItem, SharedPreferencesAPI.readString("id"), state);
                                } else if (flagSyncLocalItems) {
                                    deleteUpdateItemFromTable(idLocalItem);
                                }
                            }
                            // Reached on all three outcomes, including a null result, so a delete
                            // always finishes the callback once its task has run.
                            if (getCallback() != null)
                                getCallback().finish();
                            super.onPostExecute(jsonObject);
                        }
                    }.execute();
                }
            };
        }
        return categorySynchronization;
    }

    /**
     * Returns the shared outlay category synchronization. It mirrors getCategorySync with its own
     * DAO and the tag "OutlayCategory", the same name under which outlay procedures look their
     * category up.
     */
    public static Synchronization<OutlayCategory> getOutCategorySync() {
        OutlayCategoryDAO categoryDao = null;
        try {
            categoryDao = HelperFactory.getHelper().getOutlayCategoryDAO();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        if (outCategorySync == null) {
            outCategorySync = new Synchronization(Application.getInstance(), categoryDao, OutlayCategory.class.getSimpleName()) {
                @Override
                public void saveItemOnServer(BaseItem item, int idLocalItem, int state, boolean flagSyncLocalItems) {
                    // OutlayCategory goes into the same CategoryBody constructor as Category.
                    final CategoryBody categoryBody = new CategoryBody((OutlayCategory) item);
                    new AsyncTask<Void, Void, JSONObject>() {
                        @Override
                        protected JSONObject doInBackground(Void... params) {
                            JSONObject jsonObject = null;
                            try {
                                Log.e("JSON ADD", new Gson().toJson(categoryBody));
                                // Outlay categories also go to addCategory, so both category types
                                // share one server endpoint.
                                jsonObject = RetrofitApi.addCategory(categoryBody);
                                try {
                                    // Example: local outlay category 4 answered with {"id": 20}
                                    // calls updateLocalIdWithServer(4, 20) on this instance, whose
                                    // tag differs from that of the Category instance.
                                    int serverId = jsonObject.getInt("id");
                                    updateLocalIdWithServer(idLocalItem, serverId);
                                } catch (NullPointerException | JSONException | SQLException e) {
                                    e.printStackTrace();
                                }

                            } catch (JSONException e) {
                                jsonObject = null;
                            }
                            return jsonObject;
                        }

                        @Override
                        protected void onPostExecute(JSONObject jsonObject) {
                            Log.e("gotted Patient", "" + jsonObject);
                            if (jsonObject == null || !jsonObject.isNull("exception")) {
                                saveUpdatedItem(item.getId(), item.getUserId(), state);
                            } else if (flagSyncLocalItems) {
                                deleteUpdateItemFromTable(idLocalItem);
                            }
                            if (getCallback() != null)
                                getCallback().finish();
                            super.onPostExecute(jsonObject);
                        }
                    }.execute();
                }

                @Override
                public void updateItemOnServer(BaseItem item, int idLocalItem, int serverItemId, int state, boolean flagSyncLocalItems) {
                    final CategoryBody body = new CategoryBody((OutlayCategory) item);
                    new AsyncTask<Void, Void, JSONObject>() {
                        @Override
                        protected JSONObject doInBackground(Void... params) {
                            JSONObject jsonObject = null;
                            try {
                                Log.e("JSON ADD", new Gson().toJson(body));
                                // Uses updateCategory with serverItemId, as the Category update
                                // does.
                                jsonObject = RetrofitApi.updateCategory(serverItemId + "", body);
                            } catch (JSONException | NullPointerException e) {
                                jsonObject = null;
                            }
                            return jsonObject;
                        }

                        @Override
                        protected void onPostExecute(JSONObject jsonObject) {
                            Log.e("gotted Patient", "" + jsonObject);

                            if (jsonObject == null || !jsonObject.isNull("exception")) {
                                saveUpdatedItem(item.getId(), item.getUserId(), state);
                            } else if (flagSyncLocalItems) {
                                deleteUpdateItemFromTable(idLocalItem);
                            }
                            if (getCallback() != null)
                                getCallback().finish();
                            super.onPostExecute(jsonObject);
                        }
                    }.execute();
                }

                // Deletes through deleteCategory by server id, with the same three outcomes as the
                // Category delete: nothing on a null result, saveUpdatedItem on an "exception",
                // removal otherwise when the flag is set.
                @Override
                public void deleteItemOnServer(int idLocalItem, int serverItemId, int state, boolean flagSyncLocalItems) {
                    new AsyncTask<Void, Void, JSONObject>() {
                        @Override
                        protected JSONObject doInBackground(Void... params) {
                            JSONObject jsonObject = null;
                            try {
                                jsonObject = RetrofitApi.deleteCategory(serverItemId + "");
                            } catch (JSONException e) {
                                jsonObject = null;
                            }
                            return jsonObject;
                        }

                        @Override
                        protected void onPostExecute(JSONObject jsonObject) {
                            if (jsonObject != null) {
                                if (!jsonObject.isNull("exception")) {
                                    // The user id comes from the stored "id" preference because no
                                    // item is available on the delete path.
                                    saveUpdatedItem(idLocalItem, SharedPreferencesAPI.readString("id"), state);
                                } else if (flagSyncLocalItems) {
                                    deleteUpdateItemFromTable(idLocalItem);
                                }
                            }
                            if (getCallback() != null)
                                getCallback().finish();
                            super.onPostExecute(jsonObject);
                        }
                    }.execute();
                }
            };
        }
        return outCategorySync;
    }

    /**
     * Returns the shared procedure synchronization for Option items. A procedure points at a
     * Category, and with flagSyncLocalItems set that category's server id must be found before the
     * procedure can be sent.
     */
    public static Synchronization<Option> getProcedureSync() {
        OptionDAO optionDao = null;
        try {
            optionDao = HelperFactory.getHelper().getOptionDAO();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        if (procedureSynchronization == null) {
            procedureSynchronization = new Synchronization(Application.getInstance(), optionDao, Option.class.getSimpleName()) {
                @Override
                public void saveItemOnServer(BaseItem item, int idLocalItem, int state, boolean flagSyncLocalItems) {
                    // The body is created before the lookup, and the server category id is written
                    // into the body only. The Option itself keeps its local category_id.
                    final ProcedureBody body = new ProcedureBody((Option) item);
                    // -1 marks an unresolved category, as in the visit path.
                    int categoryServerId = -1;
                    // the procedure has to reference its category by the server id
                    if (flagSyncLocalItems) {
                        try {
                            // Example: category_id 3 is looked up as "3" under "Category", and a
                            // mapping to 15 sets the body's category to 15. Only SQLException is
                            // caught. A NullPointerException from a missing mapping passes the
                            // catch, but the return inside finally discards it, so the method
                            // still ends normally with the item handed to saveUpdatedItem.
                            categoryServerId = HelperFactory.getHelper().
                                    getServerLocalIdDAO().getItemByLocalId(((Option) item).getCategory_id() + "",
                                    Category.class.getSimpleName()).getServer_id();
                            body.setCategory_id(categoryServerId);
                        } catch (SQLException e) {
                            e.printStackTrace();
                        } finally {
                            // With the category still unresolved, the item goes back to
                            // saveUpdatedItem under its own id, user and state, the callback is
                            // finished, and no request is made.
                            if (categoryServerId == -1) {
                                saveUpdatedItem(item.getId(), item.getUserId(), state);
                                if (getCallback() != null) getCallback().finish();
                                return;
                            }
                        }
                    }
                    // Reached only when flagSyncLocalItems is false or the category id resolved.
                    new AsyncTask<Void, Void, JSONObject>() {
                        @Override
                        protected JSONObject doInBackground(Void... params) {
                            JSONObject jsonObject = null;
                            try {
                                Log.e("JSON ADD", new Gson().toJson(body));
                                // Sent through addProcedure, the same endpoint the outlay
                                // procedure path uses.
                                jsonObject = RetrofitApi.addProcedure(body);
                                try {
                                    // Example: local procedure 9 answered with {"id": 40} calls
                                    // updateLocalIdWithServer(9, 40). The procedure history paths
                                    // look that procedure up as "9" under "Option".
                                    int serverId = jsonObject.getInt("id");
                                    updateLocalIdWithServer(idLocalItem, serverId);
                                } catch (NullPointerException | JSONException | SQLException e) {
                                    e.printStackTrace();
                                }

                            } catch (JSONException e) {
                                jsonObject = null;
                            }
                            return jsonObject;
                        }

                        @Override
                        protected void onPostExecute(JSONObject jsonObject) {
                            Log.e("gotted Patient", "" + jsonObject);
                            if (jsonObject == null || !jsonObject.isNull("exception")) {
                                saveUpdatedItem(item.getId(), item.getUserId(), state);
                            } else if (flagSyncLocalItems) {
                                deleteUpdateItemFromTable(idLocalItem);
                            }
                            if (getCallback() != null)
                                getCallback().finish();
                            super.onPostExecute(jsonObject);
                        }
                    }.execute();
                }

                // Update path with the same category resolution, sent by serverItemId through
                // updateProcedure.
                @Override
                public void updateItemOnServer(BaseItem item, int idLocalItem, int serverItemId, int state, boolean flagSyncLocalItems) {
                    // Same resolution on a new body, so the update request carries the server
                    // category id.
                    final ProcedureBody body = new ProcedureBody((Option) item);
                    int categoryServerId = -1;
                    // the procedure has to reference its category by the server id
                    if (flagSyncLocalItems) {
                        try {
                            categoryServerId = HelperFactory.getHelper().
                                    getServerLocalIdDAO().getItemByLocalId(((Option) item).getCategory_id() + "",
                                    Category.class.getSimpleName()).getServer_id();
                            body.setCategory_id(categoryServerId);
                        } catch (SQLException e) {
                            e.printStackTrace();
                        } finally {
                            // With the category unresolved, the item is re-saved and the callback
                            // finished, and updateProcedure is never called.
                            if (categoryServerId == -1) {
                                try {
                                    saveUpdatedItem(item.getId(), item.getUserId(), state);
                                } catch (NullPointerException e) {
                                    e.printStackTrace();
                                }
                                if (getCallback() != null) getCallback().finish();
                                return;
                            }
                        }
                    }
                    new AsyncTask<Void, Void, JSONObject>() {
                        @Override
                        protected JSONObject doInBackground(Void... params) {
                            JSONObject jsonObject = null;
                            try {
                                Log.e("JSON ADD", new Gson().toJson(body));
                                // serverItemId addresses the procedure, and the body carries the
                                // resolved category id.
                                jsonObject = RetrofitApi.updateProcedure(serverItemId + "", body);
                            } catch (JSONException | NullPointerException e) {
                                jsonObject = null;
                            }
                            return jsonObject;
                        }

                        @Override
                        protected void onPostExecute(JSONObject jsonObject) {
                            Log.e("gotted Patient", "" + jsonObject);
                            if (jsonObject == null || !jsonObject.isNull("exception")) {
                                saveUpdatedItem(item.getId(), item.getUserId(), state);
                            } else if (flagSyncLocalItems) {
                                deleteUpdateItemFromTable(idLocalItem);
                            }
                            if (getCallback() != null)
                                getCallback().finish();
                            super.onPostExecute(jsonObject);
                        }
                    }.execute();
                }

                // Deletes a procedure by serverItemId. A null response leaves the entry untouched.
                @Override
                public void deleteItemOnServer(int idLocalItem, int serverItemId, int state, boolean flagSyncLocalItems) {
                    // Same delete rule as for categories, through deleteProcedure.
                    new AsyncTask<Void, Void, JSONObject>() {
                        @Override
                        protected JSONObject doInBackground(Void... params) {
                            JSONObject jsonObject = null;
                            try {
                                jsonObject = RetrofitApi.deleteProcedure(serverItemId + "");
                            } catch (JSONException e) {
                                jsonObject = null;
                            }
                            return jsonObject;
                        }

                        @Override
                        protected void onPostExecute(JSONObject jsonObject) {
                            if (jsonObject != null) {
                                if (!jsonObject.isNull("exception")) {
                                    // Keyed by idLocalItem and the stored user id, because delete
                                    // receives no item.
                                    saveUpdatedItem(idLocalItem, SharedPreferencesAPI.readString("id"), state);
                                } else if (flagSyncLocalItems) {
                                    deleteUpdateItemFromTable(idLocalItem);
                                }
                            }
                            if (getCallback() != null)
                                getCallback().finish();
                            super.onPostExecute(jsonObject);
                        }
                    }.execute();
                }
            };
        }
        return procedureSynchronization;
    }

    /**
     * Returns the shared outlay procedure synchronization. It follows getProcedureSync, but its
     * category is resolved under "OutlayCategory", and its own tag "OutlayOption" is the name
     * under which outlay history entries resolve their procedure.
     */
    public static Synchronization<OutlayOption> getOutProcedureSync() {
        OutlayOptionDAO optionDao = null;
        try {
            optionDao = HelperFactory.getHelper().getOutlayOptionDAO();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        if (outProcedureSync == null) {
            outProcedureSync = new Synchronization(Application.getInstance(), optionDao, OutlayOption.class.getSimpleName()) {
                @Override
                public void saveItemOnServer(BaseItem item, int idLocalItem, int state, boolean flagSyncLocalItems) {
                    // As with Option, the server category id is written into the body, and the
                    // OutlayOption keeps its local category.
                    final ProcedureBody body = new ProcedureBody((OutlayOption) item);
                    int categoryServerId = -1;
                    // the procedure has to reference its category by the server id
                    if (flagSyncLocalItems) {
                        try {
                            // The category is looked up under "OutlayCategory" rather than
                            // "Category". For example, category_id 4 is sent as whatever server id
                            // is mapped for "4" under that name.
                            categoryServerId = HelperFactory.getHelper().
                                    getServerLocalIdDAO().getItemByLocalId(((OutlayOption) item).getCategory_id() + "",
                                    OutlayCategory.class.getSimpleName()).getServer_id();
                            body.setCategory_id(categoryServerId);
                        } catch (SQLException e) {
                            e.printStackTrace();
                        } finally {
                            // An unresolved category ends the call here, with the item re-saved,
                            // the callback finished and no request made.
                            if (categoryServerId == -1) {
                                try {
                                    saveUpdatedItem(item.getId(), item.getUserId(), state);
                                } catch (NullPointerException e) {
                                    e.printStackTrace();
                                }
                                if (getCallback() != null) getCallback().finish();
                                return;
                            }
                        }
                    }
                    new AsyncTask<Void, Void, JSONObject>() {
                        @Override
                        protected JSONObject doInBackground(Void... params) {
                            JSONObject jsonObject = null;
                            try {
                                Log.e("JSON ADD", new Gson().toJson(body));
                                // Shares addProcedure with the Option path.
                                jsonObject = RetrofitApi.addProcedure(body);
                                try {
                                    int serverId = jsonObject.getInt("id");
                                    updateLocalIdWithServer(idLocalItem, serverId);
                                } catch (NullPointerException | JSONException | SQLException e) {
                                    e.printStackTrace();
                                }

                            } catch (JSONException e) {
                                jsonObject = null;
                            }
                            return jsonObject;
                        }

                        @Override
                        protected void onPostExecute(JSONObject jsonObject) {
                            // No response is logged before this decision, unlike the other add
                            // paths. The branches are the same.
                            if (jsonObject == null || !jsonObject.isNull("exception")) {
                                saveUpdatedItem(item.getId(), item.getUserId(), state);
                            } else if (flagSyncLocalItems) {
                                deleteUpdateItemFromTable(idLocalItem);
                            }
                            if (getCallback() != null)
                                getCallback().finish();
                            super.onPostExecute(jsonObject);
                        }
                    }.execute();
                }

                @Override
                public void updateItemOnServer(BaseItem item, int idLocalItem, int serverItemId, int state, boolean flagSyncLocalItems) {
                    final ProcedureBody body = new ProcedureBody((OutlayOption) item);
                    int categoryServerId = -1;
                    // the procedure has to reference its category by the server id
                    if (flagSyncLocalItems) {
                        try {
                            categoryServerId = HelperFactory.getHelper().
                                    getServerLocalIdDAO().getItemByLocalId(((OutlayOption) item).getCategory_id() + "",
                                    OutlayCategory.class.getSimpleName()).getServer_id();
                            body.setCategory_id(categoryServerId);
                        } catch (SQLException e) {
                            e.printStackTrace();
                        } finally {
                            if (categoryServerId == -1) {
                                try {
                                    saveUpdatedItem(item.getId(), item.getUserId(), state);
                                } catch (NullPointerException e) {
                                    e.printStackTrace();
                                }
                                if (getCallback() != null) getCallback().finish();
                                return;
                            }
                        }
                    }
                    new AsyncTask<Void, Void, JSONObject>() {
                        @Override
                        protected JSONObject doInBackground(Void... params) {
                            JSONObject jsonObject = null;
                            try {
                                Log.e("JSON ADD", new Gson().toJson(body));
                                // The update also shares updateProcedure with the Option path,
                                // addressed by serverItemId.
                                jsonObject = RetrofitApi.updateProcedure(serverItemId + "", body);
                            } catch (JSONException | NullPointerException e) {
                                jsonObject = null;
                            }
                            return jsonObject;
                        }

                        @Override
                        protected void onPostExecute(JSONObject jsonObject) {
                            Log.e("gotted Patient", "" + jsonObject);
                            if (jsonObject == null || !jsonObject.isNull("exception")) {
                                saveUpdatedItem(item.getId(), item.getUserId(), state);
                            } else if (flagSyncLocalItems) {
                                deleteUpdateItemFromTable(idLocalItem);
                            }
                            if (getCallback() != null)
                                getCallback().finish();
                            super.onPostExecute(jsonObject);
                        }
                    }.execute();
                }

                @Override
                public void deleteItemOnServer(int idLocalItem, int serverItemId, int state, boolean flagSyncLocalItems) {
                    new AsyncTask<Void, Void, JSONObject>() {
                        @Override
                        protected JSONObject doInBackground(Void... params) {
                            JSONObject jsonObject = null;
                            try {
                                // Deleted through deleteProcedure by server id, under the same
                                // delete rule as the other types.
                                jsonObject = RetrofitApi.deleteProcedure(serverItemId + "");
                            } catch (JSONException e) {
                                jsonObject = null;
                            }
                            return jsonObject;
                        }

                        @Override
                        protected void onPostExecute(JSONObject jsonObject) {
                            if (jsonObject != null) {
                                if (!jsonObject.isNull("exception")) {
                                    saveUpdatedItem(idLocalItem, SharedPreferencesAPI.readString("id"), state);
                                } else if (flagSyncLocalItems) {
                                    deleteUpdateItemFromTable(idLocalItem);
                                }
                            }
                            if (getCallback() != null)
                                getCallback().finish();
                            super.onPostExecute(jsonObject);
                        }
                    }.execute();
                }
            };
        }
        return outProcedureSync;
    }

    /**
     * Returns the shared payment account synchronization for FinanceCard items. An account
     * references nothing, so add and update send a PaymentAccountBody at once. Incomes and
     * outgoings resolve accounts under "FinanceCard", this instance's tag.
     */
    public static Synchronization<FinanceCard> getPaymentAccSync() {
        FinanceCardDAO financeCardDAO = null;
        try {
            financeCardDAO = HelperFactory.getHelper().getFinanceCardDAO();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        if (paymentAccSync == null) {
            paymentAccSync = new Synchronization(Application.getInstance(), financeCardDAO, FinanceCard.class.getSimpleName()) {
                @Override
                public void saveItemOnServer(BaseItem item, int idLocalItem, int state, boolean flagSyncLocalItems) {
                    final PaymentAccountBody body = new PaymentAccountBody((FinanceCard) item);
                    new AsyncTask<Void, Void, JSONObject>() {
                        @Override
                        protected JSONObject doInBackground(Void... params) {
                            JSONObject jsonObject = null;
                            try {
                                Log.e("JSON ADD", new Gson().toJson(body));
                                // addPaymentAccount creates the account. Its "id" is mapped in the
                                // block below.
                                jsonObject = RetrofitApi.addPaymentAccount(body);
                                try {
                                    // Example: local card 2 answered with {"id": 77} calls
                                    // updateLocalIdWithServer(2, 77). Incomes and outgoings look
                                    // that card up as "2" under "FinanceCard".
                                    int serverId = jsonObject.getInt("id");
                                    updateLocalIdWithServer(idLocalItem, serverId);
                                } catch (NullPointerException | JSONException | SQLException e) {
                                    e.printStackTrace();
                                }

                            } catch (JSONException e) {
                                jsonObject = null;
                            }
                            return jsonObject;
                        }

                        @Override
                        protected void onPostExecute(JSONObject jsonObject) {
                            Log.e("gotted Patient", "" + jsonObject);
                            if (jsonObject == null || !jsonObject.isNull("exception")) {
                                saveUpdatedItem(item.getId(), item.getUserId(), state);
                            } else if (flagSyncLocalItems) {
                                deleteUpdateItemFromTable(idLocalItem);
                            }
                            if (getCallback() != null)
                                getCallback().finish();
                            super.onPostExecute(jsonObject);
                        }
                    }.execute();
                }

                // Updates an account by serverItemId through updatePaymentAcc.
                @Override
                public void updateItemOnServer(BaseItem item, int idLocalItem, int serverItemId, int state, boolean flagSyncLocalItems) {
                    final PaymentAccountBody body = new PaymentAccountBody((FinanceCard) item);
                    new AsyncTask<Void, Void, JSONObject>() {
                        @Override
                        protected JSONObject doInBackground(Void... params) {
                            JSONObject jsonObject = null;
                            try {
                                Log.e("JSON ADD", new Gson().toJson(body));
                                // serverItemId comes from the caller, and the body holds the
                                // edited account fields.
                                jsonObject = RetrofitApi.updatePaymentAcc(serverItemId + "", body);
                            } catch (JSONException | NullPointerException e) {
                                jsonObject = null;
                            }
                            return jsonObject;
                        }

                        @Override
                        protected void onPostExecute(JSONObject jsonObject) {
                            Log.e("gotted Patient", "" + jsonObject);
                            if (jsonObject == null || !jsonObject.isNull("exception")) {
                                saveUpdatedItem(item.getId(), item.getUserId(), state);
                            } else if (flagSyncLocalItems) {
                                deleteUpdateItemFromTable(idLocalItem);
                            }
                            if (getCallback() != null)
                                getCallback().finish();
                            super.onPostExecute(jsonObject);
                        }
                    }.execute();
                }

                // Deletes an account by serverItemId. The callback finishes even when the response
                // is null.
                @Override
                public void deleteItemOnServer(int idLocalItem, int serverItemId, int state, boolean flagSyncLocalItems) {
                    new AsyncTask<Void, Void, JSONObject>() {
                        @Override
                        protected JSONObject doInBackground(Void... params) {
                            JSONObject jsonObject = null;
                            try {
                                // deletePaymentAcc receives serverItemId as a decimal string, e.g.
                                // 77 becomes "77".
                                jsonObject = RetrofitApi.deletePaymentAcc(serverItemId + "");
                            } catch (JSONException e) {
                                jsonObject = null;
                            }
                            return jsonObject;
                        }

                        @Override
                        protected void onPostExecute(JSONObject jsonObject) {
                            if (jsonObject != null) {
                                if (!jsonObject.isNull("exception")) {
                                    // When the server reports an exception, the entry is re-saved
                                    // under idLocalItem with the stored user id.
                                    saveUpdatedItem(idLocalItem, SharedPreferencesAPI.readString("id"), state);
                                } else if (flagSyncLocalItems) {
                                    deleteUpdateItemFromTable(idLocalItem);
                                }
                            }
                            if (getCallback() != null)
                                getCallback().finish();
                            super.onPostExecute(jsonObject);
                        }
                    }.execute();
                }
            };
        }
        return paymentAccSync;
    }

    /**
     * Returns the shared procedure history synchronization. Each entry refers to a visit and a
     * procedure, both resolved to server ids when flagSyncLocalItems is set.
     */
    public static Synchronization<MakedOption> getProcedureHistoriesAccSync() {
        MakedOptionDAO makedOptionDAO = null;
        try {
            makedOptionDAO = HelperFactory.getHelper().getMakedOptionDAO();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        if (procHistAccSync == null) {
            procHistAccSync = new Synchronization(Application.getInstance(), makedOptionDAO, MakedOption.class.getSimpleName()) {
                @Override
                public void saveItemOnServer(BaseItem item, int idLocalItem, int state, boolean flagSyncLocalItems) {
                    // The item itself is the request body, so the id rewrites below change the
                    // caller's MakedOption, and the log line prints the same object that is passed
                    // to RetrofitApi.
                    final MakedOption option = (MakedOption) item;
                    int visitServerId = -1;
                    // Two sentinels. The entry is sent only if both end up different from -1.
                    int optionServerId = -1;

                    // visit and procedure have to be referenced by their server ids
                    if (flagSyncLocalItems) {
                        try {
                            // visitServerId receives the visit's server id from the
                            // Appointment mapping, and optionServerId receives the procedure's
                            // from the Option mapping. setVisit_id and setProcedure_id below are
                            // paired the same way.
                            visitServerId = HelperFactory.getHelper().getServerLocalIdDAO().getItemByLocalId("" + option.getVisit_id(),
                                    Appointment.class.getSimpleName()).getServer_id();
                            optionServerId = HelperFactory.getHelper().getServerLocalIdDAO().getItemByLocalId("" + option.getProcedure_id(),
                                    tech.ralrera.drblog.model.Option.class.getSimpleName()).getServer_id();
                            option.setVisit_id(visitServerId);
                            // Both setters run only after both lookups have succeeded, so a
                            // failure in either lookup leaves the option with its local ids. The
                            // procedure id is stored as a string, e.g. server id 40 becomes "40".
                            option.setProcedure_id(optionServerId + "");
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            // Either id unresolved means no request. For example, a visit that is
                            // found together with a procedure that has no mapping leaves
                            // optionServerId at -1 and takes this exit.
                            if (visitServerId == -1 || optionServerId == -1) {
                                try {
                                    saveUpdatedItem(item.getId(), item.getUserId(), state);
                                } catch (NullPointerException e) {
                                    e.printStackTrace();
                                }
                                if (getCallback() != null) getCallback().finish();
                                return;
                            }
                        }
                    }

                    // Reached only with both ids resolved, or when flagSyncLocalItems is false and
                    // the ids that the caller set are sent.
                    new AsyncTask<Void, Void, JSONObject>() {
                        @Override
                        protected JSONObject doInBackground(Void... params) {
                            JSONObject jsonObject = null;
                            try {
                                Log.e("JSON ADD", new Gson().toJson(option));
                                // addProcedureHistories takes the model directly rather than a
                                // separate body class.
                                jsonObject = RetrofitApi.addProcedureHistories(option);
                                try {
                                    // Example: local entry 21 answered with {"id": 105} calls
                                    // updateLocalIdWithServer(21, 105).
                                    int serverId = jsonObject.getInt("id");
                                    updateLocalIdWithServer(idLocalItem, serverId);
                                } catch (NullPointerException | JSONException | SQLException e) {
                                    e.printStackTrace();
                                }

                            } catch (JSONException e) {
                                jsonObject = null;
                            }
                            return jsonObject;
                        }

                        @Override
                        protected void onPostExecute(JSONObject jsonObject) {
                            Log.e("gotted Patient", "" + jsonObject);
                            if (jsonObject == null || !jsonObject.isNull("exception")) {
                                saveUpdatedItem(item.getId(), item.getUserId(), state);
                            } else if (flagSyncLocalItems) {
                                deleteUpdateItemFromTable(idLocalItem);
                            }
                            if (getCallback() != null)
                                getCallback().finish();
                            super.onPostExecute(jsonObject);
                        }
                    }.execute();
                }

                // Update path with the same two lookups, then updateProcedureHistories with
                // serverItemId as a string.
                @Override
                public void updateItemOnServer(BaseItem item, int idLocalItem, int serverItemId, int state, boolean flagSyncLocalItems) {
                    final MakedOption option = (MakedOption) item;
                    int visitServerId = -1;
                    int optionServerId = -1;

                    // visit and procedure have to be referenced by their server ids
                    if (flagSyncLocalItems) {
                        try {
                            // Same pairing as in saveItemOnServer. visitServerId is the
                            // visit's server id and optionServerId the procedure's.
                            visitServerId = HelperFactory.getHelper().getServerLocalIdDAO().getItemByLocalId("" + option.getVisit_id(),
                                    Appointment.class.getSimpleName()).getServer_id();
                            optionServerId = HelperFactory.getHelper().getServerLocalIdDAO().getItemByLocalId("" + option.getProcedure_id(),
                                    tech.ralrera.drblog.model.Option.class.getSimpleName()).getServer_id();
                            option.setVisit_id(visitServerId);
                            option.setProcedure_id(optionServerId + "");
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            if (visitServerId == -1 || optionServerId == -1) {
                                try {
                                    saveUpdatedItem(item.getId(), item.getUserId(), state);
                                } catch (NullPointerException e) {
                                    e.printStackTrace();
                                }
                                if (getCallback() != null) getCallback().finish();
                                return;
                            }
                        }
                    }

                    new AsyncTask<Void, Void, JSONObject>() {
                        @Override
                        protected JSONObject doInBackground(Void... params) {
                            JSONObject jsonObject = null;
                            try {
                                Log.e("JSON ADD", new Gson().toJson(option));
                                // Here the body comes first and the id string second, the reverse
                                // of the other update calls in this class.
                                jsonObject = RetrofitApi.updateProcedureHistories(option, serverItemId + "");
                            } catch (JSONException | NullPointerException e) {
                                jsonObject = null;
                            }
                            return jsonObject;
                        }

                        @Override
                        protected void onPostExecute(JSONObject jsonObject) {
                            Log.e("gotted Patient", "" + jsonObject);
                            if (jsonObject == null || !jsonObject.isNull("exception")) {
                                saveUpdatedItem(item.getId(), item.getUserId(), state);
                            } else if (flagSyncLocalItems) {
                                deleteUpdateItemFromTable(idLocalItem);
                            }
                            if (getCallback() != null)
                                getCallback().finish();
                            super.onPostExecute(jsonObject);
                        }
                    }.execute();
                }

                // Deletes a history entry by serverItemId. A null response changes nothing locally.
                @Override
                public void deleteItemOnServer(int idLocalItem, int serverItemId, int state, boolean flagSyncLocalItems) {
                    new AsyncTask<Void, Void, JSONObject>() {
                        @Override
                        protected JSONObject doInBackground(Void... params) {
                            JSONObject jsonObject = null;
                            try {
                                // deleteProcedureHistories is shared with the MakedOutlayOption
                                // path and takes serverItemId as a string.
                                jsonObject = RetrofitApi.deleteProcedureHistories(serverItemId + "");
                            } catch (JSONException e) {
                                jsonObject = null;
                            }
                            return jsonObject;
                        }

                        @Override
                        protected void onPostExecute(JSONObject jsonObject) {
                            if (jsonObject != null) {
                                if (!jsonObject.isNull("exception")) {
                                    // Re-saved under idLocalItem with the stored user id when the
                                    // response carries a non-null "exception".
                                    saveUpdatedItem(idLocalItem, SharedPreferencesAPI.readString("id"), state);
                                } else if (flagSyncLocalItems) {
                                    deleteUpdateItemFromTable(idLocalItem);
                                }
                            }
                            if (getCallback() != null)
                                getCallback().finish();
                            super.onPostExecute(jsonObject);
                        }
                    }.execute();
                }
            };
        }
        return procHistAccSync;
    }

    /**
     * Returns the shared synchronization for MakedOutlayOption entries. It matches
     * getProcedureHistoriesAccSync except that the procedure is resolved under "OutlayOption", and
     * it posts to the same procedure history endpoints.
     */
    public static Synchronization<MakedOutlayOption> getProcedureHistoriesAccSyncType1() {
        MakedOutlayOptionDAO makedOptionDAO = null;
        try {
            makedOptionDAO = HelperFactory.getHelper().getMakedOutlayOptionDAO();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        if (procHistAccSyncType1 == null) {
            procHistAccSyncType1 = new Synchronization(Application.getInstance(), makedOptionDAO, MakedOutlayOption.class.getSimpleName()) {
                @Override
                public void saveItemOnServer(BaseItem item, int idLocalItem, int state, boolean flagSyncLocalItems) {
                    // The same in-place rewrite of the caller's object as in the MakedOption path.
                    final MakedOutlayOption option = (MakedOutlayOption) item;
                    int visitServerId = -1;
                    int optionServerId = -1;

                    // visit and procedure have to be referenced by their server ids
                    if (flagSyncLocalItems) {
                        try {
                            // visitServerId is the visit's server id and optionServerId the
                            // outlay procedure's, resolved through the OutlayOption mapping rather
                            // than Option.
                            visitServerId = HelperFactory.getHelper().getServerLocalIdDAO().getItemByLocalId("" + option.getVisit_id(),
                                    Appointment.class.getSimpleName()).getServer_id();
                            optionServerId = HelperFactory.getHelper().getServerLocalIdDAO().getItemByLocalId("" + option.getProcedure_id(),
                                    OutlayOption.class.getSimpleName()).getServer_id();
                            option.setVisit_id(visitServerId);
                            option.setProcedure_id(optionServerId + "");
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            // A missing visit or outlay procedure mapping sends the entry back to
                            // saveUpdatedItem and finishes the callback without a request.
                            if (visitServerId == -1 || optionServerId == -1) {
                                try {
                                    saveUpdatedItem(item.getId(), item.getUserId(), state);
                                } catch (NullPointerException e) {
                                    e.printStackTrace();
                                }
                                if (getCallback() != null)
                                    getCallback().finish();
                                return;
                            }
                        }
                    }

                    new AsyncTask<Void, Void, JSONObject>() {
                        @Override
                        protected JSONObject doInBackground(Void... params) {
                            JSONObject jsonObject = null;
                            try {
                                Log.e("JSON ADD", new Gson().toJson(option));
                                // MakedOutlayOption goes to addProcedureHistories, the same call
                                // that MakedOption uses.
                                jsonObject = RetrofitApi.addProcedureHistories(option);
                                try {
                                    // Example: local entry 6 answered with {"id": 230} calls
                                    // updateLocalIdWithServer(6, 230) on this instance.
                                    int serverId = jsonObject.getInt("id");
                                    updateLocalIdWithServer(idLocalItem, serverId);
                                } catch (NullPointerException | JSONException | SQLException e) {
                                    e.printStackTrace();
                                }

                            } catch (JSONException e) {
                                jsonObject = null;
                            }
                            return jsonObject;
                        }

                        @Override
                        protected void onPostExecute(JSONObject jsonObject) {
                            Log.e("gotted Patient", "" + jsonObject);
                            if (jsonObject == null || !jsonObject.isNull("exception")) {
                                saveUpdatedItem(item.getId(), item.getUserId(), state);
                            } else if (flagSyncLocalItems) {
                                deleteUpdateItemFromTable(idLocalItem);
                            }
                            if (getCallback() != null)
                                getCallback().finish();
                            super.onPostExecute(jsonObject);
                        }
                    }.execute();
                }

                @Override
                public void updateItemOnServer(BaseItem item, int idLocalItem, int serverItemId, int state, boolean flagSyncLocalItems) {
                    final MakedOutlayOption option = (MakedOutlayOption) item;
                    int visitServerId = -1;
                    int optionServerId = -1;

                    // visit and procedure have to be referenced by their server ids
                    if (flagSyncLocalItems) {
                        try {
                            // The visit is resolved under "Appointment" and the procedure under
                            // "OutlayOption", and both are written back only after both lookups
                            // succeed.
                            visitServerId = HelperFactory.getHelper().getServerLocalIdDAO().getItemByLocalId("" + option.getVisit_id(),
                                    Appointment.class.getSimpleName()).getServer_id();
                            optionServerId = HelperFactory.getHelper().getServerLocalIdDAO().getItemByLocalId("" + option.getProcedure_id(),
                                    OutlayOption.class.getSimpleName()).getServer_id();
                            option.setVisit_id(visitServerId);
                            option.setProcedure_id(optionServerId + "");
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            if (visitServerId == -1 || optionServerId == -1) {
                                try {
                                    saveUpdatedItem(item.getId(), item.getUserId(), state);
                                } catch (NullPointerException e) {
                                    e.printStackTrace();
                                }
                                if (getCallback() != null)
                                    getCallback().finish();
                                return;
                            }
                        }
                    }

                    new AsyncTask<Void, Void, JSONObject>() {
                        @Override
                        protected JSONObject doInBackground(Void... params) {
                            JSONObject jsonObject = null;
                            try {
                                Log.e("JSON ADD", new Gson().toJson(option));
                                // Same argument order as the MakedOption update: body first, then
                                // serverItemId as a string.
                                jsonObject = RetrofitApi.updateProcedureHistories(option, serverItemId + "");
                            } catch (JSONException | NullPointerException e) {
                                jsonObject = null;
                            }
                            return jsonObject;
                        }

                        @Override
                        protected void onPostExecute(JSONObject jsonObject) {
                            Log.e("gotted Patient", "" + jsonObject);
                            if (jsonObject == null || !jsonObject.isNull("exception")) {
                                saveUpdatedItem(item.getId(), item.getUserId(), state);
                            } else if (flagSyncLocalItems) {
                                deleteUpdateItemFromTable(idLocalItem);
                            }
                            if (getCallback() != null)
                                getCallback().finish();
                            super.onPostExecute(jsonObject);
                        }
                    }.execute();
                }

                @Override
                public void deleteItemOnServer(int idLocalItem, int serverItemId, int state, boolean flagSyncLocalItems) {
                    new AsyncTask<Void, Void, JSONObject>() {
                        @Override
                        protected JSONObject doInBackground(Void... params) {
                            JSONObject jsonObject = null;
                            try {
                                // Deleted through the shared procedure history endpoint by server
                                // id, under the usual delete rule.
                                jsonObject = RetrofitApi.deleteProcedureHistories(serverItemId + "");
                            } catch (JSONException e) {
                                jsonObject = null;
                            }
                            return jsonObject;
                        }

                        @Override
                        protected void onPostExecute(JSONObject jsonObject) {
                            if (jsonObject != null) {
                                if (!jsonObject.isNull("exception")) {
                                    saveUpdatedItem(idLocalItem, SharedPreferencesAPI.readString("id"), state);
                                } else if (flagSyncLocalItems) {
                                    deleteUpdateItemFromTable(idLocalItem);
                                }
                            }
                            if (getCallback() != null)
                                getCallback().finish();
                            super.onPostExecute(jsonObject);
                        }
                    }.execute();
                }
            };
        }
        return procHistAccSyncType1;
    }

    /**
     * Returns the shared income synchronization. An income refers to a visit and a payment
     * account, and both are rewritten to server ids when flagSyncLocalItems is set.
     */
    public static Synchronization<Income> getFinHistSyncType1() {
        IncomeDAO incomeDAO = null;
        try {
            incomeDAO = HelperFactory.getHelper().getIncomeDAO();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        if (finHistSyncType1 == null) {
            finHistSyncType1 = new Synchronization(Application.getInstance(), incomeDAO, Income.class.getSimpleName()) {
                @Override
                public void saveItemOnServer(BaseItem item, int idLocalItem, int state, boolean flagSyncLocalItems) {
                    final Income income = (Income) item;
                    // cardServerId and visitServerId both start at -1, and both must change before
                    // the income is sent.
                    int cardServerId = -1;
                    int visitServerId = -1;

                    // visit and payment account have to be referenced by their server ids
                    if (flagSyncLocalItems) {
                        try {
                            // visitServerId receives the visit's server id from the Appointment
                            // mapping, and cardServerId receives the payment account's from the
                            // FinanceCard mapping. The two setters below use the same pairing.
                            visitServerId = HelperFactory.getHelper().getServerLocalIdDAO().getItemByLocalId("" + income.getVisit_id(),
                                    Appointment.class.getSimpleName()).getServer_id();
                            // Only SQLException is caught. A missing mapping throws
                            // NullPointerException from getServer_id(), which passes the catch,
                            // and the return inside finally then discards it. The setters come
                            // after both lookups, so a half-resolved income keeps its local ids.
                            cardServerId = HelperFactory.getHelper().getServerLocalIdDAO().getItemByLocalId("" + income.getPayment_account_id(),
                                    FinanceCard.class.getSimpleName()).getServer_id();
                            income.setVisit_id(visitServerId);
                            income.setPayment_account_id(cardServerId);
                        } catch (SQLException e) {
                            e.printStackTrace();
                        } finally {
                            // Example: visit 12 maps to 88, but account 2 has no mapping, so
                            // cardServerId stays -1 and the income goes back to saveUpdatedItem
                            // instead of being sent.
                            if (visitServerId == -1 || cardServerId == -1) {
                                try {
                                    saveUpdatedItem(item.getId(), item.getUserId(), state);
                                } catch (NullPointerException e) {
                                    e.printStackTrace();
                                }
                                if (getCallback() != null)
                                    getCallback().finish();
                                return;
                            }
                        }
                    }

                    // Constructed only after both ids on the income have been rewritten, so the
                    // body carries server ids when flagSyncLocalItems is set.
                    final FinanceHistoriesBody body = new FinanceHistoriesBody(income);
                    new AsyncTask<Void, Void, JSONObject>() {
                        @Override
                        protected JSONObject doInBackground(Void... params) {
                            JSONObject jsonObject = null;
                            try {
                                Log.e("JSON ADD", new Gson().toJson(body));
                                // Incomes and outgoings share addFinanceHistories. Only the model
                                // wrapped in FinanceHistoriesBody differs.
                                jsonObject = RetrofitApi.addFinanceHistories(body);
                                try {
                                    // Example: local income 14 answered with {"id": 310} calls
                                    // updateLocalIdWithServer(14, 310).
                                    int serverId = jsonObject.getInt("id");
                                    updateLocalIdWithServer(idLocalItem, serverId);
                                } catch (NullPointerException | JSONException | SQLException e) {
                                    e.printStackTrace();
                                }
                            } catch (JSONException e) {
                                jsonObject = null;
                            }
                            return jsonObject;
                        }

                        @Override
                        protected void onPostExecute(JSONObject jsonObject) {
                            Log.e("gotted Patient", "" + jsonObject);
                            if (jsonObject == null || !jsonObject.isNull("exception")) {
                                saveUpdatedItem(item.getId(), item.getUserId(), state);
                            } else if (flagSyncLocalItems) {
                                deleteUpdateItemFromTable(idLocalItem);
                            }
                            if (getCallback() != null)
                                getCallback().finish();
                            super.onPostExecute(jsonObject);
                        }
                    }.execute();
                }

                @Override
                public void updateItemOnServer(BaseItem item, int idLocalItem, int serverItemId, int state, boolean flagSyncLocalItems) {
                    final Income income = (Income) item;
                    int cardServerId = -1;
                    int visitServerId = -1;

                    // visit and payment account have to be referenced by their server ids
                    if (flagSyncLocalItems) {
                        try {
                            // As in saveItemOnServer, visitServerId holds the visit's server id
                            // and cardServerId the payment account's. setVisit_id and
                            // setPayment_account_id rely on that exact pairing.
                            visitServerId = HelperFactory.getHelper().getServerLocalIdDAO().getItemByLocalId("" + income.getVisit_id(),
                                    Appointment.class.getSimpleName()).getServer_id();
                            cardServerId = HelperFactory.getHelper().getServerLocalIdDAO().getItemByLocalId("" + income.getPayment_account_id(),
                                    FinanceCard.class.getSimpleName()).getServer_id();
                            income.setVisit_id(visitServerId);
                            income.setPayment_account_id(cardServerId);
                        } catch (SQLException e) {
                            e.printStackTrace();
                        } finally {
                            if (visitServerId == -1 || cardServerId == -1) {
                                try {
                                    saveUpdatedItem(item.getId(), item.getUserId(), state);
                                } catch (NullPointerException e) {
                                    e.printStackTrace();
                                }
                                if (getCallback() != null)
                                    getCallback().finish();
                                return;
                            }
                        }
                    }

                    // Built after both ids have been rewritten, so the update body carries the
                    // server visit and account ids when the flag is set.
                    final FinanceHistoriesBody body = new FinanceHistoriesBody(income);
                    new AsyncTask<Void, Void, JSONObject>() {
                        @Override
                        protected JSONObject doInBackground(Void... params) {
                            JSONObject jsonObject = null;
                            try {
                                Log.e("JSON ADD", new Gson().toJson(body));
                                // The update goes to the finance history endpoint shared with
                                // outgoings, addressed by serverItemId.
                                jsonObject = RetrofitApi.updateFinanceHistories(serverItemId + "", body);
                            } catch (JSONException | NullPointerException e) {
                                jsonObject = null;
                            }
                            return jsonObject;
                        }

                        @Override
                        protected void onPostExecute(JSONObject jsonObject) {
                            Log.e("gotted Patient", "" + jsonObject);
                            if (jsonObject == null || !jsonObject.isNull("exception")) {
                                saveUpdatedItem(item.getId(), item.getUserId(), state);
                            } else if (flagSyncLocalItems) {
                                deleteUpdateItemFromTable(idLocalItem);
                            }
                            if (getCallback() != null)
                                getCallback().finish();
                            super.onPostExecute(jsonObject);
                        }
                    }.execute();
                }

                // No delete request is made for incomes. The method neither calls the server nor
                // finishes the callback.
                @Override
                public void deleteItemOnServer(int idLocalItem, int serverItemId, int state, boolean flagSyncLocalItems) {}
            };
        }
        return finHistSyncType1;
    }

    /**
     * Returns the shared outgoing synchronization. It shares FinanceHistoriesBody and the finance
     * history endpoints with Income.
     */
    public static Synchronization<Outgoing> getFinHistSyncType2() {
        OutgoingDAO outgoingDAO = null;
        try {
            outgoingDAO = HelperFactory.getHelper().getOutgoingDAO();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        if (finHistSyncType2 == null) {
            finHistSyncType2 = new Synchronization(Application.getInstance(), outgoingDAO, Outgoing.class.getSimpleName()) {
                // Like an income, a replayed outgoing is sent with the server ids of its visit and
                // card, and stays queued while either has none.
                private boolean toServerIds(BaseItem item, int state, boolean flagSyncLocalItems) {
                    // With flagSyncLocalItems false the try body does nothing and true is
                    // returned, so the ids the caller set are sent unchanged.
                    Outgoing outgoing = (Outgoing) item;
                    try {
                        if (flagSyncLocalItems) {
                            // The visit id is written as soon as its lookup succeeds, before the
                            // card lookup runs. If the card lookup then fails, the Outgoing keeps
                            // the server visit id alongside its local card id.
                            outgoing.setVisit_id(HelperFactory.getHelper().getServerLocalIdDAO().getItemByLocalId("" + outgoing.getVisit_id(),
                                    Appointment.class.getSimpleName()).getServer_id());
                            outgoing.setPayment_account_id(HelperFactory.getHelper().getServerLocalIdDAO().getItemByLocalId("" + outgoing.getPayment_account_id(),
                                    FinanceCard.class.getSimpleName()).getServer_id());
                        }
                        return true;
                    } catch (SQLException | NullPointerException e) {
                        e.printStackTrace();
                        // On failure, toServerIds re-saves the item and finishes the callback
                        // itself, so a caller must return at once when it yields false, as both
                        // hooks below do.
                        saveUpdatedItem(item.getId(), item.getUserId(), state);
                        if (getCallback() != null) getCallback().finish();
                        return false;
                    }
                }

                @Override
                public void saveItemOnServer(BaseItem item, int idLocalItem, int state, boolean flagSyncLocalItems) {
                    if (!toServerIds(item, state, flagSyncLocalItems)) return;
                    // Built after toServerIds, so with the flag set the body holds server ids.
                    final FinanceHistoriesBody body = new FinanceHistoriesBody((Outgoing) item);
                    new AsyncTask<Void, Void, JSONObject>() {
                        @Override
                        protected JSONObject doInBackground(Void... params) {
                            JSONObject jsonObject = null;
                            try {
                                Log.e("JSON ADD", new Gson().toJson(body));
                                // Outgoings share addFinanceHistories with incomes, wrapped in the
                                // same FinanceHistoriesBody type.
                                jsonObject = RetrofitApi.addFinanceHistories(body);
                                try {
                                    // Example: local outgoing 5 answered with {"id": 412} calls
                                    // updateLocalIdWithServer(5, 412).
                                    int serverId = jsonObject.getInt("id");
                                    updateLocalIdWithServer(idLocalItem, serverId);
                                } catch (NullPointerException | JSONException | SQLException e) {
                                    e.printStackTrace();
                                }

                            } catch (JSONException e) {
                                jsonObject = null;
                            }
                            return jsonObject;
                        }

                        @Override
                        protected void onPostExecute(JSONObject jsonObject) {
                            Log.e("gotted Patient", "" + jsonObject);
                            if (jsonObject == null || !jsonObject.isNull("exception")) {
                                saveUpdatedItem(item.getId(), item.getUserId(), state);
                            } else if (flagSyncLocalItems) {
                                deleteUpdateItemFromTable(idLocalItem);
                            }
                            if (getCallback() != null)
                                getCallback().finish();
                            super.onPostExecute(jsonObject);
                        }
                    }.execute();
                }

                @Override
                public void updateItemOnServer(BaseItem item, int idLocalItem, int serverItemId, int state, boolean flagSyncLocalItems) {
                    // The update path uses the same helper, so add and update rewrite ids in the
                    // same way and stop at the same point on a missing mapping.
                    if (!toServerIds(item, state, flagSyncLocalItems)) return;
                    final FinanceHistoriesBody body = new FinanceHistoriesBody((Outgoing) item);
                    new AsyncTask<Void, Void, JSONObject>() {
                        @Override
                        protected JSONObject doInBackground(Void... params) {
                            JSONObject jsonObject = null;
                            try {
                                Log.e("JSON ADD", new Gson().toJson(body));
                                // Addressed by serverItemId on the finance history endpoint shared
                                // with incomes.
                                jsonObject = RetrofitApi.updateFinanceHistories(serverItemId + "", body);
                            } catch (JSONException | NullPointerException e) {
                                jsonObject = null;
                            }
                            return jsonObject;
                        }

                        @Override
                        protected void onPostExecute(JSONObject jsonObject) {
                            Log.e("gotted Patient", "" + jsonObject);
                            if (jsonObject == null || !jsonObject.isNull("exception")) {
                                saveUpdatedItem(item.getId(), item.getUserId(), state);
                            } else if (flagSyncLocalItems) {
                                deleteUpdateItemFromTable(idLocalItem);
                            }
                            if (getCallback() != null)
                                getCallback().finish();
                            super.onPostExecute(jsonObject);
                        }
                    }.execute();
                }

                // As for incomes, an outgoing delete sends nothing and leaves the local entry and
                // the callback untouched.
                @Override
                public void deleteItemOnServer(int idLocalItem, int serverItemId, int state, boolean flagSyncLocalItems) {}
            };
        }
        // Returns the single Outgoing instance, built with the DAO from the first call.
        return finHistSyncType2;
    }
}
