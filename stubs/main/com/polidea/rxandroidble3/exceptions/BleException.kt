// Replaces the unavailable RxAndroidBle library (com.polidea.rxandroidble3): its BleException, the
// base of the errors the BLE link reports.
package com.polidea.rxandroidble3.exceptions

open class BleException(message: String?) : RuntimeException(message)
