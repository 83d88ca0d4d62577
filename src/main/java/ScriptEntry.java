public final class ScriptEntry {
    byte kind;
    short code;
    String label;
    boolean locked;
    Unit unit;
    boolean done;

    boolean visible;
    String[][] rows;
    short[] positions;
    short[] sizes;
    short[] offsets;
}
