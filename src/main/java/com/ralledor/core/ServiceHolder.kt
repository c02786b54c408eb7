package com.ralledor.core

/** The core's services, which BaseGameKit creates over the engine's HTTP engine. */
class ServiceHolder {
    internal lateinit var gameConfigApi: GameConfigApi
    lateinit var loginService: LoginService
    lateinit var accountService: AccountService
    lateinit var paymentApi: PaymentApi
}
