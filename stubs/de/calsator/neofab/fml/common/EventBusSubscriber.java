// Stand-in for the loader's EventBusSubscriber: plain, only what b7_core calls.
package de.calsator.neofab.fml.common;

import de.calsator.neofab.api.distmarker.Dist;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

// The start registers the static @SubscribeEvent methods of such a class on the buses,
// but only when the running dist is one of value().
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface EventBusSubscriber {
    String modid() default "";

    Dist[] value() default { Dist.CLIENT, Dist.DEDICATED_SERVER };
}
