/*
 * Drives an Android device over adb to install, set up and remove the package
 * store.stefano.appstore. The public entry points return null on success or a localized error
 * string, and they report progress through onLog. installStore and uninstallStore first run
 * connect on the shared AdbClient, then read the current Android user and act on that user and on
 * the user id one above it. Installation runs in order: APK download through StoreApkProvider, adb
 * install, permission and app-op grants, a VIN read, a path check and an optional auth-session
 * handoff that launches the store's login screen.
 */
package store.stefano.lynkinstaller.adb

import android.content.Context
import store.stefano.lynkinstaller.R
import store.stefano.lynkinstaller.auth.AuthSessionPayload
import store.stefano.lynkinstaller.auth.AuthSessionTransfer

class LynkStoreInstaller(
        context: Context,
        private val onLog: (String) -> Unit
) {
  /**
   * The application context supplies every string resource and is handed to both AdbClient and
   * StoreApkProvider.
   */
  private val appContext = context.applicationContext
  private val adb = AdbClient(appContext)
  private val apkProvider = StoreApkProvider(appContext)

  /**
   * Returns null once adb.prepare reports Ready, after logging its path; MissingBinary becomes a
   * message naming the ABI it reported.
   */
  fun prepareAdb(): String? {
    return when (val prepare = adb.prepare()) {
      is AdbClient.PrepareResult.Ready -> {
        log("$ adb (Kadb SDK: ${prepare.path})")
        null
      }
      is AdbClient.PrepareResult.MissingBinary -> {
        appContext.getString(R.string.log_adb_missing_copy, prepare.abi)
      }
    }
  }

  /**
   * A non-numeric pairPort fails at once with code 1 and never reaches the device.
   */
  fun pair(host: String, pairPort: String, pairCode: String): String? {
    val port = pairPort.toIntOrNull() ?: return appContext.getString(R.string.error_pairing_failed, 1)
    // The pairing code is masked in the log; only host and port appear.
    log("$ adb pair $host:$pairPort ******")
    val result = adb.pair(host, port, pairCode)
    log(result.output)
    // A failing result still counts as paired when its output mentions "success" in any case.
    val paired = result.success || result.output.contains("success", ignoreCase = true)
    if (!paired) {
      return appContext.getString(R.string.error_pairing_failed, result.exitCode)
    }
    return null
  }

  /**
   * The first attempt uses the given port, and a non-numeric one such as "abc" becomes 5555; if
   * that attempt fails, a second try goes to host:5555.
   */
  fun connect(host: String, port: String = "5555"): String? {
    val target = "$host:$port"
    log("$ adb connect $target")
    var result = adb.connect(host, port.toIntOrNull() ?: 5555)
    log(result.output)

    var connected = isConnected(result)
    var readyTarget = target
    if (!connected) {
      // Retry on the default adb port
      log("$ adb connect $host")
      result = adb.connect(host, 5555)
      log(result.output)
      connected = isConnected(result)
      // After the retry the ready message names the bare host, because the port is no longer the
      // one the caller gave.
      readyTarget = host
    }

    if (!connected) {
      return appContext.getString(R.string.error_adb_not_connected, host)
    }

    logConnectionReady(readyTarget)
    return null
  }

  fun installStore(
          host: String,
          port: String = "5555",
          authSession: AuthSessionPayload? = null
  ): String? {
    connect(host, port)?.let {
      return it
    }

    // Built from the caller's port string as given; it is used only for the ready log.
    val serial = deviceSerial(host, port)

    log(appContext.getString(R.string.log_store_download_start))
    // The callback gets the bytes downloaded so far and an optional version; a null or blank
    // version selects the message without a version.
    val apkPrepare = apkProvider.prepare { downloadedBytes, version ->
      val message = if (version != null && version.isNotBlank()) {
        appContext.getString(R.string.log_store_download_progress_version, downloadedBytes, version)
      } else {
        appContext.getString(R.string.log_store_download_progress, downloadedBytes)
      }
      log(message)
    }

    val apk = when (apkPrepare) {
      is StoreApkProvider.PrepareResult.Ready -> apkPrepare.file
      is StoreApkProvider.PrepareResult.Error -> {
        return appContext.getString(
                R.string.error_store_apk_download,
                apkPrepare.message
        )
      }
    }
    // Integer division reports whole MiB, so 15,728,640 bytes logs 15, and any file under 1 MiB
    // logs 0.
    log(appContext.getString(R.string.log_store_download_done, apk.length() / 1024 / 1024))

    logConnectionReady(serial)

    val userId = getCurrentUser() ?: return appContext.getString(R.string.error_android_user)

    log("$ adb install --user $userId -r -g ${apk.absolutePath}")
    // Standard adb install flags: --user targets the current user, -r replaces an existing install
    // and -g grants the manifest's runtime permissions.
    var install = adb.install(apk, "--user", userId.toString(), "-r", "-g")
    log(install.output)

    val success = install.success || install.output.contains("Success", ignoreCase = true)
    if (!success) {
      // The fallback leaves out the per-user and grant options that a unit may refuse.
      log(appContext.getString(R.string.log_fallback_install))
      install = adb.install(apk, "-r")
      log(install.output)
      // An error is returned only when both the first install and the fallback fail; the exit code
      // reported is the fallback's.
      if (!install.success && !install.output.contains("Success", ignoreCase = true)) {
        return appContext.getString(R.string.error_install_failed, install.exitCode)
      }
    }

    // Grants, the VIN read and the path check only write to the log; their outcomes never change
    // the return value.
    grantStorePermissions(androidUserId = userId)
    readVehicleVin(logResult = true)
    verifyInstall()

    if (authSession != null) {
      val transferred = transferAuthSession(authSession, userId)
      if (!transferred) {
        // The log string for a failed transfer doubles as the returned error.
        return appContext.getString(R.string.log_auth_transfer_failed)
      }
    }

    return null
  }

  /**
   * Runs mkdir, push, chmod and launch in that order; a failed mkdir, push or launch logs the
   * failure and returns false, while the chmod result is never checked.
   */
  private fun transferAuthSession(
          session: AuthSessionPayload,
          androidUserId: Int
  ): Boolean {
    val authJson = AuthSessionTransfer.toJson(session)
    val remoteDir = AuthSessionTransfer.remoteBootstrapDir(androidUserId)
    val remotePath = AuthSessionTransfer.remoteBootstrapPath(androidUserId)
    log(appContext.getString(R.string.log_auth_transfer_start))

    log("$ adb shell mkdir -p $remoteDir")
    // With -p, an existing directory is not an error, so repeated installs can reuse it.
    val mkdir = adb.shell("mkdir", "-p", remoteDir)
    if (!mkdir.success) {
      log(mkdir.output.ifBlank { appContext.getString(R.string.log_no_output) })
      log(appContext.getString(R.string.log_auth_transfer_failed))
      return false
    }

    log("$ adb push $remotePath")
    val push = adb.pushTextFile(remotePath, authJson)
    log(push.output.ifBlank { appContext.getString(R.string.log_no_output) })
    if (!push.success) {
      log(appContext.getString(R.string.log_auth_transfer_failed))
      return false
    }

    // Mode 664 gives owner and group read/write and others read, so a process other than the shell
    // user can read the pushed file.
    adb.shell("chmod", "664", remotePath)

    log(
            "$ adb shell am start -W --user $androidUserId -n store.stefano.appstore/.LoginActivity"
    )
    // The -W flag makes am wait until the launch completes, so launch.success reflects the start
    // itself; --user opens it for the same user that received the file.
    val launch = adb.shell(
            "am",
            "start",
            "-W",
            "--user",
            androidUserId.toString(),
            "-n",
            "store.stefano.appstore/.LoginActivity"
    )
    log(launch.output.ifBlank { appContext.getString(R.string.log_no_output) })
    if (!launch.success) {
      log(appContext.getString(R.string.log_auth_transfer_failed))
      return false
    }

    log(appContext.getString(R.string.log_auth_transfer_done))
    return true
  }

  fun uninstallStore(host: String, port: String = "5555"): String? {
    connect(host, port)?.let {
      return it
    }

    logConnectionReady(deviceSerial(host, port))

    val userId = getCurrentUser() ?: return appContext.getString(R.string.error_android_user)
    uninstallForUserIfInstalled(userId, "store.stefano.appstore")

    // The passenger user is taken as current plus one, so current user 10 leads to a check of user
    // 11; it is removed only if pm reports the package there.
    val passengerUser = userId + 1
    if (isPackageInstalledForUser(passengerUser, "store.stefano.appstore")) {
      log(appContext.getString(R.string.log_uninstall_passenger, passengerUser))
      uninstallForUser(passengerUser, "store.stefano.appstore")
    }

    verifyUninstall("store.stefano.appstore")
    // The final check runs pm path without --user; a remaining install is reported with code 1.
    if (isPackageInstalled("store.stefano.appstore")) {
      return appContext.getString(R.string.error_uninstall_failed, 1)
    }
    return null
  }

  /**
   * When not yet connected, a failed connect yields null, the same value as an unknown VIN, so
   * callers cannot tell the two apart.
   */
  fun readVehicleVin(host: String, port: String = "5555", logResult: Boolean = false): String? {
    if (!adb.isConnected()) {
      connect(host, port)?.let {
        return null
      }
    }
    return readVehicleVin(logResult = logResult)
  }

  fun readVehicleVin(logResult: Boolean = false): String? {
    // VehicleVinReader runs its own adb queries on the shared client and writes through this
    // class's log.
    val vin = VehicleVinReader.readViaAdb(adb, ::log)
    if (vin != null) {
      if (logResult) {
        log(appContext.getString(R.string.log_vin, vin))
      }
      return vin
    }

    if (logResult) {
      log(appContext.getString(R.string.log_vin_unknown))
    }

    return null
  }

  private fun getCurrentUser(): Int? {
    log("$ adb shell am get-current-user")
    val result = adb.shell("am", "get-current-user")
    log(result.output)
    // The user id is the first run of digits in the output
    val digits = result.output.dropWhile { !it.isDigit() }.takeWhile(Char::isDigit)
    // For example, "Current user: 10" reduces to "10" and parses to 10; output with no digits
    // gives an empty string and null.
    return digits.toIntOrNull()
  }

  /**
   * The result of this method is only logged: first every applicable grant is applied, then the
   * same items are recounted per user, and the idle whitelist counts as one more.
   */
  private fun grantStorePermissions(androidUserId: Int) {
    log(appContext.getString(R.string.log_grant_permissions_start))

    val sdkLevel = deviceSdk()
    val runtimePermissions = StoreApkProvider.runtimePermissionsFor(sdkLevel)
    val appOps = StoreApkProvider.appOpsFor(sdkLevel)
    // With current user 10 and listed users 0, 10 and 11, the candidates are [10, 0, 11]; the
    // current user is always kept, and the others are kept only if the package is installed for
    // them.
    val userIds =
            (listOf(androidUserId) + listUserIds() + (androidUserId + 1))
                    .distinct()
                    .filter { userId ->
                      userId == androidUserId ||
                              isPackageInstalledForUser(userId, "store.stefano.appstore")
                    }

    if (userIds.size > 1) {
      log(appContext.getString(R.string.log_grant_permissions_passenger))
    }

    // The result is not checked here; isDeviceIdleWhitelisted verifies it afterward.
    adb.shell(
            "cmd",
            "deviceidle",
            "whitelist",
            "+store.stefano.appstore"
    )

    // Permissions and app ops the device reports as not applicable are skipped when counting
    val notApplicable = mutableSetOf<String>()
    // The notApplicable set is shared by all users, so a name rejected for any one user is
    // excluded from every user's count.
    for (userId in userIds) {
      grantStorePermissionsForUser(
              userId,
              "store.stefano.appstore",
              runtimePermissions,
              appOps,
              userId == androidUserId,
              notApplicable
      )
    }

    var missing = 0
    for (userId in userIds) {
      val isCurrentUser = userId == androidUserId
      val applicableRuntime = runtimePermissions.filterNot(notApplicable::contains)
      val applicableAppOps = appOps.filterNot(notApplicable::contains)
      missing +=
              countMissingStorePermissions(
                      userId = userId,
                      packageName = "store.stefano.appstore",
                      runtimePermissions = applicableRuntime,
                      appOps = applicableAppOps,
                      includeCurrentUserFallback = isCurrentUser
              )
    }
    if (!isDeviceIdleWhitelisted("store.stefano.appstore")) {
      missing++
    }

    if (missing == 0) {
      log(appContext.getString(R.string.log_grant_permissions_done))
    } else {
      log(appContext.getString(R.string.log_grant_permissions_partial, missing))
    }
  }

  /**
   * Each app op is set with --user first, and for the current user a failed set is repeated
   * without --user; names the device rejects as not applicable are recorded and skipped. The
   * notification listener uses the same fallback, but runtime permission grants have no retry.
   */
  private fun grantStorePermissionsForUser(
      userId: Int,
      packageName: String,
      runtimePermissions: List<String>,
      appOps: List<String>,
      isCurrentUser: Boolean,
      notApplicable: MutableSet<String>
  ) {
    val userArg = userId.toString()
    for (op in appOps) {
      val result =
              adb.shell(
                      "cmd",
                      "appops",
                      "set",
                      "--user",
                      userArg,
                      packageName,
                      op,
                      "allow"
              )
      if (isNotApplicable(result.output)) {
        notApplicable.add(op)
        continue
      }
      if (!result.success && isCurrentUser) {
        adb.shell("cmd", "appops", "set", packageName, op, "allow")
      }
    }

    for (permission in runtimePermissions) {
      val result =
              adb.shell("pm", "grant", "--user", userArg, packageName, permission)
      if (isNotApplicable(result.output)) {
        notApplicable.add(permission)
      }
    }

    val listenerComponent =
            "store.stefano.appstore/store.stefano.appstore.notifications.StoreNotificationListener"
    val listenerResult =
            adb.shell("cmd", "notification", "allow_listener", listenerComponent, userArg)
    if (!listenerResult.success && isCurrentUser) {
      adb.shell("cmd", "notification", "allow_listener", listenerComponent)
    }
  }

  /**
   * A runtime permission counts as missing only if dumpsys lists it as granted=false, so a
   * permission that is absent does not count. App ops are read per user, then without --user for
   * the current user.
   */
  private fun countMissingStorePermissions(
      userId: Int,
      packageName: String,
      runtimePermissions: List<String>,
      appOps: List<String>,
      includeCurrentUserFallback: Boolean
  ): Int {
    var missing = 0
    val runtimeStates = if (runtimePermissions.isEmpty()) {
      emptyMap()
    } else {
      // dumpsys runs once per call and is skipped entirely when there are no runtime permissions
      // to check.
      runtimePermissionStates(packageName)[userId].orEmpty()
    }
    missing += runtimePermissions.count { permission -> runtimeStates[permission] == false }

    for (op in appOps) {
      var result = adb.shellRaw("cmd", "appops", "get", "--user", userId.toString(), packageName, op)
      if (!isAppOpAllowed(op, result.output) && includeCurrentUserFallback) {
        result = adb.shellRaw("cmd", "appops", "get", packageName, op)
      }
      if (!isAppOpAllowed(op, result.output)) {
        missing++
      }
    }

    val notificationListeners =
            adb.shellRaw(
                    "settings",
                    "--user",
                    userId.toString(),
                    "get",
                    "secure",
                    "enabled_notification_listeners"
            )
    // The listener counts as missing when the secure setting lacks "packageName/" anywhere in its
    // value.
    if (!notificationListeners.output.contains("$packageName/")) {
      missing++
    }

    return missing
  }

  /**
   * The order of checks matters: an explicit "op: allow" wins first, then any ignore, deny or
   * errored text means denied. Only ops in DEFAULT_ALLOW_OPS are treated as allowed when the
   * output is blank or says "No operations".
   */
  private fun isAppOpAllowed(op: String, output: String): Boolean {
    if (output.contains("$op: allow")) return true
    if (output.contains("ignore") || output.contains("deny") || output.contains("errored")) return false
    return StoreApkProvider.DEFAULT_ALLOW_OPS.contains(op) &&
            (output.isBlank() || output.contains("No operations", ignoreCase = true))
  }

  // Parses the per-user "runtime permissions:" sections of dumpsys package output
  private fun runtimePermissionStates(packageName: String): Map<Int, Map<String, Boolean>> {
    val result = adb.shellRaw("dumpsys", "package", packageName)
    val states = mutableMapOf<Int, MutableMap<String, Boolean>>()
    // A "User N:" line sets the current user and closes any open runtime section.
    var currentUser: Int? = null
    var inRuntimePermissions = false
    val userRegex = Regex("""^\s*User (\d+):""")
    val permissionRegex = Regex("""^\s*([\w.]+): granted=(true|false)""")

    for (line in result.output.lineSequence()) {
      val trimmed = line.trim()
      userRegex.find(line)?.let {
        currentUser = it.groupValues[1].toIntOrNull()
        inRuntimePermissions = false
      }
      // Any header ending in "permissions:" switches sections, but only the exact "runtime
      // permissions:" turns collection on.
      if (trimmed.endsWith("permissions:")) {
        inRuntimePermissions = trimmed == "runtime permissions:"
        continue
      }
      if (!inRuntimePermissions) continue

      // Permission lines seen before any User header have no owner and are skipped.
      val userId = currentUser ?: continue
      val match = permissionRegex.find(line)
      if (match != null) {
        // A grant is sticky: if a name appears false then true, or true then false, it is stored
        // as true.
        states
                .getOrPut(userId) { mutableMapOf() }[match.groupValues[1]] =
                match.groupValues[2] == "true" ||
                        (states[userId]?.get(match.groupValues[1]) ?: false)
      } else if (trimmed.isNotEmpty() && !trimmed.contains(": granted=")) {
        // Any non-blank line that is not a permission entry ends the runtime section.
        inRuntimePermissions = false
      }
    }
    return states
  }

  private fun isDeviceIdleWhitelisted(packageName: String): Boolean {
    // Each output line is split on commas, and an entry must equal the package name exactly after
    // trimming.
    return adb.shellRaw("cmd", "deviceidle", "whitelist").output
            .lineSequence()
            .any { line ->
              line.split(',').any { item ->
                item.trim() == packageName
              }
            }
  }

  private fun listUserIds(): List<Int> {
    val result = adb.shellRaw("pm", "list", "users")
    // An entry such as "UserInfo{10:" yields user id 10; entries without a number are dropped.
    return Regex("""UserInfo\{(\d+):""")
            .findAll(result.output)
            .mapNotNull { it.groupValues[1].toIntOrNull() }
            .toList()
  }

  private fun deviceSdk(): Int {
    val result = adb.shell("getprop", "ro.build.version.sdk")
    // Falls back to SDK level 32 when getprop returns nothing numeric.
    return result.output.trim().toIntOrNull() ?: 32
  }

  private fun isNotApplicable(output: String): Boolean {
    // Matched case-insensitively against phrases from both pm grant and appops output.
    val lowerOutput = output.lowercase()
    return lowerOutput.contains("unknown permission") ||
            lowerOutput.contains("not a changeable permission") ||
            lowerOutput.contains("has not requested permission") ||
            lowerOutput.contains("unknown operation") ||
            lowerOutput.contains("no such op")
  }

  private fun isPackageInstalledForUser(userId: Int, packageName: String): Boolean {
    val result = adb.shell("pm", "path", "--user", userId.toString(), packageName)
    // Both a zero exit code and a "package:" line are required for the package to count as
    // installed.
    return result.exitCode == 0 && result.output.contains("package:")
  }

  /**
   * Only logs the path output; a missing package is not treated as an error here.
   */
  private fun verifyInstall() {
    log("$ adb shell pm path store.stefano.appstore")
    val result = adb.shell("pm", "path", "store.stefano.appstore")
    log(result.output.ifBlank { appContext.getString(R.string.log_no_output) })
  }

  private fun uninstallForUserIfInstalled(userId: Int, packageName: String) {
    if (!isPackageInstalledForUser(userId, packageName)) {
      log(appContext.getString(R.string.log_uninstall_not_installed, userId))
      return
    }

    log(appContext.getString(R.string.log_uninstall_start, packageName, userId))
    uninstallForUser(userId, packageName)
  }

  private fun uninstallForUser(userId: Int, packageName: String) {
    log("$ adb shell pm uninstall --user $userId $packageName")
    val result = adb.shell("pm", "uninstall", "--user", userId.toString(), packageName)
    log(result.output.ifBlank { appContext.getString(R.string.log_no_output) })
  }

  private fun verifyUninstall(packageName: String) {
    log(appContext.getString(R.string.log_uninstall_verify))
    log("$ adb shell pm path $packageName")
    val result = adb.shell("pm", "path", packageName)
    log(result.output.ifBlank { appContext.getString(R.string.log_no_output) })
  }

  private fun isPackageInstalled(packageName: String): Boolean {
    val result = adb.shell("pm", "path", packageName)
    return result.exitCode == 0 && result.output.contains("package:")
  }

  private fun logConnectionReady(target: String) {
    log("$ adb devices (connected: ${adb.deviceLabel()})")
    // Warns only when the client reports no connection; the label is logged either way.
    if (!adb.isConnected()) {
      log(appContext.getString(R.string.log_device_not_listed, target))
    }
  }

  private fun isConnected(result: AdbResult): Boolean {
    // Any one signal is enough: the success flag, "connected" in the output in any case, or the
    // client already being connected.
    return result.success || result.output.contains("connected", ignoreCase = true) ||
            adb.isConnected()
  }

  private fun deviceSerial(host: String, port: String): String {
    return "$host:$port"
  }

  /**
   * Public so that VehicleVinReader and the callers' handlers can share the same log sink.
   */
  fun log(line: String) {
    onLog(line)
  }
}
