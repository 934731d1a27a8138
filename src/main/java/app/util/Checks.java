package app.util;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.TypeIntrinsics;

/**
 * Null and type checks as the Kotlin compiler emits them (kotlin.jvm.internal.Intrinsics).
 */
public final class Checks {
    private Checks() {
    }

    /** A non-null parameter check: throws NullPointerException naming the parameter. */
    public static void checkParameter(Object value, String name) {
        Intrinsics.checkNotNullParameter(value, name);
    }

    public static void checkNotNullParameter(Object value, String name) {
        Intrinsics.checkNotNullParameter(value, name);
    }

    /** A non-null value check: throws NullPointerException naming the expression. */
    public static void checkValue(Object value, String expression) {
        Intrinsics.checkNotNullExpressionValue(value, expression);
    }

    public static void checkNotNull(Object value) {
        Intrinsics.checkNotNull(value);
    }

    public static void checkNotNull(Object value, String name) {
        Intrinsics.checkNotNull(value, name);
    }

    public static void notNull(Object value) {
        Intrinsics.checkNotNull(value);
    }

    /** Throws ClassCastException unless value is null or a function taking arity arguments. */
    public static void checkArity(int arity, Object value) {
        TypeIntrinsics.beforeCheckcastToFunctionOfArity(value, arity);
    }
}
