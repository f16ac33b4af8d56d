// Stand-in for the loader's Mod: plain, only what b7_core calls.
package de.calsator.neofab.fml.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

// Marks a mod entry class; the start constructs it with the mod bus (and the ModContainer).
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Mod {
    /**
     * Has no dist element, unlike the loader's Mod, which can limit an entry class to one side.
     */
    String value();
}
