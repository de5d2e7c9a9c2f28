// Stand-in for the platform's sign-in service: the user signed in on the current thread.
package com.g1.dcg.server.security;

/**
 * Tells who is signed in on the current thread. A thread nobody signed in on reports "admin".
 */
public final class SecurityHelper {
    private static final SecurityHelper INSTANCE = new SecurityHelper();

    private final ThreadLocal<String> loggedInUsername = ThreadLocal.withInitial(() -> "admin");

    private SecurityHelper() {
    }

    public static SecurityHelper getInstance() {
        return INSTANCE;
    }

    public String getLoggedInUsername() {
        return loggedInUsername.get();
    }

    /**
     * Signs the given user in on the current thread.
     */
    public void setLoggedInUsername(String username) {
        loggedInUsername.set(username);
    }
}
