package fi.selbenix.common.urldownload

// Kotlin form of URLDownloadExtensionsKt.setContentType.
fun URLDownload.setContentType(contentType: ContentType) = URLDownloadExtensionsKt.setContentType(this, contentType)
