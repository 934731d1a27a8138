package com.google.android.gms.common.internal;

/**
 * Stand-in for play-services-base's ClientSettings (not served by Maven): the account and scope
 * settings a Google API client is built with. app.api.ClientFactory only passes it on, so it has
 * no members here.
 */
public final class ClientSettings {
}
