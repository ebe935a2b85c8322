// Stand-in for androidx.viewbinding, which no registry here serves: the interface that generated bindings implement.
package androidx.viewbinding

import android.view.View

interface ViewBinding {
    /**
     * The library declares this as a Java getRoot() method, not a Kotlin property.
     */
    val root: View
}
