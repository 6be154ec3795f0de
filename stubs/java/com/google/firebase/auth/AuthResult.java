// Stand-in for Firebase Auth's com.google.firebase.auth.AuthResult.
package com.google.firebase.auth;

public interface AuthResult {
}
