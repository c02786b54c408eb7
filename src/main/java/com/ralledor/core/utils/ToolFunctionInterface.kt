/*
 * Contract for platform helpers: Base64, MD5 and RC4 encoding, plus ping and traceroute, which
 * report output lines through a callback and return a Waitable.
 */
package com.ralledor.core.utils

interface ToolFunctionInterface {
    public fun encodeBase64(str: String): String
    public fun decodeBase64(str: String): String
    //MD5加密算法
    public fun md5(str: String): String
    public fun rc4(key: String,str: String): ByteArray

    //ping测试
    fun netPing(count: Int, target: String, callback: (List<String>) -> Unit): Waitable

    fun netTraceroute(target: String,port: String,maxHop: Int,callback: (List<String>) -> Unit): Waitable
}
