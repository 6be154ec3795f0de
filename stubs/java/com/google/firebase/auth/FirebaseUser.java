// Stand-in for Firebase Auth's com.google.firebase.auth.FirebaseUser: an anonymous user has neither
// display name nor email.
package com.google.firebase.auth;

public class FirebaseUser {
    private final String displayName;
    private final String email;

    FirebaseUser(String displayName, String email) {
        this.displayName = displayName;
        this.email = email;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getEmail() {
        return email;
    }

    public boolean isAnonymous() {
        // Firebase decides this by the sign-in method, not by a missing name and email.
        return displayName == null && email == null;
    }
}
