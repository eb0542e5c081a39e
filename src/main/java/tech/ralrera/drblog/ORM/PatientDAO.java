/*
 * Reads and writes the local patient table on top of ItemDAO, where the generic getItems,
 * getItemById and getItemByKey overrides forward to patient queries and the key is the email
 * column. Each lookup builds an ORMLite equality query on one column and returns the first row, or
 * null when nothing matches. saveListItems merges patients received from the server into the local
 * table. It uses ServerLocalItemId mapping rows tagged with the Patient class's simple name to
 * choose between updating an existing local row and inserting a new row together with its mapping.
 * Both DAOs are reached through HelperFactory.getHelper().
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
import tech.ralrera.drblog.model.Patient;
import tech.ralrera.drblog.model.patients.ServerLocalItemId;

public class PatientDAO extends ItemDAO<Patient, Integer> {

    protected PatientDAO(ConnectionSource connectionSource,
                         Class<Patient> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    @Override
    public List<Patient> getItems() throws SQLException {
        return getAllPatients();
    }

    @Override
    public List<Patient> getItems(String user_id) throws SQLException {
        return getAllPatients(user_id);
    }

    @Override
    public Patient getItemById(int id) throws SQLException {
        return getPatientById(id);
    }

    @Override
    public Patient getItemByKey(String key) throws SQLException {
        return getPaientByEmail(key);

    }

    public List<Patient> getAllPatients() throws SQLException {
        return queryForAll();
    }

    /**
     * Returns every patient whose user_id column equals the argument, or an empty list when none
     * match.
     */
    public List<Patient> getAllPatients(String user_id) throws SQLException {

        QueryBuilder<Patient, Integer> queryBuilder = queryBuilder();

        queryBuilder.where().eq("user_id", user_id);

        PreparedQuery<Patient> preparedQuery = queryBuilder.prepare();
        ArrayList<Patient> goalList = (ArrayList<Patient>) query(preparedQuery);

        return goalList;
    }

    /**
     * Queries the id column with a query builder; null means no match, and if several rows matched
     * only the first would be returned.
     */
    public Patient getPatientById(int id) throws SQLException {
        QueryBuilder<Patient, Integer> queryBuilder = queryBuilder();
        queryBuilder.where().eq("id", id);
        PreparedQuery<Patient> preparedQuery = queryBuilder.prepare();
        ArrayList<Patient> goalList = (ArrayList<Patient>) query(preparedQuery);

        return goalList.size() != 0 ? goalList.get(0) : null;
    }

    /**
     * getItemByKey routes here, so the email column serves as the patient's lookup key; returns
     * null when no patient has that email.
     */
    public Patient getPaientByEmail(String email) throws SQLException {
        QueryBuilder<Patient, Integer> queryBuilder = queryBuilder();
        queryBuilder.where().eq("email", email);
        PreparedQuery<Patient> preparedQuery = queryBuilder.prepare();
        ArrayList<Patient> goalList = (ArrayList<Patient>) query(preparedQuery);

        return goalList.size() != 0 ? goalList.get(0) : null;
    }


    @Override
    public void saveListItems(LinkedList<Patient> listPatient) throws SQLException {

        for (int i = 0; i < listPatient.size(); i++) {

            // The incoming id is the server id, turned into a string (42 becomes "42") and looked
            // up only among mappings whose table name is "Patient".
            ServerLocalItemId idMap = HelperFactory.getHelper().getServerLocalIdDAO().getItemByServerId(listPatient.get(i).getId() + "", Patient.class.getSimpleName());
            // Updates only when a mapping exists and its local row is still present; a mapping
            // that points at a missing row falls through to the insert branch, which adds a new
            // patient and another mapping for the same server id.
            if (idMap != null && getPatientById(idMap.getLocal_id()) != null) {


                Patient patient = listPatient.get(i);
                // Replaces the server id with the local id on the caller's object so that update()
                // targets the existing row; for example, server 42 mapped to local 7 updates row
                // 7.
                patient.setId(idMap.getLocal_id());
                HelperFactory.getHelper().getPatientDAO().update(patient);
            } else {

                Patient patient = listPatient.get(i);
                ServerLocalItemId idTable = new ServerLocalItemId();
                idTable.setTable_name(Patient.class.getSimpleName());
                // Read before create(), because afterwards getId() no longer returns the server
                // id.
                idTable.setServer_id(patient.getId());
                HelperFactory.getHelper().getPatientDAO().create(patient);

                // create() has put the new local id on the patient.
                int localPatientId = patient.getId();
                idTable.setLocal_id(localPatientId);
                // The mapping is written only after the patient insert, because it needs the
                // generated local id.
                HelperFactory.getHelper().getServerLocalIdDAO().create(idTable);
            }
        }


        List<ServerLocalItemId> localItemIds = HelperFactory.getHelper().getServerLocalIdDAO().getAllItems();
        if (localItemIds != null)
            localItemIds.toString();
    }


}
