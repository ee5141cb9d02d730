package net.quaverel.stem.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/** Indicates that a class, method, or field should only be loaded on a certain distribution. */
@Target({ElementType.TYPE, ElementType.METHOD, ElementType.FIELD})
public @interface OnlyIn {
    // The distribution that must be present for the annotated element to be loaded.
    Dist value();
}
