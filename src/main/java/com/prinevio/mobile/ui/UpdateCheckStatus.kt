package com.prinevio.mobile.ui

private enum class UpdateCheckStatus { Idle, Checking, UpToDate, NoLink, Error, Found }
