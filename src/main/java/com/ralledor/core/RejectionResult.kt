package com.ralledor.core

// ==================== Promise内部 ====================

// Promise 被拒绝时的结果
class RejectionResult(val reason: Throwable) : PromiseResult<Nothing>()
