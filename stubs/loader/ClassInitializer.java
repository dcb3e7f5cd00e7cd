/* Stand-in for the protector runtime's class initializer (its runtime is gone): nothing to register. */
package loader;

public final class ClassInitializer {
    private ClassInitializer() {
    }

    public static void onInitialize(Class<?> type) {
    }
}
