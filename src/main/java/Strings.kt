import java.util.Locale

/** The languages the app has strings for; [code] is what LocaleStore keeps and what java.util.Locale reads. */
enum class AppLocale(val code: String) { En("en"), Ru("ru") }

var currentAppLocale = AppLocale.En
    private set

/** The saved language if any, else the system one; the choice is saved so later starts keep it. */
fun initAppLocale(saved: String?, save: (String) -> Unit) {
    val code = saved ?: Locale.getDefault().language
    currentAppLocale = AppLocale.entries.firstOrNull { it.code == code } ?: AppLocale.En
    save(currentAppLocale.code)
}

private val english = AppStrings(ru = false)
private val russian = AppStrings(ru = true)

fun strings(): AppStrings = if (currentAppLocale == AppLocale.Ru) russian else english

/** The status line of the main screen. */
fun text(status: ConnStatus): String = with(strings()) {
    when (status) {
        ConnStatus.Disconnected -> disconnected
        ConnStatus.Connecting -> connecting
        ConnStatus.Disconnecting -> disconnecting
        ConnStatus.SearchingServer -> searchingServer
        is ConnStatus.Connected -> connected
        is ConnStatus.InterfaceFailed -> interfaceFailed(status.rc)
        is ConnStatus.VpnFailed -> vpnFailed(status.rc)
    }
}

/** Every user-facing line, in English or Russian. */
class AppStrings(private val ru: Boolean) {
    private fun t(en: String, ru: String) = if (this.ru) ru else en
    // A missing reason leaves just the sentence.
    private fun withReason(line: String, reason: String?) = if (reason.isNullOrBlank()) line else "$line: $reason"

    val noServersAvailable = t("No servers available", "Нет доступных серверов")
    fun cannotStartServiceReason(reason: String?) = withReason(t("Cannot start the VPN service", "Не удалось запустить службу VPN"), reason)
    fun cannotConnectReason(reason: String?) = withReason(t("Cannot connect", "Не удалось подключиться"), reason)
    val cannotConnectServerNotResponding = t("Cannot connect: the server is not responding", "Не удалось подключиться: сервер не отвечает")
    fun cannotDisconnectReason(reason: String?) = withReason(t("Cannot disconnect", "Не удалось отключиться"), reason)
    fun failedToClaimSlot(reason: String?) = withReason(t("Could not free a device slot", "Не удалось освободить место для устройства"), reason)
    val trayShowHide = t("Show/Hide", "Показать/скрыть")
    val trayConnect = t("Connect", "Подключить")
    val trayDisconnect = t("Disconnect", "Отключить")
    val exit = t("Exit", "Выход")

    val disconnected = t("Disconnected", "Отключено")
    val connecting = t("Connecting…", "Подключение…")
    val disconnecting = t("Disconnecting…", "Отключение…")
    val searchingServer = t("Searching for a server…", "Поиск сервера…")
    val connected = t("Connected", "Подключено")
    fun interfaceFailed(rc: Int) = t("Network interface failed (code $rc)", "Ошибка сетевого интерфейса (код $rc)")
    fun vpnFailed(rc: Int) = t("VPN failed (code $rc)", "Ошибка VPN (код $rc)")

    val logInTitle = t("Log in", "Вход")
    val accessCode = t("Access code", "Код доступа")
    val emptyCodeNewAccount = t("Leave empty to create a new account", "Оставьте пустым, чтобы создать новый аккаунт")
    val logIn = t("Log in", "Войти")
    val loggingIn = t("Logging in…", "Вход…")
    fun loginFailed(reason: String?) = withReason(t("Login failed", "Не удалось войти"), reason)
    val darkTheme = t("Dark theme", "Тёмная тема")
    val lightTheme = t("Light theme", "Светлая тема")
    val debug = t("Debug", "Отладка")

    fun attempt(n: Int, limit: Int) = t("Attempt $n of $limit", "Попытка $n из $limit")
    val routesUpdating = t("Updating routes…", "Обновление маршрутов…")
    fun reconnectIn(seconds: Int) = t("Reconnecting in $seconds…", "Переподключение через $seconds…")
    val country = t("Country", "Страна")
    val server = t("Server", "Сервер")
    val code = t("Code", "Код")
    val mode = t("Mode", "Режим")
    val modeSmart = t("Smart", "Умный")
    val modeFull = t("Full", "Весь трафик")
    val modeByList = t("By list", "По списку")
    val onlyThese = t("Only these sites", "Только эти сайты")
    val allExceptThese = t("All except these", "Все, кроме этих")
    val site = t("Site (example.com)", "Сайт (example.com)")
    val add = t("Add", "Добавить")
    val remove = t("Remove", "Удалить")
    val settings = t("Settings", "Настройки")
    val profile = t("Profile", "Профиль")
    val hide = t("Hide", "Скрыть")
    val quit = t("Quit", "Выйти")
    val signedIn = t("signed in", "вход выполнен")
    val signedOut = t("signed out", "вход не выполнен")

    val error = t("Error", "Ошибка")
    val serverMessage = t("Message", "Сообщение")
    val ok = t("OK", "ОК")
    val close = t("Close", "Закрыть")
    val deviceLimitTitle = t("Device limit reached", "Достигнут лимит устройств")
    val deviceLimitText = t(
        "This account has no free device slot. Free one for this device?",
        "У аккаунта нет свободного места для устройства. Освободить место для этого устройства?",
    )
    val claimSlot = t("Use this device", "Использовать это устройство")
    val claiming = t("Please wait…", "Подождите…")

    val peers = t("Connected peers", "Подключённые узлы")
    val notConnected = t("Not connected", "Нет подключения")
    val otherServers = t("Other servers", "Другие серверы")
    val select = t("Default", "Основной")
    val edit = t("Refresh", "Обновить")
    val pair = t("Swap", "Поменять")

    val noCode = t("No access code", "Нет кода доступа")
    val showToken = t("Show account token", "Показать токен аккаунта")
    val launchAtLogin = t("Launch at login", "Запуск при входе в систему")
    val checkUpdates = t("Check for updates", "Проверить обновления")
    val upToDate = t("Up to date", "Установлена последняя версия")
    fun newVersion(v: String) = t("Version $v is available", "Доступна версия $v")
    fun updateFailed(reason: String?) = withReason(t("Update failed", "Ошибка обновления"), reason)
    val install = t("Install", "Установить")
    val installed = t("Installed. Restart to finish.", "Установлено. Перезапустите приложение.")
    val restart = t("Restart", "Перезапустить")
    fun step(p: UpdateProgress) = when (p) {
        UpdateProgress.DOWNLOADING -> t("Downloading…", "Загрузка…")
        UpdateProgress.VERIFYING -> t("Verifying…", "Проверка…")
        UpdateProgress.INSTALLING -> t("Installing…", "Установка…")
    }
    val logOut = t("Log out", "Выйти из аккаунта")
}
