package com.pelmenia.gestiondevises;

import androidx.compose.runtime.Composer;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.Lambda;

/**
 * Card body of one compliance review (a Lambda(3), as rememberComposableLambda needs): draws
 * ProSettingsOperationSection with the composer passed explicitly; op is null when the reviewed
 * operation is no longer in the list.
 */
public final class ProSettingsOperationContent extends Lambda implements Function3 {
    private final ExchangeOperation op;
    private final AppSettings settings;
    private final ComplianceReview review;

    public ProSettingsOperationContent(ExchangeOperation op, AppSettings settings, ComplianceReview review) {
        super(3);
        this.op = op;
        this.settings = settings;
        this.review = review;
    }

    @Override
    public Object invoke(Object scope, Object composer, Object changed) {
        Composer c = (Composer) composer;
        int ch = ((Number) changed).intValue();
        // 17 masks the flag values 1 and 16. Exactly 16 means nothing relevant changed, so the old
        // content is reused while the composer is skipping.
        if ((ch & 17) == 16 && c.getSkipping()) {
            c.skipToGroupEnd();
        } else {
            // The trailing 0 passes no change flags, so the section checks its own arguments.
            ProSettingsOperationSectionKt.ProSettingsOperationSection(op, settings, review, c, 0);
        }
        return Unit.INSTANCE;
    }
}
