/*
 * Opens the application's SQLite database through ORMLite, creates the model tables when the file
 * is first made, and hands out one cached DAO per model type. Each getter builds its DAO on first
 * call from the helper's connection source and then returns that same instance. close() sets every
 * cached DAO back to null, so the next call builds a fresh one. onCreate creates fifteen tables,
 * and a SQLException there is logged and rethrown unchecked. DATABASE_NAME and DATABASE_VERSION
 * both carry the number 26. A new name makes SQLite open a different file, while a higher version
 * alone calls onUpgrade.
 */
package tech.ralrera.drblog.ORM;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

import tech.ralrera.drblog.model.Appointment;
import tech.ralrera.drblog.model.Category;
import tech.ralrera.drblog.model.FinanceCard;
import tech.ralrera.drblog.model.FinanceTransfer;
import tech.ralrera.drblog.model.Income;
import tech.ralrera.drblog.model.MakedOption;
import tech.ralrera.drblog.model.MakedOutlayOption;
import tech.ralrera.drblog.model.Option;
import tech.ralrera.drblog.model.Outgoing;
import tech.ralrera.drblog.model.OutlayCategory;
import tech.ralrera.drblog.model.OutlayOption;
import tech.ralrera.drblog.model.Patient;
import tech.ralrera.drblog.model.appointments.ServerLocalAppointmentsID;
import tech.ralrera.drblog.model.patients.ServerLocalItemId;
import tech.ralrera.drblog.model.patients.UpdatedItems;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

    /**
     * Log tag used for the table-creation error in onCreate.
     */
    private static final String TAG = DatabaseHelper.class.getSimpleName();

    // name of the database file for your application

    private static final String DATABASE_NAME = "drblog26";

    // any time you make changes to your database objects, you may have to increase the database version

    private static final int DATABASE_VERSION = 26;

    /**
     * Each cached DAO field below stays null until its getter first runs, and close() sets it back
     * to null.
     */
    private PatientDAO patientDAO = null;



    private AppointmentDAO appointmentsDao = null;

    private OptionDAO optionDao = null;

    private MakedOptionDAO makedOptionDAO = null;

    private CategoryDao categoryDAO = null;

    private FinanceCardDAO financeCardDAO = null;

    private OutlayCategoryDAO outlayCategoryDAO = null;

    private OutlayOptionDAO outlayOptionDAO = null;

    private MakedOutlayOptionDAO makedOutlayOptionDAO = null;

    private FinanceTransferDAO financeTransferDAO = null;

    private IncomeDAO incomeDAO = null;

    private OutgoingDAO outgoingDAO = null;

    private UpdatedItemsDAO updatedItemsDao = null;

    private ServerLocalItemIdDAO serverLocalItemIdDAO = null;

    private ServerLocalAppointmentIdDAO serverLocalAppoitmentIdDAO = null;




    public DatabaseHelper(Context context) {

        // A null cursor factory makes SQLite use its default cursors; the name and version decide
        // which file is opened and whether onCreate or onUpgrade runs.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);

    }



    /**
     *
     * This is called when the database is first created. Usually you should call createTable statements here to create

     * the tables that will store your data.

     */

    @Override

    public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {

        try {

            // Columns come from each model class's ORMLite annotations; a model class added
            // without an entry here has no table, so queries through its DAO fail.
            TableUtils.createTable(connectionSource, Patient.class);
            TableUtils.createTable(connectionSource, Appointment.class);
            TableUtils.createTable(connectionSource, Option.class);
            TableUtils.createTable(connectionSource, MakedOption.class);
            TableUtils.createTable(connectionSource, Category.class);
            TableUtils.createTable(connectionSource, FinanceCard.class);
            TableUtils.createTable(connectionSource, OutlayOption.class);
            TableUtils.createTable(connectionSource, OutlayCategory.class);
            TableUtils.createTable(connectionSource, MakedOutlayOption.class);
            TableUtils.createTable(connectionSource, FinanceTransfer.class);
            TableUtils.createTable(connectionSource, Income.class);
            TableUtils.createTable(connectionSource, Outgoing.class);
            TableUtils.createTable(connectionSource, UpdatedItems.class);
            TableUtils.createTable(connectionSource, ServerLocalItemId.class);
            TableUtils.createTable(connectionSource, ServerLocalAppointmentsID.class);

        } catch (SQLException e) {

            // The database name is logged so the message shows which file could not be set up.
            Log.e(TAG, "error creating DB " + DATABASE_NAME);

            // Wrapping in RuntimeException lets the failure leave onCreate, whose signature allows
            // no checked exception, so opening the database fails.
            throw new RuntimeException(e);

        }

    }



    /**
     *
     * This is called when your application is upgraded and it has a higher version number. Nothing is migrated.

     **/
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int oldVersion, int newVersion) {
    }

    /**
     * Built on the first call from the helper's connection source and reused afterwards; every DAO
     * getter in this class follows the same pattern.
     */
    public FinanceTransferDAO getFinanceTransferDAO() throws SQLException {

        if(financeTransferDAO == null) {

            financeTransferDAO = new FinanceTransferDAO(getConnectionSource(), FinanceTransfer.class);

        }

        Log.d("cr db", "person");

        return financeTransferDAO;

    }

    public IncomeDAO getIncomeDAO() throws SQLException {

        if(incomeDAO == null) {

            incomeDAO = new IncomeDAO(getConnectionSource(), Income.class);

        }

        Log.d("cr db", "person");

        return incomeDAO;

    }

    public OutgoingDAO getOutgoingDAO() throws SQLException {

        if(outgoingDAO == null) {

            outgoingDAO = new OutgoingDAO(getConnectionSource(), Outgoing.class);

        }

        Log.d("cr db", "person");

        return outgoingDAO;

    }

    public MakedOutlayOptionDAO getMakedOutlayOptionDAO() throws SQLException {

        if(makedOutlayOptionDAO == null) {

            makedOutlayOptionDAO = new MakedOutlayOptionDAO(getConnectionSource(), MakedOutlayOption.class);

        }

        Log.d("cr db", "person");

        return makedOutlayOptionDAO;

    }

    public OutlayOptionDAO getOutlayOptionDAO() throws SQLException {

        if(outlayOptionDAO == null) {

            outlayOptionDAO = new OutlayOptionDAO(getConnectionSource(), OutlayOption.class);

        }

        Log.d("cr db", "person");

        return outlayOptionDAO;

    }

    public OutlayCategoryDAO getOutlayCategoryDAO() throws SQLException {

        if(outlayCategoryDAO == null) {

            outlayCategoryDAO = new OutlayCategoryDAO(getConnectionSource(), OutlayCategory.class);

        }

        Log.d("cr db", "person");

        return outlayCategoryDAO;

    }

    public FinanceCardDAO getFinanceCardDAO() throws SQLException {

        if(financeCardDAO == null) {

            financeCardDAO = new FinanceCardDAO(getConnectionSource(), FinanceCard.class);

        }

        Log.d("cr db", "person");

        return financeCardDAO;

    }

    /**
     * The Patient DAO is cached in patientDAO.
     */
    public PatientDAO getPatientDAO() throws SQLException {

        if(patientDAO == null) {

            patientDAO = new PatientDAO(getConnectionSource(), Patient.class);

        }

        Log.d("cr db", "person");

        return patientDAO;

    }

    /**
     * CategoryDao's saveListItems reaches this getter again through HelperFactory to run its
     * update and create calls.
     */
    public CategoryDao getCategoryDao() throws SQLException {

        if(categoryDAO == null) {

            categoryDAO = new CategoryDao(getConnectionSource(), Category.class);

        }

        Log.d("cr db", "person");

        return categoryDAO;

    }

    public OptionDAO getOptionDAO() throws SQLException {

        if(optionDao == null) {

            optionDao = new OptionDAO(getConnectionSource(), Option.class);

        }

        Log.d("cr db", "person");

        return optionDao;

    }

    public MakedOptionDAO getMakedOptionDAO() throws SQLException {

        if(makedOptionDAO == null) {

            makedOptionDAO = new MakedOptionDAO(getConnectionSource(), MakedOption.class);

        }

        Log.d("cr db", "person");

        return makedOptionDAO;

    }

    /**
     * The DAO constructors are protected, so this helper, in the same package, is where they get
     * created.
     */
    public AppointmentDAO getAppointmentDAO() throws SQLException {

        if(appointmentsDao == null) {

            appointmentsDao = new AppointmentDAO(getConnectionSource(), Appointment.class);

        }

        Log.d("cr db", "person");

        return appointmentsDao;

    }


    public UpdatedItemsDAO getUpdatedItemDAO() throws SQLException {

        if(updatedItemsDao == null) {

            updatedItemsDao = new UpdatedItemsDAO(getConnectionSource(),UpdatedItems.class);

        }

        Log.d("cr db", "person");

        return updatedItemsDao;

    }

    /**
     * Shared by the item DAOs' saveListItems methods, which read and add server-to-local id
     * mappings through it.
     */
    public ServerLocalItemIdDAO getServerLocalIdDAO() throws SQLException {

        if(serverLocalItemIdDAO == null) {

            serverLocalItemIdDAO = new ServerLocalItemIdDAO(getConnectionSource(),ServerLocalItemId.class);

        }

        Log.d("cr db", "person");

        return serverLocalItemIdDAO;

    }


    /**
     * Serves the separate ServerLocalAppointmentsID table; the appointment saving shown maps ids
     * through getServerLocalIdDAO instead.
     */
    public ServerLocalAppointmentIdDAO getServerLocalAppointmentIdDAO() throws SQLException {

        if (serverLocalAppoitmentIdDAO == null){

            serverLocalAppoitmentIdDAO = new ServerLocalAppointmentIdDAO(getConnectionSource(),
                    ServerLocalAppointmentsID.class);
        }

        android.util.Log.d("cr db","aappointmentID");

        return serverLocalAppoitmentIdDAO;
    }

    /**
     *
     * Close the database connections and clear any cached DAOs.
     **/

    @Override

    public void close() {

        // super.close() releases the connections first; nulling the fields then makes each getter
        // build a new DAO on its next call instead of reusing one tied to the closed connection
        // source.
        super.close();

        patientDAO = null;

        appointmentsDao = null;

        optionDao = null;

        makedOptionDAO = null;

        categoryDAO = null;

        financeCardDAO = null;

        outlayCategoryDAO = null;

        outlayOptionDAO = null;

        makedOutlayOptionDAO = null;

        financeTransferDAO = null;

        incomeDAO = null;

        outgoingDAO = null;

        updatedItemsDao = null;

        serverLocalItemIdDAO = null;

        serverLocalAppoitmentIdDAO = null;

    }



}
