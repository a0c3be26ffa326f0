/*
 * Source-only marker annotation with no members, not kept in class files.
 */
package com.ralsatix.coach.widget.roundedimageview;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface Corner {}
