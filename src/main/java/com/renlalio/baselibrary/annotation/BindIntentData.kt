package com.renlalio.baselibrary.annotation

/**
 * Marks a field that InjectIntent fills from the intent extra named value (or the field's name).
 */
@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class BindIntentData(val value: String = "")
