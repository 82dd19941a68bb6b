/**
 * Holds a single public boolean flag, false until a caller sets it.
 */
public final class FlagHolder
{
    public boolean active;
}
