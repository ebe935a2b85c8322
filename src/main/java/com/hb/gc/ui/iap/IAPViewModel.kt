/*
 * Holds no state or logic; it only fills the ViewModel type that BaseActivity screens need.
 */
package com.hb.gc.ui.iap

import androidx.lifecycle.ViewModel

class IAPViewModel : ViewModel()
