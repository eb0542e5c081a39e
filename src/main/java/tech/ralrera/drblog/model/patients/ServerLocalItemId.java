package tech.ralrera.drblog.model.patients;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Maps a server id to the local id of a row in the table named by table_name (the model's simple
 * class name).
 */
@DatabaseTable(tableName = "server_local_item_id")
public class ServerLocalItemId {

    @DatabaseField(generatedId = true, dataType = DataType.INTEGER)
    private int id;

    @DatabaseField(dataType = DataType.INTEGER)
    private int server_id;

    @DatabaseField(dataType = DataType.INTEGER)
    private int local_id;

    @DatabaseField(dataType = DataType.STRING)
    private String table_name;

    public ServerLocalItemId() {
    }

    public int getServer_id() {
        return server_id;
    }

    public void setServer_id(int server_id) {
        this.server_id = server_id;
    }

    public int getLocal_id() {
        return local_id;
    }

    public void setLocal_id(int local_id) {
        this.local_id = local_id;
    }

    public void setTable_name(String table_name) {
        this.table_name = table_name;
    }
}
