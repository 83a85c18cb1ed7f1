package unnamed;

import java.util.concurrent.atomic.AtomicBoolean;

/** Set by whichever answers first: the identification callback or its timeout. */
public final class CompletionFlag extends AtomicBoolean {
}
