/*
 * Four fixed constants, with ordinals following the declared order Menu, Client, Chat,
 * Attachments.
 */
package com.prinevio.mobile.ui

enum class ChatInfoSection {
  Menu,
  Client,
  Chat,
  Attachments,
}
