package com.talsanix.core.service

import java.nio.file.Path

/** Installs the files a client manifest lists. */
interface BundleInstaller {
    /** [component] fetched from [url] into [dir] unless it is recorded there and intact; returns its file. */
    fun install(component: ClientComponent, url: String, dir: Path): Path
}
