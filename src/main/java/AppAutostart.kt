import java.io.File

/**
 * Launch-on-login for Linux: a user `.desktop` entry in `~/.config/autostart/`
 * (XDG autostart) that starts the launcher with `--minimized`. Toggling it just
 * adds/removes the file.
 */
object AppAutostart {
    private fun file(): File {
        // An unset XDG_CONFIG_HOME falls back to ~/.config, the XDG default location.
        val configHome = System.getenv("XDG_CONFIG_HOME")
            ?: File(System.getProperty("user.home"), ".config").path
        return File(configHome, "autostart/vipon.desktop")
    }

    fun isEnabled(): Boolean = file().exists()

    /** Adds or removes the autostart entry. */
    fun setEnabled(enabled: Boolean) {
        val target = file()
        if (enabled) {
            // Creates the autostart directory when absent, so the first enable can write the file.
            target.parentFile.mkdirs()
            target.writeText(
                "[Desktop Entry]\n" +
                    "Type=Application\n" +
                    "Name=vipon\n" +
                    "Exec=/opt/vipon/bin/vipon --minimized\n" +
                    "Terminal=false\n" +
                    "X-GNOME-Autostart-enabled=true\n",
            )
        } else {
            // Deleting an absent file just returns false, so disabling twice is harmless.
            target.delete()
        }
    }
}
