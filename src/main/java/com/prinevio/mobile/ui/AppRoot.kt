/*
 * Decides which top-level screen the app shows and hosts the signed-in navigation. AppRoot keeps
 * remembered flags for booting, login, welcome, theme, simple mode and a pending update. A
 * one-time boot effect fills those flags from stored preferences and the stored session, then
 * picks a branch. Callbacks set on the shared AppServices.api persist rotated tokens and push the
 * user back to login when the session expires. MainScaffold maps the current navigation route to a
 * top bar, a selected tab and bottom-bar visibility. It also consumes navigation requests that
 * PushNavigation flows carry from notifications, and declares every NavHost destination.
 */
package com.prinevio.mobile.ui

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.isImeVisible
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.prinevio.mobile.AppServices
import com.prinevio.mobile.BuildConfig
import com.prinevio.mobile.PrefsStore
import com.prinevio.mobile.SessionStore
import com.prinevio.mobile.push.PushManager
import com.prinevio.mobile.push.PushNavigation
import com.prinevio.mobile.ui.theme.AppTheme
import com.prinevio.mobile.ui.theme.Avatar
import com.prinevio.mobile.ui.theme.LocalSimpleMode
import com.prinevio.mobile.ui.theme.ThemeVariant
import com.prinevio.mobile.ui.theme.appColors
import com.prinevio.mobile.ui.theme.chatBackdrop
import com.prinevio.mobile.ui.theme.themeVariantOf
import com.prinevio.shared.api.AppUpdateInfo
import com.prinevio.shared.api.isNewerThan
import kotlinx.coroutines.launch

/**
 * Every state flag lives here, so the screens below only change them through callbacks: login sets
 * isLoggedIn, logout clears it, and the profile settings update theme and simple mode, which
 * persist them.
 */
@Composable
fun AppRoot() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Both stores are built from the application context and remembered, so recomposition reuses
    // one instance of each and no store holds the hosting activity.
    val store = remember { SessionStore(context.applicationContext) }
    val prefs = remember { PrefsStore(context.applicationContext) }

    // Starts true so BootScreen covers the first frames until the restore effect below has
    // finished deciding between the welcome, login and main branches.
    val isBooting = remember { mutableStateOf(true) }
    val isLoggedIn = remember { mutableStateOf(false) }
    val simpleMode = remember { mutableStateOf(false) }
    val theme = remember { mutableStateOf(ThemeVariant.Dark) }
    val welcomeSeen = remember { mutableStateOf(false) }
    val pendingUpdate = remember { mutableStateOf<AppUpdateInfo?>(null) }
    val updateDismissed = remember { mutableStateOf(false) }

    // Keyed on Unit, so the callbacks are installed once while AppRoot is in composition.
    // onDispose removes them because the scope they launch into is cancelled when AppRoot leaves
    // composition.
    DisposableEffect(Unit) {
        // Persist tokens whenever the API client rotates them.
        AppServices.api.onTokensChanged = {
            scope.launch {
                // A storage failure is swallowed here, so the rotated tokens stay usable in memory
                // even if they could not be written.
                runCatching { store.save(AppServices.api.session) }
            }
        }
        // The session can no longer be refreshed: drop back to the login screen.
        AppServices.api.onSessionExpired = {
            scope.launch {
                // The flag flips before the cleanup calls run, so the UI switches to LoginScreen
                // at once and does not wait for logout or storage work.
                isLoggedIn.value = false
                AppServices.api.logout()
                runCatching { store.clear() }
                // The next login registers the device token again, for whoever signs in.
                runCatching { prefs.savePushToken(null) }
            }
        }
        onDispose {
            AppServices.api.onTokensChanged = null
            AppServices.api.onSessionExpired = null
        }
    }

    // Preferences are read before the session, so theme and simple mode are already set while
    // BootScreen is showing. Each read that throws falls back to a default instead of stopping the
    // boot.
    LaunchedEffect(Unit) {
        simpleMode.value = runCatching { prefs.isSimpleMode() }.getOrDefault(false)
        theme.value = themeVariantOf(runCatching { prefs.theme() }.getOrNull())
        welcomeSeen.value = runCatching { prefs.welcomeSeen() }.getOrDefault(false)
        // A restore that throws counts as no stored session. Booting then ends with isLoggedIn
        // still false, which leads to the welcome or login branch.
        val restored = runCatching { store.restore(AppServices.api.session) }.getOrDefault(false)
        if (!restored) {
            isBooting.value = false
            return@LaunchedEffect
        }
        // Verify the access token; on failure, refresh once and retry.
        val auth = runCatching { AppServices.api.me() }.isSuccess
        // Example: a stored but expired access token makes me() fail; if refresh() and the second
        // me() both succeed, logged is true. If refresh() throws, me() is not called again and
        // logged is false.
        val logged = if (auth) true else {
            runCatching {
                AppServices.api.refresh()
                AppServices.api.me()
            }.isSuccess
        }
        // isLoggedIn is set before isBooting is cleared, so BootScreen gives way directly to the
        // correct branch.
        isLoggedIn.value = logged
        if (!logged) {
            AppServices.api.logout()
            runCatching { store.clear() }
        } else {
            // Saving after a successful check persists whatever session the api now holds,
            // including tokens obtained by the refresh above.
            runCatching { store.save(AppServices.api.session) }
        }
        isBooting.value = false
    }

    // The launcher is registered at every composition, even when never launched, because an
    // activity result launcher must be registered before it can be used. A refusal does nothing
    // here.
    val permLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) scope.launch { runCatching { PushManager.syncToken(context, prefs) } }
    }
    // Keyed on the login flag, so push setup runs again on every transition to signed in and exits
    // at once on logout.
    LaunchedEffect(isLoggedIn.value) {
        if (!isLoggedIn.value) return@LaunchedEffect
        PushManager.createChannel(context)
        // POST_NOTIFICATIONS is a runtime permission only from API 33. Below that, or when it is
        // already granted, the token is synced directly in the else branch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            // Asked once: after a refusal the notifications screen's banner asks again.
            if (!prefs.pushPrompted()) {
                // The flag is stored before the system dialog opens, so even if that dialog is
                // dismissed without an answer the app does not ask again on the next login.
                prefs.markPushPrompted()
                permLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        } else {
            runCatching { PushManager.syncToken(context, prefs) }
        }
    }

    // Check the update manifest once after launch.
    LaunchedEffect(Unit) {
        // takeIf returns null when the manifest version is not newer than the installed
        // VERSION_CODE. Together with a failed request, that leaves pendingUpdate null and shows
        // no dialog.
        pendingUpdate.value = runCatching {
            AppServices.api.appUpdate().takeIf { it.isNewerThan(BuildConfig.VERSION_CODE) }
        }.getOrNull()
    }

    AppTheme(themeVariant = theme.value, simpleMode = simpleMode.value) {
        CompositionLocalProvider(LocalSimpleMode provides simpleMode.value) {
            // Offer the update until the user dismisses it.
            val update = pendingUpdate.value
            // Dismissal is kept in remembered state only. AppUpdateDialog decides which buttons,
            // or tapping outside, hide the dialog.
            if (update != null && !updateDismissed.value) {
                // The dialog is emitted before the branch below, so it can appear over any screen,
                // BootScreen included.
                AppUpdateDialog(info = update, onDismiss = { updateDismissed.value = true })
            }

            when {
                // Branch order matters: booting wins first, and a signed-in user reaches
                // MainScaffold even if the welcome screen was never marked seen.
                isBooting.value -> BootScreen()
                // The welcome action marks it seen, here and in storage, which leads to the login
                // branch.
                !welcomeSeen.value && !isLoggedIn.value -> WelcomeScreen(
                    onStart = {
                        welcomeSeen.value = true
                        scope.launch { markWelcomeSeen(prefs) }
                    },
                )
                // Only the flag changes here. The push effect keyed on isLoggedIn then reacts to
                // the new value.
                !isLoggedIn.value -> LoginScreen(onLoggedIn = { isLoggedIn.value = true })
                else -> MainScaffold(
                    simpleMode = simpleMode.value,
                    onSimpleModeChange = { v ->
                        simpleMode.value = v
                        scope.launch { setSimpleModeSetting(prefs, v) }
                    },
                    themeVariant = theme.value,
                    onThemeChange = { v ->
                        theme.value = v
                        scope.launch { setThemeSetting(prefs, v) }
                    },
                    onLoggedOut = {
                        isLoggedIn.value = false
                        scope.launch {
                            // The device token leaves this user, so the next login registers it anew.
                            runCatching { prefs.pushToken()?.let { AppServices.api.unregisterDeviceToken(it) } }
                            // The device token is unregistered with the server and cleared locally
                            // before logout(), so the unregister request is made while this user's
                            // session is still in place.
                            runCatching { prefs.savePushToken(null) }
                            AppServices.api.logout()
                            runCatching { store.clear() }
                        }
                    },
                )
            }
        }
    }
}

/**
 * Static splash with a progress indicator, shown while AppRoot's restore effect is running. It
 * reads no state and takes no callbacks.
 */
@Composable
private fun BootScreen() {
    // safeDrawing insets keep the centred content clear of system bars and display cutouts.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .windowInsetsPadding(WindowInsets.safeDrawing)
            .padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A small accent-coloured square drawn as a mark beside the title.
            Box(
                modifier = Modifier
                    .size(12.dp)
                    .clip(RoundedCornerShape(2.dp))
                    .background(appColors.accent),
            )
            Spacer(Modifier.width(10.dp))
            Text(
                "//del-info",
                color = appColors.textPrimary,
                style = MaterialTheme.typography.headlineMedium,
            )
        }
        Spacer(Modifier.height(8.dp))
        Text("Сервисный центр", color = appColors.textSecondary, style = MaterialTheme.typography.bodyMedium)
        Spacer(Modifier.height(28.dp))
        CircularProgressIndicator(
            modifier = Modifier.size(24.dp),
            strokeWidth = 2.dp,
            color = appColors.accent,
        )
        Spacer(Modifier.height(12.dp))
        Text("Восстанавливаем сессию…", color = appColors.textMuted, style = MaterialTheme.typography.bodyMedium)
    }
}

/**
 * Rendered only when signed in. Leaving the main branch on logout drops this composition, so the
 * nav controller and back stack start fresh at the next login.
 */
@Composable
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
private fun MainScaffold(
    simpleMode: Boolean,
    onSimpleModeChange: (Boolean) -> Unit,
    themeVariant: ThemeVariant,
    onThemeChange: (ThemeVariant) -> Unit,
    onLoggedOut: () -> Unit,
) {
    val nav = rememberNavController()
    // Shared between push handling and the Chats destination: a notification for a dialog stores
    // its id here, and the list receives it as selectDialogId.
    val manageDialogId = remember { mutableStateOf<String?>(null) }
    // Read here so the bottom bar can hide while the keyboard is open.
    val imeVisible = WindowInsets.isImeVisible
    // Read from the session when MainScaffold composes; a null user takes the non-manager tabs.
    val user = AppServices.api.session.user
    val isManager = user?.role == "MANAGER" || user?.role == "ADMIN"
    // Both sets share Tracking and Profile. Managers get the Chats list, and clients get the
    // single Chat screen.
    val currentTabs = if (isManager) {
        listOf(Screen.Tracking, Screen.Chats, Screen.Profile)
    } else {
        listOf(Screen.Tracking, Screen.Chat, Screen.Profile)
    }
    val backEntry by nav.currentBackStackEntryAsState()
    val currentRoute = backEntry?.destination?.route

    // The route is the destination's template, for example "order/{orderId}/edit". The suffix
    // checks must come before the "order/" prefix check, which that route also matches; otherwise
    // edit and history screens would get the order title.
    val subScreen = when {
        currentRoute == null -> null
        currentRoute.endsWith("/edit") -> SubScreen("Редактирование", "Детали заявки")
        currentRoute.endsWith("/history") -> SubScreen("История заявки", "Все события и изменения")
        currentRoute.startsWith("order/") -> SubScreen("Заявка", "Подробности и история")
        currentRoute.startsWith("client-orders/") -> SubScreen("Заявки клиента", "История обращений")
        // An open manager chat gets no sub-screen top bar.
        currentRoute.startsWith("manager/chat/") -> null
        currentRoute == "catalog" -> SubScreen("Создать заявку", "Выберите направление")
        currentRoute == "catalog/removal" -> SubScreen("Удаление информации", "Заявка из 3 шагов")
        currentRoute.startsWith("catalog/consult/") -> SubScreen("Консультация", "Короткая заявка")
        currentRoute == "catalog/callback" -> SubScreen("Позвоните мне", "Обратный звонок")
        currentRoute == "notifications" -> SubScreen("Уведомления", "Настройки push")
        else -> null
    }

    // Order and client-order screens keep the tracking tab selected;
    // an open manager chat keeps the chats tab selected.
    val selectedRoute = when {
        // Example: on "order/{orderId}" or "client-orders/{clientId}/{clientName}" no tab route
        // matches, so the Tracking tab is kept highlighted instead of nothing.
        subScreen != null && currentRoute != null &&
            (currentRoute.startsWith("order/") || currentRoute.startsWith("client-orders/")) ->
            Screen.Tracking.route
        currentRoute != null && currentRoute.startsWith("manager/chat/") -> Screen.Chats.route
        else -> currentRoute
    }

    // The unread flag comes from a StateFlow that notification handling updates. It drives the
    // badge and the clearing effect below.
    val hasUnread by PushNavigation.hasNewChatMessage.collectAsState()
    // Counts as a chat tab when a chat tab is selected or a manager dialog is open. It also
    // selects the chat backdrop.
    val isOnChatTab = selectedRoute == Screen.Chat.route ||
        selectedRoute == Screen.Chats.route ||
        (currentRoute != null && currentRoute.startsWith("manager/chat/"))

    // Keyed on both values, so the flag clears either when a message arrives while a chat is open
    // or when the user moves to a chat.
    LaunchedEffect(isOnChatTab, hasUnread) {
        if (hasUnread && isOnChatTab) PushNavigation.markChatSeen()
    }

    val pendingOrderId by PushNavigation.pendingOrderId.collectAsState()
    // Resetting to null after navigating stops the same id from being reopened when this effect
    // restarts. It also lets a later notification with the same id emit again, since the StateFlow
    // only emits when the value changes.
    LaunchedEffect(pendingOrderId) {
        val id = pendingOrderId ?: return@LaunchedEffect
        nav.navigate("order/$id") { launchSingleTop = true }
        PushNavigation.pendingOrderId.value = null
    }

    val pendingDialogId by PushNavigation.pendingDialogId.collectAsState()
    val pendingChat by PushNavigation.pendingChat.collectAsState()
    // A specific dialog takes precedence over the generic chat request, and both flags are cleared
    // after it. Managers open that dialog, while clients have only one chat screen to open.
    LaunchedEffect(pendingDialogId, pendingChat) {
        val id = pendingDialogId
        if (id != null) {
            if (isManager) {
                manageDialogId.value = id
                nav.navigate("manager/chat/$id") { launchSingleTop = true }
            } else {
                nav.navigate(Screen.Chat.route) { launchSingleTop = true }
            }
            PushNavigation.pendingDialogId.value = null
            PushNavigation.pendingChat.value = false
            return@LaunchedEffect
        }
        // Only reached when no dialog id is pending; it opens whichever chat tab this role has.
        if (pendingChat) {
            val target = if (isManager) Screen.Chats.route else Screen.Chat.route
            nav.navigate(target) { launchSingleTop = true }
            PushNavigation.pendingChat.value = false
        }
    }

    // The Scaffold container is transparent, so the backdrop set by chatBackdrop shows behind
    // every screen.
    Scaffold(
        modifier = Modifier.chatBackdrop(isOnChatTab),
        topBar = {
            if (subScreen != null) {
                // Sub-screens get a titled bar whose arrow pops one entry off the back stack.
                TopAppBar(
                    navigationIcon = {
                        IconButton(onClick = { nav.popBackStack() }) {
                            Icon(Icons.AutoMirrored.Filled.ArrowBack, "Назад")
                        }
                    },
                    title = {
                        Column {
                            Text(subScreen.title, style = MaterialTheme.typography.titleMedium)
                            Text(
                                subScreen.subtitle,
                                style = MaterialTheme.typography.labelSmall,
                                color = appColors.textSecondary,
                            )
                        }
                    },
                    colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.Transparent),
                )
            } else if (currentRoute == Screen.Tracking.route) {
                // The tracking bar appears only on the exact tracking route. Other tab screens
                // without a sub-screen get no top bar.
                TopAppBar(
                    title = { Text("//delinfo", style = MaterialTheme.typography.titleMedium) },
                    actions = {
                        IconButton(onClick = { nav.navigate("notifications") }) {
                            Icon(Icons.Default.Notifications, "Уведомления")
                        }
                        IconButton(onClick = { nav.navigate(Screen.Profile.route) }) {
                            Avatar(
                                name = user?.displayName,
                                size = 32.dp,
                            )
                        }
                    },
                    colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.Transparent),
                )
            }
        },
        bottomBar = {
            // Hidden while the keyboard is open, on sub-screens and inside a manager chat.
            val showBottom = !imeVisible && subScreen == null &&
                !(currentRoute?.startsWith("manager/chat/") == true)
            if (showBottom) {
                Column {
                    HorizontalDivider(thickness = 1.dp, color = appColors.border)
                    NavigationBar(
                        containerColor = appColors.surface,
                        tonalElevation = 0.dp,
                    ) {
                        // Each tab is selected by comparing against selectedRoute, not the raw
                        // route, so the mapped parent tab stays lit on nested screens.
                        currentTabs.forEach { screen ->
                            val isCurrent = selectedRoute == screen.route
                            val label = screen.label
                            val icon = screen.icon
                            val isChatTab = screen.route == Screen.Chat.route ||
                                screen.route == Screen.Chats.route
                            NavigationBarItem(
                                selected = isCurrent,
                                onClick = {
                                    nav.navigate(screen.route) {
                                        // Popping to the start destination while saving state,
                                        // with single-top and state restore, keeps one back stack
                                        // per tab. Switching tabs returns to where that tab was
                                        // and does not stack duplicate copies.
                                        popUpTo(nav.graph.findStartDestination().id) { saveState = true }
                                        launchSingleTop = true
                                        restoreState = true
                                    }
                                },
                                icon = {
                                    val reallyUnread = hasUnread && isChatTab && !isOnChatTab
                                    if (reallyUnread) {
                                        // The badge shows only on a chat tab, and only while no
                                        // chat is open. Opening one also clears the flag through
                                        // markChatSeen, so the badge goes away once the user
                                        // arrives.
                                        BadgedBox(badge = {
                                            Badge(
                                                containerColor = Color(0xFFEF4444),
                                                modifier = Modifier.offset(x = (-3).dp, y = 3.dp),
                                            ) { Text("1") }
                                        }) { Icon(icon, label) }
                                    } else {
                                        Icon(icon, label)
                                    }
                                },
                                label = { Text(label, style = MaterialTheme.typography.labelSmall) },
                                colors = NavigationBarItemDefaults.colors(
                                    selectedIconColor = if (isChatTab) appColors.success else appColors.accent,
                                    selectedTextColor = if (isChatTab) appColors.success else appColors.accent,
                                    unselectedIconColor = appColors.textMuted,
                                    unselectedTextColor = appColors.textMuted,
                                    indicatorColor = (if (isChatTab) appColors.success else appColors.accent)
                                        .copy(alpha = 0.12f),
                                ),
                            )
                        }
                    }
                }
            }
        },
        containerColor = Color.Transparent,
    ) { padding ->
        NavHost(
            navController = nav,
            startDestination = Screen.Tracking.route,
            modifier = Modifier.padding(padding),
        ) {
            composable(Screen.Tracking.route) {
                TrackingScreen(
                    simpleMode = simpleMode,
                    onCreateRequest = { nav.navigate("catalog") },
                    onCallback = { nav.navigate("catalog/callback") },
                    onOpenOrder = { orderId -> nav.navigate("order/$orderId") },
                )
            }
            // Each route helper is given the nav controller, and the value it returns is called
            // with this destination's scope and back stack entry.
            composable("order/{orderId}") { MainScaffoldOrderDetailRoute(nav, isManager, manageDialogId)(this, it) }
            composable("order/{orderId}/edit") { MainScaffoldOrderEditRoute(nav)(this, it) }
            // A missing argument becomes an empty order id and is not treated as a navigation
            // error.
            composable("order/{orderId}/history") { e ->
                HistoryScreen(
                    orderId = e.arguments?.getString("orderId") ?: "",
                )
            }
            composable("catalog") { MainScaffoldCatalogRoute(nav)(this, it) }
            composable("catalog/removal") { MainScaffoldRemovalRoute(nav)(this, it) }
            composable("catalog/consult/{type}") { MainScaffoldConsultationRoute(nav)(this, it) }
            composable("catalog/callback") { MainScaffoldCallbackRoute(nav)(this, it) }
            composable("notifications") {
                NotificationsScreen()
            }

            // Receives the shared manageDialogId, so a dialog chosen by a notification is
            // preselected; the detail pane is off in this list view.
            composable(Screen.Chats.route) {
                ManagerChatsScreen(
                    openDialog = { id -> nav.navigate("manager/chat/$id") },
                    openClientOrders = { clientId, clientName ->
                        nav.navigate(
                            "client-orders/${Uri.encode(clientId)}/${Uri.encode(clientName)}",
                        )
                    },
                    onUnreadCountChanged = {},
                    selectDialogId = manageDialogId,
                    showDetailPane = false,
                )
            }
            // remember is keyed on the route's dialog id, so navigating to another dialog starts
            // from that id rather than keeping the old selection.
            composable("manager/chat/{dialogId}") { e ->
                val dialogId = e.arguments?.getString("dialogId").orEmpty()
                val selectedDialogId = remember(dialogId) { mutableStateOf<String?>(dialogId) }
                ManagerChatsScreen(
                    openDialog = { id -> nav.navigate("manager/chat/$id") },
                    openClientOrders = { clientId, clientName ->
                        nav.navigate(
                            "client-orders/${Uri.encode(clientId)}/${Uri.encode(clientName)}",
                        )
                    },
                    onUnreadCountChanged = {},
                    selectDialogId = selectedDialogId,
                    showDetailPane = true,
                    back = { nav.popBackStack() },
                )
            }
            // Both values are Uri-encoded where this route is built and decoded here. A name
            // containing "/" or spaces therefore cannot split the route template into extra
            // segments.
            composable("client-orders/{clientId}/{clientName}") { e ->
                ClientOrdersScreen(
                    clientId = Uri.decode(e.arguments?.getString("clientId").orEmpty()),
                    clientName = Uri.decode(e.arguments?.getString("clientName").orEmpty()),
                    openOrder = { orderId -> nav.navigate("order/$orderId") },
                    back = { nav.popBackStack() },
                )
            }
            composable(Screen.Chat.route) {
                // A session without a user passes an empty id to ChatScreen.
                val currentUserId = AppServices.api.session.user?.id ?: ""
                ChatScreen(
                    currentUserId = currentUserId,
                    onUnreadCountChanged = {},
                )
            }

            // Setting changes and logout go to AppRoot's callbacks, which persist settings and
            // clear isLoggedIn; that removes this whole scaffold from composition.
            composable(Screen.Profile.route) {
                ProfileScreen(
                    simpleMode = simpleMode,
                    onSimpleModeChange = onSimpleModeChange,
                    theme = themeVariant,
                    onThemeChange = onThemeChange,
                    onOpenNotifications = { nav.navigate("notifications") },
                    onLogout = onLoggedOut,
                )
            }
        }
    }
}
