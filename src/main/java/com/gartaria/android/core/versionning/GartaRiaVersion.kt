/*
 * Parses version strings of the form "{major}.{minor}", optionally followed by a space and a date,
 * into a value object that compares by major and then minor number. fromString throws
 * InvalidGartaRiaVersionFormat on bad input, while fromStringSafe logs the error and returns 1.0
 * instead. Equality and hashing include the date, but the ordering check ignores it.
 */
package com.gartaria.android.core.versionning

import android.util.Log

class GartaRiaVersion(val major: Int, var minor: Int, private val date: String? = null) {
  fun isBeta(): Boolean {
    // An odd minor number marks a beta: 8.3 is a beta, 8.4 is not.
    return (minor and 0x01) != 0
  }

  fun isGreaterOrEqual(version: GartaRiaVersion): Boolean {
    // Major decides first, so 9.0 is at least 8.9; minor is compared only when the majors match.
    return major > version.major || major == version.major && minor >= version.minor
  }

  @Throws(InvalidGartaRiaVersionFormat::class)
  fun isGreaterOrEqual(version: String): Boolean {
    return isGreaterOrEqual(fromString(version))
  }

  override fun toString(): String {
    var res = "$major.$minor"
    if (date != null) {
      res += " ($date)"
    }
    return res
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other == null || javaClass != other.javaClass) return false

    val that = other as GartaRiaVersion

    if (major != that.major) return false
    if (minor != that.minor) return false
    // The date takes part in equality, so "8.8" and "8.8 (x)" are not equal even though each
    // isGreaterOrEqual the other.
    return if (date != null) date == that.date else that.date == null

  }

  override fun hashCode(): Int {
    var result = major
    result = 31 * result + minor
    result = 31 * result + (date?.hashCode() ?: 0)
    return result
  }

  companion object {
    @Throws(InvalidGartaRiaVersionFormat::class)
    @JvmStatic
    fun fromString(versionAndDateString: String?): GartaRiaVersion {
      if (versionAndDateString == null) {
        throw InvalidGartaRiaVersionFormat()
      }
      // Limit 2 splits at the first space only, so "8.8 a b" gives ["8.8", "a b"] and the whole
      // tail becomes the date.
      val versionAndDateStringParts = " ".toRegex().split(versionAndDateString, 2)
      val versionString = versionAndDateStringParts[0] // version number with format {major}.{minor}

      // extract major and minor numbers like "8.8" => ["8", "8"]
      val versionParts = "\\.".toRegex().split(versionString, 0).dropLastWhile{ it.isEmpty() }.toTypedArray()
      if (versionParts.size < 2) {
        throw InvalidGartaRiaVersionFormat(versionAndDateString)
      }
      try {
        val major = Integer.parseInt(versionParts[0])
        val minor = Integer.parseInt(versionParts[1])
        val date = if (versionAndDateStringParts.size==2) versionAndDateStringParts[1] else null
        return GartaRiaVersion(major, minor, date)
      } catch (e: NumberFormatException) {
        throw InvalidGartaRiaVersionFormat(versionAndDateString)
      }

    }

    private val TAG = "GartaRiaVersion"

    @JvmStatic
    fun fromStringSafe(gartaRiaFirmwareVersion: String?): GartaRiaVersion {
      try {
        return fromString(gartaRiaFirmwareVersion)
      } catch (err: InvalidGartaRiaVersionFormat) {
        Log.e(TAG, "InvalidGartaRiaVersionFormat ", err)
        // Invalid or null input falls back to version 1.0 with no date.
        return GartaRiaVersion(1, 0, null)
      }

    }
  }
}
