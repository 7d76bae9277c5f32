package io.branch.referral;

/**
 * Stand-in for the Branch SDK's error, with the member names as the app calls them.
 */
public class d {

    private final String message;

    public d(String message) {
        this.message = message;
    }

    /** The error message. */
    public String a() {
        return message;
    }
}
