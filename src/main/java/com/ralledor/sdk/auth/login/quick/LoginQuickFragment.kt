/*
 * An empty login fragment whose behaviour comes entirely from BaseFragment.
 */
package com.ralledor.sdk.auth.login.quick

import com.ralledor.sdk.auth.BaseFragment

class LoginQuickFragment : BaseFragment()
