/*
 * Implements the tool helpers: Base64 encoding and decoding, MD5 hex digests, RC4 delegation and
 * network diagnostics. Ping runs as a process on an IO coroutine. The callback receives the lines
 * the process writes to standard output, and the returned Waitable lets a caller block until it
 * finishes. Encoding and decoding failures are logged and become an empty string rather than being
 * thrown.
 */
package com.ralledor.sdk.common.core.runtime

import android.util.Base64
import com.ralledor.core.logging.mdebug
import com.ralledor.core.utils.ToolFunctionInterface
import com.ralledor.core.utils.Waitable
import java.io.BufferedReader
import java.io.InputStreamReader
import java.math.BigInteger
import java.security.MessageDigest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking

class ToolsFunctionImpl : ToolFunctionInterface {

    /**
     * 执行网络命令，共用方法
     * @param command 命令
     * @param callback 回调
     */
    private fun execNetworkCommand(command: String, callback: (List<String>) -> Unit): Waitable {

        // async starts at once, so the command is already running when the Waitable is returned,
        // and await only waits for it.
        val execCoroutine = CoroutineScope(Dispatchers.IO).async {

            mdebug("[start cmd]: execNetworkCommand -> $command")

            // Collects each standard output line, and is handed over even if the command throws
            // partway, so it may be partial or empty.
            val outLines = ArrayList<String>()

            try {

                val proc = Runtime.getRuntime().exec(command)
                val stdInput = BufferedReader(InputStreamReader(proc.inputStream));

                var oneLine = stdInput.readLine()
                mdebug("[start cmd]: $command | pid=$proc")
                while (oneLine != null) {
                    mdebug("[=>] $oneLine")
                    outLines.add(oneLine)
                    oneLine = stdInput.readLine()
                }
                stdInput.close()
                proc.waitFor()

            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                // Runs in finally on the IO thread, so the callback is called whether the command
                // succeeded or threw.
                callback(outLines)
            }

        }

        return object : Waitable() {
            override fun await() {
                super.await()
                runBlocking {
                    execCoroutine.await()
                }
            }
        }
    }

    /**
     * traceroute命令的占位实现，当前不执行任何命令，await时直接返回。
     * @param target 目标地址
     * @param maxHop 最大跳数
     * @param callback 回调
     */
    private fun execTracerouteCommand(target: String, maxHop: Int, callback: (List<String>) -> Unit): Waitable {

        return object : Waitable() {
            override fun await() {
                super.await()
                runBlocking {

                }
            }
        }
    }


    /**
     * base64解码
     * @param str 要解码的字符串
     */
    override fun decodeBase64(str: String): String {

        return try {
            // DEFAULT tolerates line breaks in the input, and malformed input yields an empty
            // string.
            Base64.decode(str, Base64.DEFAULT).toString(Charsets.UTF_8)
        } catch (e: Exception) {
            e.printStackTrace()
            ""
        }

    }


    /**
     * base64编码
     * @param str 要编码的字符串
     */
    override fun encodeBase64(str: String): String {
        return try {
            // NO_WRAP keeps the output on one line with no trailing newline.
            Base64.encodeToString(str.toByteArray(), Base64.NO_WRAP)
        } catch (e: Exception) {
            e.printStackTrace()
            ""
        }
    }

    /**
     * md5
     * @param str 要md5的字符串
     */
    override fun md5(str: String): String {
        val md = MessageDigest.getInstance("MD5")
        val bytes = md.digest(str.toByteArray())
        // BigInteger(1, ...) reads the digest as positive, and %032x restores the leading zeros it
        // would drop, so a digest starting with byte 0x0f prints as "0f..." rather than 31 digits.
        return String.format("%032x", BigInteger(1, bytes))
    }

    /**
     * 执行ping命令
     *
     * @param count Ping的次数
     * @param target Ping的目标地址
     */
    override fun netPing(count: Int, target: String, callback: (List<String>) -> Unit): Waitable {
        return execNetworkCommand("ping -c $count $target", callback)
    }

    override fun netTraceroute(target: String, port: String, maxHop: Int, callback: (List<String>) -> Unit): Waitable {
        return execTracerouteCommand(target, maxHop, callback)
    }

    override fun rc4(key: String, str: String): ByteArray {
        return RC4Util.encrypt(key, str)
    }

}
