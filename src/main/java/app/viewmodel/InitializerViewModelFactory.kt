/*
 * Acts as a ViewModelProvider.Factory that hands each create call, with the class converted to a
 * KClass, to ViewModelInitializers.createViewModel along with every initializer it was given.
 */
package app.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import app.viewmodel.internal.ViewModelInitializers

public class InitializerViewModelFactory(
    private vararg val initializers: ViewModelInitializer<*>
) : ViewModelProvider.Factory {

    @Suppress("UNCHECKED_CAST")
    public override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T {
        return ViewModelInitializers.createViewModel<T>(modelClass.kotlin, extras, *initializers)
    }
}
