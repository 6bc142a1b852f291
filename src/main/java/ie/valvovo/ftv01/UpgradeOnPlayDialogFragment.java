package ie.valvovo.ftv01;

// shown when the chosen channel is not in the user's package
public class UpgradeOnPlayDialogFragment extends UpgradeDialogFragment {

    public UpgradeOnPlayDialogFragment() {
        sMessage = "This channel is not in your package. Upgrade your package to watch it.";
    }
}
