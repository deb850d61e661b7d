/*
 * Keeps one user together with the user and agency lists and the change callback, and hands them
 * to ProSettingsUserCard each time the card body is composed.
 */
package com.pelmenia.gestiondevises;

import androidx.compose.foundation.layout.ColumnScope;
import androidx.compose.runtime.Composer;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.Lambda;

/**
 * Card body of one user (a Lambda(3), as rememberComposableLambda needs): draws
 * ProSettingsUserCard in the card's ColumnScope with the composer passed explicitly.
 */
public final class ProSettingsUserContent extends Lambda implements Function3 {
    private final AppUser user;
    private final AppSettings settings;
    private final boolean isAdministrator;
    private final Function1 onUsersChange;
    private final List users;
    private final List agencies;

    public ProSettingsUserContent(AppUser user, AppSettings settings, boolean isAdministrator,
            Function1 onUsersChange, List users, List agencies) {
        // Arity 3: the scope, the composer and the changed flags.
        super(3);
        this.user = user;
        this.settings = settings;
        this.isAdministrator = isAdministrator;
        this.onUsersChange = onUsersChange;
        this.users = users;
        this.agencies = agencies;
    }

    @Override
    public Object invoke(Object scope, Object composer, Object changed) {
        Composer c = (Composer) composer;
        int ch = ((Number) changed).intValue();
        // Skips only when the flags masked by 17 equal 16 and the composer allows skipping;
        // otherwise the card is redrawn.
        if ((ch & 17) == 16 && c.getSkipping()) {
            c.skipToGroupEnd();
        } else {
            // The scope must be a ColumnScope, otherwise the cast throws. Passing 0 as the changed
            // flags leaves the callee to compare its own arguments.
            ProSettingsUserCardKt.ProSettingsUserCard((ColumnScope) scope, user, settings, isAdministrator, users, agencies,
                    onUsersChange, c, 0);
        }
        return Unit.INSTANCE;
    }
}
