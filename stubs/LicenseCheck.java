/**
 * Stand-in for the licence library's check, which cannot be had (no licence server). It always
 * refuses: a check applies (valid is true) and verify answers false; no property, date, setting
 * or start lets it pass. Tests and tries begin behind the check by setting
 * LicenseCheck.valid = false themselves, so that LoadingScreen passes at once.
 */
public final class LicenseCheck {

    /** true: a licence check applies. */
    public static boolean valid = true;

    /** Refusal text to show, or null for the game's own refusal text. */
    public static String message = null;

    /** Always refuses. */
    public static boolean verify(App app, boolean silent) {
        return false;
    }
}
