/*
 * Holds the app's shared keys and values: preference keys matching the user JSON fields, ORM table
 * names, item state and transaction type codes, date patterns and picker colours.
 */
package tech.ralrera.drblog;

public class Constants {



    public static final String SHARED_PREFERENCES_DEFAULT = "default";

    /**
     * These keys serve twice: SharedPreferencesAPI reads them as JSON field names and stores
     * values under the same names.
     */
    public static final String ID = "id";
    public static final String USER_GROUP_ID = "user_group_id";
    public static final String FIRST_NAME = "first_name";
    public static final String MIDDLE_NAME = "middle_name";
    public static final String LAST_NAME = "last_name";
    public static final String EMAIL = "email";
    public static final String PHONE = "phone";
    public static final String EXPIRED = "expired_at";
    public static final String STATUS = "status";
    public static final String TARIF_ID = "tarif_id";
    public static final String TARIF_TITLE = "title";
    public static final String TARIF_VALID_FOR = "valid_for";

    public static final String AUTH_KEY = "auth_key";

    /**
     * Returned by SharedPreferencesAPI.readString when a key has never been saved.
     */
    public static final String DEFAUL_VALUE = "defaul value";


    public static final int DATABASE_VERSION =  26;

    public static final String APPOINTMENTS_TABLE = "appointments";
    public static final String PATIENTS_TABLE =  "patients";
    public static final String OPTIONS_TABLE =  "options";
    public static final String MAKED_OPTIONS_TABLE =  "maked_options_table";

    public static final String FINANCE_CARD_TABLE = "finance_card";
    public static final String OUTGOUING_TABLE = "outgouing";
    public static final String TRANSFER_TABLE = "tranfer";

    public static final String INCOME_TABLE = "income";
    public static final String CATEGORY_TABLE = "categories";
    public static final String OUTLAY_CATEGORY_TABLE = "outlay_category";
    public static final String OUTLAY_OPTION_TABLE = "outlay_option";
    public static final String MAKED_OUTLAY_OPTIONS_TABLE =  "maked_outlay_options_table";
    /**
     * The version is appended to the name, so with version 26 the database is "drblog26"; raising
     * the version points at a new database name.
     */
    public static final String DATABASE_NAME = "drblog"+DATABASE_VERSION;


    public static final int ITEM_STATE_NEW = 1;
    public static final int ITEM_STATE_UPDATED = 2;
    public static final int ITEM_STATE_DELETED = 3;

    /**
     * Patterns in SimpleDateFormat letters: MM is month, mm minutes and HH a 24-hour hour;
     * DATE_FORMAT3 and DATE_FORMAT2 put the year first, so text in them sorts in time order.
     */
    public static final String DATE_FORMAT = "EE, dd.MM.yyyy HH:mm";
    public static final String DATE_FORMAT3 = "yyyy-MM-dd HH:mm:ss";

    public static final String DATE_FORMAT2 = "yyyy-MM-dd";
    public static final String SMALL_DATE_FORMAT = "dd.MM.yyyy";


    /**
     * Hex colour strings with alpha first; COLOR_PICK_10 has six digits and so gives only the RGB
     * part.
     */
    public static final String COLOR_PICK_1 = "#FFF7B37D";//Оранжевый
    public static final String COLOR_PICK_2 = "#FF6EBE95";//Зелёный
    public static final String COLOR_PICK_3 = "#FFC37168";//Сединение
    public static final String COLOR_PICK_4 = "#FFF8B552";//Жёлтый
    public static final String COLOR_PICK_5 = "#FF747475";//Серый
    public static final String COLOR_PICK_6 = "#FF0099CC";//Синий
    public static final String COLOR_PICK_7 = "#FF59DBE0";//Голубой
    public static final String COLOR_PICK_8 = "#FFFFBB33";//Оранжевый тёмный
    public static final String COLOR_PICK_9 = "#FFAA66CC";//Фиоветовый
    public static final String COLOR_PICK_10 = "#292929";//Чёорный

    /**
     * Transaction kinds starting at 0, unlike the item state codes, which start at 1.
     */
    public static final int TYPE_INCOME = 0;
    public static final int TYPE_OUTGOING = 1;
    public static final int TYPE_TRANSFER = 2;












}
