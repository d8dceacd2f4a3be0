/*
 * Field-only marker annotation with no attributes, retained at runtime so reflection can find the
 * marked field.
 */
package com.dalvetra.salesassistant.domain.tree;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface TreeNodeId {

}
