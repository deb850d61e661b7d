/*
 * Renders one compliance review of a lazy list as a card: it reads the review at the given index
 * and skips the row when neither scope nor index changed. Otherwise it looks up the reviewed
 * operation by id. It then builds a Card coloured by the review's alert status, whose content is a
 * ProSettingsOperationContent.
 */
package com.pelmenia.gestiondevises;

import androidx.compose.foundation.lazy.LazyItemScope;
import androidx.compose.material3.CardColors;
import androidx.compose.material3.CardKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.internal.ComposableLambdaKt;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.functions.Function4;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class ProSettingsOperationItemCard extends Lambda implements Function4 {
    final List items;
    final List operations;
    final AppSettings settings;

    public ProSettingsOperationItemCard(List items, List operations, AppSettings settings) {
        super(4);
        this.items = items;
        this.operations = operations;
        this.settings = settings;
    }

    @Override
    public Object invoke(Object scope, Object index, Object composer, Object changed) {
        // Unboxes the index and change bits and forwards them to the typed invoke.
        invoke((LazyItemScope) scope, ((Number) index).intValue(), (Composer) composer, ((Number) changed).intValue());
        return Unit.INSTANCE;
    }

    public final void invoke(LazyItemScope scope, int index, Composer composer, int changed) {
        ComposerKt.sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma");
        int dirty;
        // Zero scope bits mean the composer decides: 4 records a change, 2 records none. The index
        // bits work the same way with 32 and 16.
        if ((changed & 6) == 0) {
            dirty = changed | (composer.changed(scope) ? 4 : 2);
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
        // An index out of range, or an element that is not a ComplianceReview, throws here.
        ComplianceReview review = (ComplianceReview) items.get(index);
        composer.startReplaceGroup(-616316060);
        ComposerKt.sourceInformation(composer, "C*224@17289L154,224@17445L1293,224@17262L1476:ProFeatures.kt#6bao8x");
        // The reviewed operation, or null when it is no longer in the list
        ExchangeOperation op = null;
        // A linear scan keeps the first match. areEqual also matches two null ids, and an element
        // that is not an ExchangeOperation throws.
        for (Object candidate : operations) {
            if (Intrinsics.areEqual(((ExchangeOperation) candidate).getId(), review.getOperationId())) {
                op = (ExchangeOperation) candidate;
                break;
            }
        }
        // Reviews in alert get the error container colour (through a Kotlin helper: Java cannot
        // call the mangled cardColors / colour getters)
        CardColors colors = ComposeJavaBridgeKt.reviewCardColors(review.getStatus() == ComplianceStatus.ALERTE,
                composer, 0);
        // The default mask 27 differs from 31 in bit 2, so the colors argument is used while the
        // other four stay at their defaults.
        CardKt.Card(null, null, colors, null, null,
                (Function3) ComposableLambdaKt.rememberComposableLambda(1403812150, true,
                new ProSettingsOperationContent(op, settings, review), composer, 54),
                composer, 196608, 27);
        composer.endReplaceGroup();
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd();
        }
    }
}
