// Stand-in for the Play services GoogleSignInOptions and its Builder: what a sign-in asks for
// (e-mail, scopes). The stand-in sign-in keeps them only to show them back.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class GoogleSignInOptions {

    /**
     * Asks for nothing here, while the Play services DEFAULT_SIGN_IN asks for the user's id and
     * basic profile.
     */
    public static final GoogleSignInOptions DEFAULT_SIGN_IN =
            new GoogleSignInOptions(false, Collections.<Scope>emptySet());

    private final boolean emailRequested;
    private final Set<Scope> scopes;

    private GoogleSignInOptions(boolean emailRequested, Set<Scope> scopes) {
        this.emailRequested = emailRequested;
        this.scopes = Collections.unmodifiableSet(new LinkedHashSet<>(scopes));
    }

    public static final class Builder {
        private boolean emailRequested;
        private final Set<Scope> scopes = new LinkedHashSet<>();

        public Builder() {
        }

        public Builder(GoogleSignInOptions options) {
            emailRequested = options.emailRequested;
            scopes.addAll(options.scopes);
        }

        public Builder requestEmail() {
            emailRequested = true;
            return this;
        }

        public Builder requestScopes(Scope scope, Scope... scopes) {
            this.scopes.add(scope);
            Collections.addAll(this.scopes, scopes);
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(emailRequested, scopes);
        }
    }
}
