/*
 * A BaseFragment subclass that declares no members or behavior of its own.
 */
package com.ralledor.sdk.auth.register.email

import com.ralledor.sdk.auth.BaseFragment

class RegisterEmailFragment : BaseFragment() {
}
