/*
 * Base for screens made of one ViewModel and one view binding. onCreate gets the ViewModel for the
 * given class, creates the binding, shows its root, and only then calls initUIComponent.
 * Subclasses may use both lateinit fields from initUIComponent onward but not earlier.
 */
package com.hb.base.ui

import android.content.SharedPreferences
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.viewbinding.ViewBinding
import kotlin.reflect.KClass

abstract class BaseActivity<VM : ViewModel, VB : ViewBinding>(
    private val viewModelClass: KClass<VM>
) : AppCompatActivity() {

    protected lateinit var binding: VB
    protected lateinit var viewModel: VM
    /**
     * Opened on first use as the private preferences file named after the package, so it needs an
     * attached context.
     */
    protected val sharedPreferences: SharedPreferences by lazy {
        getSharedPreferences(packageName, MODE_PRIVATE)
    }

    abstract fun createBinding(): VB

    abstract fun initUIComponent()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProvider(this).get(viewModelClass.java)
        binding = createBinding()
        setContentView(binding.root)
        initUIComponent()
    }
}
