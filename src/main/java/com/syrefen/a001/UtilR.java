package com.syrefen.a001;

public class UtilR {
    public static final int NO_ID = -1;

    /**
     * Looks up a resource id in an R class by field name via reflection.
     * @param klass XXX.class/XXX.this
     * @param strIdentifier resource variable name as String
     * @return resource id, or NO_ID if it cannot be read
     */
    public static int getResouceId(Object klass, String strIdentifier) {
        int id;
        try {
            id = (klass instanceof Class ? (Class<?>) klass : klass.getClass()).getField(strIdentifier).getInt(klass);
        } catch (Exception e) {
            id = NO_ID;
        }
        return id;
    }
}
