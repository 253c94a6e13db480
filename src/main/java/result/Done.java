package result;

/** The single value that a finished ClickAction returns. */
public final class Done {
    public static final Done INSTANCE = new Done();

    private Done() {
    }
}
