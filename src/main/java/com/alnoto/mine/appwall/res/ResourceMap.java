/*
 * Looks up drawable resource ids by field name through reflection on the generated R.drawable
 * class, behind one lazily created shared instance.
 */
package com.alnoto.mine.appwall.res;

import com.alnoto.nemo.R;

/**
 * Resolves the app wall's resources of this app by name.
 */
public class ResourceMap {
    private static ResourceMap instance;

    public static ResourceMap getInstance() {
        if (instance == null) {
            instance = new ResourceMap();
        }
        return instance;
    }

    /** Returns the drawable's id, or 0 when the app has no drawable of that name. */
    public int getDrawableId(String name) {
        try {
            // Resource ids are static fields, so getInt takes null, and any name without a field
            // falls to 0.
            return R.drawable.class.getField(name).getInt(null);
        } catch (Exception e) {
            return 0;
        }
    }
}
