package callbacks;

/** A parameterless action; the result is ignored by most callers. */
public interface ClickAction {
    Object call();
}
