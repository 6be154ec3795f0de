// Stand-in for Firebase Auth's com.google.firebase.auth.FirebaseAuth: at start the signed-in user is
// the one that the system properties firebase.auth.user (display name) and firebase.auth.email
// name, nobody when both are unset; signInAnonymously gives a new anonymous user.
package com.google.firebase.auth;

public class FirebaseAuth {
    private static FirebaseAuth instance;

    private FirebaseUser currentUser;

    private FirebaseAuth() {
        String name = System.getProperty("firebase.auth.user");
        String email = System.getProperty("firebase.auth.email");
        name = name == null || name.isEmpty() ? null : name;
        email = email == null || email.isEmpty() ? null : email;
        if (name != null || email != null)
            currentUser = new FirebaseUser(name, email);
    }

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null)
            instance = new FirebaseAuth();
        return instance;
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public synchronized void signOut() {
        currentUser = null;
    }

    /**
     * Returns nothing and switches the user at once, unlike Firebase, which returns a Task that
     * completes after the server call.
     */
    public synchronized void signInAnonymously() {
        currentUser = new FirebaseUser(null, null);
    }
}
