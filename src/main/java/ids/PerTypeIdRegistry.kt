/*
 * Hands out integer ids per class, keyed by qualified name, drawing new ones from a counter
 * starting at 0; subclasses implement lookupOrCompute to decide how the shared map is consulted
 * and filled.
 */
package ids

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlin.reflect.KClass

abstract class PerTypeIdRegistry {
    private val idPerType = ConcurrentHashMap<String, Int>()
    private val nextId = AtomicInteger(0)

    fun keyFor(kClass: KClass<*>): TypeKey {
        val id = idFor(kClass)
        return TypeKey(kClass, id)
    }

    fun idFor(kClass: KClass<*>): Int {
        // qualifiedName is null for local and anonymous classes, so !! throws for them.
        return lookupOrCompute(idPerType, kClass.qualifiedName!!) { nextId.getAndIncrement() }
    }

    protected fun getIds(): Collection<Int> {
        return idPerType.values
    }

    abstract fun lookupOrCompute(cache: ConcurrentHashMap<String, Int>, key: String, computeId: (String) -> Int): Int
}
