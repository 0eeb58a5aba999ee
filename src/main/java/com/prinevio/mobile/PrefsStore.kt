package com.prinevio.mobile

import android.content.Context

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/** Нешифрованное хранилище настроек. Рядом с [SessionStore]. */
private val Context.prefsDataStore: DataStore<Preferences> by
    preferencesDataStore(name = "delinfo_prefs")
