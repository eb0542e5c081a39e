package tech.ralrera.drblog.rest;

/**
 * Like RegisterBody, the login fields sit inside a nested User object: {"User":{"email", "phone",
 * "password"}}.
 */
public class LoginBody{
    final User User;

    public LoginBody(String email,
                     String phone,
                     String password) {
        User = new User(email, phone, password);
    }

    private class User{
        final String email;
        final String phone;
        final String password;

        User(String email,
             String phone,
             String password) {
            this.email = email;
            this.phone = phone;
            this.password = password;
        }
    }
}
