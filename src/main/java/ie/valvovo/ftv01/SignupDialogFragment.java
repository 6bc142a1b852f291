package ie.valvovo.ftv01;

// offers the sign-up page to a user who is not registered
public class SignupDialogFragment extends UpgradeDialogFragment {

    public SignupDialogFragment() {
        sTitle = "Sign Up";
        sMessage = "Sign up on the web site to watch live and catch-up TV.";
        sURL = Configuration.signupUrl;
    }
}
