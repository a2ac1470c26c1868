/*
 * Shows the first login screen, where a user chooses to sign in, to register, or to slide a
 * control and browse loads without signing in. Each choice adds a new fragment to the login
 * container, hides this one and records the change on the back stack under this class's simple
 * name, so Back returns here.
 */
package com.mitaza.mbloads.fragment;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.mitaza.mbloads.R;
import com.mitaza.mbloads.customisedcomponents.SlideToUnlock;

public class LoginNewFragment extends Fragment implements View.OnClickListener {

    /*Widgets*/
    private Button btnSignIn, btnRegistration;
    private SlideToUnlock slideToUnlock;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_login_new, container, false);
        initializeComponents(v);
        return v;
    }

    private void initializeComponents(View view) {
        btnSignIn = (Button) view.findViewById(R.id.fragment_login_btnSignIn);
        btnRegistration = (Button) view.findViewById(R.id.fragment_login_btnRegister);

        slideToUnlock = (SlideToUnlock) view.findViewById(R.id.slidetounlock);

        btnSignIn.setOnClickListener(this);
        btnRegistration.setOnClickListener(this);

        // After navigating, the slide control is reset so it is back at its start when the user
        // returns to this screen.
        slideToUnlock.setOnUnlockListener(new SlideToUnlock.OnUnlockListener() {
            @Override
            public void onUnlock() {
                setLoadsWithoutLoginFragment();
                slideToUnlock.reset();
            }
        });
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            // Used to open loginFragment
            case R.id.fragment_login_btnSignIn:
                openLoginFragment();
                break;

            // Used to open RegistrationFragment
            case R.id.fragment_login_btnRegister:
                openRegistrationFragment();
                break;

        }

    }

    /**
     * This fragment is hidden by tag lookup, so it must have been added under the LoginNewFragment
     * simple name. The LoginFragment is added under its own simple name, which is the tag
     * LoginFragment later uses to hide itself.
     */
    private void openLoginFragment() {
        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // The first two animations play for this transaction's enter and exit, and the last two
        // when Back pops it.
        ft.setCustomAnimations(R.animator.slide_fragment_horizontal_right_in, R.animator.slide_fragment_horizontal_left_out, R.animator.slide_fragment_horizontal_left_in, R.animator.slide_fragment_horizontal_right_out);
        LoginFragment loginFragment = new LoginFragment();
        ft.add(R.id.activity_login_container, loginFragment, LoginFragment.class.getSimpleName());
        ft.addToBackStack(LoginNewFragment.class.getSimpleName());
        ft.hide(fm.findFragmentByTag(LoginNewFragment.class.getSimpleName()));
        ft.commit();
    }

    private void openRegistrationFragment() {
        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.setCustomAnimations(R.animator.slide_fragment_horizontal_right_in, R.animator.slide_fragment_horizontal_left_out, R.animator.slide_fragment_horizontal_left_in, R.animator.slide_fragment_horizontal_right_out);
        RegistrationFragment registrationFragment = new RegistrationFragment();
        ft.add(R.id.activity_login_container, registrationFragment, RegistrationFragment.class.getSimpleName());
        ft.addToBackStack(LoginNewFragment.class.getSimpleName());
        ft.hide(fm.findFragmentByTag(LoginNewFragment.class.getSimpleName()));
        ft.commit();
    }

    /**
     * Same transaction as the sign-in path, but this fragment is hidden through its own reference,
     * and Back from the loads screen comes back here.
     */
    private void setLoadsWithoutLoginFragment() {
        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.setCustomAnimations(R.animator.slide_fragment_horizontal_right_in, R.animator.slide_fragment_horizontal_left_out, R.animator.slide_fragment_horizontal_left_in, R.animator.slide_fragment_horizontal_right_out);
        LoadsWithoutLoginFragment loadsWithoutLoginFragment = new LoadsWithoutLoginFragment();
        ft.add(R.id.activity_login_container, loadsWithoutLoginFragment, LoadsWithoutLoginFragment.class.getSimpleName());
        ft.addToBackStack(LoginNewFragment.class.getSimpleName());
        ft.hide(this);
        ft.commit();
    }
}
