/*
 * Loads classes by name and calls into them through reflection. Every method catches its own
 * failures and answers false or null instead of throwing, so callers see only the debug log for
 * the cause.
 */
package com.ralledor.sdk.common.core.reflection

import com.ralledor.core.logging.mdebug

class ClazzUtil {
    companion object {
        fun checkClazz(className: String): Boolean {
            return try {
                // Passing false for initialize only loads the class, so its static initializers do
                // not run during the check.
                Class.forName(className, false, ClazzUtil::class.java.classLoader)
                true
            } catch (ex: Throwable) {
                false
            }
        }

        fun invokeClass(className: String): Any? {
            var res: Any? = null
            try {
                val cls = Class.forName(className)
                val ctor = cls.getDeclaredConstructor()
                res = ctor.newInstance()
            } catch (e: ClassNotFoundException) {
                mdebug("not found class $className")
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
                mdebug("invoke static method failed")
            }
            return res
        }

        fun <T> invokeStaticMethod(
            className: String,
            methodName: String,
            args: Array<Any?>,
            parameterTypes: Array<Class<*>?>
        ): T? {
            var result: Any? = null
            try {
                val cls = Class.forName(className)
                // The method is invoked on an instance made through the no-argument constructor. A
                // class without one throws NoSuchMethodException here, which the second catch logs
                // as a missing method.
                val ctor = cls.getDeclaredConstructor()
                ctor.setAccessible(true)
                val instance = ctor.newInstance()
                val m = cls.getDeclaredMethod(methodName, *parameterTypes)
                m.setAccessible(true)
                result = m.invoke(instance, *args)
            } catch (e: ClassNotFoundException) {
                mdebug("not found class $className")
            } catch (e: NoSuchMethodException) {
                mdebug("not found method $methodName")
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
                mdebug("invoke static method failed")
            }
            // The cast to T is unchecked, so a wrong T fails with ClassCastException where the
            // caller uses the result.
            return if (result == null) {
                null
            } else result as T
        }
    }
}
