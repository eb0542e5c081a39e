package tech.ralrera.drblog.model;

/**
 * Profile fields sent with PUT /users/{id}, as flat JSON keys.
 */
public class UserBody {
    final String first_name;
    final String middle_name;
    final String last_name;
    final String email;
    final String phone;

    public UserBody(String first_name, String middle_name, String last_name, String email, String phone) {
        this.first_name = first_name;
        this.middle_name = middle_name;
        this.last_name = last_name;
        this.email = email;
        this.phone = phone;
    }
}
