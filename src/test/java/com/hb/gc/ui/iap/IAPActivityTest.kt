/*
 * Drives the purchase screen under Robolectric against the in-memory store. Each test sets how the
 * store behaves, launches the activity, clicks, and drains the main looper, where the store posts
 * its answers. It then checks prices, owned purchases, locks, toasts, dialogs and finishing. The
 * store and the category list outlive each test, so reset runs first: it restores a reachable
 * store, the unpaying checkout, no owned purchases, and the categories locked when the class
 * loaded.
 */
package com.hb.gc.ui.iap

import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.android.billingclient.api.PlayStore
import com.android.billingclient.api.Purchase
import com.bile.graffiticreator.R
import data.CategoryRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class IAPActivityTest {

    @Before
    fun reset() {
        // Re-locks the repository's own objects, since lockedAtStart holds references, not copies.
        lockedAtStart.forEach { it.purchase = true }
        PlayStore.reachable = true
        // By default nobody pays, so every purchase comes back USER_CANCELED and owned stays
        // empty.
        PlayStore.checkout = { null }
        PlayStore.owned.clear()
    }

    private fun launch() = Robolectric.buildActivity(IAPActivity::class.java).setup().get()

    private fun IAPActivity.click(id: Int) {
        findViewById<TextView>(id)!!.performClick()
        // Runs what the store and the screen posted to the main looper, so the click's outcome is
        // in place before the next step.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun IAPActivity.text(id: Int) = findViewById<TextView>(id)!!.text.toString()

    /**
     * Presses a button on the latest dialog, then drains the looper so whatever that button starts
     * has finished.
     */
    private fun answerLatestDialog(button: Int) {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun payWithTestCard() {
        // Each payment gets a fresh token, because acknowledgePurchase acts on the first owned
        // purchase with the given token.
        PlayStore.checkout = { Purchase(it, Purchase.PurchaseState.PURCHASED, UUID.randomUUID().toString()) }
    }

    private fun lockedCount() = CategoryRepository.getCategories().count { it.purchase }

    @Test
    fun opensAndShowsTheStorePrices() {
        val activity = launch()
        assertEquals("$1.99", activity.text(R.id.tv_weekly_price))
        assertEquals("$4.99", activity.text(R.id.tv_monthly_price))
        assertEquals("$14.99", activity.text(R.id.tv_lifetime_price))
    }

    @Test
    fun eachBuyButtonBuysItsProduct() {
        payWithTestCard()
        val activity = launch()
        activity.click(R.id.btn_weekly)
        activity.click(R.id.btn_monthly)
        activity.click(R.id.btn_lifetime)
        // Owned follows click order, since launchBillingFlow appends to owned before posting its
        // callback.
        assertEquals(
            listOf("com.bile.graffiticreator.1week", "com.bile.graffiticreator.1month", "com.bile.graffiticreator.all"),
            PlayStore.owned.map { it.productId }
        )
    }

    @Test
    fun unpaidPurchaseUnlocksNothing() {
        // With the default checkout the purchase is cancelled: nothing is owned, every lock is
        // kept, and the screen stays open.
        val activity = launch()
        activity.click(R.id.btn_lifetime)
        assertTrue(PlayStore.owned.isEmpty())
        assertEquals(lockedAtStart.size, lockedCount())
        assertFalse(activity.isFinishing)
    }

    @Test
    fun completedPurchaseIsAcknowledgedAndUnlocksOnOk() {
        payWithTestCard()
        val activity = launch()
        activity.click(R.id.btn_lifetime)
        assertTrue(PlayStore.owned.single().isAcknowledged)
        assertEquals("You purchased the package successfully. Enjoys now!", ShadowToast.getTextOfLatestToast())
        // Nothing unlocks until the success dialog's positive button is pressed.
        assertEquals(lockedAtStart.size, lockedCount())
        answerLatestDialog(DialogInterface.BUTTON_POSITIVE)
        assertEquals(0, lockedCount())
        assertFalse(activity.findViewById<TextView>(R.id.btn_restore)!!.isEnabled)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun restoreUnlocksOnlyWhatIsOwned() {
        // The three launches share the store, so only the third sees the purchase added below; the
        // negative button leaves the screen open.
        val cancelled = launch()
        cancelled.click(R.id.btn_restore)
        answerLatestDialog(DialogInterface.BUTTON_NEGATIVE)
        assertFalse(cancelled.isFinishing)

        val nothingOwned = launch()
        nothingOwned.click(R.id.btn_restore)
        answerLatestDialog(DialogInterface.BUTTON_POSITIVE)
        assertEquals(lockedAtStart.size, lockedCount())
        assertTrue(nothingOwned.isFinishing)

        // Added straight to owned, skipping checkout; restore finds it only if the catalogue gives
        // this id the product type the screen asks for.
        PlayStore.owned += Purchase("com.bile.graffiticreator.1month", Purchase.PurchaseState.PURCHASED, "token")
        val subscribed = launch()
        subscribed.click(R.id.btn_restore)
        answerLatestDialog(DialogInterface.BUTTON_POSITIVE)
        assertEquals(0, lockedCount())
        assertTrue(subscribed.isFinishing)
    }

    @Test
    fun termsAndPrivacyOpenTheirPages() {
        val activity = launch()
        val opened = listOf(R.id.tv_terms, R.id.tv_privacy).map {
            activity.click(it)
            // Read right after each click, so each entry is the intent that click started.
            shadowOf(activity).nextStartedActivity
        }
        assertEquals(listOf(Intent.ACTION_VIEW, Intent.ACTION_VIEW), opened.map { it.action })
        assertEquals(
            listOf("terms-and-conditions.html", "privacy-policy.html"),
            opened.map { it.data!!.lastPathSegment }
        )
    }

    @Test
    fun backClosesTheScreen() {
        val activity = launch()
        activity.click(R.id.btn_back)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun unreachableStoreIsLoggedAndOkConnectsAgain() {
        // Setup fails while the store is unreachable, and the test expects that failure logged
        // under the Analytics tag.
        PlayStore.reachable = false
        val activity = launch()
        assertTrue(ShadowLog.getLogsForTag("Analytics").any { it.msg.startsWith("iap_setup_billing_failed") })
        activity.click(R.id.btn_weekly)
        val alert = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(
            "Please check your connection before purchasing the package!",
            alert.findViewById<TextView>(android.R.id.message)!!.text.toString()
        )
        // Made reachable again before the positive button, so the reconnection it starts succeeds
        // and the weekly price loads.
        PlayStore.reachable = true
        answerLatestDialog(DialogInterface.BUTTON_POSITIVE)
        assertEquals("$1.99", activity.text(R.id.tv_weekly_price))
    }

    companion object {
        /**
         * Evaluated once, when the class initialises and before any reset or test runs, so it
         * names the categories locked by default.
         */
        private val lockedAtStart = CategoryRepository.getCategories().filter { it.purchase }
    }
}
