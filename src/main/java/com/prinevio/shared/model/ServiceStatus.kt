/*
 * Serializable set of five order states, each carrying a fixed Russian label string.
 */
package com.prinevio.shared.model

import kotlinx.serialization.Serializable

@Serializable
enum class ServiceStatus(val label: String) {
    CREATED("Создана"),
    IN_PROGRESS("В работе"),
    WAITING_CLIENT("Ожидает клиента"),
    DONE("Выполнена"),
    CANCELED("Отменена")
}
