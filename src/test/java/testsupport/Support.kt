package testsupport

import android.os.Looper
import com.facebook.react.bridge.Promise
import java.io.File
import java.lang.reflect.Modifier
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLinux

/** Robolectric leaves the native Os.rename a no-op; this renames for real (robolectric.properties). */
@Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
class RenamingLinux : ShadowLinux() {
    @Implementation
    fun rename(oldPath: String, newPath: String) {
        check(File(oldPath).renameTo(File(newPath)))
    }
}

/** A new process for these classes: their static fields back to false / null. */
fun resetStatics(vararg classes: Class<*>) {
    for (c in classes) for (f in c.declaredFields) {
        if (!Modifier.isStatic(f.modifiers) || Modifier.isFinal(f.modifiers)) continue
        f.isAccessible = true
        f.set(null, if (f.type == java.lang.Boolean.TYPE) false else null)
    }
}

/** Runs the main looper until the condition holds; background threads go on meanwhile. */
fun await(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

/** What a native method settles its promise with: the value, or the code it rejects with. */
fun promised(call: (Promise) -> Unit): Any? {
    var answer: Any? = null
    call(object : Promise {
        override fun resolve(value: Any?) { answer = value }
        override fun reject(code: String, message: String?) { answer = code }
        override fun reject(code: String, message: String?, throwable: Throwable?) { answer = code }
    })
    return answer
}
