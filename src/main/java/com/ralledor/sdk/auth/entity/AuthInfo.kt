package com.ralledor.sdk.auth.entity

import android.os.Parcel
import android.os.Parcelable
import com.ralledor.core.entities.RevealedPlatform

/**
 * What a third-party sign-in activity hands back under the "data" extra. [type] is also the
 * activity's result code: 200 success, 201 error, 202 cancel. id, name and token are set on
 * success only.
 */
class AuthInfo(val authType: RevealedPlatform, val type: Int, val message: String) : Parcelable {
    var id: String? = ""
    var name: String = ""
    var token: String = ""

    /** The platform that signed in; the same value as [authType]. */
    val platform: RevealedPlatform get() = authType

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(authType.name)
        dest.writeInt(type)
        dest.writeString(message)
        dest.writeString(id)
        dest.writeString(name)
        dest.writeString(token)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<AuthInfo> {
        override fun createFromParcel(source: Parcel) =
            AuthInfo(RevealedPlatform.valueOf(source.readString()!!), source.readInt(), source.readString()!!).apply {
                id = source.readString()
                name = source.readString()!!
                token = source.readString()!!
            }

        override fun newArray(size: Int) = arrayOfNulls<AuthInfo>(size)
    }
}
