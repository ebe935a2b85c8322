/*
 * Fills a category list row: the name goes in tv_name, and the lock label follows the purchase
 * flag.
 */
package com.hb.gc.ui.main

import android.content.SharedPreferences
import android.view.View
import com.bile.graffiticreator.R
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.hb.gc.domain.entities.CategoryEntity

/** The main screen is not part of this code yet; it holds the category row that the purchase screen updates. */
class MainActivity {

    class CategoryViewHolder(view: View) : BaseViewHolder(view) {

        fun bind(item: CategoryEntity, sharedPreferences: SharedPreferences) {
            setText(R.id.tv_name, item.name)
            // setGone hides the view when its flag is true, so the label shows only while purchase
            // is true, that is, while the category is still locked.
            setGone(R.id.tv_locked, !item.purchase)
        }
    }
}
