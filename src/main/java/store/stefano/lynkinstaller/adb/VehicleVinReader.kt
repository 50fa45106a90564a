package store.stefano.lynkinstaller.adb

import store.stefano.lynkinstaller.auth.VinReader

object VehicleVinReader {
    private val PROPERTY = Regex("""^\[([^\]]+)]: \[([^\]]*)]""", RegexOption.MULTILINE)

    /** The VIN from the head unit's system properties: the first "vin" property holding a valid one. */
    fun readViaAdb(adb: AdbClient, log: (String) -> Unit): String? {
        log("$ adb shell getprop")
        val result = adb.shellRaw("getprop")
        if (!result.success) {
            log(result.output)
            return null
        }
        return PROPERTY.findAll(result.output)
            .filter { match -> match.groupValues[1].split('.', '_').any { it.equals("vin", ignoreCase = true) } }
            .firstNotNullOfOrNull { VinReader.normalize(it.groupValues[2]) }
    }
}
