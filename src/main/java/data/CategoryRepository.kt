/*
 * Keeps one in-memory category list; getCategories returns that same mutable list, so flag changes
 * reach every caller.
 */
package data

import com.hb.gc.domain.entities.CategoryEntity

object CategoryRepository {

    /**
     * Classic and Tags start unlocked; the other three start locked.
     */
    private val categories = mutableListOf(
        CategoryEntity("Classic", false),
        CategoryEntity("Tags", false),
        CategoryEntity("Bubble", true),
        CategoryEntity("Wildstyle", true),
        CategoryEntity("3D", true)
    )

    fun getCategories(): MutableList<CategoryEntity> = categories
}
