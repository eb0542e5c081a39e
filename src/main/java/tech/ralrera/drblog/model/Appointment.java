/*
 * Maps one row of the ORMLite "appointments" table and serves as a BaseItem through getId and
 * getUserId. The schedule is kept as text: day, startDate and endDate, plus a notification hour
 * and minute. Money figures sit beside these, along with integer links to a patient, an income
 * record and an outgoing record. getTotalTimeMillis turns the start and end strings into a
 * duration, and clone builds a field-by-field copy through the setters.
 */
package tech.ralrera.drblog.model;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import tech.ralrera.drblog.synchronyzation.base.BaseItem;

@DatabaseTable(tableName = "appointments")
public class Appointment implements BaseItem {


    /**
     * Stored as free text; nothing in this class checks or parses its format.
     */
    @DatabaseField(dataType = DataType.STRING)
    private String day;

    public void setId(int id) {
        this.id = id;
    }

    public void setDay(String day) {
        this.day = day;
    }

    public String getDay() {
        return day;
    }

    public int getUser_group_id() {
        return user_group_id;
    }

    public void setUser_group_id(int user_group_id) {
        this.user_group_id = user_group_id;
    }

    public int getUser_id() {
        return user_id;
    }

    public void setUser_id(int user_id) {
        this.user_id = user_id;
    }

    /**
     * Hour and minute are stored as two separate ints with no range check, so any int is accepted
     * and persisted.
     */
    @DatabaseField(dataType = DataType.INTEGER)
    private int notification_hour;
    @DatabaseField(dataType = DataType.INTEGER)
    private int notification_min;

    /**
     * An int, unlike the double money fields further down, so fractional values cannot be kept
     * here.
     */
    @DatabaseField(dataType = DataType.INTEGER)
    private int outlaySum;
    public int getNotification_hour() {
        return notification_hour;
    }

    public void setNotification_hour(int notification_hour) {
        this.notification_hour = notification_hour;
    }

    public int getNotification_min() {
        return notification_min;
    }

    public void setNotification_min(int notification_min) {
        this.notification_min = notification_min;
    }

    public int getOutlaySum() {
        return outlaySum;
    }

    public void setOutlaySum(int outlaySum) {
        this.outlaySum = outlaySum;
    }

    /**
     * Parses both date strings with the pattern "EE, dd.MM.yyyy HH:mm" and subtracts. For a start
     * at 10:00 and an end at 11:30 on the same day, the result is 5,400,000 ms. If either string
     * fails to parse, it prints the stack trace and returns 0, so a 0 means either equal times or
     * a parse failure.
     */
    public long getTotalTimeMillis(){
        long result = 0;
        try {
            // A new formatter is built on each call, so no SimpleDateFormat instance is shared
            // between calls or threads. The constructor without a Locale uses the default locale,
            // so the "EE" day-name part must be written in that locale's abbreviations.
            Date dateStart = new SimpleDateFormat("EE, dd.MM.yyyy HH:mm").parse(startDate);
            Date dateEnd = new SimpleDateFormat("EE, dd.MM.yyyy HH:mm").parse(endDate);
            // The result is negative when endDate is earlier than startDate; nothing here clamps
            // it.
            result = dateEnd.getTime() - dateStart.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return result;
    }
    @DatabaseField(dataType = DataType.INTEGER)
    private int user_id;

    @DatabaseField(dataType = DataType.INTEGER)
    private int user_group_id;

    /**
     * outgoingID and incomeID are plain ints with no foreign-key mapping, so they default to 0
     * until a setter assigns them.
     */
    @DatabaseField(dataType = DataType.INTEGER)
    private int outgoingID;

    @DatabaseField(dataType = DataType.INTEGER)
    private int incomeID;

    @DatabaseField(dataType = DataType.STRING)
    private String pickedColor;

    /**
     * The four money fields below are doubles, so sums are exposed to floating-point rounding.
     */
    @DatabaseField(dataType = DataType.DOUBLE)
    private double sostalSum;

    @DatabaseField(dataType = DataType.DOUBLE)
    private double disctount;

    @DatabaseField(dataType = DataType.DOUBLE)
    private double gotedCash;

    @DatabaseField(dataType = DataType.DOUBLE)
    private double debt;

    @DatabaseField(dataType = DataType.INTEGER)
    private int patientId;

    public int getOutgoingID() {
        return outgoingID;
    }

    public void setOutgoingID(int outgoingID) {
        this.outgoingID = outgoingID;
    }

    public int getIncomeID() {
        return incomeID;
    }

    public void setIncomeID(int incomeID) {
        this.incomeID = incomeID;
    }

    public String getPickedColor() {
        return pickedColor;
    }

    public void setPickedColor(String pickedColor) {
        this.pickedColor = pickedColor;
    }

    public double getSostalSum() {
        return sostalSum;
    }

    public void setSostalSum(double sostalSum) {
        this.sostalSum = sostalSum;
    }

    public double getDisctount() {
        return disctount;
    }

    public void setDisctount(double disctount) {
        this.disctount = disctount;
    }

    public double getGotedCash() {
        return gotedCash;
    }

    public void setGotedCash(double gotedCash) {
        this.gotedCash = gotedCash;
    }

    public double getDebt() {
        return debt;
    }

    public void setDebt(double debt) {
        this.debt = debt;
    }

    public int getPatientId() {
        return patientId;
    }

    public void setPatientId(int patientId) {
        this.patientId = patientId;
    }

    /**
     * Boxes the generated id. It stays 0 until ORMLite assigns one when the row is created.
     */
    @Override
    public Integer getId() {
        return id;
    }

    /**
     * Converts the int user id to text by concatenation, so 42 becomes "42".
     */
    @Override
    public String getUserId() {
        return getUser_id() + "";
    }

    @DatabaseField(generatedId = true, dataType = DataType.INTEGER)
    private int id;

    /**
     * startDate and endDate must follow the pattern getTotalTimeMillis parses; any other layout
     * yields a duration of 0.
     */
    @DatabaseField(dataType = DataType.STRING)
    private String startDate;

    @DatabaseField(dataType = DataType.STRING)
    private String endDate;
    @DatabaseField(dataType = DataType.STRING)
    private String patientPhone;
    @DatabaseField(dataType = DataType.STRING)
    private String status;


    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }


    public String getPatientPhone() {
        return patientPhone;
    }

    public void setPatientPhone(String patientPhone) {
        this.patientPhone = patientPhone;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * Lists only part of the fields, and prints debt under the label "credit".
     */
    @Override
    public String toString() {
        return "Appointment{" +
                "id=" + id +
                ", startDate='" + startDate + '\'' +
                ", endDate='" + endDate + '\'' +
                ", patientPhone='" + patientPhone + '\'' +
                ", status='" + status + '\'' +
                ", pickedColor='" + pickedColor + '\'' +
                ", sostalSum=" + sostalSum +
                ", disctount=" + disctount +
                ", gotedCash=" + gotedCash +
                ", credit=" + debt +
                ", patientId=" + patientId +
                '}';
    }

    /**
     * Copies all nineteen persisted fields through their setters. The string fields hold immutable
     * values, so changing the copy never affects this object.
     */
    public Appointment clone(){
        Appointment appointment = new Appointment();
        appointment.setDay(day);
        appointment.setEndDate(endDate);
        appointment.setStartDate(startDate);
        appointment.setDebt(debt);
        appointment.setDisctount(disctount);
        appointment.setGotedCash(gotedCash);
        // The id is copied too, so saving the copy through ORMLite targets the same row as the
        // original.
        appointment.setId(id);
        appointment.setIncomeID(incomeID);
        appointment.setPatientId(patientId);
        appointment.setOutgoingID(outgoingID);
        appointment.setOutlaySum(outlaySum);
        appointment.setPatientPhone(patientPhone);
        appointment.setPickedColor(pickedColor);
        appointment.setUser_id(user_id);
        appointment.setUser_group_id(user_group_id);
        appointment.setStatus(status);
        appointment.setNotification_hour(notification_hour);
        appointment.setNotification_min(notification_min);
        appointment.setSostalSum(sostalSum);

        return appointment;
    }
}
