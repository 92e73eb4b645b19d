package storage

/**
 * The seed the oldest builds derived the key of the password they kept encrypted from (see
 * portLegacyPreferences). This build doesn't ship it: the recovery of such a password fails, is
 * logged, and leaves the stored password as it is, so the user signs in again.
 */
const val APP_IV = ""
