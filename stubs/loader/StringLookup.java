/* Stand-in for the protector runtime's string table (its runtime is gone): decodes nothing, gives back the key. */
package loader;

public final class StringLookup {
    private StringLookup() {
    }

    public static String get(String key) {
        return key;
    }

    public static int get(int key) {
        return key;
    }
}
