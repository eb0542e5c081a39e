package tech.ralrera.drblog.rest;

import tech.ralrera.drblog.Util;
import tech.ralrera.drblog.model.Appointment;

/**
 * A visit as sent to the server, with the keys GET /visits gives back. patient_id must already
 * hold the server patient id; start and end go out in the server form "yyyy-MM-dd HH:mm:ss".
 */
public class VisitBody {
    private int user_group_id;
    private int user_id;
    private int patient_id;
    private String status;
    private String start;
    private String end;
    private String color;
    private double amount;
    private double discount;
    private double to_pay;
    private double credit;
    private int notification_min;
    private int notification_hour;

    public VisitBody(Appointment appointment) {
        this.user_group_id = appointment.getUser_group_id();
        this.user_id = appointment.getUser_id();
        this.patient_id = appointment.getPatientId();
        this.status = appointment.getStatus();
        this.start = Util.convertLocalVisitDateToServer(appointment.getStartDate());
        this.end = Util.convertLocalVisitDateToServer(appointment.getEndDate());
        this.color = appointment.getPickedColor();
        this.amount = appointment.getSostalSum();
        this.discount = appointment.getDisctount();
        this.to_pay = appointment.getGotedCash();
        this.credit = appointment.getDebt();
        this.notification_min = appointment.getNotification_min();
        this.notification_hour = appointment.getNotification_hour();
    }
}
