/*
 * Collects one ViewModel initializer per class and turns them into a ViewModelProvider.Factory
 * through ViewModelInitializers.createFactory.
 */
package app.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import app.viewmodel.internal.ViewModelInitializers
import app.viewmodel.internal.canonicalName
import kotlin.reflect.KClass

public class InitializerBuilder {

    private val initializers: MutableMap<KClass<*>, ViewModelInitializer<*>> = mutableMapOf()

    public fun <T : ViewModel> addInitializer(
        clazz: KClass<T>,
        initializer: (CreationExtras) -> T
    ) {
        // Each class can be registered only once. A second call with the same KClass throws
        // IllegalArgumentException and leaves the first initializer in place.
        require(!initializers.containsKey(clazz)) {
            "A `initializer` with the same `clazz` has already been added: ${canonicalName(clazz)}."
        }
        val init = ViewModelInitializer(clazz, initializer)
        initializers[clazz] = init
    }

    public fun build(): ViewModelProvider.Factory {
        return ViewModelInitializers.createFactory(initializers.values)
    }
}
