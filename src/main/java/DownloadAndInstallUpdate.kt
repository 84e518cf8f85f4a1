/**
 * Runs [AppUpdateInstaller.downloadAndInstall] and forwards progress
 * callbacks to [onProgress].
 *
 * Step names are translated from [AppUpdateInstaller.Step] to
 * [UpdateProgress] so the UI plumbing does not need to know about the
 * installer module.
 */
internal suspend fun downloadAndInstallUpdate(
    info: AppVersionInfo,
    onProgress: (UpdateProgress) -> Unit
): Result<Unit> {
    return AppUpdateInstaller.downloadAndInstall(info) { step ->
        val mapped = when (step) {
            // An exhaustive when with no else: adding a Step stops compilation until mapped.
            AppUpdateInstaller.Step.DOWNLOADING -> UpdateProgress.DOWNLOADING
            AppUpdateInstaller.Step.VERIFYING -> UpdateProgress.VERIFYING
            AppUpdateInstaller.Step.INSTALLING -> UpdateProgress.INSTALLING
        }
        // Called once per reported step.
        onProgress(mapped)
    }
}
