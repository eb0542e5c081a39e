/*
 * Reads ServerLocalAppointmentsID rows, which pair an appointment's server id with its local id.
 * Besides loading every row, it looks a pair up from either side. Each lookup builds an ORMLite
 * equality query on one column and returns the first match, or null when there is none.
 */
package tech.ralrera.drblog.ORM;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import tech.ralrera.drblog.model.appointments.ServerLocalAppointmentsID;

public class ServerLocalAppointmentIdDAO extends BaseDaoImpl<ServerLocalAppointmentsID, Integer> {

    protected ServerLocalAppointmentIdDAO(ConnectionSource connectionSource,
                                          Class<ServerLocalAppointmentsID> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }


    public List<ServerLocalAppointmentsID> getAllAppointments() throws SQLException {
        return queryForAll();
    }


    /**
     * The argument is matched against server_id. Returns null when no mapping exists, and the
     * first match otherwise.
     */
    public ServerLocalAppointmentsID getAppointmentByServerId(String server_id) throws SQLException {
        QueryBuilder<ServerLocalAppointmentsID, Integer> queryBuilder = queryBuilder();
        queryBuilder.where().eq("server_id", server_id);
        PreparedQuery<ServerLocalAppointmentsID> preparedQuery = queryBuilder.prepare();
        ArrayList<ServerLocalAppointmentsID> goalList = (ArrayList<ServerLocalAppointmentsID>) query(preparedQuery);

        return goalList.size() != 0 ? goalList.get(0) : null;
    }

    /**
     * Works like getAppointmentByServerId but on the local_id column, with the id passed as a
     * string. It returns null when no mapping exists, and if local ids repeat only the first row
     * the query yields is used.
     */
    public ServerLocalAppointmentsID getAppointmentByLocalId(String local_id) throws SQLException {
        QueryBuilder<ServerLocalAppointmentsID, Integer> queryBuilder = queryBuilder();
        queryBuilder.where().eq("local_id", local_id);
        PreparedQuery<ServerLocalAppointmentsID> preparedQuery = queryBuilder.prepare();
        ArrayList<ServerLocalAppointmentsID> goalList = (ArrayList<ServerLocalAppointmentsID>) query(preparedQuery);

        return goalList.size() != 0 ? goalList.get(0) : null;
    }


}
