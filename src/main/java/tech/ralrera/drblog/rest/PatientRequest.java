/*
 * Copies a Patient's text columns one by one into a body for upload. It carries no id field, so
 * the local row key is not part of the body.
 */
package tech.ralrera.drblog.rest;

import tech.ralrera.drblog.model.Patient;

/**
 * A patient as sent to the server, with the keys GET /patients gives back.
 */
public class PatientRequest {
    private String user_group_id;
    private String user_id;
    private String card_number;
    private String first_name;
    private String middle_name;
    private String last_name;
    private String phone;
    private String email;
    private String posfession;
    private String node;
    /**
     * The same text as the Patient column, with no date conversion.
     */
    private String bithday;
    private String created_at;
    private String updated_at;

    /**
     * Every value is copied as is, so a null column stays null. The owner comes through getUserId
     * as the stored text.
     */
    public PatientRequest(Patient patient) {
        this.user_group_id = patient.getUser_group_id();
        this.user_id = patient.getUserId();
        this.card_number = patient.getCard_number();
        this.first_name = patient.getFirst_name();
        this.middle_name = patient.getMiddle_name();
        this.last_name = patient.getLast_name();
        this.phone = patient.getPhone();
        this.email = patient.getEmail();
        this.posfession = patient.getPosfession();
        this.node = patient.getNode();
        this.bithday = patient.getBithday();
        this.created_at = patient.getCreated_at();
        this.updated_at = patient.getUpdated_at();
    }
}
