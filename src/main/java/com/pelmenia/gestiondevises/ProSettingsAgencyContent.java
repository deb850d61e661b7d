/*
 * Holds one agency, the full list and the change callback, and replays them into AgencyCardContent
 * each time the card body is composed.
 */
package com.pelmenia.gestiondevises;

import androidx.compose.runtime.Composer;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.Lambda;

/**
 * Card body of one agency (a Lambda(3), as rememberComposableLambda needs): draws
 * AgencyCardContent with the composer passed explicitly.
 */
public final class ProSettingsAgencyContent extends Lambda implements Function3 {
    private final Agency agency;
    private final AppSettings settings;
    private final boolean isAdministrator;
    private final Function1 onAgenciesChange;
    private final List agencies;

    public ProSettingsAgencyContent(Agency agency, AppSettings settings, boolean isAdministrator,
            Function1 onAgenciesChange, List agencies) {
        // Arity 3: the scope, the composer and the changed flags.
        super(3);
        this.agency = agency;
        this.settings = settings;
        this.isAdministrator = isAdministrator;
        this.onAgenciesChange = onAgenciesChange;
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
            // Passing 0 as the changed flags leaves AgencyCardContent to compare its own
            // arguments.
            AgencyCardContentKt.AgencyCardContent(agency, settings, isAdministrator, onAgenciesChange, agencies, c, 0);
        }
        return Unit.INSTANCE;
    }
}
