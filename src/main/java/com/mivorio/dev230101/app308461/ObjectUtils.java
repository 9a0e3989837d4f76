/*
 * Static helper holding null-safe equality; the private constructor keeps it from being
 * instantiated.
 */
package com.mivorio.dev230101.app308461;

final class ObjectUtils
{
    private ObjectUtils()
    {
    }

    /**
     * Null-safe equality: two nulls are equal, a null and a non-null are not.
     */
    static boolean equal(Object a, Object b)
    {
        return a == b || (a != null && a.equals(b));
    }
}
