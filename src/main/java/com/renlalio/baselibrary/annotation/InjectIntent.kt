/*
 * Copies extras from an Activity's launch Intent into that Activity's fields marked with
 * BindIntentData, using reflection. Each marked field is looked up by the annotation's value, or
 * by its own name when that value is empty, and is assigned only if the Bundle has that key. It
 * should be called once the Activity's intent is set.
 */
package com.renlalio.baselibrary.annotation

import android.app.Activity
import android.os.Parcelable
import java.util.Arrays

object InjectIntent {

    fun injectIntent(activity: Activity) {
        val c = activity.javaClass
        val intent = activity.intent
        val bundle = intent.extras

        if (bundle != null) {
            // Only fields declared on the runtime class itself are scanned; inherited fields are
            // not.
            for (field in c.declaredFields) {
                if (field.isAnnotationPresent(BindIntentData::class.java)) {
                    var key = field.getAnnotation(BindIntentData::class.java).value
                    if (key.isEmpty()) {
                        key = field.name
                    }

                    if (bundle.containsKey(key)) {
                        var getdata = bundle.get(key)
                        val componentType = field.type.componentType
                        if (field.type.isArray && componentType != null) {
                            if (Parcelable::class.java.isAssignableFrom(componentType)) {
                                // Bundle returns Parcelable[]; copy into an array of the field's exact type
                                val array = getdata as? Array<*>
                                getdata = Arrays.copyOf(array, array?.size ?: 0, field.type as Class<out Array<*>>)
                            }
                        }
                        // Private fields must be made accessible before they can be set.
                        field.isAccessible = true
                        field.set(activity, getdata)
                    }
                }
            }
        }
    }
}
