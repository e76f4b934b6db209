// Stand-in for the host server's LWReplicator, which the real server puts in the session on sign-in.
// It holds only what SimpleAuthFilter calls and one way to sign the session in.
package com.tarantella.tta.webservices.client.views;

/**
 * Stand-in for the host server's replicator: holds a session that is signed in or not.
 */
public class LWReplicator {

    private final Session session = new Session();

    public Session getSession() {
        return session;
    }

    /**
     * The replicator's session; not signed in until {@link #setAuthenticated(boolean)} says so.
     */
    public static class Session {

        private boolean authenticated;

        public boolean isAuthenticated() {
            return authenticated;
        }

        public void setAuthenticated(boolean authenticated) {
            this.authenticated = authenticated;
        }
    }
}
