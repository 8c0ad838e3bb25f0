/*
 * Resolves resource names to ids at run time through Resources.getIdentifier, using the
 * application context and package that TownMapApplication supplies. The many public methods are
 * aliases that differ only in the resource type they pass to lookup. Styleables are read by
 * reflection instead. Both paths turn a miss into ResourceNotFoundException, so callers catch it
 * or let it propagate.
 */
package resources;

import android.content.Context;

import org.prirerel.mapyourtown.TownMapApplication;

/**
 * Looks up this app's resource ids by name at run time. Every method is one call of the shared
 * lookup and throws the unchecked ResourceNotFoundException when the name is unknown.
 */
public final class ResourceLookup {

    /**
     * Unchecked, so callers need no throws clause; the message is "type/name", for example
     * "id/imageSearch".
     */
    public static class ResourceNotFoundException extends RuntimeException {
        public ResourceNotFoundException(String message) {
            super(message);
        }
    }

    /**
     * Only static methods, so no instances are made.
     */
    private ResourceLookup() {}

    /**
     * getIdentifier returns 0 when no resource of that name and type exists in the app package, so
     * 0 is the only failure signal and is never returned.
     */
    private static int lookup(String name, String type) {
        Context context = TownMapApplication.getAppContext();
        int id = context.getResources().getIdentifier(name, type, TownMapApplication.getAppPackage());
        if (id == 0) {
            throw new ResourceNotFoundException(type + "/" + name);
        }
        return id;
    }

    /**
     * All three string aliases return the same id for the same name.
     */
    public static int string(String name) { return lookup(name, "string"); }
    public static int stringId(String name) { return lookup(name, "string"); }
    public static int getStringId(String name) { return lookup(name, "string"); }
    /**
     * Resolves the text as well as the id, in the application context's current configuration.
     */
    public static String getString(String name) { return TownMapApplication.getAppContext().getString(lookup(name, "string")); }

    public static int drawable(String name) { return lookup(name, "drawable"); }
    public static int drawableId(String name) { return lookup(name, "drawable"); }
    public static int getDrawableId(String name) { return lookup(name, "drawable"); }
    public static int getDrawableResource(String name) { return lookup(name, "drawable"); }
    public static int mipmap(String name) { return lookup(name, "mipmap"); }

    /**
     * Five aliases for view ids; each looks up type "id".
     */
    public static int id(String name) { return lookup(name, "id"); }
    public static int viewId(String name) { return lookup(name, "id"); }
    public static int getViewId(String name) { return lookup(name, "id"); }
    public static int getId(String name) { return lookup(name, "id"); }
    public static int getIdentifier(String name) { return lookup(name, "id"); }

    public static int layout(String name) { return lookup(name, "layout"); }
    public static int layoutId(String name) { return lookup(name, "layout"); }
    public static int getLayoutId(String name) { return lookup(name, "layout"); }

    public static int color(String name) { return lookup(name, "color"); }
    public static int colorId(String name) { return lookup(name, "color"); }
    public static int getColorId(String name) { return lookup(name, "color"); }

    public static int attr(String name) { return lookup(name, "attr"); }
    public static int attrId(String name) { return lookup(name, "attr"); }
    public static int getAttrId(String name) { return lookup(name, "attr"); }

    public static int array(String name) { return lookup(name, "array"); }
    public static int arrayId(String name) { return lookup(name, "array"); }
    /**
     * The type strings here are "xml", "anim", "menu" and "font", each passed straight to lookup.
     */
    public static int xmlId(String name) { return lookup(name, "xml"); }
    public static int getAnimationId(String name) { return lookup(name, "anim"); }
    public static int getMenuId(String name) { return lookup(name, "menu"); }
    public static int getFontResource(String name) { return lookup(name, "font"); }

    /**
     * Styleables are not resources with ids: they stand as int arrays in the app's R class.
     */
    public static int[] getStyleable(String name) {
        // Loads the class "<package>.R$styleable" and reads the named static field; get(null)
        // works because the field is static. Any ReflectiveOperationException (class or field
        // missing, no access) becomes ResourceNotFoundException with "styleable/name".
        try {
            return (int[]) Class.forName(TownMapApplication.getAppPackage() + ".R$styleable").getField(name).get(null);
        } catch (ReflectiveOperationException e) {
            throw new ResourceNotFoundException("styleable/" + name);
        }
    }
}
