/*
 * Reads and imports appointment rows through ORMLite. The generic ItemDAO methods pass through to
 * appointment lookups that filter by user_id, id or day. saveListAppointments takes appointments
 * that carry server ids and translates both the appointment id and the patient id through the
 * ServerLocalItemId mapping table. It converts the dates and then updates the mapped local row, or
 * creates a new row plus a mapping entry. It reaches other DAOs through HelperFactory.getHelper(),
 * so that helper must be usable first.
 */
package tech.ralrera.drblog.ORM;

import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import tech.ralrera.drblog.ORM.synchronization.ItemDAO;
import tech.ralrera.drblog.Util;
import tech.ralrera.drblog.model.Appointment;
import tech.ralrera.drblog.model.Patient;
import tech.ralrera.drblog.model.patients.ServerLocalItemId;

public class AppointmentDAO extends ItemDAO<Appointment, Integer> {

    protected AppointmentDAO(ConnectionSource connectionSource, Class<Appointment> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    @Override
    public List<Appointment> getItems() throws SQLException {
        return getAllAppointments();
    }

    @Override
    public List<Appointment> getItems(String user_id) throws SQLException {
        return getAllAppointments(user_id);
    }

    @Override
    public Appointment getItemById(int id) throws SQLException {
        return getAppointmentById(id);
    }

    /**
     * Returns null for every key, so callers looking appointments up by key never get a result
     * here.
     */
    @Override
    public Appointment getItemByKey(String key) throws SQLException {
        return null;
    }


    @Override
    public void saveListItems(LinkedList<Appointment> listItems) throws SQLException {
        saveListAppointments(listItems);
    }

    public List<Appointment> getAllAppointments() throws SQLException {
        return queryForAll();
    }

    public List<Appointment> getAllAppointments(String user_id) throws SQLException {
        QueryBuilder<Appointment, Integer> queryBuilder = queryBuilder();
        queryBuilder.where().eq("user_id", user_id );
        PreparedQuery<Appointment> preparedQuery = queryBuilder.prepare();
        ArrayList<Appointment> goalList = (ArrayList<Appointment>) query(preparedQuery);
        return goalList;
    }

    public Appointment getAppointmentById(Integer id) throws SQLException {
        QueryBuilder<Appointment, Integer> queryBuilder = queryBuilder();
        queryBuilder.where().eq("id", id);
        PreparedQuery<Appointment> preparedQuery = queryBuilder.prepare();
        List<Appointment> goalList = query(preparedQuery);
        // An empty result gives null instead of an exception, so callers must check for it; if
        // several rows matched, only the first is returned.
        return goalList.isEmpty() ? null : goalList.get(0);
    }

    public ArrayList<Appointment> getAppointmentWithSameDay(String day) throws SQLException {
        QueryBuilder<Appointment, Integer> queryBuilder = queryBuilder();
        // Day is compared as an exact string, so it has to be in the form Util.getDayFromDate
        // produces, which is how saveListAppointments fills this column.
        queryBuilder.where().eq("day", day);
        PreparedQuery<Appointment> preparedQuery = queryBuilder.prepare();
        ArrayList<Appointment> goalList = (ArrayList<Appointment>) query(preparedQuery);
        return goalList;
    }

    public ArrayList<Appointment> getAppointmentWithSameDay(String day, String user_id) throws SQLException {
        QueryBuilder<Appointment, Integer> queryBuilder = queryBuilder();
        queryBuilder.where().eq("day", day).and().eq("user_id", user_id);
        PreparedQuery<Appointment> preparedQuery = queryBuilder.prepare();
        ArrayList<Appointment> goalList = (ArrayList<Appointment>) query(preparedQuery);
        return goalList;
    }

    public void saveListAppointments(LinkedList<Appointment> list) throws SQLException{

        for (int i = 0; i < list.size(); i++) {

            // The mapping lookup uses the appointment's server id as text plus the Appointment
            // table name, and it runs before the id field is overwritten further down.
            ServerLocalItemId idMap = HelperFactory.getHelper().getServerLocalIdDAO().getItemByServerId(list.get(i).getId() + "",
                    Appointment.class.getSimpleName());
            Appointment appointment;

            int localPatientIdApp;

            appointment = list.get(i);
            // appointments whose patient has no local mapping are skipped
            try {
                localPatientIdApp = HelperFactory.getHelper().getServerLocalIdDAO().getItemByServerId(appointment.getPatientId() + ""
                        , Patient.class.getSimpleName()).getLocal_id();
            } catch (NullPointerException e){
                e.printStackTrace();
                continue;
            }
            // The patient's server id is replaced by its local id, so the stored appointment
            // points at the local patient row.
            appointment.setPatientId(localPatientIdApp);
            appointment.setStartDate(Util.convertServerVisitDateToLocal(appointment.getStartDate()));
            appointment.setEndDate(Util.convertServerVisitDateToLocal(appointment.getEndDate()));
            // Day is derived only after the start date is converted, so it comes from the
            // converted value, not the server value.
            appointment.setDay(Util.getDayFromDate(appointment.getStartDate()));


                // Update happens only when a mapping exists and its local row is still there. For
                // example, server id 42 mapped to local 7 with row 7 present updates row 7. A
                // mapping whose row is gone falls through, creating a new row and another mapping
                // entry.
                if (idMap != null && getAppointmentById(idMap.getLocal_id()) != null) {
                    appointment.setId(idMap.getLocal_id());
                    HelperFactory.getHelper().getAppointmentDAO().update(appointment);
                } else {
                    ServerLocalItemId idTable = new ServerLocalItemId();
                    idTable.setTable_name(Appointment.class.getSimpleName());
                    // The server id is read before create and the local id after it, because both
                    // come from the same id field in turn, so these steps must keep this order.
                    idTable.setServer_id(appointment.getId());
                    HelperFactory.getHelper().getAppointmentDAO().create(appointment);
                    idTable.setLocal_id(appointment.getId());
                    HelperFactory.getHelper().getServerLocalIdDAO().create(idTable);
                }
        }

        List<ServerLocalItemId> localItemIds =
                HelperFactory.getHelper().getServerLocalIdDAO().
                        getAllItems();
        if (localItemIds != null) {
            localItemIds.toString();
        }


    }


}
