package com.prirovio.fundesktopcomponent.util

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.Gson

object GsonUtil {
    val gson = Gson()
}

/** Parcelable written as its Gson JSON, so beans that travel in intents stay plain data classes. */
abstract class GsonParcelable : Parcelable {
    override fun describeContents() = 0
    override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeString(GsonUtil.gson.toJson(this))
}

inline fun <reified T : GsonParcelable> gsonCreator() = object : Parcelable.Creator<T> {
    override fun createFromParcel(source: Parcel): T = GsonUtil.gson.fromJson(source.readString(), T::class.java)
    override fun newArray(size: Int): Array<T?> = arrayOfNulls(size)
}
