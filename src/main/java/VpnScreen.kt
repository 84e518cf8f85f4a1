/*
 * Draws the main window as one scrolling column, built from values and callbacks the caller passes
 * in. It shows the status with its progress lines, one button that connects or disconnects, the
 * chosen country, server and code, and the connect mode radio group. In the by-list mode it also
 * shows the sub-mode and an editable site list. Most actions go straight back to the caller. The
 * screen keeps local state only for the sub-mode, the site list, the add field and which dialog is
 * open. The caller supplies the settings and profile dialogs, which are drawn after the column.
 */
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Button
import androidx.compose.material.Divider
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedButton
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.RadioButton
import androidx.compose.material.RadioButtonDefaults
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** The main screen: status, connect/disconnect, mode and sites, and the ways to the other screens. */
@Composable
fun VpnScreen(
    status: ConnStatus,
    tunnelUp: Boolean,
    busy: Boolean,
    routesUpdating: Boolean,
    connectAttempt: Int,
    attemptLimit: Int,
    autoReconnectCountdown: Int?,
    token: () -> String?,
    selectedOs: String,
    serverEndpoint: String?,
    code: String?,
    connectMode: ConnectMode,
    onConnectModeSelected: (ConnectMode) -> Unit,
    sitesListMode: SitesListMode,
    onSitesListModeSelected: (SitesListMode) -> Unit,
    sites: List<SiteInfo>,
    onSiteSelected: (SiteInfo) -> Unit,
    onFilterChange: (String) -> Unit,
    selectedCountry: String?,
    isDark: Boolean,
    onThemeToggle: () -> Unit,
    onSearchChange: (String) -> Unit,
    onConnect: () -> Unit,
    onDisconnect: () -> Unit,
    onQuit: () -> Unit,
    onHide: () -> Unit,
    onShowDebug: () -> Unit,
    onQueryChange: (String) -> Unit,
    onRestart: () -> Unit,
    onShowSettingsDialog: @Composable (Boolean, SettingsDialogData, () -> Unit) -> Unit,
    onShowProfileDialog: @Composable (SettingsDialogData, () -> Unit) -> Unit,
) {
    // Every label and formatted message on the screen comes from s.
    val s = strings()
    // The caller reads the sub-mode and the sites once, so the screen keeps its own copies to show changes at once.
    var listMode by remember { mutableStateOf(sitesListMode) }
    // remember has no key here, so a different sites list or sub-mode passed in on a later
    // recomposition is ignored. Only the screen's own add, remove and sub-mode clicks change these
    // copies.
    var siteList by remember { mutableStateOf(sites) }
    // The add field's text; it is cleared only after a non-blank domain is added.
    var newSite by remember { mutableStateOf("") }
    // These two flags are set by the Settings and Profile buttons and cleared only by the close
    // lambda each dialog receives.
    var showSettings by remember { mutableStateOf(false) }
    var showProfile by remember { mutableStateOf(false) }
    // Rebuilt on every recomposition from the current parameters, so an open dialog always gets
    // the current OS, country, endpoint and restart callback.
    val data = SettingsDialogData(selectedOs, selectedCountry, serverEndpoint, onRestart)
    val small = MaterialTheme.typography.caption

    // The padding comes after verticalScroll, so it sits inside the scrolled content and scrolls
    // with it.
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(text(status), style = MaterialTheme.typography.h6)
        // 0 hides the line; for example, attempt 2 with a limit of 5 passes (2, 5) to s.attempt.
        if (connectAttempt > 0) Text(s.attempt(connectAttempt, attemptLimit), style = small)
        if (routesUpdating) Text(s.routesUpdating, style = small)
        // A null countdown hides the line; a number is passed to s.reconnectIn as it is.
        autoReconnectCountdown?.let { Text(s.reconnectIn(it), style = small) }
        // The same button stops an up tunnel and starts a down one. It is disabled while busy, so
        // a second request cannot start while one is running.
        Button(
            onClick = if (tunnelUp) onDisconnect else onConnect,
            enabled = !busy,
            modifier = Modifier.fillMaxWidth(),
        ) { Text(if (tunnelUp) s.trayDisconnect else s.trayConnect) }
        // A null value shows as a dash.
        Text("${s.country}: ${selectedCountry ?: "—"}")
        Text("${s.server}: ${serverEndpoint ?: "—"}")
        Text("${s.code}: ${code ?: "—"}")
        Divider()
        Text(s.mode, style = MaterialTheme.typography.subtitle2)
        Row {
            // A click only reports the mode to the caller. The screen does not store connectMode
            // itself, so the radio moves only when the caller passes the new mode back.
            Choice(s.modeSmart, connectMode == ConnectMode.Smart) { onConnectModeSelected(ConnectMode.Smart) }
            Choice(s.modeFull, connectMode == ConnectMode.Full) { onConnectModeSelected(ConnectMode.Full) }
            Choice(s.modeByList, connectMode == ConnectMode.ByList) { onConnectModeSelected(ConnectMode.ByList) }
        }
        // The sub-mode choice and the site list show only in the by-list mode.
        if (connectMode == ConnectMode.ByList) {
            // One radio per enum entry, in declaration order. OnlyThese gets its own label and any
            // other entry gets the all-except label.
            SitesListMode.entries.forEach { mode ->
                Choice(if (mode == SitesListMode.OnlyThese) s.onlyThese else s.allExceptThese, listMode == mode) {
                    // The local copy changes first, so the radio moves at once even though the
                    // sitesListMode parameter is not read again.
                    listMode = mode
                    onSitesListModeSelected(mode)
                }
            }
            siteList.forEach { site ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(site.domain, Modifier.weight(1f))
                    // onSiteRemoved receives the site's id, and the row is then dropped from the
                    // local list by equality.
                    TextButton(onClick = {
                        onSiteRemoved(site.id)
                        siteList = siteList - site
                    }) { Text(s.remove) }
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(
                    newSite,
                    {
                        // Each keystroke updates the field, then forwards the raw, untrimmed text
                        // to three callbacks in this order.
                        newSite = it
                        onFilterChange(it)
                        onSearchChange(it)
                        onQueryChange(it)
                    },
                    Modifier.weight(1f),
                    singleLine = true,
                    label = { Text(s.site) },
                )
                // For example, " Example.COM " becomes "example.com", which is used as both id and
                // domain. A blank entry does nothing. Any entry with the same id is removed first,
                // so adding it again moves it to the end instead of duplicating it.
                OutlinedButton(onClick = {
                    val domain = newSite.trim().lowercase()
                    if (domain.isNotEmpty()) {
                        val site = SiteInfo(id = domain, domain = domain)
                        onSiteSelected(site)
                        siteList = siteList.filterNot { it.id == domain } + site
                        newSite = ""
                    }
                }) { Text(s.add) }
            }
        }
        Divider()
        Row {
            TextButton(onClick = { showSettings = true }) { Text(s.settings) }
            TextButton(onClick = { showProfile = true }) { Text(s.profile) }
            TextButton(onClick = onShowDebug) { Text(s.debug) }
        }
        Row {
            TextButton(onClick = onThemeToggle) { Text(if (isDark) s.lightTheme else s.darkTheme) }
            TextButton(onClick = onHide) { Text(s.hide) }
            TextButton(onClick = onQuit) { Text(s.quit) }
        }
        // token() is called on each recomposition; a non-null result counts as signed in.
        Text("$selectedOs · ${if (token() != null) s.signedIn else s.signedOut}", style = small, fontSize = 11.sp)
    }
    // The dialogs are drawn outside the Column, so they are not part of the scrolled content; only
    // the settings dialog also gets tunnelUp.
    if (showSettings) onShowSettingsDialog(tunnelUp, data) { showSettings = false }
    if (showProfile) onShowProfileDialog(data) { showProfile = false }
}

@Composable
private fun Choice(label: String, selected: Boolean, onSelect: () -> Unit) {
    // The whole row is the click target, with the radio-button role for accessibility.
    Row(
        Modifier.selectable(selected, onClick = onSelect, role = Role.RadioButton).padding(end = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // onClick is null, so the RadioButton is not a separate click target and the row's
        // selectable handles every click.
        RadioButton(selected, onClick = null, colors = RadioButtonDefaults.colors(MaterialTheme.colors.primary))
        Text(label)
    }
}
