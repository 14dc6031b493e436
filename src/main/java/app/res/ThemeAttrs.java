/*
 * Holds two static arrays of attribute ids, the second of which begins with the platform
 * layout_gravity attribute.
 */
package app.res;

/**
 * Attribute id arrays.
 */
public abstract class ThemeAttrs {
    public static final int[] mainAttrs = {2130903667, 2130904071};
    public static final int[] secondaryAttrs = {
        android.R.attr.layout_gravity, 2130903679, 2130903680, 2130903681,
        2130903730, 2130903740, 2130903741
    };
}
