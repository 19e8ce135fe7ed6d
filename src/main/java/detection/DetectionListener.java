package detection;

/** The app's side of the licence check, called on the auth thread. */
public interface DetectionListener {
    void onAuthStart();

    /**
     * Ends the check that onAuthStart began.
     */
    void onAuthResult(boolean success, String code, String message);
}
