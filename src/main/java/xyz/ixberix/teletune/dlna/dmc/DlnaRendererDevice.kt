package xyz.ixberix.teletune.dlna.dmc

/** A DLNA renderer found on the network, driven through its AVTransport service. */
data class DlnaRendererDevice(
    val descriptionUrl: String,
    val friendlyName: String,
    val locationUrl: String,
    val avTransportControlUrl: String,
    val modelName: String?,
    val manufacturer: String?,
)
