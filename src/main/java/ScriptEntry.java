/**
 * Holds one script entry's fields as package-visible data, with no behavior of its own.
 */
public final class ScriptEntry {
    byte kind;
    short id;
    String label;
    boolean repeatable;
    Unit unit;
    boolean enabled;

    boolean auto;
    String[][] rows;
    short[] area;
    short[] arrival;
    short[] focus;
}
