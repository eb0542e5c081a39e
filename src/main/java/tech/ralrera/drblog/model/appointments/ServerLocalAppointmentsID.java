/*
 * Stores one pairing of a server visit id with a local appointment id as an ORMLite row with its
 * own generated key; the class exposes no accessors for these columns.
 */
package tech.ralrera.drblog.model.appointments;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Maps a server visit id to a local appointment id.
 */
@DatabaseTable(tableName = "server_local_appointments_id")
public class ServerLocalAppointmentsID {

    @DatabaseField(generatedId = true, dataType = DataType.INTEGER)
    private int id;

    @DatabaseField(dataType = DataType.INTEGER)
    private int server_id;

    @DatabaseField(dataType = DataType.INTEGER)
    private int local_id;

    public ServerLocalAppointmentsID() {
    }
}
