/*
 * Declares the authentication contract for device clients: a listener for login changes, a mutable
 * AuthState holding a user name, a login state and an optional session key, and a checked Error
 * for failures. AuthState offers named users and a shared ANONYMOUS instance that starts logged
 * out.
 */
package com.gartaria.android.device.api.device.auth;

public interface DeviceAuth {

    interface AuthStateListener {
        void onAuthStateChanged(AuthState authState);
    }

    class AuthState {

        public enum State {
            LOGGED_IN,
            LOGGED_OUT
        }

        public static final String ANONYMOUS_USER = "anonymous";

        public static final String ADMIN_USER = "admin";

        public static final String SUPERVISOR_USER = "supervisor";

        /**
         * One shared mutable instance, so calling logout on it or assigning its fields changes it
         * for every holder.
         */
        public static AuthState ANONYMOUS = new AuthState(ANONYMOUS_USER, State.LOGGED_OUT);

        public String username;

        public State state;

        private byte[] sessionKey;

        public static AuthState loggedWith(String profile) {
            return new AuthState(profile, State.LOGGED_IN, null);
        }

        public boolean isLoggedIn() {
            return state.equals(State.LOGGED_IN);
        }

        public boolean isLoggedIn(String profileName) {
            // username must be non-null while logged in, or this comparison throws a
            // NullPointerException.
            return state.equals(State.LOGGED_IN) && username.equals(profileName);
        }

        /**
         * sessionKey is kept as it was; only the name and the state are reset.
         */
        public void logout() {
            this.state = State.LOGGED_OUT;
            this.username = ANONYMOUS_USER;
        }

        /**
         * A name alone means logged in with no session key.
         */
        public AuthState(String username) {
            this(username, State.LOGGED_IN, null);
        }

        public AuthState(String username, State state) {
            this(username, state, null);
        }

        public AuthState(String username, State state, byte[] sessionKey) {
            this.username = username;
            this.state = state;
            this.sessionKey = sessionKey;
        }


        /**
         * Only username and state take part, consistent with hashCode, so two states that differ
         * only in sessionKey are equal.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            AuthState authState = (AuthState) o;
            return (username != null ? username.equals(authState.username) : authState.username == null)
                    && state == authState.state;
        }

        @Override
        public int hashCode() {
            int result = username != null ? username.hashCode() : 0;
            result = 31 * result + (state != null ? state.hashCode() : 0);
            return result;
        }
    }

    class Error extends Exception {
        public Error(String message) {
            super(message);
        }
    }
}
