/*
 * Gives typed access to the purchase screen's views. inflate builds the view tree from layout_iap,
 * and construction looks up each view by id once, so every field is set as soon as the binding
 * exists. If an id is missing from the layout, construction throws a NullPointerException through
 * the not-null assertions rather than leaving a field null.
 */
package com.hb.gc.app.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.viewbinding.ViewBinding
import com.bile.graffiticreator.R

/** Written by hand in the form view binding generates for res/layout/layout_iap.xml. */
class LayoutIapBinding private constructor(override val root: View) : ViewBinding {

    val btnBack: Button = root.findViewById(R.id.btn_back)!!
    val btnWeekly: Button = root.findViewById(R.id.btn_weekly)!!
    val btnMonthly: Button = root.findViewById(R.id.btn_monthly)!!
    val btnLifetime: Button = root.findViewById(R.id.btn_lifetime)!!
    val btnRestore: Button = root.findViewById(R.id.btn_restore)!!
    val tvTerms: TextView = root.findViewById(R.id.tv_terms)!!
    val tvPrivacy: TextView = root.findViewById(R.id.tv_privacy)!!
    val tvWeeklyPrice: TextView = root.findViewById(R.id.tv_weekly_price)!!
    val tvMonthlyPrice: TextView = root.findViewById(R.id.tv_monthly_price)!!
    val tvLifetimePrice: TextView = root.findViewById(R.id.tv_lifetime_price)!!

    companion object {
        /**
         * Inflated with no parent, so the layout_ attributes on the XML root are not applied to
         * it.
         */
        @JvmStatic
        fun inflate(inflater: LayoutInflater): LayoutIapBinding =
            LayoutIapBinding(inflater.inflate(R.layout.layout_iap, null, false))
    }
}
