/*
 * Renders one agency of a lazy list as a card: it reads the agency at the given index, skips the
 * row when neither scope nor index changed, and otherwise builds a Card. The card's content is a
 * ProSettingsAgencyContent given that agency plus the shared settings, administrator flag, change
 * callback and agency list.
 */
package com.pelmenia.gestiondevises;

import androidx.compose.foundation.lazy.LazyItemScope;
import androidx.compose.material3.CardKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.internal.ComposableLambdaKt;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.functions.Function4;
import kotlin.jvm.internal.Lambda;

public final class ProSettingsAgencyItemCard extends Lambda implements Function4 {
    final List items;
    final AppSettings settings;
    final boolean isAdministrator;
    final Function1 onAgenciesChange;
    final List agencies;

    public ProSettingsAgencyItemCard(List items, AppSettings settings, boolean isAdministrator,
            Function1 onAgenciesChange, List agencies) {
        super(4);
        this.items = items;
        this.settings = settings;
        this.isAdministrator = isAdministrator;
        this.onAgenciesChange = onAgenciesChange;
        this.agencies = agencies;
    }

    @Override
    public Object invoke(Object scope, Object index, Object composer, Object changed) {
        invoke((LazyItemScope) scope, ((Number) index).intValue(), (Composer) composer, ((Number) changed).intValue());
        return Unit.INSTANCE;
    }

    public final void invoke(LazyItemScope scope, int index, Composer composer, int changed) {
        ComposerKt.sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma");
        int dirty;
        // Zero scope bits mean the composer decides: 4 records a change, 2 records none.
        if ((changed & 6) == 0) {
            dirty = (composer.changed(scope) ? 4 : 2) | changed;
        } else {
            dirty = changed;
        }
        if ((changed & 0x30) == 0) {
            dirty |= composer.changed(index) ? 32 : 16;
        }
        // Nothing changed since the last composition: keep the previous card
        if ((dirty & 0x93) == 146 && composer.getSkipping()) {
            composer.skipToGroupEnd();
            return;
        }
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(-632812321, dirty, -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)");
        }
        // An index out of range, or an element that is not an Agency, throws here.
        Agency agency = (Agency) items.get(index);
        // The group opens after the skip check, so the early return leaves no group open.
        composer.startReplaceGroup(1779156510);
        ComposerKt.sourceInformation(composer, "C*157@8796L1118,157@8791L1123:ProFeatures.kt#6bao8x");
        // The default mask 31 leaves all five leading Card arguments at their defaults.
        CardKt.Card(null, null, null, null, null,
                (Function3) ComposableLambdaKt.rememberComposableLambda(1988994160, true,
                new ProSettingsAgencyContent(agency, settings, isAdministrator, onAgenciesChange, agencies),
                composer, 54), composer, 196608, 31);
        composer.endReplaceGroup();
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd();
        }
    }
}
