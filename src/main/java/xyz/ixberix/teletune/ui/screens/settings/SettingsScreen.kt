/*
 * Builds the settings screen as one scrolling list of titled cards, plus a set of modal dialogs
 * and a device-picker sheet whose visibility lives in local Compose state. Dialogs are declared
 * before the list, each behind its own flag. Rows in the list set those flags, and the confirm
 * buttons call a caller-supplied callback and then clear the flag. Most work is handed to those
 * callbacks. The screen itself only reads and writes the "download_only_wifi" preference, marks
 * the what's-new dialog as seen, and runs the update check in a coroutine scope tied to the
 * composition. SettingsGroup wraps rows in a tinted-header card, SettingRow draws one row, and
 * FaqItem and HelpSectionItem draw the text blocks inside the FAQ and guide dialogs.
 */
package xyz.ixberix.teletune.ui.screens.settings

import android.content.Context
import android.content.Intent
import android.net.Uri

import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Logout
import androidx.compose.material.icons.automirrored.rounded.MenuBook
import androidx.compose.material.icons.automirrored.rounded.Send
import androidx.compose.material.icons.rounded.Cast
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Devices
import androidx.compose.material.icons.rounded.Folder
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material.icons.rounded.NewReleases
import androidx.compose.material.icons.rounded.Palette
import androidx.compose.material.icons.rounded.QuestionMark
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.Restore
import androidx.compose.material.icons.rounded.Storage
import androidx.compose.material.icons.rounded.SystemUpdate
import androidx.compose.material.icons.rounded.Wifi
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogProperties

import kotlinx.coroutines.launch

import xyz.ixberix.teletune.BuildConfig
import xyz.ixberix.teletune.data.RoomMusicLibrary
import xyz.ixberix.teletune.telegram.TdLibEngine
import xyz.ixberix.teletune.ui.AppUpdateDialog
import xyz.ixberix.teletune.ui.WhatsNewDialog
import xyz.ixberix.teletune.ui.markWhatsNewSeen
import xyz.ixberix.teletune.util.AppUpdateInfo
import xyz.ixberix.teletune.ui.components.DlnaDevicePickerSheet

/**
 * Top-level settings composable. Appearance values (darkMode, dynamicColor) are owned by the
 * caller and only reflected here, so a switch changes nothing until the caller feeds back a new
 * value. The callbacks with a trailing function parameter (cache clearing, session termination)
 * receive a completion lambda, which the screen uses to close a dialog or show a toast once the
 * caller reports back. Callbacks with defaults do nothing unless supplied.
 */
@Composable
fun SettingsScreen(
    state: SettingsUiState,
    engine: TdLibEngine,
    library: RoomMusicLibrary,
    darkMode: Boolean,
    onDarkModeChange: (Boolean) -> Unit,
    dynamicColor: Boolean,
    onDynamicColorChange: (Boolean) -> Unit,
    onSaveBotUsername: (String) -> Unit,
    onClearTelegramCache: ((Boolean) -> Unit) -> Unit,
    onClearOfflineStorage: (Boolean, () -> Unit) -> Unit,
    onLogout: (Context) -> Unit,
    onTerminateOtherSessions: (() -> Unit) -> Unit,
    onContextAction: (Context) -> Unit = {},
    onDownloadWifiOnlyChange: (Boolean) -> Unit = {},
    onFileSelected: (Uri, String) -> Unit = { _, _ -> },
    onTextChange: (String) -> Unit = {},
    onRetry: () -> Unit = {},
    onToggleDlna: (Context) -> Unit = {},
    onToggleBot: (Boolean) -> Unit = {},
    onAddLocalFolder: (Uri, String) -> Unit = { _, _ -> },
    onRemoveLocalFolder: (String) -> Unit = {},
    onRescanLocalFolders: () -> Unit = {}
) {
    // One context serves several jobs: toasts, the update intent, SharedPreferences, package info,
    // and the calls that take a Context (onLogout, onContextAction, onToggleDlna).
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // remember keeps a single preferences handle across recompositions. The same "teletune_auth"
    // file backs the Wi-Fi flag below and is handed to markWhatsNewSeen.
    val prefs = remember { context.getSharedPreferences("teletune_auth", Context.MODE_PRIVATE) }
    // The initializer reads engine.botUsername.value only on first composition, and
    // rememberSaveable keeps the user's typed text across configuration changes. Later changes on
    // the engine side therefore do not overwrite an edit in progress.
    val botUsername = rememberSaveable { mutableStateOf(engine.botUsername.value) }
    // Defaults to true when the key has never been written. The value is read from prefs only
    // once; after that, the switch handlers below keep state and prefs in step.
    val downloadOnlyWifi = rememberSaveable { mutableStateOf(prefs.getBoolean("download_only_wifi", true)) }
    // Dialog flags use plain remember, not rememberSaveable, so an open confirmation dialog closes
    // after a configuration change.
    val showClearConfirmDialog = remember { mutableStateOf(false) }
    // Checkbox value for the offline-storage dialog. It is read when the user confirms and reset
    // to false on both the confirm and the cancel paths.
    val clearTelegramCacheToo = remember { mutableStateOf(false) }
    val showClearTelegramCacheDialog = remember { mutableStateOf(false) }
    val showDisconnectConfirmDialog = remember { mutableStateOf(false) }
    var showFaqDialog by remember { mutableStateOf(false) }
    var showHelpDialog by remember { mutableStateOf(false) }
    var showWhatsNewDialog by remember { mutableStateOf(false) }
    var showDevicePicker by remember { mutableStateOf(false) }
    // Kept as a MutableState object because dlnaServerItem receives the state itself and can open
    // this dialog. The delegated var on the next line is the local shorthand for the same state.
    val showDlnaInfoDialogState = remember { mutableStateOf(false) }
    var showDlnaInfoDialog by showDlnaInfoDialogState
    // Non-null means an update was found. The value is passed to checkForUpdate and shows
    // AppUpdateDialog until it is cleared again.
    val appUpdateInfo = remember { mutableStateOf<AppUpdateInfo?>(null) }
    // True while a check runs. It blocks a second check and swaps the refresh icon in the update
    // row for a spinner.
    val updateChecking = remember { mutableStateOf(false) }
    // Ignores taps while a check is already running
    val checkUpdateAction: () -> Unit = remember(scope, context) {
        {
            // The flag is set synchronously before launching, so a second tap that arrives before
            // the coroutine starts still sees true and is dropped.
            if (!updateChecking.value) {
                updateChecking.value = true
                // rememberCoroutineScope is cancelled when SettingsScreen leaves the composition,
                // which also cancels a check that is still running.
                scope.launch {
                    // A newer version opens the update dialog below; an equal one shows a toast.
                    // The flag is cleared only after this call returns.
                    checkForUpdate(context, updateChecking, appUpdateInfo)
                }
            }
        }
    }

    // Bytes to MiB with one decimal, e.g. 5_242_880 / 1_048_576.0 = 5.0 gives "5.0". Without an
    // explicit Locale, String.format uses the device default, so the decimal separator can be a
    // comma.
    val offlineStorageText = String.format("%.1f", state.offlineStorageBytes / (1024 * 1024.0))
    // Same MiB conversion for the TDLib cache size shown in the Cache group.
    val telegramCacheText = String.format("%.1f", state.telegramCacheBytes / (1024 * 1024.0))

    // Opened either by the info row in the DLNA group or by dlnaServerItem through
    // showDlnaInfoDialogState. Dismissing or confirming only clears the flag.
    if (showDlnaInfoDialog) {
        AlertDialog(
            onDismissRequest = { showDlnaInfoDialog = false },
            icon = { Icon(Icons.Rounded.Info, contentDescription = null) },
            title = { Text("Limitazioni DLNA / UPnP") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("La modalità DLNA / UPnP di questa app è **strettamente locale**. Per motivi tecnici riscontrati nel protocollo UPnP, indicizzare e mandare in onda il catalogo dei canali privati APRO di Telegram porta a impazzimenti delle strutture hardware dei televisori (schermi terrorizzati, crash forzati o riavvii automatici in questo caso). Se desideri ascoltare i tuoi trasmissori Telegram, apri il canale direttamente nell'app.\u200B \n\n Nota tecnica: Smart Socks è in partenza per la versione desktop, quella sarà pienamente remotizzabile!")
                }
            },
            confirmButton = {
                TextButton(onClick = { showDlnaInfoDialog = false }) {
                    Text("Ho capito")
                }
            },
            shape = RoundedCornerShape(24.dp),
            containerColor = MaterialTheme.colorScheme.surfaceContainerLow
        )
    }

    // The sheet closes through its own onDismiss, which clears the flag. Opening it is paired with
    // onContextAction in the DLNA row's click.
    if (showDevicePicker) {
        DlnaDevicePickerSheet(onDismiss = { showDevicePicker = false })
    }

    if (showWhatsNewDialog) {
        // The version name literal must stay in step with the subtitle of the "Cosa c'è di nuovo"
        // row. The seen marker is written only on dismiss, with this build's version code.
        WhatsNewDialog(
            versionName = "2.0.1",
            onDismiss = {
                markWhatsNewSeen(prefs, BuildConfig.VERSION_CODE)
                showWhatsNewDialog = false
            }
        )
    }

    // Shown whenever appUpdateInfo holds a value. Dismissing or following the link both reset it
    // to null, so the dialog does not reappear on the next recomposition.
    appUpdateInfo.value?.let { update ->
        AppUpdateDialog(
            updateInfo = update,
            onDismiss = { appUpdateInfo.value = null },
            onOpenUrl = { url ->
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
                    // NEW_TASK lets startActivity work from a context that is not an Activity.
                    // runCatching absorbs the failure when no app can handle the URL, and the
                    // dialog is closed either way.
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                }
                runCatching { context.startActivity(intent) }
                appUpdateInfo.value = null
            }
        )
    }

    // The logout confirm calls onLogout(context) before clearing the flag. Cancel and outside-tap
    // only clear the flag.
    if (showDisconnectConfirmDialog.value) {
        AlertDialog(
            onDismissRequest = { showDisconnectConfirmDialog.value = false },
            shape = RoundedCornerShape(28.dp),
            containerColor = MaterialTheme.colorScheme.surfaceContainerLow,
            title = { Text("Disconnetti account", fontWeight = FontWeight.Bold) },
            text = {
                Text(
                    text = "Scollegare l'account di Telegram? Dovrai reinserire le tue credenziali per riconnetterti."
                )
            },
            confirmButton = {
                Button(
                    onClick = {
                        onLogout(context)
                        showDisconnectConfirmDialog.value = false
                    },
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = MaterialTheme.colorScheme.error
                    )
                ) { Text("Logout", fontWeight = FontWeight.Bold) }
            },
            dismissButton = {
                TextButton(onClick = { showDisconnectConfirmDialog.value = false }) {
                    Text("Annulla")
                }
            }
        )
    }

    // usePlatformDefaultWidth = false hands width to the modifier: full width minus 16dp per side,
    // capped at 560dp. The content column is capped at 560dp high and scrolls beyond that.
    if (showFaqDialog) {
        AlertDialog(
            onDismissRequest = { showFaqDialog = false },
            properties = DialogProperties(
                usePlatformDefaultWidth = false
            ),
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 24.dp)
                .widthIn(max = 560.dp),
            shape = RoundedCornerShape(28.dp),
            containerColor = MaterialTheme.colorScheme.surfaceContainerLow,
            title = { Text("❓ Domande frequenti", fontWeight = FontWeight.Bold, fontSize = 24.sp) },
            text = {
                Column(
                    modifier = Modifier
                        .heightIn(max = 560.dp)
                        .fillMaxWidth()
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // Separates the title from the first entry, inside the scrolling area.
                    HorizontalDivider()
                    // Entries are fixed text passed to FaqItem; their order here is the order on
                    // screen.
                    FaqItem(
                        question = "Come accedo a un canale?",
                        answer = "Incolla nel campo \"Channel ID\" della schermata principale l'identificativo del canale Telegram che contiene musica (es. https://t.me/@nomedelcanale) e premi il bottone Solo Audio per\nquella sincrona dai nostri bot o Anche Video per quella del canale stesso."
                    )
                    FaqItem(
                        question = "Le canzoni non si riproducono direttamente?",
                        answer = " E' normale: le tracce si riproducono dopo il 95% (10 volte su 100)."
                    )
                    FaqItem(
                        question = "Come funzionano i download?",
                        answer = "I file scaricati vengono salvati nella memoria interna dell'app e diventano accessibili rapidamente offline!"
                    )
                    FaqItem(
                        question = "Come cambio bot o canale principale?",
                        answer = "La playlist sincronizza la musica dal canale con cui hai fatto login. Se desideri sincronizzare la musica da un altro canale, esci da questo account andando in Impostazioni, premi su Disconnetti Account e rientra con un altro account!"
                    )
                    FaqItem(
                        question = "Non riesco ad avviare il client TDLib.",
                        answer = "Controlla di avere una connessione attiva e di aver scaricato le librerie corrette nelle versioni precedenti."
                    )
                    FaqItem(
                        question = "Cosa succede se esco?",
                        answer = "La playlist resta, ma non riceveremo aggiornamenti. Per ricevere aggiornamenti del canale, rientra con l'account usato in sincronizzazione."
                    )
                    FaqItem(
                        question = "Ho fatto l'accesso con il mio account, ma non vedo nulla?",
                        answer = "Solo i bot possono sincronizzare le playlist! Se il tuo account non lo è, chiedi ad un amico con un bot di trasferire su quell'account i canali della tua playlist: la sincronizzazione non richiede asset costosi e anch'essa non è commerciale!"
                    )
                    // Bottom gap so the last entry does not touch the edge of the scroll area.
                    Spacer(Modifier.height(4.dp))
                }
            },
            confirmButton = {
                Button(
                    onClick = { showFaqDialog = false },
                    shape = RoundedCornerShape(12.dp),
                ) {
                    // Icon, 8dp gap and label sit in the button's Row content.
                    Icon(Icons.Rounded.Check, contentDescription = null, modifier = Modifier.size(18.dp))
                    Spacer(Modifier.width(8.dp))
                    Text("Ho capito", fontWeight = FontWeight.SemiBold)
                }
            }
        )
    }

    // Same layout as the FAQ dialog, but the scrolling content is capped at 520dp high instead of
    // 560dp.
    if (showHelpDialog) {
        AlertDialog(
            onDismissRequest = { showHelpDialog = false },
            properties = DialogProperties(
                usePlatformDefaultWidth = false
            ),
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 24.dp)
                .widthIn(max = 560.dp),
            shape = RoundedCornerShape(28.dp),
            containerColor = MaterialTheme.colorScheme.surfaceContainerLow,
            title = { Text("📖 Guida", fontWeight = FontWeight.Bold, fontSize = 24.sp) },
            text = {
                Column(
                    modifier = Modifier
                        .heightIn(max = 520.dp)
                        .fillMaxWidth()
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    HorizontalDivider()
                    // Each section is a HelpSectionItem with fixed text, shown in declaration
                    // order.
                    HelpSectionItem(
                        title = "Home - Aggiunta canali",
                        description = "Incolla l'ID o l'username di un canale Telegram nel campo di testo e parti a scaricare la musica e i video presenti!"
                    )
                    HelpSectionItem(
                        title = "Download",
                        description = "Ogni traccia o episodio del canale che scarichi verrà salvato in memoria in forma/area condivisa. Il pulsante \"Salva in libreria\" applica lo status COMPLETE alla traccia e viene poi smistato il contenuto effettivo in Musica o Video a seconda del tipo MIME del file."
                    )
                    HelpSectionItem(
                        title = "Video locali in libreria",
                        description = "Se un canale pubblica sia video sia contenuti fuori categoria, questi ultimi restano nella libreria Video \"Tutti\" ma sono separati nel filtro \"Altri video locali\". Se l'apertura segnala file non riproducibile, il pulsante Ripara ricostruisce l'indice MP4/MOV/M4V con moov in testa."
                    )
                    HelpSectionItem(
                        title = "Greenbooks",
                        description = "Scopri sezioni organizzate e curate. Cerca una pagina puntuale e segui le partizioni divise per i tuoi ambiti preferiti."
                    )
                    HelpSectionItem(
                        title = "Riproduci / Aggiungi alle Playlist",
                        description = "Premi sull'icona del play o toccando un pezzo della lista cares sul traccia e scegli dove va inquadrata (playlist esistente o nuovo)."
                    )
                    HelpSectionItem(
                        title = "Ricerca e Assistente",
                        description = "Cerca audio salvati nella libreria o parti a dialogare usando Gemini! L'assistente può rispondere alle domande sulla musica e prendere controllo del telefono in particolare zone (es. aprire uno store) sollevando o chiudendo il volume."
                    )
                    Spacer(Modifier.height(4.dp))
                }
            },
            confirmButton = {
                Button(
                    onClick = { showHelpDialog = false },
                    shape = RoundedCornerShape(12.dp),
                ) {
                    Text("Chiudi Guida", fontWeight = FontWeight.SemiBold)
                }
            }
        )
    }


    // The flag is cleared before onClearTelegramCache is called, so this dialog closes at once.
    // The Boolean result arrives later through the lambda and is shown as a toast built on the
    // application context, not the screen's context.
    if (showClearTelegramCacheDialog.value) {
        AlertDialog(
            onDismissRequest = { showClearTelegramCacheDialog.value = false },
            shape = RoundedCornerShape(28.dp),
            containerColor = MaterialTheme.colorScheme.surfaceContainerLow,
            confirmButton = {
                Button(
                    onClick = {
                        showClearTelegramCacheDialog.value = false
                        onClearTelegramCache { success ->
                            Toast.makeText(
                                context.applicationContext,
                                if (success) "Cache Telegram svuotata" else "Impossibile svuotare la cache Telegram",
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    },
                    shape = RoundedCornerShape(12.dp)
                ) { Text("Svuota ora") }
            },
            dismissButton = {
                TextButton(onClick = { showClearTelegramCacheDialog.value = false }) { Text("Annulla") }
            },
            title = { Text("Svuotare la cache Telegram?") },
            text = { Text("Vuoi svuotare la cache condivisa di Telegram (TDLib)?") }
        )
    }
    // Unlike the Telegram cache dialog, this one stays open until onClearOfflineStorage runs its
    // completion lambda. If the caller never calls it, the dialog stays up. The checkbox value is
    // copied at click time and passed as the first argument.
    if (showClearConfirmDialog.value) {
        AlertDialog(
            onDismissRequest = { showClearConfirmDialog.value = false },
            shape = RoundedCornerShape(28.dp),
            containerColor = MaterialTheme.colorScheme.surfaceContainerLow,
            confirmButton = {
                Button(
                    onClick = {
                        val shouldClearTelegram = clearTelegramCacheToo.value
                        onClearOfflineStorage(shouldClearTelegram) {
                            // Closing, the toast and the checkbox reset all happen only inside the
                            // completion, in that order.
                            showClearConfirmDialog.value = false
                            Toast.makeText(context, "Cache svuotata", Toast.LENGTH_SHORT).show()
                            // Reset so the next opening starts unchecked. The cancel button does
                            // the same.
                            clearTelegramCacheToo.value = false
                        }
                    },
                    shape = RoundedCornerShape(12.dp)
                ) { Text("Svuota ora") }
            },
            dismissButton = {
                TextButton(onClick = {
                    clearTelegramCacheToo.value = false
                    showClearConfirmDialog.value = false
                }) { Text("Annulla") }
            },
            title = { Text("Cancellare i dati scaricati?") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Quotes only the offline-storage figure, even when the Telegram cache box is
                    // ticked.
                    Text("Questa azione rimuoverà $offlineStorageText MB di file offline presenti su questo dispositivo. L'operazione non può essere annullata.")
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        // Both the box and its state are local to this dialog. The value is read
                        // only by the confirm button above.
                        Checkbox(
                            checked = clearTelegramCacheToo.value,
                            onCheckedChange = { clearTelegramCacheToo.value = it }
                        )
                        Text("Svuota anche la cache condivisa di Telegram")
                    }
                }
            }
        )
    }

    // Each item is one card. The 16dp padding and 16dp spacing apply between cards, not between
    // rows inside a card.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        // Theme
        item {
            // Both switches show caller-owned values. Tapping the switch passes the new value, and
            // tapping the row passes the negation of the current one.
            SettingsGroup(
                title = "Appearance",
                icon = Icons.Rounded.Palette,
                accentColor = MaterialTheme.colorScheme.primary
            ) {
                // The title follows the current mode, e.g. darkMode = true shows "Dark mode".
                SettingRow(
                    title = if (darkMode) "Dark mode" else "Light mode",
                    subtitle = "Toggle screen brightness theme",
                    leadingIcon = { Icon(Icons.Rounded.Palette, contentDescription = null, tint = MaterialTheme.colorScheme.primary) },
                    trailingContent = {
                        Switch(
                            checked = darkMode,
                            onCheckedChange = { onDarkModeChange(it) }
                        )
                    },
                    onClick = { onDarkModeChange(!darkMode) }
                )
                // The subtitle switches text with dynamicColor. The toggle logic matches the
                // dark-mode row.
                SettingRow(
                    title = "Material You",
                    subtitle = if (dynamicColor) "Colori di sistema attivi" else "Colori Teletune",
                    leadingIcon = { Icon(Icons.Rounded.Palette, contentDescription = null) },
                    trailingContent = {
                        Switch(
                            checked = dynamicColor,
                            onCheckedChange = { onDynamicColorChange(it) }
                        )
                    },
                    onClick = { onDynamicColorChange(!dynamicColor) }
                )
            }
        }

        // Download folder
        item {
            // The launcher is registered inside the item, so it lives as long as this list entry.
            // A cancelled picker returns null and is ignored. A chosen tree URI goes to
            // onFileSelected with an empty string as the second argument.
            val downloadFolderLauncher = rememberLauncherForActivityResult(
                ActivityResultContracts.OpenDocumentTree()
            ) { uri ->
                if (uri != null) {
                    onFileSelected(uri, "")
                }
            }
            SettingsGroup(
                title = "Archiviazione",
                icon = Icons.Rounded.Folder,
                accentColor = Color(0xFF4CAF50)
            ) {
                // launch(null) opens the document tree picker with no suggested starting folder.
                SettingRow(
                    title = "Scegli cartella di archiviazione",
                    subtitle = "Seleziona dove salvare i file scaricati",
                    leadingIcon = { Icon(Icons.Rounded.Folder, contentDescription = null) },
                    onClick = { downloadFolderLauncher.launch(null) }
                )
                // Calls onRetry directly. Any reset of the storage location is up to the caller.
                SettingRow(
                    title = "Ripristina cartella predefinita",
                    subtitle = "File salvati in archivi privati",
                    leadingIcon = { Icon(Icons.Rounded.Restore, contentDescription = null) },
                    onClick = onRetry
                )
            }
        }

        item {
            // Passes state and the three local-folder callbacks through unchanged.
            LocalFoldersItem(state, onAddLocalFolder, onRemoveLocalFolder, onRescanLocalFolders)
        }

        // Bot username
        item {
            SettingsGroup(
                title = "Telegram",
                icon = Icons.AutoMirrored.Rounded.Send,
                accentColor = Color(0xFF2CA5E0)
            ) {
                // onClick = null makes the row non-clickable, so taps reach the text field. The
                // trailing lambda is SettingRow's expandedContent, drawn under the header row.
                SettingRow(
                    title = "Nome bot Telegram",
                    subtitle = "Username per lo streaming MP3 (es. tuo_bot)",
                    leadingIcon = { Icon(Icons.AutoMirrored.Rounded.Send, contentDescription = null, tint = Color(0xFF2CA5E0)) },
                    onClick = null
                ) {
                    Column(
                        modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        // Edits change only local state. Nothing reaches the caller until "Salva
                        // Bot" is pressed.
                        OutlinedTextField(
                            value = botUsername.value,
                            onValueChange = { botUsername.value = it },
                            placeholder = { Text("es. tuo_bot") },
                            singleLine = true,
                            modifier = Modifier.fillMaxWidth()
                        )
                        // Sends the text exactly as typed, without trimming, including an empty
                        // string.
                        Button(
                            onClick = { onSaveBotUsername(botUsername.value) },
                            modifier = Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(12.dp)
                        ) {
                            Text("Salva Bot", fontWeight = FontWeight.Bold)
                        }
                    }
                }
            }
        }

        // DLNA
        item {
            SettingsGroup(
                title = "DLNA / UPnP",
                icon = Icons.Rounded.Cast,
                accentColor = Color(0xFF9C27B0)
            ) {
                // One tap opens the picker sheet and calls onContextAction with the context, in
                // that order.
                SettingRow(
                    title = "Dispositivi DLNA / UPnP",
                    subtitle = "Trasmetti la musica sulla rete locale",
                    leadingIcon = { Icon(Icons.Rounded.Cast, contentDescription = null) },
                    onClick = {
                        showDevicePicker = true
                        onContextAction(context)
                    }
                )
                // Only sets the flag. The dialog itself is declared near the top of the screen.
                SettingRow(
                    title = "Limitazioni riscontrate nel multicast DLNA",
                    subtitle = "Clicca per scoprire perché i canali privati generano grossi problemi agli schermi",
                    leadingIcon = { Icon(Icons.Rounded.Info, contentDescription = null, tint = Color(0xFFFF9800)) },
                    onClick = {
                        showDlnaInfoDialog = true
                    }
                )
            }
        }

        // Called directly in the list builder rather than inside item, so it adds its own list
        // entries. It receives the DLNA info dialog state so it can open that dialog too.
        dlnaServerItem(state, onToggleDlna, context, showDlnaInfoDialogState)

        // Wi-Fi only downloads
        item {
            SettingsGroup(
                title = "Download",
                icon = Icons.Rounded.Wifi,
                accentColor = Color(0xFF4CAF50)
            ) {
                // The switch and the row tap both update state and then write the preference with
                // apply(), which saves asynchronously. The row tap flips the value first and
                // writes the flipped value.
                SettingRow(
                    title = "Non scaricare Musica e Video in Roaming",
                    subtitle = "Utilizza solo la rete Wi-Fi",
                    leadingIcon = { Icon(Icons.Rounded.Wifi, contentDescription = null, tint = if (downloadOnlyWifi.value) Color(0xFF4CAF50) else MaterialTheme.colorScheme.onSurfaceVariant) },
                    trailingContent = {
                        Switch(
                            checked = downloadOnlyWifi.value,
                            onCheckedChange = {
                                downloadOnlyWifi.value = it
                                prefs.edit().putBoolean("download_only_wifi", it).apply()
                            }
                        )
                    },
                    onClick = {
                        downloadOnlyWifi.value = !downloadOnlyWifi.value
                        prefs.edit().putBoolean("download_only_wifi", downloadOnlyWifi.value).apply()
                    }
                )
            }
        }

        // Storage usage
        item {
            SettingsGroup(
                title = "Cache",
                icon = Icons.Rounded.Storage,
                accentColor = Color(0xFF4CAF50)
            ) {
                // The row shows the size and opens the confirmation dialog. Clearing happens only
                // from that dialog.
                SettingRow(
                    title = "Dati offline",
                    subtitle = "Usati: $offlineStorageText MB",
                    leadingIcon = { Icon(Icons.Rounded.Storage, contentDescription = null) },
                    onClick = { showClearConfirmDialog.value = true }
                )
                // Opens the Telegram cache dialog, whose confirm closes immediately and reports
                // the result by toast.
                SettingRow(
                    title = "Cache Telegram (TDLib)",
                    subtitle = "Usati: $telegramCacheText MB",
                    leadingIcon = { Icon(Icons.Rounded.Storage, contentDescription = null) },
                    onClick = { showClearTelegramCacheDialog.value = true }
                )
            }
        }

        // Account
        item {
            SettingsGroup(
                title = "Account Telegram",
                icon = Icons.AutoMirrored.Rounded.Send,
                accentColor = Color(0xFF2CA5E0)
            ) {
                // No confirmation step. The toast appears only when the caller invokes the
                // completion lambda passed to onTerminateOtherSessions.
                SettingRow(
                    title = "Termina altre sessioni",
                    subtitle = "Disconnetti tutti gli altri dispositivi",
                    leadingIcon = { Icon(Icons.Rounded.Devices, contentDescription = null) },
                    onClick = {
                        onTerminateOtherSessions {
                            Toast.makeText(context, "Altre sessioni terminate", Toast.LENGTH_SHORT).show()
                        }
                    }
                )
                // Only opens the confirmation dialog; onLogout runs from its confirm button.
                SettingRow(
                    title = "Disconnetti account",
                    subtitle = "Esci dal tuo account Telegram",
                    leadingIcon = { Icon(Icons.AutoMirrored.Rounded.Logout, contentDescription = null, tint = MaterialTheme.colorScheme.error) },
                    onClick = { showDisconnectConfirmDialog.value = true }
                )
            }
        }

        // Info and updates
        item {
            SettingsGroup(
                title = "Informazioni",
                icon = Icons.Rounded.Info,
                accentColor = MaterialTheme.colorScheme.secondary
            ) {
                SettingRow(
                    title = "FAQ - Domande frequenti",
                    subtitle = "Risposte alle domande più comuni",
                    leadingIcon = { Icon(Icons.Rounded.QuestionMark, contentDescription = null, tint = MaterialTheme.colorScheme.secondary) },
                    onClick = { showFaqDialog = true }
                )
                SettingRow(
                    title = "Guida alla navigazione",
                    subtitle = "Scopri come utilizzare ogni funzionalità dell'app",
                    leadingIcon = { Icon(Icons.AutoMirrored.Rounded.MenuBook, contentDescription = null, tint = MaterialTheme.colorScheme.secondary) },
                    onClick = { showHelpDialog = true }
                )
                // The version in this subtitle is a literal and must match the versionName passed
                // to WhatsNewDialog above.
                SettingRow(
                    title = "Cosa c'è di nuovo",
                    subtitle = "Versione 2.0.1 — Novità di questa release",
                    leadingIcon = { Icon(Icons.Rounded.NewReleases, contentDescription = null, tint = MaterialTheme.colorScheme.primary) },
                    onClick = { showWhatsNewDialog = true }
                )
                // Shares checkUpdateAction with the footer button. While updateChecking is true,
                // the leading slot shows a 24dp spinner instead of the refresh icon.
                SettingRow(
                    title = "Controlla aggiornamenti",
                    subtitle = "Scarica la nuova versione direttamente dallo store.",
                    leadingIcon = {
                        if (updateChecking.value) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(24.dp),
                                strokeWidth = 3.dp
                            )
                        } else {
                            Icon(Icons.Rounded.Refresh, contentDescription = null)
                        }
                    },
                    onClick = checkUpdateAction
                )
            }
        }

        // Version footer
        item {
            // Read from PackageManager once per context. versionName is nullable, and a null would
            // print as "null" in the label.
            val versionName = remember(context) {
                context.packageManager.getPackageInfo(context.packageName, 0).versionName
            }
            // Tapping the version label starts the same update check as the row above, guarded by
            // the same flag.
            TextButton(
                onClick = checkUpdateAction,
                modifier = Modifier.fillMaxWidth()
            ) {
                Icon(Icons.Rounded.SystemUpdate, contentDescription = null, modifier = Modifier.size(18.dp))
                Spacer(Modifier.width(8.dp))
                Text(
                    text = "Teletune v$versionName",
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
    }
}

/**
 * Draws one row on a rounded surface. onClick defaults to an empty lambda, so a row is clickable
 * unless null is passed. trailingContent appears only when expandedContent is absent, and
 * expandedContent is drawn below the clickable row, still inside the surface.
 */
@Composable
private fun SettingRow(
    title: String,
    subtitle: String,
    leadingIcon: @Composable () -> Unit,
    trailingContent: @Composable (() -> Unit)? = null,
    onClick: (() -> Unit)? = {},
    expandedContent: @Composable (() -> Unit)? = null
) {
    val shape = RoundedCornerShape(14.dp)
    Surface(
        shape = shape,
        color = MaterialTheme.colorScheme.surfaceContainerHigh
    ) {
        Column {
            Row(
                modifier =
                    Modifier.fillMaxWidth()
                        .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
                        .padding(14.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                leadingIcon()
                // weight(1f) gives the texts the remaining width and pushes any trailing widget to
                // the end.
                Column(modifier = Modifier.weight(1f)) {
                    Text(title, style = MaterialTheme.typography.bodyLarge, fontWeight = FontWeight.SemiBold)
                    Text(
                        subtitle,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
                // A row with expanded content never shows its trailing widget, even if one is
                // supplied.
                if (trailingContent != null && expandedContent == null) {
                    trailingContent()
                }
            }
            // Outside the clickable Row, so taps on fields or buttons here do not trigger onClick.
            if (expandedContent != null) {
                expandedContent()
            }
        }
    }
}

/**
 * Card with a header tinted by accentColor at 8% alpha, followed by the caller's rows. Because
 * content is a ColumnScope lambda, rows can use column modifiers such as weight or align.
 */
@Composable
private fun SettingsGroup(
    title: String,
    icon: ImageVector,
    accentColor: Color,
    content: @Composable ColumnScope.() -> Unit
) {
    val cardShape = RoundedCornerShape(20.dp)
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clip(cardShape)
            .shadow(2.dp, cardShape),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surfaceContainerLow
        ),
        shape = cardShape
    ) {
        Column(
            modifier = Modifier.fillMaxWidth()
        ) {
            // Header
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(accentColor.copy(alpha = 0.08f))
                    .padding(horizontal = 20.dp, vertical = 14.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(icon, contentDescription = null, tint = accentColor)
                Text(title, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium, color = accentColor)
            }
            // Content
            Column(
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
                content = content
            )
        }
    }
}

/**
 * A question in bold primary color above its answer in smaller text with an 18sp line height, on a
 * 14dp rounded surface.
 */
@Composable
fun FaqItem(question: String, answer: String) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        color = MaterialTheme.colorScheme.surfaceContainerHigh
    ) {
        Column(modifier = Modifier.padding(14.dp)) {
            Text(
                question,
                color = MaterialTheme.colorScheme.primary,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.bodyMedium
            )
            Spacer(Modifier.height(6.dp))
            Text(
                answer,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                lineHeight = 18.sp,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}

/**
 * Same structure as FaqItem, but the title uses onSurface rather than primary and the gap is 4dp
 * instead of 6dp.
 */
@Composable
fun HelpSectionItem(title: String, description: String) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        color = MaterialTheme.colorScheme.surfaceContainerHigh
    ) {
        Column(modifier = Modifier.padding(14.dp)) {
            Text(
                title,
                color = MaterialTheme.colorScheme.onSurface,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.bodyMedium
            )
            Spacer(Modifier.height(4.dp))
            Text(
                description,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                lineHeight = 18.sp,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}
