/*
 * Progress callback that discards each value it receives and returns Unit.
 */
package app.speech;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class UpdateProgressListener implements Function1<Integer, Unit> {
    @Override
    public final Unit invoke(Integer i) {
        return Unit.INSTANCE;
    }
}
