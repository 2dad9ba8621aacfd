/*
 * Shows short toasts, using App.ctx as the context.
 */
package com.cydara.liquidaccel.screens

import android.widget.Toast

import com.cydara.liquidaccel.App

object ToastKit {
    fun show(msg: String) = Toast.makeText(App.ctx, msg, Toast.LENGTH_SHORT).show()
}
