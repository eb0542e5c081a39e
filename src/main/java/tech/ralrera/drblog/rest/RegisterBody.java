/*
 * Builds a registration request whose six values (email, password, three name parts and phone) sit
 * inside a nested User object. That object is stored in the field named User, so the values are
 * one level below the body itself.
 */
package tech.ralrera.drblog.rest;

public class RegisterBody{
    /**
     * Field named exactly like its type; it holds the nested object that carries every value.
     */
    final User User;

    public RegisterBody(String email,
                        String password,
                        String first_name,
                        String middle_name,
                        String last_name,
                        String phone) {
        User = new User(email, password, first_name, middle_name, last_name, phone);
    }

    /**
     * Private inner class, so only RegisterBody can construct it; each of its fields is final and
     * set once by the constructor.
     */
    private class User{
        final String email;
        final String password;
        final String first_name;
        final String middle_name;
        final String last_name;
        final String phone;

        User(String email,
                  String password,
                  String first_name,
                  String middle_name,
                  String last_name,
                  String phone) {
            this.email = email;
            this.password = password;
            this.first_name = first_name;
            this.middle_name = middle_name;
            this.last_name = last_name;
            this.phone = phone;
        }
    }
}
