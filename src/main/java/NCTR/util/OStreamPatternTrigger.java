package NCTR.util;

/**
 * A check run on each line of captured output (see PatternErrorFilter).
 */
public interface OStreamPatternTrigger {
    /**
     * @return true when the line matched and was handled; no later triggers are checked.
     */
    boolean check(String s);
}
