/*
 * Holds the in-app changelog as a hard-coded list of ReleaseNotes, each pairing a version string
 * with lists of feature and improvement items written as user-facing Italian text. releaseNotesFor
 * looks for an entry whose versionName equals the requested string exactly. Failing that, it
 * returns the first entry, so with the default list any unknown version gets the 2.0.1 notes.
 * Matching is case-sensitive and exact: "2.0.1-debug" does not match "2.0.1" and falls back to the
 * first entry. Null is returned only when the list passed in is empty.
 */
package xyz.ixberix.teletune.ui

/**
 * versionName is compared by plain string equality, so it must match the app's version string
 * character for character. Either item list may be empty, as the 1.6.0 entry's features list is,
 * and item order is kept as written.
 */
data class ReleaseNotes(
    val versionName: String,
    val features: List<ReleaseNoteItem>,
    val improvements: List<ReleaseNoteItem>
)

/**
 * Entries run newest first, and the fallback depends on that order, because the first element is
 * what any unmatched version receives. A new release therefore has to go at the front of the list.
 * The two lists after versionName are positional: the first is features and the second is
 * improvements, following the constructor order, so swapping them moves items between sections. If
 * two entries shared a versionName, the later one could never be returned, since firstOrNull stops
 * at the first match.
 */
val RELEASE_NOTES = listOf(
    ReleaseNotes(
        versionName = "2.0.1",
        listOf(
            ReleaseNoteItem(
                "Notifica Aggiornamenti In-App",
                "TeleTune ti avvisa all'avvio quando è disponibile una nuova versione da scaricare, con la possibilità di avviare il download dell'APK con un tocco o posticipare l'avviso."
            ),
            ReleaseNoteItem(
                "Filtro Rapido per Album e Generi",
                "Nella schermata Esplora locale puoi toccare qualsiasi album o genere per aprire la raccolta completa, con riproduzione sequenziale o casuale dedicata."
            )
        ),
        listOf(
            ReleaseNoteItem(
                "Riproduzione Locale Corretta da Esplora",
                "Risolto il problema che causava la riproduzione di vecchi brani Telegram al tap su una traccia locale in Esplora."
            ),
            ReleaseNoteItem(
                "Verifica Manuale Aggiornamenti",
                "Aggiunto il pulsante per controllare la presenza di nuovi aggiornamenti direttamente dalle Impostazioni."
            )
        )
    ),
    ReleaseNotes(
        versionName = "2.0.0",
        listOf(
            ReleaseNoteItem(
                "Riproduttore Locale Standalone",
                "TeleTune diventa un lettore musicale locale completo: seleziona le cartelle musicali del tuo dispositivo o scheda SD e riproduci tutti i tuoi file audio all'istante, con scansione rapida in-place e zero duplicazione dei file."
            ),
            ReleaseNoteItem(
                "Nuovo Hub Esplora Locale",
                "Quando il bot Telegram è disattivato o sei offline, la scheda Esplora si trasforma in un centro di scoperta per la tua musica locale: caroselli per brani recenti, sfoglia per Album e Generi con schede di riproduzione, e un Folder Browser ad albero per navigare le tue directory."
            ),
            ReleaseNoteItem(
                "Controllo Modulare dei Provider",
                "Puoi abilitare o disabilitare il provider Telegram Bot nelle Impostazioni in totale libertà, adattando TeleTune alle tue esigenze di ascolto offline e nel rispetto degli store applicativi."
            )
        ),
        listOf(
            ReleaseNoteItem(
                "Estrazione Metadati e Copertine SAF",
                "Indicizzazione in background tramite Storage Access Framework con estrazione automatica di titoli, artisti, album, generi e copertine incorporate."
            ),
            ReleaseNoteItem(
                "Coda di Riproduzione Locale Dedicata",
                "Avvio immediato della riproduzione con code contestuali da cartelle, album e generi senza conflitti con i file scaricati in precedenza."
            )
        )
    ),
    ReleaseNotes(
        versionName = "1.8.4",
        listOf(
            ReleaseNoteItem(
                "Riproduzione Casuale Resiliente da Esplora",
                "Risolto il problema con la riproduzione casuale avviata dalla sezione Esplora: i brani cloud non ancora scaricati vengono bufferizzati e riprodotti preservando fedelmente l'ordine e la sequenza della coda casuale."
            )
        ),
        listOf(
            ReleaseNoteItem(
                "Stabilità Transizioni e Cambio Traccia",
                "Eliminati i blocchi e i salti imprevisti alla cronologia precedente durante i download in background, garantendo continuità e corretta navigazione Avanti/Indietro."
            )
        )
    ),
    ReleaseNotes(
        versionName = "1.8.3",
        listOf(
            ReleaseNoteItem(
                "Sfondo Cromatico Material You per i Widget",
                "I widget TeleTune (Mini e Standard) adottano ora la vera palette cromatica dinamica di Material You: lo sfondo riprende fedelmente la tonalità del wallpaper del dispositivo, con pulsante Play circolare ad alto contrasto, copertina con angoli arrotondati standard e contenitore pulito senza bordi artificiali."
            )
        ),
        listOf(
            ReleaseNoteItem(
                "Barra di Progresso Dinamica nei Widget",
                "Integrata una barra orizzontale di avanzamento discreta e proporzionata sia nel widget compatto a barra sia nel widget classico, con sincronizzazione in tempo reale e memorizzazione dell'ultima posizione nota."
            )
        )
    ),
    ReleaseNotes(
        versionName = "1.8.2",
        listOf(
            ReleaseNoteItem(
                "Rimozione Brani dalla Coda con Swipe",
                "Ora puoi rimuovere qualsiasi brano dalla coda di riproduzione con un semplice gesto di swipe a destra o a sinistra nella schermata della coda, senza intaccare i brani salvati nella libreria."
            )
        ),
        listOf(
            ReleaseNoteItem(
                "Riproduzione Casuale Deterministica e Coda Stabile",
                "Attivando la riproduzione casuale viene generata una coda d'ascolto casuale visibile e stabile. I brani vengono eseguiti nell'ordine stabilito della coda senza ricalcoli imprevisti a ogni cambio traccia, con ripristino dell'ordine originario alla disattivazione dello shuffle."
            )
        )
    ),
    ReleaseNotes(
        versionName = "1.8.1",
        listOf(
            ReleaseNoteItem(
                "Trasmissione DLNA / UPnP (Cast)",
                "Trasmetti e controlla la musica verso altoparlanti Wi-Fi, streamer e ricevitori DLNA/UPnP compatibili. Include rilevamento rapido dei dispositivi locali e controlli di riproduzione sincronizzati."
            ),
            ReleaseNoteItem(
                "Widget Material 3 Expressive",
                "Nuovi widget evoluti con design Material 3 Expressive (stile Voice): supporto nativo a Dynamic Colors su Android 12+, raggio di curvatura adattivo di sistema (@android:dimen/system_app_widget_background_radius) e contrasto perfezionato."
            )
        ),
        listOf(
            ReleaseNoteItem(
                "Sincronizzazione Remota e Playback",
                "Gestione ottimizzata dell'audio in streaming locale, silenziamento automatico dell'altoparlante del telefono durante il Cast e avanzamento della coda verso ricevitori multimediali."
            ),
            ReleaseNoteItem(
                "Integrazione temi di sistema",
                "Colori dinamici coerenti per Player Card, Mini Bar e Vinyl Disc sia in tema chiaro che scuro."
            )
        )
    ),
    ReleaseNotes(
        versionName = "1.8.0",
        listOf(
            ReleaseNoteItem(
                "Server Multimediale DLNA / UPnP",
                "TeleTune ora può funzionare come Digital Media Server (DMS) sulla rete Wi-Fi locale: trasmetti e naviga la tua musica direttamente dal display di DAP, streamer di rete e riproduttori Hi-Fi compatibili."
            ),
            ReleaseNoteItem(
                "Copertine e seek avanzato",
                "Supporto completo alle richieste di intervallo byte (HTTP 206) per scorrere i brani e invio delle copertine locali dei tuoi album agli schermi a colori dei dispositivi riceventi."
            ),
            ReleaseNoteItem(
                "Streaming on-demand",
                "Ascolta anche i brani del catalogo Telegram non ancora salvati offline, bufferizzati al volo sulla tua rete Wi-Fi locale."
            )
        ),
        listOf(
            ReleaseNoteItem(
                "Servizio in background ottimizzato",
                "Esecuzione a schermo spento con blocco Wi-Fi attivo e notifica persistente con controllo rapido per arrestare il server."
            )
        )
    ),
    ReleaseNotes(
        versionName = "1.6.0",
        emptyList(),
        listOf(
            ReleaseNoteItem(
                "Download più affidabili",
                "I download continuano anche ruotando lo schermo o chiudendo i dialog, lo stesso brano non viene più scaricato due volte ed errori e timeout vengono segnalati."
            ),
            ReleaseNoteItem(
                "Libreria e playlist al sicuro",
                "Aggiornare un canale o aggiungere un brano a una playlist non cancella più copertine, copie offline o data di aggiunta."
            ),
            ReleaseNoteItem(
                "Rimuovi Brano Offline",
                "Elimina solo il file scaricato: il brano resta in libreria e nelle playlist. Sezione offline e spazio occupato contano solo i brani davvero scaricati. I brani segnati come offline senza file tornano in cloud. Offline significa solo copia scaricata nell'app: i brani in cache di Telegram si scaricano con un tocco, anche senza rete."
            ),
            ReleaseNoteItem(
                "Riproduzione più solida",
                "I brani in cloud tornano riproducibili, i comandi non agiscono più sul brano precedente durante il caricamento e un errore di riproduzione passa al brano successivo."
            ),
            ReleaseNoteItem(
                "Shuffle coerente",
                "Avanti e indietro seguono lo stesso ordine casuale e il precaricamento prepara proprio il brano successivo."
            ),
            ReleaseNoteItem(
                "Copertine più accurate",
                "Copertina e album vengono scelti confrontando titolo, artista e durata; i titoli generici non ricevono più copertine casuali. La copertina compare anche in notifica e sulla schermata di blocco."
            ),
            ReleaseNoteItem(
                "Spazio su disco sotto controllo",
                "I brani scaricati non occupano più spazio doppio e la cache di Telegram si svuota da sola o dalle Impostazioni, senza toccare cronologia del bot e playlist."
            ),
            ReleaseNoteItem(
                "Sleep timer e prestazioni",
                "Prolungare il timer durante la dissolvenza ripristina il volume; meno aggiornamenti continui verso l'orologio e l'interfaccia durante la riproduzione."
            ),
            ReleaseNoteItem(
                "Novità solo dopo un aggiornamento",
                "Questo riepilogo non compare più ai nuovi utenti."
            )
        )
    ),
    ReleaseNotes(
        versionName = "1.5.5",
        listOf(
            ReleaseNoteItem(
                "Dismissione Mini Player con Swipe",
                "Nascondi il mini player scorrendolo verso il basso; ricomparirà automaticamente alla ripresa o al cambio brano."
            ),
            ReleaseNoteItem(
                "Filtro \"Riprodotti di recente\"",
                "Nuovo ordinamento rapido con icona cronologia per ritrovare all'istante i brani ascoltati più di recente."
            ),
            ReleaseNoteItem(
                "Download protetto Wi-Fi",
                "Opzione attiva nelle impostazioni per evitare il consumo involontario di traffico dati cellulare 4G/5G."
            ),
            ReleaseNoteItem(
                "Auto-Recovery file orfani",
                "Scansione automatica all'avvio che recupera e re-indicizza i file musicali locali non catalogati."
            )
        ),
        listOf(
            ReleaseNoteItem(
                "Preservazione Totale Database",
                "Migrazioni Room progressive che mantengono sempre al sicuro tracce, playlist e cronologia negli aggiornamenti."
            ),
            ReleaseNoteItem(
                "Cascade Delete Intelligente",
                "Eliminare un brano dalla libreria lo rimuove in automatico dalle playlist senza toccare i file non correlati."
            ),
            ReleaseNoteItem(
                "Design & Accessibilità",
                "Migliore adattamento ai caratteri di grandi dimensioni e gestione errori di connessione più chiara."
            )
        )
    )
)

/**
 * Finds the release notes matching [versionName].
 *
 * Anything without a matching entry falls back to the first (newest) entry.
 *
 * Returns null only when the notes list is empty.
 */
fun releaseNotesFor(
    versionName: String,
    notes: List<ReleaseNotes> = RELEASE_NOTES
): ReleaseNotes? =
    notes.firstOrNull { it.versionName == versionName } ?: notes.firstOrNull()
