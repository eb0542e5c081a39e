/*
 * Turns server JSON arrays into model lists for local storage, converts between the server's and
 * the app's date text, and shows simple modal dialogs. Each parser walks its array in order,
 * copies named fields onto a new model object, and for categories, cards, procedures and procedure
 * histories skips rows whose deleted flag is non-zero. The history parsers and the
 * getProcedure/getOutProcedure filters call the database helper from HelperFactory to turn server
 * ids into local ids through the server-to-local id mapping. Those mappings for visits, cards,
 * categories and procedures therefore need to be stored before these methods run, or the affected
 * rows get a sentinel id or are dropped. ProceduresHistories and FinanceHistories hold the split
 * results as two typed lists.
 */
package tech.ralrera.drblog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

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
import tech.ralrera.drblog.model.Tarif;
import tech.ralrera.drblog.model.patients.ServerLocalItemId;
import tech.ralrera.drblog.rest.CategoryBody;
import tech.ralrera.drblog.rest.ProcedureBody;

public class Util {

    /**
     * Builds and shows at once an alert with a fixed title and one negative button that only
     * dismisses it. setCancelable(false) stops back presses and outside taps from closing it, so
     * the button is the only way out. The context has to be one that can show a window, such as an
     * Activity.
     */
    public static void showErrorMessage(String error, Context context){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Ошибка").setMessage(error).setCancelable(false)
                .setNegativeButton("ОК", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog , int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();

    }
    /**
     * Same dialog as showErrorMessage, but the caller chooses the title.
     */
    public static void showMessage(String title, String message, Context context){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title).setMessage(message).setCancelable(false)
                .setNegativeButton("ОК", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog , int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();

    }
    /**
     * Builds one Patient per array element, in array order. A missing key makes getString or
     * getInt throw JSONException, which aborts the whole list rather than skipping one patient.
     */
    public static LinkedList<Patient> getPatientsListFromJSON(JSONArray jsonArray) throws JSONException{
        LinkedList<Patient>patients = new LinkedList<Patient>();
        for(int i = 0; i < jsonArray.length(); i++){
            JSONObject jsonPatient = jsonArray.getJSONObject(i);
            Patient patient = new Patient();
            // Only id is read as a number here; the group and user ids are kept as text, unlike
            // the visit parser, which reads them as ints.
            patient.setId(jsonPatient.getInt("id"));
            patient.setUser_group_id(jsonPatient.getString("user_group_id"));
            patient.setUser_id(jsonPatient.getString("user_id"));
            patient.setCard_number(jsonPatient.getString("card_number"));
            // For a JSON null, org.json's getString returns the text "null", so each optional
            // field is compared with that literal and stored as an empty string instead.
            // created_at and updated_at get no such check and can end up holding "null".
            String first_name = "";
            if(!jsonPatient.getString("first_name").equals("null")) {
                 first_name = jsonPatient.getString("first_name");
            }
            patient.setFirst_name(first_name);
            String middle_name = "";
            if(!jsonPatient.getString("middle_name").equals("null")) {
                middle_name = jsonPatient.getString("middle_name");
            }
            patient.setMiddle_name(middle_name);
            String last_name = "";
            if(!jsonPatient.getString("last_name").equals("null")) {
                last_name = jsonPatient.getString("last_name");
            }
            patient.setLast_name(last_name);
            String phone = "";
            if(!jsonPatient.getString("phone").equals("null")) {
                phone = jsonPatient.getString("phone");
            }
            patient.setPhone(phone);
            String email = "";
            if(!jsonPatient.getString("email").equals("null")) {
                email = jsonPatient.getString("email");
            }
            patient.setEmail(email);
            String posfession = "";
            if(!jsonPatient.getString("posfession").equals("null")) {
                posfession = jsonPatient.getString("posfession");
            }
            patient.setPosfession(posfession);
            String node = "";
            if(!jsonPatient.getString("node").equals("null")) {
                node = jsonPatient.getString("node");
            }
            patient.setNode(node);
            String bithday = "";
            if(!jsonPatient.getString("bithday").equals("null")) {
                bithday = jsonPatient.getString("bithday");
            }
            patient.setBithday(bithday);
            patient.setCreated_at(jsonPatient.getString("created_at"));
            patient.setUpdated_at(jsonPatient.getString("updated_at"));
            patients.add(patient);
        }
        return  patients;

    }
    /**
     * Builds one Appointment per element and applies no deleted filter. org.json's getInt and
     * getDouble also accept numeric strings, so "12" and 12 both parse.
     */
    public static LinkedList<Appointment> getVisitListFromJSON(JSONArray jsonArray) throws JSONException{
        LinkedList<Appointment>appointments = new LinkedList<>();
        for(int i=0;i < jsonArray.length(); i++){
            JSONObject jsonAppointment = jsonArray.getJSONObject(i);
            Appointment appointment = new Appointment();
            appointment.setId(jsonAppointment.getInt("id"));
            appointment.setUser_group_id(jsonAppointment.getInt("user_group_id"));
            appointment.setUser_id(jsonAppointment.getInt("user_id"));
            appointment.setPatientId(jsonAppointment.getInt("patient_id"));
            appointment.setStatus(jsonAppointment.getString("status"));
            appointment.setStartDate(jsonAppointment.getString("start"));
            appointment.setEndDate(jsonAppointment.getString("end"));
            appointment.setPickedColor(jsonAppointment.getString("color"));
            // The server's amount, discount, to_pay and credit map in that order onto
            // setSostalSum, setDisctount, setGotedCash and setDebt.
            appointment.setSostalSum(jsonAppointment.getDouble("amount"));
            appointment.setDisctount(jsonAppointment.getDouble("discount"));
            appointment.setGotedCash(jsonAppointment.getDouble("to_pay"));
            appointment.setDebt(jsonAppointment.getDouble("credit"));
            // The colour is replaced by a fixed default when it is null, empty or lacks a leading
            // '#'. For example, "red", or the text "null" produced by a JSON null, both become the
            // default, so a stored colour always starts with '#'.
            if(null == appointment.getPickedColor() || appointment.getPickedColor().isEmpty() || !appointment.getPickedColor().startsWith("#")){
                appointment.setPickedColor("#FFF7B37D");
            }
            appointment.setNotification_min(jsonAppointment.getInt("notification_min"));
            appointment.setNotification_hour(jsonAppointment.getInt("notification_hour"));
            appointments.add(appointment);
        }
        return appointments;
    }

    /**
     * Keeps only rows whose deleted equals 0. category_type is preserved so that getCategoryType1
     * and getCategoryType2 can later split the list into procedure and outlay categories.
     */
    public static LinkedList<CategoryBody> getCategoryListFromJSON(JSONArray jsonArray) throws JSONException{


        LinkedList<CategoryBody> categories = new LinkedList<>();

        for (int i = 0; i< jsonArray.length(); i++){
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            if(jsonObject.getInt("deleted") == 0){
                CategoryBody category = new CategoryBody();
                category.setId(jsonObject.getInt("id"));
                category.setUser_group_id(jsonObject.getInt("user_group_id"));
                category.setUser_id(jsonObject.getString("user_id"));
                category.setName((jsonObject.getString("name")));
                category.setCategory_type(jsonObject.getInt("category_type"));
                category.setCode(jsonObject.getString("code"));
                categories.add(category);
            }


            }

        return categories;
    }
    /**
     * Keeps only non-deleted cards. The balance is read with getDouble, so a numeric string is
     * accepted as well.
     */
    public static LinkedList<FinanceCard> getCardListFromJSON(JSONArray jsonArray) throws JSONException{


        LinkedList<FinanceCard> cards = new LinkedList<>();

        for (int i = 0; i< jsonArray.length(); i++){
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            if(jsonObject.getInt("deleted") == 0) {
                FinanceCard card = new FinanceCard();
                card.setId(jsonObject.getInt("id"));
                card.setUser_group_id(jsonObject.getInt("user_group_id"));
                card.setUser_id(jsonObject.getInt("user_id"));
                card.setName((jsonObject.getString("name")));
                card.setBalance(jsonObject.getDouble("balance"));
                cards.add(card);
            }

        }

        return cards;
    }

    /**
     * The ProcedureBody is created on every pass but is filled and added only when deleted is 0.
     * user_id is read as text and parsed with Integer.valueOf, so non-numeric text throws
     * NumberFormatException, not JSONException. price stays as text.
     */
    public static LinkedList<ProcedureBody> getProcedureListFromJSON(JSONArray jsonArray) throws JSONException{
        LinkedList<ProcedureBody>procedures = new LinkedList<ProcedureBody>();
        for(int i=0;i < jsonArray.length(); i++){
            JSONObject jsonProcedure = jsonArray.getJSONObject(i);
            ProcedureBody procedure = new ProcedureBody();
            if(jsonProcedure.getInt("deleted") == 0) {
                procedure.setId(jsonProcedure.getInt("id"));
                procedure.setUser_group_id(jsonProcedure.getInt("user_group_id"));
                procedure.setUser_id(Integer.valueOf(jsonProcedure.getString("user_id")));
                procedure.setName(jsonProcedure.getString("name"));
                procedure.setCategory_id(jsonProcedure.getInt("category_id"));
                procedure.setCode(jsonProcedure.getString("code"));
                procedure.setPrice(jsonProcedure.getString("price"));
                procedures.add(procedure);
            }
        }
        return procedures;
    }
    /**
     * Builds one Tarif per element with no deleted filter, keeping every field as text. Note that
     * the JSON key period_month feeds setPeriod_months.
     */
    public static ArrayList<Tarif> getTarifListFromJSON(JSONArray jsonArray) throws JSONException{
        ArrayList<Tarif>tarifs = new ArrayList<>();
        for(int i=0; i < jsonArray.length(); i++){
            JSONObject jsonTarif = jsonArray.getJSONObject(i);
            Tarif tarif = new Tarif();
            tarif.setId(jsonTarif.getString("id"));
            tarif.setAmount(jsonTarif.getString("amount"));
            tarif.setPeriod_days(jsonTarif.getString("period_days"));
            tarif.setPeriod_months(jsonTarif.getString("period_month"));
            tarif.setTitle(jsonTarif.getString("title"));
            tarif.setTrial(jsonTarif.getString("trial"));
            tarif.setValid_for(jsonTarif.getString("valid_for"));
            tarifs.add(tarif);
        }
        return tarifs;
    }
    /**
     * Each non-deleted row becomes a MakedOption or a MakedOutlayOption. Its server visit and
     * procedure ids are rewritten to local ids by looking up the mapping table. Each lookup is
     * keyed by the server id as text and the model class's simple name. SQLException from those
     * lookups leaves the method.
     */
    public static ProceduresHistories getProcedureHistoriesFromJSON(JSONArray jsonArray) throws JSONException, SQLException{
        ProceduresHistories proc = new ProceduresHistories();
        LinkedList<MakedOption>options = new LinkedList<>();
        LinkedList<MakedOutlayOption>outlayOptions = new LinkedList<>();

        for(int i=0; i<jsonArray.length(); i++){
            JSONObject json = jsonArray.getJSONObject(i);
            int deleted = json.getInt("deleted");
            if(deleted == 0) {
                int procedure_type = json.getInt("procedure_type");
                int id_json = json.getInt("id");
                int count_json = json.getInt("count");
                double amount_json = json.getDouble("amount");
                String procedure_id_json = json.getString("procedure_id");
                int visit_id_json = json.getInt("visit_id");
                String name_json = json.getString("name");
                String price_json = json.getString("price");
                String code_json = json.getString("code");
                int user_id_json = json.getInt("user_id");
                int user_group_id_json = json.getInt("user_group_id");
                // -1 marks a visit with no local mapping. When the lookup yields null, calling
                // getLocal_id throws NullPointerException, which is caught and leaves -1 in place.
                // For example, server visit 42 with no stored "Appointment" mapping gives visit id
                // -1. Only NullPointerException is caught here, so other failures propagate.
                int visit_id_from_server = -1;
                try {
                    visit_id_from_server = (HelperFactory.getHelper().getServerLocalIdDAO().getItemByServerId(visit_id_json+"", Appointment.class.getSimpleName())).getLocal_id();
                }catch (NullPointerException e){
                    e.printStackTrace();
                }
                // procedure_type 0 goes to the Option mapping and options. Type 1 goes to the
                // OutlayOption mapping and outlayOptions. Other types are dropped.
                if(procedure_type == 0){
                    // The procedure id is kept as text, and the literal "null" serves both as the
                    // input marker for "no procedure" and as the output default. Any exception
                    // from the lookup, not just a missing row, leaves "null". The key Option means
                    // only Option mappings are searched.
                    String procedure_id_from_server = "null";
                    if(!procedure_id_json.equals("null")) {
                        try {
                            procedure_id_from_server = "" + HelperFactory.getHelper().getServerLocalIdDAO().getItemByServerId(procedure_id_json, Option.class.getSimpleName()).getLocal_id();
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                    MakedOption option = new MakedOption();
                    option.setProcedure_id(procedure_id_from_server);
                    option.setVisit_id(visit_id_from_server);
                    option.setId(id_json);
                    option.setPrice(price_json);
                    option.setCode(code_json);
                    option.setAmount(amount_json);
                    option.setName(name_json);
                    option.setCount(count_json);
                    option.setUser_group_id(user_group_id_json);
                    option.setUser_id(user_id_json);
                    options.add(option);

                }else if(procedure_type ==1){
                    // Same rewrite as for type 0, but keyed by OutlayOption. The same server
                    // procedure id therefore resolves against a separate set of mappings.
                    String procedure_id_from_server = "null";
                    if(!procedure_id_json.equals("null")) {
                        try {
                            procedure_id_from_server = "" + HelperFactory.getHelper().getServerLocalIdDAO().getItemByServerId(procedure_id_json, OutlayOption.class.getSimpleName()).getLocal_id();
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                    MakedOutlayOption option = new MakedOutlayOption();
                    option.setProcedure_id(procedure_id_from_server);
                    option.setVisit_id(visit_id_from_server);
                    option.setId(id_json);
                    option.setPrice(price_json);
                    option.setCode(code_json);
                    option.setAmount(amount_json);
                    option.setName(name_json);
                    option.setCount(count_json);
                    option.setUser_group_id(user_group_id_json);
                    option.setUser_id(user_id_json);
                    outlayOptions.add(option);
                }

            }

        }
        proc.setType0(options);
        proc.setType1(outlayOptions);
        return proc;
    }

    /**
     * Every JSON field is read before any id lookup, so a missing key throws JSONException out of
     * the whole method instead of skipping the row. pay_at is converted to the local display
     * format; if it cannot be parsed, the server text is kept.
     */
    public static FinanceHistories getFinanceHistoriesFromJSON(JSONArray jsonArray) throws JSONException, SQLException{
        FinanceHistories histories = new FinanceHistories();
        LinkedList<Income>incomes = new LinkedList<Income>();
        LinkedList<Outgoing>outgoings = new LinkedList<Outgoing>();

        for(int i=0; i<jsonArray.length(); i++){
            JSONObject json = jsonArray.getJSONObject(i);
            int payment_type_json = json.getInt("payment_type");
            int id_json = json.getInt("id");
            double discount_json = json.getDouble("discount");
            double amount_json = json.getDouble("amount");
            double to_pay_json = json.getDouble("to_pay");
            double is_paid_json = json.getDouble("is_paid");
            double credit_json = json.getDouble("credit");
            String pay_at_json = convertServerVisitDateToLocal(json.getString("pay_at"));
            String node_json = json.getString("node");
            String payment_account_id_json = json.getString("payment_account_id");
            int deleted = json.getInt("deleted");
            String visit_id_json = json.getString("visit_id");
            int user_id_json = json.getInt("user_id");
            int user_group_id_json = json.getInt("user_group_id");
            String visit_id = visit_id_json;
            String payment_account_id = payment_account_id_json;
            // Both lookups share one try block, so a missing visit or card mapping (which
            // dereferences null) or any other exception skips the whole row via continue. A row is
            // kept only when both its visit and its payment account exist locally.
            try {
                visit_id = "" + HelperFactory.getHelper().getServerLocalIdDAO().getItemByServerId(visit_id_json, Appointment.class.getSimpleName()).getLocal_id();
                payment_account_id = "" + HelperFactory.getHelper().getServerLocalIdDAO().getItemByServerId(payment_account_id_json, FinanceCard.class.getSimpleName()).getLocal_id();
            }catch (Exception e){
                e.printStackTrace();
                continue;
            }
                // payment_type 0 becomes an Income and 1 becomes an Outgoing. Rows with any other
                // value pass the lookups but are not added to either list.
                if (payment_type_json == 0) {
                    Income item = new Income();
                    item.setId(id_json);
                    // payment_account_id and visit_id were built as "" plus an int local id, so
                    // Integer.valueOf always receives numeric text here.
                    item.setPayment_account_id(Integer.valueOf(payment_account_id));
                    item.setPayment_type(payment_type_json);
                    item.setDiscount(discount_json);
                    item.setAmount(amount_json);
                    item.setPay_at(pay_at_json);
                    item.setTo_pay(to_pay_json);
                    item.setIs_paid(is_paid_json);
                    item.setCredit(credit_json);
                    // The server's node text is copied into both node and comment.
                    item.setNode(node_json);
                    item.setComment(node_json);
                    item.setUser_group_id(user_group_id_json);
                    item.setUser_id(user_id_json);
                    item.setVisit_id(Integer.valueOf(visit_id));
                    incomes.add(item);

                } else if (payment_type_json == 1) {
                    Outgoing item = new Outgoing();
                    item.setId(id_json);
                    item.setPayment_account_id(Integer.valueOf(payment_account_id));
                    item.setPayment_type(payment_type_json);
                    item.setDiscount(discount_json);
                    item.setAmount(amount_json);
                    item.setPay_at(pay_at_json);
                    item.setTo_pay(to_pay_json);
                    item.setComment(node_json);
                    item.setIs_paid(is_paid_json);
                    item.setCredit(credit_json);
                    item.setVisit_id(Integer.valueOf(visit_id));
                    item.setNode(node_json);
                    item.setUser_group_id(user_group_id_json);
                    item.setUser_id(user_id_json);
                    outgoings.add(item);
                }
            }

        histories.setType0(incomes);
        histories.setType1(outgoings);
        return histories;
    }

    /**
     * Expects milliseconds since the epoch and formats them in the default time zone as
     * day.month.year hours:minutes. The fallback "xx" is returned if formatting throws.
     */
    public static String getDate(long timeStamp){
        try{
            DateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm");
            Date netDate = (new Date(timeStamp));
            return sdf.format(netDate);
        }
        catch(Exception ex){
            return "xx";
        }
    }

    /**
     * Expects seconds rather than milliseconds. The value is multiplied by 1000 in long
     * arithmetic, so 90 becomes 90000 ms before formatting in the server-style pattern.
     */
    public static String getDate2(long timeStamp){
        try{
            DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date netDate = (new Date(timeStamp*1000));
            return sdf.format(netDate);
        }
        catch(Exception ex){
            return "xx";
        }
    }

    /**
     * Parses the app's display text, a weekday abbreviation followed by day.month.year and
     * hours:minutes, and rewrites it in the server pattern with seconds set to 00. The weekday is
     * parsed in the default locale, so text written under another locale fails. On any failure,
     * including null input, the input is returned unchanged.
     */
    public static String convertLocalVisitDateToServer(String date) {

        String newDate = date;

        try {
            SimpleDateFormat format = new SimpleDateFormat("EE, dd.MM.yyyy HH:mm");
            Date dateS = format.parse(date);
            newDate = android.text.format.DateFormat.format("yyyy-MM-dd HH:mm:ss", dateS).toString();

        } catch (Exception ex) {

            ex.printStackTrace();

        }


        return newDate;

    }
    /**
     * Inverse of convertLocalVisitDateToServer: server text becomes the weekday-prefixed display
     * text, and the seconds are dropped. A round trip therefore turns any seconds value into 00.
     * Unparsable input is returned as is.
     */
    public static String convertServerVisitDateToLocal(String date) {

        String newDate = date;

        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            Date dateS = format.parse(date);
            newDate = android.text.format.DateFormat.format("EE, dd.MM.yyyy HH:mm", dateS).toString();

        } catch (Exception ex) {

            ex.printStackTrace();

        }


        return newDate;

    }
    /**
     * Reduces a display-format date to "year.month.day" with no zero padding. Calendar.MONTH
     * counts from 0, so the fifth of March yields "<year>.2.5". Unparsable input is returned
     * unchanged.
     */
    public static String getDayFromDate(String datetime){
        String newDate = datetime;

        try {
            SimpleDateFormat stringDateFormat = new SimpleDateFormat("EE, dd.MM.yyyy HH:mm");

            Date startDate = stringDateFormat.parse(datetime);


            Calendar startCalendar = Calendar.getInstance();
            startCalendar.setTime(startDate);


            newDate = "" + startCalendar.get(Calendar.YEAR) + "." + startCalendar.get(Calendar.MONTH) + "." + startCalendar.get(Calendar.DAY_OF_MONTH);
        } catch (Exception ex) {

            ex.printStackTrace();

        }


        return newDate;
    }
    /**
     * Every value overwrites the previous one, so the message comes from the last key the iterator
     * returns, and an empty object leaves the fixed default. An array value comes back from
     * getString as its JSON text. When it contains '[', two characters are cut from each end, so
     * ["Bad password"] becomes Bad password.
     */
    public static String getErrorMessageFromJSON(JSONObject jsonObject) throws JSONException{
        String errorMessage = "Неверные данные";
        Iterator<String> keys = jsonObject.keys();
        while( keys.hasNext() ) {
            String key = keys.next();
            errorMessage = jsonObject.getString(key);
            if(errorMessage.contains("[") ){
                errorMessage = errorMessage.substring(2,errorMessage.length()-2);
            }
        }
        return errorMessage;
    }

    /**
     * Keeps bodies with category_type 1 and wraps each in a Category, preserving order. All other
     * types are skipped.
     */
    public static LinkedList<Category> getCategoryType1(List<CategoryBody> body){
        LinkedList<Category>categoryList = new LinkedList<>();
        for(int i=0;i<body.size();i++){
            if(body.get(i).getCategory_type()==1){
                Category category = new Category(body.get(i));
                categoryList.add(category);
            }
        }
        return categoryList;
    }
    /**
     * Keeps bodies with category_type 2 and wraps each in an OutlayCategory, preserving order.
     */
    public static LinkedList<OutlayCategory> getCategoryType2(List<CategoryBody> body){
        LinkedList<OutlayCategory>categoryList = new LinkedList<>();
        for(int i=0;i<body.size();i++){
            if(body.get(i).getCategory_type()==2){
                OutlayCategory category = new OutlayCategory(body.get(i));
                categoryList.add(category);
            }
        }
        return categoryList;
    }



    /**
     * For each procedure, scans the mapping list for entries whose server id equals the
     * procedure's category id. For each match it loads the local category and keeps the procedure
     * only if that category exists and has type 1, storing the local category id on the Option. A
     * procedure with no matching entry is dropped, and one matching several entries is added once
     * per qualifying match. A SQLException skips only that procedure and entry pair.
     */
    public static LinkedList<Option> getProcedure(List<ProcedureBody> body, List<ServerLocalItemId>categoryIdList){
        LinkedList<Option>procadureList = new LinkedList<>();
        for(int i=0;i<body.size();i++){
            for(ServerLocalItemId item : categoryIdList){
                if(item.getServer_id() == body.get(i).getCategory_id()){
                    int categoryLocalId = item.getLocal_id();
                    try {
                        Category category = HelperFactory.getHelper().getCategoryDao().getCategoryById(categoryLocalId);
                        if((category != null) && (category.getCategory_type()==1)) {
                            Option option = new Option(body.get(i));
                            option.setCategory_id(category.getId());
                            procadureList.add(option);
                        }

                    }catch (SQLException e){
                        e.printStackTrace();
                    }
                }
            }
        }


        return procadureList;
    }
    /**
     * Same matching as getProcedure, but it loads through the outlay category DAO, requires
     * category_type 2 and produces OutlayOption items.
     */
    public static LinkedList<OutlayOption> getOutProcedure(List<ProcedureBody> body, List<ServerLocalItemId>categoryIdList){
        LinkedList<OutlayOption>procadureList = new LinkedList<>();
        for(int i=0;i<body.size();i++){
            for(ServerLocalItemId item : categoryIdList){
                if(item.getServer_id() == body.get(i).getCategory_id()){
                    int categoryLocalId = item.getLocal_id();
                    try {
                        OutlayCategory category = HelperFactory.getHelper().getOutlayCategoryDAO().getCategoryById(categoryLocalId);
                        if((category != null) &&(category.getCategory_type()==2)) {
                            OutlayOption option = new OutlayOption(body.get(i));
                            option.setCategory_id(category.getId());
                            procadureList.add(option);
                        }

                    }catch (SQLException e){
                        e.printStackTrace();
                    }
                }
            }
        }


        return procadureList;
    }
    /**
     * getType0/options hold procedure_type 0 rows, and getType1/outlayOptions hold procedure_type 1
     * rows.
     */
    public static class ProceduresHistories{
        /**
         * These fields are public and are the same references the getters return. The setters
         * store the passed list without copying it.
         */
        public LinkedList<MakedOption>options;
        public LinkedList<MakedOutlayOption>outlayOptions;

        public LinkedList<MakedOption> getType0(){
            return options;
        }
        public LinkedList<MakedOutlayOption> getType1(){
            return outlayOptions;
        }
        public void setType0(LinkedList<MakedOption> list){
            options = list;
        }
        public void setType1(LinkedList<MakedOutlayOption> list){
            outlayOptions = list;
        }
    }

    /**
     * getType0/incomes hold payment_type 0 (Income), and getType1/outgoings hold payment_type 1
     * (Outgoing).
     */
    public static class FinanceHistories{
        /**
         * Public like the procedure holder's fields. The setters keep the caller's list reference,
         * so later changes to that list show through getType0 and getType1.
         */
        public LinkedList<Income>incomes;
        public LinkedList<Outgoing>outgoings;

        public LinkedList<Income> getType0(){
            return incomes;
        }
        public LinkedList<Outgoing> getType1(){
            return outgoings;
        }
        public void setType0(LinkedList<Income> list){
            incomes = list;
        }
        public void setType1(LinkedList<Outgoing> list){
            outgoings = list;
        }
    }
}
