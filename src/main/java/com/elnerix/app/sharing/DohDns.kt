package com.elnerix.app.sharing

import java.net.InetAddress
import okhttp3.Dns
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.dnsoverhttps.DnsOverHttps

/** Resolves the target host through DNS over HTTPS; every other host uses the system resolver. */
class DohDns(private val host: String) : Dns {
    private val doh = DnsOverHttps.Builder()
        .client(OkHttpClient())
        .url("https://dns.alidns.com/dns-query".toHttpUrl())
        .build()

    override fun lookup(hostname: String): List<InetAddress> =
        if (hostname == host) doh.lookup(hostname) else Dns.SYSTEM.lookup(hostname)
}
