package tech.ralrera.drblog;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import tech.ralrera.drblog.fragments.LoginFragment;
import tech.ralrera.drblog.fragments.RegisterFragment;

/**
 * Launcher. Hosts the login form and, on request, the register screen, which returns to the form
 * through the back stack.
 */
public class ActivityLogin extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().replace(R.id.container, new LoginFragment()).commit();
        }
    }

    public void showRegisterFragment() {
        getFragmentManager().beginTransaction().replace(R.id.container, new RegisterFragment()).addToBackStack(RegisterFragment.class.getName()).commit();
    }
}
