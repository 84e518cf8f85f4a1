/**
 * Runs [AppUpdateChecker.checkForUpdate] on the caller's dispatcher.
 */
internal suspend fun checkForAppUpdate(): Result<AppVersionInfo?> {
    // No withContext here, so the call runs in the caller's context.
    return AppUpdateChecker.checkForUpdate()
}
